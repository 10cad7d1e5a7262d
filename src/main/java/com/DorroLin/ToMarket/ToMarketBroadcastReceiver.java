/*
 * Starts ReminderDateService for each broadcast this receiver gets, without looking at the
 * intent's action or extras.
 */
package com.DorroLin.ToMarket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ToMarketBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent dateReminderIntent = new Intent(context, ReminderDateService.class);
		context.startService(dateReminderIntent);
	}
}
