/*
 * Checks the main list screen of an already started, accepted ToMarket, using the toMarket and dal
 * fields from StartedApp. It covers the seeded lists, stores, categories and items. It also checks
 * how the store spinner, the search box, the category filter, the sort menu and the tabs change
 * which rows show and in what order.
 */
package com.DorroLin.ToMarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends StartedApp {

    /**
     * Selects a store by name and checks that ToMarket's static selected store follows, so the row
     * checks that come after apply to that store.
     */
    static void pickStore(ToMarket toMarket, String store) {
        Screens.select(toMarket, R.id.store_spinner, store);
        assertEquals(store, ToMarket.getSelectedStore());
    }

    @Test
    public void firstStartHasTheDefaultListWithItsSamples() {
        assertEquals(Arrays.asList("Default List"), dal.getAllDatabases());
        // All comes first and Unassigned last, with the named stores sorted between them.
        assertEquals(Arrays.asList("All", "Clothing", "Grocery", "Macy's", "Sears", "Target", "Wal-Mart", "Unassigned"),
                dal.getAllStores());
        assertTrue(dal.getAllCategories().containsAll(Arrays.asList("None", "Dairy", "Bread", "Meat", "Drinks")));
        List<String> rows = Screens.rowNames(toMarket);
        assertEquals("Apples", rows.get(0));
        assertTrue(rows.containsAll(Arrays.asList("Milk", "Diet Coke", "Shoes", "Socks", "Eggs", "Cheese, Swiss")));
        TextView category = (TextView) Screens.row(toMarket, "Milk").findViewById(R.id.item_category_text);
        // The category text's maximum width must fit within the screen width that ToMarket
        // reports.
        assertTrue(category.getMaxWidth() <= ToMarket.GetScreenWidth());
    }

    @Test
    public void storeSearchAndCategoryFilterNarrowTheRows() {
        pickStore(toMarket, "Sears");
        // Only Shoes and Socks are linked to Sears, and Unassigned shows zero rows on the seeded
        // data.
        assertEquals(Arrays.asList("Shoes", "Socks"), Screens.rowNames(toMarket));
        pickStore(toMarket, "Unassigned");
        assertEquals(0, Screens.rowNames(toMarket).size());
        pickStore(toMarket, "All");

        ((EditText) toMarket.findViewById(R.id.search_text)).setText("chee");
        // Search matches part of a name and ignores case: the lowercase "chee" finds all three
        // cheeses, whose names start with a capital C.
        assertEquals(Arrays.asList("Cheese, American", "Cheese, Cheddar", "Cheese, Swiss"), Screens.rowNames(toMarket));
        ((EditText) toMarket.findViewById(R.id.search_text)).setText("");

        Screens.menu(toMarket, ToMarket.MENU_FILTER_CATEGORIES);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // In that order index 5 is Drinks, so after OK only the three drinks remain.
        Shadows.shadowOf(dialog).clickOnItem(5); // None, Bread, Canned Goods, Clothing, Dairy, Drinks
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Rows are read only after Screens.idle, so any work posted by the OK click has run.
        Screens.idle();
        assertEquals(Arrays.asList("Beer", "Coffee, Ground", "Diet Coke"), Screens.rowNames(toMarket));
    }

    @Test
    public void sortOrderAndTabsFollowTheMenuAndTheCheckButtons() {
        Screens.menu(toMarket, ToMarket.MENU_SORT);
        // Sort option 5 puts the highest-rated item first, as the first row's rating of 5 shows.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        Screens.idle();
        View first = Screens.list(toMarket).getAdapter().getView(0, null, Screens.list(toMarket));
        assertEquals(5.0f, ((RatingBar) first.findViewById(R.id.item_view_ratingbar)).getRating(), 0);

        Screens.menu(toMarket, ToMarket.MENU_SORT);
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        pickStore(toMarket, "Grocery");
        // With sort option 1 under Grocery, items without an aisle come first, led by Apples, and
        // the two items with an aisle end the list.
        List<String> byAisle = Screens.rowNames(toMarket); // only Diet Coke and Coffee have an aisle here
        assertEquals("Apples", byAisle.get(0));
        assertEquals(Arrays.asList("Coffee, Ground", "Diet Coke"), byAisle.subList(byAisle.size() - 2, byAisle.size()));
        pickStore(toMarket, "All");
        assertEquals("Apples", Screens.rowNames(toMarket).get(0));

        toMarket.getTabs().setCurrentTab(1);
        Screens.idle();
        // Tab 1 shows no rows on the seeded data and shows the total text; switching back to tab 0
        // hides it again.
        assertEquals(0, Screens.rowNames(toMarket).size());
        assertEquals(View.VISIBLE, toMarket.findViewById(R.id.total_text).getVisibility());
        toMarket.getTabs().setCurrentTab(0);
        assertFalse(((TextView) toMarket.findViewById(R.id.total_text)).isShown());
    }
}
