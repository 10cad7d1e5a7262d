/*
 * Exercises the item editor ItemEdit, opened from the main list, the menu or a row's context menu,
 * together with the screens it launches for rating, reminder date, category, unit and stores. Each
 * test opens a screen, changes fields, saves, and hands the result back to the opener with
 * Screens.returnTo. It then checks the stored item through dal. Saving a new item adds a keypad
 * step for its quantity unless the DISABLE_AUTO_NEED setting is on.
 */
package com.DorroLin.ToMarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ItemEditTest extends StartedApp {

    /**
     * Clicks the row at the item's position with its database id, then takes the ItemEdit that
     * ToMarket started; the item must be on screen, or indexOf gives -1.
     */
    private ItemEdit openRow(String itemName) {
        ListView list = Screens.list(toMarket);
        list.performItemClick(null, Screens.rowNames(toMarket).indexOf(itemName), Screens.itemId(toMarket, itemName));
        return Screens.open(toMarket, ItemEdit.class);
    }

    /** Save on a new item asks its quantity, and the keypad's OK closes ItemEdit. */
    private void saveNewItem(ItemEdit itemEdit) {
        Screens.click(itemEdit, R.id.save_item);
        // An empty entry is confirmed on the quantity keypad; in the first test this leaves the
        // quantity at 1.
        Screens.keyIn(itemEdit, 10, "");
        assertTrue(itemEdit.isFinishing());
        Screens.returnTo(toMarket, itemEdit);
    }

    @Test
    public void addItemFromTheMenuMarksItNeeded() {
        Screens.menu(toMarket, ToMarket.MENU_ADD_ITEM);
        ItemEdit itemEdit = Screens.open(toMarket, ItemEdit.class);
        Screens.click(itemEdit, R.id.save_item);
        // Saving with an empty name only shows a toast, and the test then fills in the name and
        // carries on with the same editor.
        assertEquals("Item name empty.", ShadowToast.getTextOfLatestToast());
        ((AutoCompleteTextView) itemEdit.findViewById(R.id.item)).setText("Bagels");
        Screens.click(itemEdit, R.id.item_cost_button);
        // The cost button opens a keypad, and the 4.25 typed there becomes the item's cost under
        // All.
        Screens.keyIn(itemEdit, 0, "4.25");
        saveNewItem(itemEdit);

        long bagels = Screens.itemId(toMarket, "Bagels");
        assertEquals(NeedState.NEED, dal.getItemState(bagels));
        assertEquals(4.25f, dal.getItemCost(bagels, "All"), 0);
        // After the empty keypad entry, a new item is marked as needed with a quantity of 1.
        assertEquals(1f, dal.getItemQuantity(bagels), 0);

        // With DISABLE_AUTO_NEED set, saving finishes at once with RESULT_OK and no quantity
        // keypad, and the new item stays in the normal state.
        ToMarket.settings.edit().putBoolean("DISABLE_AUTO_NEED", true).commit();
        Screens.menu(toMarket, ToMarket.MENU_ADD_ITEM);
        itemEdit = Screens.open(toMarket, ItemEdit.class);
        ((AutoCompleteTextView) itemEdit.findViewById(R.id.item)).setText("Rolls");
        Screens.click(itemEdit, R.id.save_item);
        assertTrue(itemEdit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(itemEdit).getResultCode());
        assertEquals(NeedState.NORMAL, dal.getItemState(dal.getItemId("Rolls")));
    }

    @Test
    public void aRecreatedEditScreenSavesTheSameItemWithItsNewCost() {
        ListView list = Screens.list(toMarket);
        list.performItemClick(null, Screens.rowNames(toMarket).indexOf("Milk"), Screens.itemId(toMarket, "Milk"));
        // The editor is built from the intent that ToMarket started so it can be recreated; the
        // cost typed before recreate must survive it.
        ActivityController<ItemEdit> screen = Robolectric.buildActivity(ItemEdit.class,
                shadowOf(toMarket).getNextStartedActivity()).setup();
        Screens.click(screen.get(), R.id.item_cost_button);
        Screens.keyIn(screen.get(), 0, "3.1");
        screen.recreate();
        Screens.click(screen.get(), R.id.save_item);
        assertTrue(screen.get().isFinishing());
        Screens.returnTo(toMarket, screen.get());
        // Exactly one Milk row shows that the save after recreation updated Milk rather than
        // adding a second item; the new cost is checked to within 0.001.
        assertEquals(1, Collections.frequency(Screens.rowNames(toMarket), "Milk"));
        assertEquals(3.1f, dal.getItemCost(Screens.itemId(toMarket, "Milk"), "All"), 0.001);
    }

    @Test
    public void editCopyAndDeleteFromTheRow() {
        ItemEdit itemEdit = openRow("Milk");
        assertEquals("Milk", ((AutoCompleteTextView) itemEdit.findViewById(R.id.item)).getText().toString());
        ((EditText) itemEdit.findViewById(R.id.item_brand)).setText("Dairy Farm");
        Screens.click(itemEdit, R.id.save_item);
        assertTrue(itemEdit.isFinishing());
        Screens.returnTo(toMarket, itemEdit);
        long milk = Screens.itemId(toMarket, "Milk");
        // Copying opens a new ItemEdit filled from Milk; once renamed and saved, it goes through
        // the new-item keypad step.
        Screens.contextMenu(toMarket, "Milk", ToMarket.CONTEXTMENU_COPY);
        ItemEdit copy = Screens.open(toMarket, ItemEdit.class);
        ((AutoCompleteTextView) copy.findViewById(R.id.item)).setText("Milk, Skim");
        saveNewItem(copy);
        long skim = Screens.itemId(toMarket, "Milk, Skim");
        assertTrue(skim != milk);
        // The copy gets its own id but as many stores as Milk, the same Wal-Mart aisle and the
        // same brand.
        assertEquals(dal.getStoresForItem(milk).size(), dal.getStoresForItem(skim).size());
        assertEquals("Dairy Aisle", dal.getAisleForItem(skim, dal.getStoreId("Wal-Mart")));
        android.database.Cursor item = dal.getItem(skim);
        // ITEM_BRAND is read by column name, and the cursor is closed after use.
        assertEquals("Dairy Farm", item.getString(item.getColumnIndexOrThrow("ITEM_BRAND")));
        item.close();

        // Deleting Milk needs a confirmation, and the copy remains afterwards.
        Screens.contextMenu(toMarket, "Milk", ToMarket.CONTEXTMENU_DELETE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertFalse(Screens.rowNames(toMarket).contains("Milk"));
        assertTrue(Screens.rowNames(toMarket).contains("Milk, Skim"));
    }

    @Test
    public void ratingIsSavedWithTheItemAndShownAgain() {
        ItemEdit itemEdit = openRow("Apples");
        Screens.click(itemEdit, R.id.item_rating_button);
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.rating_view_ratingbar)).setRating(4);
        rating.findViewById(R.id.rating_ok).performClick();
        assertFalse(rating.isShowing());
        Screens.click(itemEdit, R.id.save_item);
        Screens.returnTo(toMarket, itemEdit);
        assertEquals(4f, dal.getItemRating(Screens.itemId(toMarket, "Apples")), 0);
        assertEquals(4f, ((RatingBar) openRow("Apples").findViewById(R.id.item_edit_ratingbar)).getRating(), 0);
    }

    @Test
    public void reminderDateIsSavedAndClearLeavesNone() {
        ItemEdit itemEdit = openRow("Eggs");
        Screens.click(itemEdit, R.id.reminder_date_button);
        DateChooser chooser = Screens.open(itemEdit, DateChooser.class);
        ((DatePicker) chooser.findViewById(R.id.date_picker)).updateDate(2026, Calendar.MARCH, 14);
        ((TimePicker) chooser.findViewById(R.id.time_picker)).setHour(9);
        ((TimePicker) chooser.findViewById(R.id.time_picker)).setMinute(30);
        Screens.click(chooser, R.id.date_ok);
        assertEquals(670, shadowOf(chooser).getResultCode());
        Screens.returnTo(itemEdit, chooser);
        Screens.click(itemEdit, R.id.save_item);
        Screens.returnTo(toMarket, itemEdit);

        long eggs = Screens.itemId(toMarket, "Eggs");
        Calendar expected = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so the expected time holds only the picked
        // date, hour and minute, and the saved value must match it exactly.
        expected.clear();
        expected.set(2026, Calendar.MARCH, 14, 9, 30);
        assertEquals(expected.getTimeInMillis(), dal.getItemReminderDate(eggs));

        itemEdit = openRow("Eggs");
        String shown = ((TextView) itemEdit.findViewById(R.id.item_reminder_date_text_view)).getText().toString();
        // The year in the text shows that the reminder is displayed on reopening, and the chooser
        // then starts at the saved year.
        assertTrue(shown, shown.contains("2026"));
        Screens.click(itemEdit, R.id.reminder_date_button);
        chooser = Screens.open(itemEdit, DateChooser.class);
        assertEquals(2026, ((DatePicker) chooser.findViewById(R.id.date_picker)).getYear());
        // Clear returns to the editor with the no-reminder text, and the next save stores 0 as the
        // reminder date.
        Screens.click(chooser, R.id.date_clear);
        Screens.returnTo(itemEdit, chooser);
        assertEquals("No reminder date", ((TextView) itemEdit.findViewById(R.id.item_reminder_date_text_view)).getText().toString());
        Screens.click(itemEdit, R.id.save_item);
        assertEquals(0, dal.getItemReminderDate(eggs));
    }

    @Test
    public void newCategoryAndUnitAreChosenForTheItem() {
        ItemEdit itemEdit = openRow("Lettuce");
        Screens.click(itemEdit, R.id.add_category);
        CategoryEdit categoryEdit = Screens.open(itemEdit, CategoryEdit.class);
        ((EditText) categoryEdit.findViewById(R.id.category_name)).setText("Salads");
        // A category saved from inside ItemEdit finishes CategoryEdit, and the editor's spinner
        // then selects the new category.
        Screens.click(categoryEdit, R.id.save_category);
        assertTrue(categoryEdit.isFinishing());
        Screens.returnTo(itemEdit, categoryEdit);
        assertEquals("Salads", ((Spinner) itemEdit.findViewById(R.id.category)).getSelectedItem());

        Screens.click(itemEdit, R.id.add_unit);
        UnitEdit unitEdit = Screens.open(itemEdit, UnitEdit.class);
        ((EditText) unitEdit.findViewById(R.id.unit_name)).setText("head");
        Screens.click(unitEdit, R.id.save_unit);
        // Saving a unit returns result code 699, and the editor's unit spinner then selects the
        // new unit.
        assertEquals(699, shadowOf(unitEdit).getResultCode());
        Screens.returnTo(itemEdit, unitEdit);
        assertEquals("head", ((Spinner) itemEdit.findViewById(R.id.unit_spinner)).getSelectedItem());

        // Saving the item stores both new choices, which dal reports by name.
        Screens.click(itemEdit, R.id.save_item);
        long lettuce = Screens.itemId(toMarket, "Lettuce");
        assertEquals("Salads", dal.getCategoryNameForItem(lettuce));
        assertEquals("head", dal.getUnitNameForItem(lettuce));
    }

    @Test
    public void storesOfAnItemAreChosenWithTheirAisles() {
        ItemEdit itemEdit = openRow("Shoes");
        // This button opens StoreChooser for the item, and Shoes starts out without Grocery.
        Screens.click(itemEdit, R.id.save_item_and_edit_stores);
        StoreChooser chooser = Screens.open(itemEdit, StoreChooser.class);
        ListView stores = chooser.getListView();
        long shoes = Screens.itemId(toMarket, "Shoes");
        long grocery = dal.getStoreId("Grocery");
        assertFalse(dal.isStoreChosenForItem(shoes, grocery));
        int groceryRow = 1; // Clothing, Grocery, Macy's, Sears, Target, Wal-Mart
        // The chooser's toMarketDal field is captured so the check below can show that ticking a
        // store keeps the same data access object.
        Object opened = ReflectionHelpers.getField(chooser, "toMarketDal");
        // A fresh row view is built from the adapter, and the Grocery row's check button writes
        // the store link right away.
        stores.getAdapter().getView(groceryRow, null, stores).findViewById(R.id.store_check_button).performClick();
        assertTrue(dal.isStoreChosenForItem(shoes, grocery));
        assertSame(opened, ReflectionHelpers.getField(chooser, "toMarketDal"));

        // The list view is fetched again, and a new row view is built for the aisle button.
        stores = chooser.getListView();
        stores.getAdapter().getView(groceryRow, null, stores).findViewById(R.id.aisle_button).performClick();
        Dialog aisleDialog = ShadowDialog.getLatestDialog();
        ((EditText) aisleDialog.findViewById(R.id.aisle_edit_text)).setText("Aisle 1");
        // Done in the aisle dialog stores Aisle 1 for Shoes at Grocery once the looper is drained.
        aisleDialog.findViewById(R.id.aisle_done).performClick();
        Screens.idle();
        assertEquals("Aisle 1", dal.getAisleForItem(shoes, grocery));

        // Modify stores opens StoreEdit, and a store saved there is in the store list on return.
        Screens.click(chooser, R.id.modify_stores);
        StoreEdit storeEdit = Screens.open(chooser, StoreEdit.class);
        ((EditText) storeEdit.findViewById(R.id.store_name)).setText("Costco");
        Screens.click(storeEdit, R.id.save_store);
        Screens.returnTo(chooser, storeEdit);
        assertTrue(dal.getAllStores().contains("Costco"));
    }
}
