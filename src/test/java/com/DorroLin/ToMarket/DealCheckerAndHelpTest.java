/*
 * Covers two menu screens. The deal checker divides each deal's cost by its units and shows the
 * result as a dollar figure. The help screen reuses ShowText with its deny button hidden.
 */
package com.DorroLin.ToMarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DealCheckerAndHelpTest {

    /**
     * Reads a TextView's text as a String; the cast fails if the id names another kind of view.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void dealCheckerGivesTheCostPerUnitOfEachDeal() {
        ToMarket toMarket = Screens.startAccepted();
        Screens.menu(toMarket, ToMarket.MENU_DEAL_CHECKER);
        DealChecker dealChecker = Screens.open(toMarket, DealChecker.class);
        Screens.type(dealChecker, "3");
        // Touching the unit field moves keypad input there, so the next typed digit becomes the
        // unit count rather than the cost.
        dealChecker.findViewById(R.id.dealUnitEditText1).dispatchTouchEvent(
                android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        Screens.type(dealChecker, "4");
        // 3 divided by 4 is 0.75, shown as $0.75.
        assertEquals("$0.75", text(dealChecker, R.id.dealResultEditText1));

        ((EditText) dealChecker.findViewById(R.id.dealCostEditText2)).setText("5");
        dealChecker.findViewById(R.id.dealUnitEditText2).dispatchTouchEvent(
                android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        Screens.type(dealChecker, "8");
        // 5 divided by 8 is 0.625, shown with two decimals as $0.62; the untouched third deal
        // shows $0.00.
        assertEquals("$0.62", text(dealChecker, R.id.dealResultEditText2));
        assertEquals("$0.00", text(dealChecker, R.id.dealResultEditText3));
    }

    @Test
    public void helpShowsTheHelpTextWithoutDeny() {
        ToMarket toMarket = Screens.startAccepted();
        Screens.menu(toMarket, ToMarket.MENU_HELP);
        ShowText help = Screens.open(toMarket, ShowText.class);
        assertEquals("Help", help.getTitle().toString());
        assertTrue(text(help, R.id.eula_text).startsWith("ToMarket 1.8.07"));
        assertTrue(text(help, R.id.eula_text).contains("Tabs: All shows every item"));
        // The deny button is INVISIBLE rather than GONE, so it still takes up its place in the
        // layout.
        assertEquals(View.INVISIBLE, help.findViewById(R.id.deny_eula).getVisibility());
        Screens.click(help, R.id.accept_eula);
        // Pressing accept on the help screen closes the help screen itself.
        assertTrue(help.isFinishing());
    }
}
