/*
 * Walks items through the shopping states on ToMarket's tabs, starting from the accepted list and
 * the data layer that StartedApp sets up before each test. Ticking a row's check button moves an
 * item from normal to needed, asking its quantity on a keypad, then into the cart, then back to
 * normal, which records a purchase. Other tests cover an item deleted once it leaves the cart,
 * aisle and cost values saved per store, and a coupon ticked on the quantity keypad. check and
 * total act on the screen, while the assertions read state back through the data layer.
 */
package com.DorroLin.ToMarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShopTest extends StartedApp {

    /**
     * Clicks the check button of a row freshly drawn by the adapter, then idles so the state
     * change and the list refresh run.
     */
    private void check(String itemName) {
        Screens.row(toMarket, itemName).findViewById(R.id.check_button).performClick();
        Screens.idle();
    }

    private String total() {
        return ((TextView) toMarket.findViewById(R.id.total_text)).getText().toString();
    }

    @Test
    public void anItemGoesThroughNeedAndTheCartIntoItsPurchaseHistory() {
        long milk = Screens.itemId(toMarket, "Milk");
        check("Milk");
        // Checking a normal item opens the quantity keypad with ACTIVITY 10, and typing 2 sets the
        // quantity to 2.
        KeyPad keyPad = Screens.keyIn(toMarket, 10, "2");
        assertEquals(667, org.robolectric.Shadows.shadowOf(keyPad).getResultCode());
        assertEquals(NeedState.NEED, dal.getItemState(milk));
        assertEquals(2f, dal.getItemQuantity(milk), 0);
        assertEquals("gallon", dal.getUnitNameForItem(milk));

        // This row is drawn on the first tab, where the cost text is hidden, and is reused below
        // as a convert view.
        View recycled = Screens.row(toMarket, "Milk");
        assertEquals(View.GONE, recycled.findViewById(R.id.item_cost_text).getVisibility());
        // Tab 1 lists only needed items, here Milk alone.
        toMarket.getTabs().setCurrentTab(1);
        assertEquals(Arrays.asList("Milk"), Screens.rowNames(toMarket));
        // The $2.50 matches the 2 gallons times the 1.25 price that the purchase history records
        // at the end.
        assertEquals("Total: $2.50", total());
        // Handing in the row whose cost text is hidden checks that the adapter shows the text
        // again when it reuses a row on this tab.
        View needRow = Screens.list(toMarket).getAdapter().getView(0, recycled, Screens.list(toMarket));
        assertEquals(View.VISIBLE, needRow.findViewById(R.id.item_cost_text).getVisibility());
        assertEquals("2.0 gallon", ((TextView) needRow.findViewById(R.id.item_cost_text)).getText().toString());
        // A second check moves Milk from needed into the cart, which tab 2 lists with the same
        // total.
        check("Milk");
        assertEquals(NeedState.INCART, dal.getItemState(milk));
        toMarket.getTabs().setCurrentTab(2);
        assertEquals(Arrays.asList("Milk"), Screens.rowNames(toMarket));
        assertEquals("Total: $2.50", total());

        // Checking on the cart tab ends the cycle: the item goes back to normal, the cart and the
        // total empty, and one purchase is recorded with the quantity and the price.
        check("Milk");
        assertEquals(NeedState.NORMAL, dal.getItemState(milk));
        assertEquals(0, Screens.rowNames(toMarket).size());
        assertEquals("Total: $0.00", total());
        Cursor history = dal.getPurchaseHistory(milk);
        assertEquals(1, history.getCount());
        assertEquals(2f, history.getFloat(history.getColumnIndexOrThrow("ITEM_QUANTITY_FLOAT")), 0);
        assertEquals(1.25f, history.getFloat(history.getColumnIndexOrThrow("PURCHASE_PRICE")), 0);
        // The caller closes the cursor the data layer returned.
        history.close();
    }

    @Test
    public void anItemSetToBeDeletedAfterTheCartIsGoneOnceItLeavesIt() {
        // The position is Beer's index among the row names, and the id is the adapter's id for
        // that row; the click opens ItemEdit.
        Screens.list(toMarket).performItemClick(null, Screens.rowNames(toMarket).indexOf("Beer"), Screens.itemId(toMarket, "Beer"));
        ItemEdit itemEdit = Screens.open(toMarket, ItemEdit.class);
        ((CheckBox) itemEdit.findViewById(R.id.delete_item_after_cart)).setChecked(true);
        Screens.click(itemEdit, R.id.save_item);
        Screens.returnTo(toMarket, itemEdit);
        // Beer is put in the cart through the data layer directly, so only the final check happens
        // on screen.
        dal.updateItemNeedState(Screens.itemId(toMarket, "Beer"), NeedState.INCART);
        toMarket.getTabs().setCurrentTab(2);
        check("Beer");
        // With delete-after-cart ticked, leaving the cart removes the item itself.
        assertFalse(dal.itemExists("Beer"));
    }

    @Test
    public void theAisleAndCostButtonsOfARowSaveForTheSelectedStore() {
        // The aisle button is hidden before the extra-info setting is turned on.
        assertEquals(View.GONE, Screens.row(toMarket, "Milk").findViewById(R.id.aisle_button).getVisibility());
        ToMarket.settings.edit().putBoolean("DISPLAY_PRICE_CHANGE_BUTTON_EXTRA_INFO", true).commit();
        // The aisle and the cost saved below belong to the store picked here; the aisle is looked
        // up by the store's id and the cost by its name.
        BrowseTest.pickStore(toMarket, "Target");
        long milk = Screens.itemId(toMarket, "Milk");
        long target = dal.getStoreId("Target");

        Screens.row(toMarket, "Milk").findViewById(R.id.aisle_button).performClick();
        Dialog aisleDialog = ShadowDialog.getLatestDialog();
        ((EditText) aisleDialog.findViewById(R.id.aisle_edit_text)).setText("Aisle 12");
        aisleDialog.findViewById(R.id.aisle_done).performClick();
        Screens.idle();
        // Pressing done both closes the dialog and saves the aisle for Milk at the picked store.
        assertFalse(aisleDialog.isShowing());
        assertEquals("Aisle 12", dal.getAisleForItem(milk, target));
        assertEquals("Aisle 12", ((TextView) Screens.row(toMarket, "Milk").findViewById(R.id.item_aisle_textview)).getText().toString());

        Screens.row(toMarket, "Milk").findViewById(R.id.cost_button).performClick();
        // The cost button opens a keypad with ACTIVITY 16, and "3.5" is typed as 3, point, 5.
        KeyPad keyPad = Screens.keyIn(toMarket, 16, "3.5");
        assertEquals(669, org.robolectric.Shadows.shadowOf(keyPad).getResultCode());
        assertEquals(3.5f, dal.getItemCost(milk, "Target"), 0);
    }

    @Test
    public void theCouponTickedOnTheQuantityKeypadIsSavedWithTheItem() {
        long apples = Screens.itemId(toMarket, "Apples");
        check("Apples");
        ActivityController<KeyPad> screen = Robolectric.buildActivity(KeyPad.class,
                org.robolectric.Shadows.shadowOf(toMarket).getNextStartedActivity()).setup();
        // Recreating the keypad, as on a configuration change, checks that its title and its
        // coupon box still work afterwards.
        screen.recreate();
        KeyPad keyPad = screen.get();
        assertEquals("Apples", keyPad.getTitle().toString());
        ((CheckBox) keyPad.findViewById(R.id.couponCheckbox)).setChecked(true);
        Screens.type(keyPad, "3");
        Screens.click(keyPad, R.id.ok);
        // This result code differs from the 667 of the plain quantity entry in the first test.
        assertEquals(665, org.robolectric.Shadows.shadowOf(keyPad).getResultCode());
        Screens.returnTo(toMarket, keyPad);
        assertTrue(dal.getItemHasCoupon(apples));
        assertEquals(3f, dal.getItemQuantity(apples), 0);
        assertEquals(NeedState.NEED, dal.getItemState(apples));
    }
}
