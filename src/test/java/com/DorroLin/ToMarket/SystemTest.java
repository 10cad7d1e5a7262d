/*
 * Checks the components Android starts itself. A boot broadcast must start ReminderDateService,
 * whose work loop posts notification 1 while an item's reminder is due and removes it when none is
 * due. The widget's button and the launcher shortcut must both lead to ToMarket. The backup agent
 * must cover the agreement preferences and the exported CSV file. The reminder checks poll with
 * short sleeps because the service runs on its own thread.
 */
package com.DorroLin.ToMarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/** The parts Android starts itself: boot receiver and reminders, widget, shortcut, backup. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    @Test
    public void afterBootARemindersNotificationIsPostedAndClearedWhenNoneIsDue() throws Exception {
        ToMarket toMarket = Screens.startAccepted();
        ToMarketDal dal = new ToMarketDal(toMarket).open();
        long eggs = dal.getItemId("Eggs");
        // A reminder one minute in the past makes Eggs due at once.
        dal.updateItemReminderDate(eggs, System.currentTimeMillis() - 60000);

        Application app = RuntimeEnvironment.getApplication();
        // Clears the services started earlier, so the next one read is the one the receiver
        // started.
        shadowOf(app).clearStartedServices();
        new ToMarketBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ReminderDateService.class.getName(), started.getComponent().getClassName());

        // onHandleIntent runs on a separate thread because the test must watch notifications while
        // it runs; as a daemon, that thread cannot keep the JVM alive after the test.
        final ReminderDateService service = Robolectric.buildService(ReminderDateService.class, started).create().get();
        Thread worker = new Thread() {
            @Override
            public void run() {
                service.onHandleIntent(null);
            }
        };
        worker.setDaemon(true);
        worker.start();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 200 times, 50 ms apart, for notification id 1.
        for (int i = 0; i < 200 && shadowOf(notifications).getNotification(1) == null; i++) {
            Thread.sleep(50);
        }
        // The notification's content intent must open ToMarket.
        Intent opens = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(ToMarket.class.getName(), opens.getComponent().getClassName());

        // A reminder date of 0 leaves no item due, so the notification is expected to go.
        dal.updateItemReminderDate(eggs, 0);
        worker.interrupt(); // the loop's next pass comes at once
        for (int i = 0; i < 200 && shadowOf(notifications).getNotification(1) != null; i++) {
            Thread.sleep(50);
        }
        assertNull(shadowOf(notifications).getNotification(1));

        // Making Eggs due again checks that the notification comes back on a later pass.
        dal.updateItemReminderDate(eggs, System.currentTimeMillis() - 60000);
        worker.interrupt();
        for (int i = 0; i < 200 && shadowOf(notifications).getNotification(1) == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void theWidgetsButtonOpensToMarket() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // createWidget inflates the widget layout through the provider, so the button carries
        // whatever click intent the provider set.
        int widgetId = shadowOf(widgets).createWidget(ToMarketAppWidgetProvider.class, R.layout.tomarket_appwidget);
        shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.tomarket_widget_button).performClick();
        // The launch is recorded on the application rather than on an activity.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ToMarket.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void theLauncherShortcutReturnsAnIntentThatOpensToMarket() {
        // The shortcut activity answers ACTION_CREATE_SHORTCUT during setup and must already be
        // finishing.
        ToMarketLauncherShortcut shortcut = Robolectric.buildActivity(ToMarketLauncherShortcut.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        assertTrue(shortcut.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shortcut).getResultCode());
        Intent result = shadowOf(shortcut).getResultIntent();
        Intent shortcutIntent = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ToMarket.class.getName(), shortcutIntent.getComponent().getClassName());
        assertEquals("ToMarket", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // The icon resource name has the form package:type/name.
        assertEquals("com.DorroLin.ToMarket:drawable/tomarket", icon.resourceName);
    }

    /**
     * Robolectric runs the agent's onCreate and onBackup, but leaves the native file writer of the
     * backup helpers a no-op, so the test reads which files the helpers were given.
     */
    @Test
    public void backupCoversThePreferencesAndTheExportedFile() throws Exception {
        ToMarket toMarket = Screens.startAccepted();
        // Exporting first writes ToMarket.csv, the file the backup helper must point at.
        Screens.menu(toMarket, ToMarket.MENU_EXPORT);
        ToMarketBackupAgent agent = Robolectric.setupBackupAgent(ToMarketBackupAgent.class);
        // The new-state file is created in the files directory, and the old state is null, as on a
        // first backup.
        File state = new File(toMarket.getFilesDir(), "backup.state");
        agent.onBackup(null, BackupDataOutputFactory.newInstance(), ParcelFileDescriptor.open(state,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE));

        // The helpers are registered under the keys tomarket_prefs and tomarket_files, and their
        // private fields show what each one backs up.
        Map<String, Object> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        String[] prefs = ReflectionHelpers.getField(helpers.get("tomarket_prefs"), "mPrefGroups");
        assertEquals(Arrays.asList(ShowText.PREFS_NAME), Arrays.asList(prefs));
        // The only preference group is ShowText.PREFS_NAME, whose XML file exists under
        // shared_prefs.
        assertTrue(new File(toMarket.getDataDir(), "shared_prefs/" + prefs[0] + ".xml").exists());
        File filesDir = ReflectionHelpers.getField(helpers.get("tomarket_files"), "mFilesDir");
        String[] files = ReflectionHelpers.getField(helpers.get("tomarket_files"), "mFiles");
        // The file helper's first file resolves to ToMarket.csv in the files directory and exists.
        assertTrue(new File(filesDir, files[0]).exists());
        assertEquals(new File(toMarket.getFilesDir(), "ToMarket.csv"), new File(filesDir, files[0]));
    }
}
