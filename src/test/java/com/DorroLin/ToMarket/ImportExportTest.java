/*
 * Round-trips data through export and import. It sets up need state, quantity and purchases in the
 * default list, plus a second list with its own store, aisle, unit and cart cost. It exports to
 * ToMarket.csv and ToMarket.History.csv in the app files directory, changes the data, then
 * imports. Afterwards the replaced data must be in ToMarket.Backup.csv, and every exported field
 * must be back in both lists.
 */
package com.DorroLin.ToMarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

    /**
     * Counts the purchase history rows for an item in the open list, closing the cursor so that
     * none leak between calls.
     */
    private static int purchases(ToMarketDal dal, long itemId) {
        Cursor cursor = dal.getPurchaseHistory(itemId, dal.getOpenDatabase());
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void exportedListsComeBackOnImportAndTheBackupHoldsWhatWasReplaced() throws Exception {
        ToMarket toMarket = Screens.startAccepted();
        ToMarketDal dal = new ToMarketDal(toMarket).open();
        long defaultList = dal.getOpenDatabase();
        long milk = dal.getItemId("Milk");
        dal.updateItemNeedState(milk, NeedState.NEED);
        dal.updateItemQuantity(milk, 2);
        dal.addPurchaseHistory(dal.getItemId("Eggs"), "Target", 2.5f, 1f);

        // Wine and its store, aisle, state and history are added after Party is created, and they
        // are later looked up in Party, not in the default list.
        long party = dal.addDatabase("Party");
        long liquor = dal.addStore("Liquor");
        long wine = dal.addItem("Wine", dal.addCategory("Drinks"), "red", 9f, 4f, "Merlot", 0L, 0, true, false, false,
                dal.getUnitId("bottle"), 0);
        dal.addStoreToItem(wine, liquor);
        dal.addOrUpdateStoreAisleForItem(wine, liquor, "Aisle 2");
        dal.updateItemNeedState(wine, NeedState.INCART);
        dal.updateItemQuantity(wine, 3);
        dal.updateItemCartCost(wine, 8.5f);
        // The history row is given an explicit date, so the exported history does not depend on
        // the clock.
        dal.addPurchaseHistoryWithDate(wine, "Liquor", 8f, 2f, party, new Date(1300000000000L));
        // The default list is reopened before exporting, which is the open list the checks after
        // import expect.
        ToMarketDal.setOpenDatabase(defaultList);

        Screens.menu(toMarket, ToMarket.MENU_EXPORT);
        File exported = new File(toMarket.getFilesDir(), "ToMarket.csv");
        assertEquals("Exported to " + exported.getPath(), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(toMarket.getFilesDir(), "ToMarket.History.csv").exists());

        // Deleting Milk and adding Gum after the export makes the data differ from the file, so
        // the import must bring Milk back and drop Gum.
        dal.deleteItem(milk);
        dal.addItem("Gum", dal.getCategoryNoneId(), "", 1f, 0f, "", 0L, 0, false, false, false, dal.getUnitEachId(), 0);

        Screens.menu(toMarket, ToMarket.MENU_IMPORT);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The import is polled for up to 200 rounds of 50 ms, about 10 seconds, draining the
        // looper each round until the finish toast appears.
        for (int i = 0; i < 200 && !"Import finished.".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            Screens.idle();
        }
        assertEquals("Import finished.", ShadowToast.getTextOfLatestToast());

        String backup = new String(Files.readAllBytes(new File(toMarket.getFilesDir(), "ToMarket.Backup.csv").toPath()));
        // The backup holds the data as it was before the import, so it has Gum and lacks Milk;
        // tabs around each name stop a name from matching inside a longer field.
        assertTrue(backup.contains("\tGum\t"));
        assertFalse(backup.contains("\tMilk\t"));

        assertEquals(Arrays.asList("Default List", "Party"), dal.getAllDatabases());
        assertEquals("Default List", dal.getDatabase(dal.getOpenDatabase()));
        assertTrue(Screens.rowNames(toMarket).contains("Milk"));
        assertFalse(Screens.rowNames(toMarket).contains("Gum"));
        milk = dal.getItemId("Milk");
        assertEquals(NeedState.NEED, dal.getItemState(milk));
        assertEquals(2f, dal.getItemQuantity(milk), 0);
        // Milk's Wal-Mart aisle from the seed data must come back through the import.
        assertEquals("Dairy Aisle", dal.getAisleForItem(milk, dal.getStoreId("Wal-Mart")));
        assertEquals(1, purchases(dal, dal.getItemId("Eggs")));

        ToMarketDal.setOpenDatabase(dal.getDatabaseId("Party"));
        wine = dal.getItemId("Wine");
        assertEquals(NeedState.INCART, dal.getItemState(wine));
        assertEquals(3f, dal.getItemQuantity(wine), 0);
        assertEquals(8.5f, dal.getItemCartCost(wine), 0);
        assertTrue(dal.isItemTaxable(wine));
        assertEquals("bottle", dal.getUnitNameForItem(wine));
        // Party has only its own store, between All and Unassigned.
        assertEquals(Arrays.asList("All", "Liquor", "Unassigned"), dal.getAllStores());
        assertEquals("Aisle 2", dal.getAisleForItem(wine, dal.getStoreId("Liquor")));
        assertEquals(1, purchases(dal, wine));
    }
}
