/*
 * Covers the Lists menu, whose entries are the lists followed by New, Rename and Delete, so each
 * action's position shifts as lists are added or removed. It checks name validation, switching,
 * renaming and deleting lists, and moving or copying items between them.
 */
package com.DorroLin.ToMarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ListsTest extends StartedApp {

    /** Lists menu: the lists, then New list, Rename list, Delete list. */
    private void listsMenu(int entry) {
        // Chooses a menu entry by its position, then drains the looper before returning.
        Screens.menu(toMarket, ToMarket.MENU_LISTS);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        Screens.idle();
    }

    private void enterName(String name) {
        // Types the name into the prompt's view and confirms it with the positive button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    @Test
    public void listsAreCreatedSwitchedRenamedAndDeleted() {
        // With one list, entry 1 is New list; an existing name or a blank name is refused with a
        // toast.
        listsMenu(1);
        enterName("Default List");
        assertEquals("List already exists.", ShadowToast.getTextOfLatestToast());
        listsMenu(1);
        enterName(" ");
        assertEquals("List name empty.", ShadowToast.getTextOfLatestToast());
        listsMenu(1);
        enterName("Hardware");
        assertEquals(Arrays.asList("Default List", "Hardware"), dal.getAllDatabases());
        // The new Hardware list opens empty, with only the All and Unassigned stores.
        assertEquals(0, Screens.rowNames(toMarket).size());
        assertEquals(Arrays.asList("All", "Unassigned"), dal.getAllStores());

        // With two lists, entry 0 opens Default List, and entry 3 is Rename, which renames the
        // open list to Groceries.
        listsMenu(0);
        assertTrue(Screens.rowNames(toMarket).contains("Milk"));
        listsMenu(3);
        enterName("Groceries");
        assertEquals(Arrays.asList("Groceries", "Hardware"), dal.getAllDatabases());
        assertTrue(Screens.rowNames(toMarket).contains("Milk"));

        // Entry 4 is Delete; deleting the open Groceries list leaves Hardware open with no rows.
        listsMenu(4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(Arrays.asList("Hardware"), dal.getAllDatabases());
        assertEquals(0, Screens.rowNames(toMarket).size());
        // Hardware is now the only list, so entry 3 is Delete, which is refused and keeps the
        // list.
        listsMenu(3);
        assertEquals("The last list cannot be deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Hardware"), dal.getAllDatabases());
    }

    @Test
    public void anItemIsMovedOrCopiedToAnotherList() {
        listsMenu(1);
        enterName("Party");
        listsMenu(0);
        // In the move and copy choosers, entry 0 leads to Party, as the checks in Party below
        // show; moving removes Beer from the default list, while copying keeps Diet Coke there.
        Screens.contextMenu(toMarket, "Beer", ToMarket.CONTEXTMENU_MOVE_TO_LIST);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Screens.idle();
        assertFalse(Screens.rowNames(toMarket).contains("Beer"));
        Screens.contextMenu(toMarket, "Diet Coke", ToMarket.CONTEXTMENU_COPY_TO_LIST);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Screens.idle();
        assertTrue(Screens.rowNames(toMarket).contains("Diet Coke"));

        // With two lists, entry 1 opens Party, which holds both items, has their Drinks category
        // and keeps their Wal-Mart link.
        listsMenu(1);
        assertEquals(Arrays.asList("Beer", "Diet Coke"), Screens.rowNames(toMarket));
        assertTrue(dal.getAllCategories().contains("Drinks"));
        BrowseTest.pickStore(toMarket, "Wal-Mart");
        assertEquals(Arrays.asList("Beer", "Diet Coke"), Screens.rowNames(toMarket));
    }
}
