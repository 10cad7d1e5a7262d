/*
 * Drives the app's activities under Robolectric the way a person would. It starts ToMarket and
 * accepts the agreement, opens whatever screen an activity has just launched, passes a finished
 * screen's result back, clicks, chooses menu and context entries, and types on keypads.
 * Robolectric queues started intents instead of running them, so open builds the activity for the
 * next queued intent, and returnTo delivers the child's result to the parent's onActivityResult.
 * returnTo, click, select, menu and contextMenu end with idle, so tasks posted to the main looper
 * run before the caller asserts.
 */
package com.DorroLin.ToMarket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Test helpers: a person's steps through the app's screens. */
final class Screens {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Screens() {
    }

    /** Launches ToMarket and accepts the agreement with ShowText's Accept button. */
    static ToMarket startAccepted() {
        // setup runs the create, start and resume steps, and during them ToMarket launches the
        // agreement screen that open then picks up.
        ToMarket toMarket = Robolectric.buildActivity(ToMarket.class).setup().get();
        ShowText eula = open(toMarket, ShowText.class);
        ((Button) eula.findViewById(R.id.accept_eula)).performClick();
        returnTo(toMarket, eula);
        return toMarket;
    }

    /** Builds the activity that parent started last, checking its class. */
    static <T extends Activity> T open(Activity parent, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each call sees the next
        // launch, and a second open for the same launch finds a different intent or none.
        Intent intent = shadowOf(parent).getNextStartedActivity();
        // Fails the test when the screen launched last is not of the expected class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished child's result back to parent, as Android does. */
    static void returnTo(Activity parent, Activity child) {
        ShadowActivity shadowChild = shadowOf(child);
        // Passing the child's own intent lets Robolectric match it to the startActivityForResult
        // call that launched it, so the parent receives the right request code.
        shadowOf(parent).receiveResult(child.getIntent(), shadowChild.getResultCode(), shadowChild.getResultIntent());
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper so handlers, dialog callbacks and list
        // refreshes finish before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        ((Button) activity.findViewById(id)).performClick();
        idle();
    }

    static void select(Activity screen, int spinnerId, String name) {
        Spinner spinner = (Spinner) screen.findViewById(spinnerId);
        // Every matching entry is selected in turn, so the last match wins; with no match the
        // selection stays as it was.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(name)) {
                spinner.setSelection(i);
            }
        }
        idle();
    }

    /** On a keypad the caller opened for the given ACTIVITY: the digits of text, then OK. */
    static KeyPad keyIn(Activity caller, int activity, String text) {
        KeyPad keyPad = open(caller, KeyPad.class);
        // The keypad must have been launched with the expected ACTIVITY extra, and a missing extra
        // reads as 0.
        assertEquals(activity, keyPad.getIntent().getIntExtra("ACTIVITY", 0));
        type(keyPad, text);
        // OK is pressed before returnTo reads the keypad's result code and result intent.
        click(keyPad, R.id.ok);
        returnTo(caller, keyPad);
        return keyPad;
    }

    static void menu(Activity activity, int id) {
        // Calls the handler directly with a fake item and bypasses the menu itself.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /** Long-press menu entry on the row showing itemName. */
    static void contextMenu(ToMarket toMarket, String itemName, int id) {
        final long itemId = itemId(toMarket, itemName);
        toMarket.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Only the id identifies the item; the position is always 0, whichever row holds
                // it.
                return new AdapterView.AdapterContextMenuInfo(null, 0, itemId);
            }
        });
        idle();
    }

    static ListView list(ToMarket toMarket) {
        return (ListView) toMarket.findViewById(R.id.item_list);
    }

    /** The row of itemName, drawn by the list's adapter. */
    static View row(ToMarket toMarket, String itemName) {
        ListView list = list(toMarket);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convert view makes the adapter draw a fresh row, and that view is not
            // attached to the list.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.item_text)).getText().toString().equals(itemName)) {
                return row;
            }
        }
        // The message lists every row name, so a failure shows what the list held.
        throw new AssertionError("no row " + itemName + " in " + rowNames(toMarket));
    }

    static long itemId(ToMarket toMarket, String itemName) {
        ListView list = list(toMarket);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.item_text)).getText().toString().equals(itemName)) {
                // Returns the adapter's id for that position, which the tests pass to the data
                // layer as the item's id.
                return list.getAdapter().getItemId(i);
            }
        }
        throw new AssertionError("no row " + itemName);
    }

    static List<String> rowNames(ToMarket toMarket) {
        ListView list = list(toMarket);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.item_text)).getText().toString());
        }
        return names;
    }

    /** Presses the digits and the point of text on a keypad screen. */
    static void type(Activity keypad, String text) {
        for (char c : text.toCharArray()) {
            // A '.' presses the period key, and any other character c presses the button whose id
            // is named "n" followed by c, so "3.5" presses n3, period, n5; empty text presses
            // nothing.
            int id = c == '.' ? R.id.period : keypad.getResources().getIdentifier("n" + c, "id", keypad.getPackageName());
            ((Button) keypad.findViewById(id)).performClick();
        }
    }
}
