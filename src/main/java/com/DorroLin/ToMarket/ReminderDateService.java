package com.DorroLin.ToMarket;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

/**
 * Polls once a minute for items whose reminder date has passed and posts or clears a notification.
 */
public class ReminderDateService extends IntentService {

	private static final int REMINDER_ID = 1;
	/**
	 * Static, so it outlives a single intent within the process. It suppresses repeat
	 * notifications for an unchanged count.
	 */
	private static int oldExpiredCount = 0;

	  /** 
	   * A constructor is required, and must call the super {@code IntentService(String)}
	   * constructor with a name for the worker thread.
	   */
	  public ReminderDateService() {
	      super("ReminderDateService");
	  }

	  /**
	   * The IntentService calls this method from the default worker thread with
	   * the intent that started the service. Checks for items whose reminder date
	   * has been met once a minute, indefinitely.
	   */
	  @Override
	  protected void onHandleIntent(Intent intent) {
		  // The loop never returns, so this worker thread stays busy and later intents wait behind
		  // it.
		  while(true) {
			  SharedPreferences prefs = getSharedPreferences(ShowText.PREFS_NAME,MODE_PRIVATE);
			  // Reminders are on when the preference was never set.
			  if (prefs.getBoolean("ENABLE_REMINDER_NOTIFICATIONS", true)) {
				  ToMarketDal dal = null;
				  try {
					  dal = new ToMarketDal(ReminderDateService.this);
					  dal.open();
					  int expiredCount = dal.getItemExpiredReminderDateCountForAllDatabases();   
					  NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					  // Add notification if there are items due
					  if ((expiredCount > 0) && (oldExpiredCount != expiredCount)) {
						  oldExpiredCount = expiredCount;
						  long when = System.currentTimeMillis();
						  Context context = getApplicationContext();
						  PendingIntent contentIntent = PendingIntent.getActivity(ReminderDateService.this, 0, new Intent(ReminderDateService.this, ToMarket.class), 0);
						  Notification.Builder builder = new Notification.Builder(context).setSmallIcon(R.drawable.tomarket)
								  .setTicker("Item Reminder Date Met").setWhen(when).setContentTitle(getString(R.string.app_name))
								  .setContentText("Item Reminder Date Met").setContentIntent(contentIntent);
						  // From Android 8 a notification without a channel is not shown.
						  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							  nm.createNotificationChannel(new NotificationChannel("reminders", "Item reminders", NotificationManager.IMPORTANCE_DEFAULT));
							  builder.setChannelId("reminders");
						  }
						  Notification notification = builder.build();
						  // Set sound if specified
						  if (prefs.getBoolean("ENABLE_REMINDER_SOUND", false))
							  notification.defaults |= Notification.DEFAULT_SOUND;
						  // Set lights if specified
						  if (prefs.getBoolean("ENABLE_REMINDER_LIGHT", false))
							  notification.defaults |= Notification.DEFAULT_LIGHTS;
						  // Set Vibrate if specified
						  if (prefs.getBoolean("ENABLE_REMINDER_VIBRATE", false))
							  notification.defaults |= Notification.DEFAULT_VIBRATE;
						  // Reusing REMINDER_ID replaces any earlier reminder notification.
						  nm.notify(REMINDER_ID, notification);	
						  // Remove notification if no items are due or if number of items have changed
					  } else if (expiredCount == oldExpiredCount) {
						  // Do nothing
					  } else {
						  // Reached only when the count is 0 or less and differs from the last
						  // count. This removes every notification from this app, and a later
						  // count notifies again.
						  oldExpiredCount = expiredCount;
						  nm.cancelAll();
					  }
				  } catch (Exception e) {
					  Log.e("ToMarket", "Caught Exception in Reminder Service :" + e.toString());
				  } finally {
					  // Opened and closed on every pass, whether or not an exception occurred.
					  if (dal != null) dal.close();
				  }
			  }
			  try {
				  // An interrupted sleep is ignored, and the loop continues.
				  Thread.sleep(60 * 1000); // sleep for 1 minute
			  } catch (Exception e) {
				  // Do nothing
			  }
		  }
	  }

}
