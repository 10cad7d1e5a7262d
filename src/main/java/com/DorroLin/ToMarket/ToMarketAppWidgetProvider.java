package com.DorroLin.ToMarket;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Every widget instance gets the same button, which opens the ToMarket activity.
 */
public class ToMarketAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
	    // Build the intent that opens the main activity
	     Intent launchIntent = new Intent(context, ToMarket.class);
	    for (int widgetId : appWidgetIds) {
		      // Request code 0 and the same intent for every widget, so all widgets share one
		      // matching PendingIntent.
		      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
		      //add the pending intent to the click event of the button
		      RemoteViews remoteViews = new RemoteViews(context.getPackageName(), 
		          R.layout.tomarket_appwidget);

		      remoteViews.setOnClickPendingIntent(R.id.tomarket_widget_button, pendingIntent);
	
		      // Instruct the widget manager to update the widget
		      appWidgetManager.updateAppWidget(widgetId, remoteViews);
	    }
	}

}
