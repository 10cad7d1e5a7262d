/*
 * Tests the editor screens for stores, categories, units and aisles opened from the ToMarket menu.
 * Each screen checks a new name for being empty or a duplicate before saving it. It renames the
 * selected entry through its edit button and deletes it after a confirm dialog, and each deletion
 * carries through to the items. All, Unassigned, None and each survive every delete attempt here.
 */
package com.DorroLin.ToMarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MaintainTest extends StartedApp {

    /**
     * Types a name into the given field and presses the given save button, leaving any toast or
     * finish for the caller to check.
     */
    private static void save(Activity screen, int nameId, int saveId, String name) {
        ((EditText) screen.findViewById(nameId)).setText(name);
        Screens.click(screen, saveId);
    }

    /**
     * The latest alert dialog is taken to be the confirm prompt that the delete button just
     * opened.
     */
    private static void confirmDelete(Activity screen, int deleteId) {
        Screens.click(screen, deleteId);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    /** Deletes the spinner's selected entry until none is left. */
    private static void deleteEvery(Activity screen, int spinnerId, int deleteId) {
        // Loops until the spinner is empty, so each confirmed delete must remove one entry or the
        // loop never ends.
        while (((Spinner) screen.findViewById(spinnerId)).getCount() > 0) {
            confirmDelete(screen, deleteId);
        }
    }

    @Test
    public void storesAreAddedRenamedAndDeletedWithTheirChecks() {
        Screens.menu(toMarket, ToMarket.MENU_STORES);
        StoreEdit storeEdit = Screens.open(toMarket, StoreEdit.class);
        save(storeEdit, R.id.store_name, R.id.save_store, "Costco");
        // StoreEdit stays open after a save, and the saves that follow reuse it.
        assertFalse(storeEdit.isFinishing());
        assertTrue(dal.getAllStores().contains("Costco"));
        save(storeEdit, R.id.store_name, R.id.save_store, "Costco");
        assertEquals("Store already exists.", ShadowToast.getTextOfLatestToast());
        // All is refused as an existing store, and a single space counts as an empty name.
        save(storeEdit, R.id.store_name, R.id.save_store, "All");
        assertEquals("Store already exists.", ShadowToast.getTextOfLatestToast());
        save(storeEdit, R.id.store_name, R.id.save_store, " ");
        assertEquals("Store name empty.", ShadowToast.getTextOfLatestToast());

        Screens.select(storeEdit, R.id.stores, "Costco");
        // With an entry selected, the edit button turns the next save into a rename; the save
        // after that adds Kmart as a new store.
        Screens.click(storeEdit, R.id.edit_store);
        save(storeEdit, R.id.store_name, R.id.save_store, "Costco Wholesale");
        assertTrue(dal.getAllStores().contains("Costco Wholesale"));
        assertFalse(dal.getAllStores().contains("Costco"));
        save(storeEdit, R.id.store_name, R.id.save_store, "Kmart");
        assertTrue(dal.getAllStores().containsAll(Arrays.asList("Costco Wholesale", "Kmart")));

        Screens.select(storeEdit, R.id.stores, "Sears");
        long shoes = dal.getItemId("Shoes");
        long sears = dal.getStoreId("Sears");
        confirmDelete(storeEdit, R.id.delete_store);
        assertFalse(dal.getAllStores().contains("Sears"));
        // Deleting Sears also drops its link to Shoes, and deleteStore returns false for the All
        // store.
        assertFalse(dal.isStoreChosenForItem(shoes, sears));
        assertFalse(dal.deleteStore(dal.getStoreAllId()));

        deleteEvery(storeEdit, R.id.stores, R.id.delete_store);
        // With the spinner empty, edit and delete are pressed with nothing selected, and only All
        // and Unassigned remain.
        Screens.click(storeEdit, R.id.edit_store);
        Screens.click(storeEdit, R.id.delete_store);
        assertEquals(Arrays.asList("All", "Unassigned"), dal.getAllStores());
    }

    @Test
    public void categoriesAreAddedRenamedAndDeletedWithTheirChecks() {
        Screens.menu(toMarket, ToMarket.MENU_CATEGORIES);
        CategoryEdit categoryEdit = Screens.open(toMarket, CategoryEdit.class);
        save(categoryEdit, R.id.category_name, R.id.save_category, "Snacks");
        // Like StoreEdit, CategoryEdit stays open after a save; a duplicate or empty name is
        // refused with a toast.
        assertFalse(categoryEdit.isFinishing());
        assertTrue(dal.getAllCategories().contains("Snacks"));
        save(categoryEdit, R.id.category_name, R.id.save_category, "Dairy");
        assertEquals("Category already exists.", ShadowToast.getTextOfLatestToast());
        save(categoryEdit, R.id.category_name, R.id.save_category, "");
        assertEquals("Category name empty.", ShadowToast.getTextOfLatestToast());

        Screens.select(categoryEdit, R.id.categories, "Snacks");
        Screens.click(categoryEdit, R.id.edit_category);
        save(categoryEdit, R.id.category_name, R.id.save_category, "Chips");
        assertTrue(dal.getAllCategories().contains("Chips"));
        assertFalse(dal.getAllCategories().contains("Snacks"));
        save(categoryEdit, R.id.category_name, R.id.save_category, "Crisps");
        assertTrue(dal.getAllCategories().containsAll(Arrays.asList("Chips", "Crisps")));

        Screens.select(categoryEdit, R.id.categories, "Dairy");
        confirmDelete(categoryEdit, R.id.delete_category);
        assertFalse(dal.getAllCategories().contains("Dairy"));
        // Deleting Dairy moves Milk to the None category.
        assertEquals("None", dal.getCategoryNameForItem(dal.getItemId("Milk")));

        deleteEvery(categoryEdit, R.id.categories, R.id.delete_category);
        Screens.click(categoryEdit, R.id.edit_category);
        // Delete with no category selected opens no new alert dialog, since the latest dialog is
        // unchanged, and None is all that remains.
        AlertDialog lastPrompt = ShadowAlertDialog.getLatestAlertDialog();
        Screens.click(categoryEdit, R.id.delete_category);
        assertSame(lastPrompt, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("None"), dal.getAllCategories());
    }

    @Test
    public void unitsAreAddedRenamedAndDeletedWithTheirChecks() {
        Screens.menu(toMarket, ToMarket.MENU_UNITS);
        UnitEdit unitEdit = Screens.open(toMarket, UnitEdit.class);
        // gallon is already among the seeded units, so this first save is refused.
        save(unitEdit, R.id.unit_name, R.id.save_unit, "gallon");
        assertEquals("Unit already exists.", ShadowToast.getTextOfLatestToast());
        save(unitEdit, R.id.unit_name, R.id.save_unit, "");
        assertEquals("Unit name empty.", ShadowToast.getTextOfLatestToast());
        save(unitEdit, R.id.unit_name, R.id.save_unit, "crate");
        // Unlike the store and category screens, UnitEdit finishes after a successful save, so
        // each later step reopens it from the menu.
        assertTrue(unitEdit.isFinishing());
        assertTrue(dal.unitExists("crate"));

        Screens.menu(toMarket, ToMarket.MENU_UNITS);
        unitEdit = Screens.open(toMarket, UnitEdit.class);
        Screens.select(unitEdit, R.id.units_spinner, "crate");
        Screens.click(unitEdit, R.id.edit_unit);
        save(unitEdit, R.id.unit_name, R.id.save_unit, "crates");
        assertTrue(dal.unitExists("crates"));
        assertFalse(dal.unitExists("crate"));

        Screens.menu(toMarket, ToMarket.MENU_UNITS);
        unitEdit = Screens.open(toMarket, UnitEdit.class);
        Screens.select(unitEdit, R.id.units_spinner, "each");
        // Deleting each is confirmed, yet each remains.
        confirmDelete(unitEdit, R.id.delete_unit);
        assertTrue(dal.unitExists("each"));
        long defaultList = dal.getOpenDatabase();
        // Punch is added in a new Party list with the unit gallon, so deleting gallon must also
        // change an item outside the open list.
        dal.addDatabase("Party");
        long punch = dal.addItem("Punch", dal.getCategoryNoneId(), "", 1f, 0f, "", 0L, 0, false, false, false,
                dal.getUnitId("gallon"), 0);
        ToMarketDal.setOpenDatabase(defaultList);
        Screens.select(unitEdit, R.id.units_spinner, "gallon");
        confirmDelete(unitEdit, R.id.delete_unit);
        // The confirm prompt names the unit, and after the delete Milk and Punch, which are in two
        // different lists, both have the unit each.
        assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("unit gallon now?"));
        assertFalse(dal.unitExists("gallon"));
        assertEquals("each", dal.getUnitNameForItem(dal.getItemId("Milk")));
        assertEquals("each", dal.getUnitNameForItem(punch));
    }

    @Test
    public void aislesAreRenamedAndDeleted() {
        Screens.menu(toMarket, ToMarket.MENU_AISLES);
        AisleEdit aisleEdit = Screens.open(toMarket, AisleEdit.class);
        // The seeded aisles include Aisle 9.
        assertTrue(dal.getAllAisles().contains("Aisle 9"));
        Screens.select(aisleEdit, R.id.aisles, "Aisle 9");
        Screens.click(aisleEdit, R.id.edit_aisle);
        save(aisleEdit, R.id.aisle_name, R.id.save_aisle, "Produce");
        assertTrue(dal.getAllAisles().contains("Produce"));
        assertFalse(dal.getAllAisles().contains("Aisle 9"));
        // Renaming an aisle also renames it for the items that use it: Apples at Wal-Mart now
        // shows Produce.
        assertEquals("Produce", dal.getAisleForItem(dal.getItemId("Apples"), dal.getStoreId("Wal-Mart")));

        Screens.menu(toMarket, ToMarket.MENU_AISLES);
        aisleEdit = Screens.open(toMarket, AisleEdit.class);
        Screens.select(aisleEdit, R.id.aisles, "Dairy Aisle");
        // Once deleted, Dairy Aisle no longer appears in the aisle list.
        confirmDelete(aisleEdit, R.id.delete_aisle);
        assertFalse(dal.getAllAisles().contains("Dairy Aisle"));
    }
}
