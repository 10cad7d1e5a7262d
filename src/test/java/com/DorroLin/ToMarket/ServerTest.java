/*
 * Runs the server from stubs/ShopListServer.java in a separate JVM on port 39478 for the whole
 * class. The tests check what scanning a barcode does and that sync registration reaches the
 * server. A scan is faked by answering ToMarket's scan intent with a SCAN_RESULT extra. The lookup
 * runs off the main thread, so lookedUp polls for the screen it opens. The registration test reads
 * the server's log file to see the server's side of the exchange.
 */
package com.DorroLin.ToMarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

/** Barcode lookup and sync registration against the server stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    /**
     * Collects the server's output and errors in one file, which the registration test reads.
     */
    private static final File LOG = new File("target/stub-server.log");
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The launcher from java.home runs the source file directly, with the port as its only
        // argument.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ShopListServer.java", "39478")
                .redirectErrorStream(true).redirectOutput(LOG).start();
        // Polls up to 300 times, 100 ms apart, about 30 seconds in all, and returns once a
        // connection succeeds; try-with-resources closes the probe socket.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", 39478)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the stand-in did not start");
    }

    @AfterClass
    public static void stopServer() {
        // Kills the server process after every test in the class has run.
        server.destroy();
    }

    /** Menu Scan, then the scanner's answer as the activity result. */
    private static void scan(ToMarket toMarket, String upc) {
        Screens.menu(toMarket, ToMarket.MENU_SCAN);
        Intent scanIntent = shadowOf(toMarket).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scanIntent.getAction());
        // Answers as the scanner would, with RESULT_OK and the code in SCAN_RESULT.
        shadowOf(toMarket).receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", upc));
        Screens.idle();
    }

    /** Waits for the lookup thread to hand its answer to ToMarket, which opens ItemEdit. */
    private static ItemEdit lookedUp(ToMarket toMarket) throws InterruptedException {
        // peekNextStartedActivity leaves the intent queued for open below. The loop makes up to
        // 200 passes, 50 ms apart, about 10 seconds in all, and each pass idles the main looper so
        // a message posted by the lookup thread can run.
        for (int i = 0; i < 200 && shadowOf(toMarket).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            Screens.idle();
        }
        // If nothing was launched in time, open fails the test.
        return Screens.open(toMarket, ItemEdit.class);
    }

    @Test
    public void scannedUpcsMarkKnownItemsAndOpenNewOnesFilledFromTheLookup() throws Exception {
        ToMarket toMarket = Screens.startAccepted();
        ToMarketDal dal = new ToMarketDal(toMarket).open();
        long milk = dal.getItemId("Milk");
        // The scan below carries a leading zero that the stored number lacks, yet it still matches
        // Milk, which is marked needed without any screen opening.
        dal.updateItemUpcCode(milk, 41196910759L);
        scan(toMarket, "041196910759");
        assertEquals(NeedState.NEED, dal.getItemState(milk));
        assertNull(shadowOf(toMarket).peekNextStartedActivity());

        // An unknown code goes to the server, and its answer fills the name and the unit of a new
        // ItemEdit.
        scan(toMarket, "073410013045");
        ItemEdit itemEdit = lookedUp(toMarket);
        assertEquals("Wheat Bread", ((AutoCompleteTextView) itemEdit.findViewById(R.id.item)).getText().toString());
        assertEquals("loaf", ((Spinner) itemEdit.findViewById(R.id.unit_spinner)).getSelectedItem());
        Screens.click(itemEdit, R.id.save_item);
        // Saving opens the quantity keypad with ACTIVITY 10; no digits are typed, and only OK is
        // pressed.
        Screens.keyIn(itemEdit, 10, "");
        Screens.returnTo(toMarket, itemEdit);
        long bread = dal.getItemId("Wheat Bread");
        assertEquals(73410013045L, dal.getItemUpcCode(bread));
        // The item is reset to normal so the next scan's effect shows: a code that is now known
        // marks the item needed with no lookup.
        dal.updateItemNeedState(bread, NeedState.NORMAL);
        scan(toMarket, "073410013045");
        assertEquals(NeedState.NEED, dal.getItemState(bread));
        assertNull(shadowOf(toMarket).peekNextStartedActivity());

        // The lookup gives no name for this code, yet ItemEdit still opens and carries the code in
        // ITEM_UPC_CODE.
        scan(toMarket, "555000111222");
        itemEdit = lookedUp(toMarket);
        assertEquals("", ((AutoCompleteTextView) itemEdit.findViewById(R.id.item)).getText().toString());
        assertEquals(555000111222L, itemEdit.getIntent().getLongExtra("ITEM_UPC_CODE", 0));
    }

    @Test
    public void registerReachesTheStandIn() throws Exception {
        ToMarket toMarket = Screens.startAccepted();
        Screens.menu(toMarket, ToMarket.MENU_SYNC);
        SyncSettings sync = Screens.open(toMarket, SyncSettings.class);
        Screens.click(sync, R.id.sync_register_button);
        String log = "";
        // Polls the log up to 200 times, 50 ms apart; the assertion message is the whole log, so a
        // failure shows what the server printed.
        for (int i = 0; i < 200 && !log.contains("adduser demo_user"); i++) {
            Thread.sleep(50);
            Screens.idle();
            log = new String(Files.readAllBytes(LOG.toPath()));
        }
        assertTrue(log, log.contains("adduser demo_user: added"));
    }
}
