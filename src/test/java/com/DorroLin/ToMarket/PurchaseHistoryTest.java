/*
 * Seeds three egg purchases and one milk purchase, then opens the egg purchase history from
 * ToMarket's context menu. It checks the list's newest-first order, the text of a row, a single
 * delete and a delete-all. deleteFromRow drives both deletes: it calls the screen's context
 * handler with a fake menu item, confirms the alert dialog that the handler raises, and idles the
 * main looper so the refreshed list is in place before the assertions.
 */
package com.DorroLin.ToMarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryTest {

    private static void deleteFromRow(PurchaseHistory history, final int row, int menuId) {
        history.onContextItemSelected(new RoboMenuItem(menuId) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                // Both the position and the id of the menu info are set to row, so the handler
                // sees the same number whichever one it reads.
                return new AdapterView.AdapterContextMenuInfo(null, row, row);
            }
        });
        // The delete goes through only when the dialog's positive button is pressed;
        // getLatestAlertDialog finds the dialog the menu handler has just shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    @Test
    public void theItemsPurchasesAreListedAndDeleted() {
        ToMarket toMarket = Screens.startAccepted();
        ToMarketDal dal = new ToMarketDal(toMarket).open();
        long eggs = Screens.itemId(toMarket, "Eggs");
        // The dates rise from this call to the next two, so the Grocery purchase is the newest and
        // this one is the oldest.
        dal.addPurchaseHistoryWithDate(eggs, "Target", 2.5f, 1f, dal.getOpenDatabase(), new Date(1000000000000L));
        dal.addPurchaseHistoryWithDate(eggs, "Wal-Mart", 2.25f, 2f, dal.getOpenDatabase(), new Date(1100000000000L));
        dal.addPurchaseHistoryWithDate(eggs, "Grocery", 3f, 1f, dal.getOpenDatabase(), new Date(1200000000000L));
        // The milk purchase shows that the delete-all below removes only the egg records.
        dal.addPurchaseHistory(Screens.itemId(toMarket, "Milk"), "Target", 1f, 1f);

        Screens.contextMenu(toMarket, "Eggs", ToMarket.CONTEXTMENU_PURCHASE_HISTORY);
        ActivityController<PurchaseHistory> screen = Robolectric.buildActivity(PurchaseHistory.class,
                shadowOf(toMarket).getNextStartedActivity()).setup();
        PurchaseHistory history = screen.get();
        ToMarketDal opened = history.dal;
        // Pausing and resuming must keep the same data layer instance rather than open a new one.
        screen.pause().resume();
        assertSame(opened, history.dal);
        ListView list = history.getListView();
        assertEquals(3, list.getAdapter().getCount());
        // Row 0 is the newest purchase, so a quantity of 1 at a price of 3f prints as "1 @ $3.00".
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Grocery", ((TextView) newest.findViewById(R.id.purchase_store)).getText().toString());
        assertEquals("1 @ $3.00", ((TextView) newest.findViewById(R.id.purchase_quantity_and_price)).getText().toString());
        assertTrue(((TextView) newest.findViewById(R.id.purchase_date)).getText().toString().contains("2008"));

        // Row 1 is the second-newest record, so deleting it leaves Grocery at row 0 and the oldest
        // record at row 1.
        deleteFromRow(history, 1, PurchaseHistory.CONTEXTMENU_DELETE_PURCHASE_HISTORY);
        list = history.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Target", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.purchase_store)).getText().toString());

        // Delete-all clears every purchase of this item from any row, while the milk record still
        // counts 1.
        deleteFromRow(history, 0, PurchaseHistory.CONTEXTMENU_DELETE_ALL_PURCHASE_HISTORY);
        assertEquals(0, history.getListView().getAdapter().getCount());
        assertEquals(1, dal.getPurchaseHistory(Screens.itemId(toMarket, "Milk")).getCount());
    }
}
