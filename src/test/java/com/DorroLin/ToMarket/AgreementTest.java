/*
 * Drives the license screen that a fresh ToMarket start opens. Accepting returns result code 9001
 * to ToMarket, which then shows the sample list and does not open the screen again on a later
 * start; denying makes ToMarket finish.
 */
package com.DorroLin.ToMarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest {

    @Test
    public void acceptShowsTheDefaultListAndIsRemembered() {
        ToMarket toMarket = Robolectric.buildActivity(ToMarket.class).setup().get();
        ShowText eula = Screens.open(toMarket, ShowText.class);
        assertTrue(((TextView) eula.findViewById(R.id.eula_text)).getText().toString().contains("License Agreement"));
        Screens.click(eula, R.id.accept_eula);
        assertEquals(9001, shadowOf(eula).getResultCode());
        Screens.returnTo(toMarket, eula);

        assertTrue(Screens.rowNames(toMarket).contains("Milk"));
        // A second activity built after acceptance must start nothing, which shows the acceptance
        // outlived the first instance.
        ToMarket again = Robolectric.buildActivity(ToMarket.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(Screens.rowNames(again).contains("Milk"));
    }

    @Test
    public void denyClosesTheApp() {
        ToMarket toMarket = Robolectric.buildActivity(ToMarket.class).setup().get();
        ShowText eula = Screens.open(toMarket, ShowText.class);
        Screens.click(eula, R.id.deny_eula);
        // The deny result reaches ToMarket only when it is handed back here, so the finishing
        // check has to come after this step.
        Screens.returnTo(toMarket, eula);
        assertTrue(toMarket.isFinishing());
    }
}
