/*
 * Answers the launcher's create-shortcut request with a shortcut named ToMarket, with the app
 * icon, that opens the main activity, then finishes at once. Any other launch only reads the
 * marker extra that such a shortcut carries.
 */
package com.DorroLin.ToMarket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ToMarketLauncherShortcut extends Activity {
    private static final String EXTRA_KEY = "com.example.android.apis.app.LauncherShortcuts";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction())) {
            setupShortcut();
            finish();
        } else {
            String shortcutExtra = intent.getStringExtra(EXTRA_KEY);
        }
    }

    private void setupShortcut() {
        // First, set up the shortcut intent, which opens the main activity.
    	setContentView(R.layout.launcher_shortcut);
    	ListView lv = (ListView)findViewById(R.id.LauncherListView01);
    	
    	// The database names are copied into the adapter before the data layer is closed again.
    	ToMarketDal launcherDal = new ToMarketDal(this);
    	launcherDal.open();
    	
    	ArrayAdapter launcherArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, launcherDal.getAllDatabases());
    	lv.setAdapter(launcherArrayAdapter);
    	launcherDal.close();
    	
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(this, ToMarket.class.getName());
        // This extra marks launches that came through the shortcut; onCreate reads it back under
        // the same key.
        shortcutIntent.putExtra(EXTRA_KEY, "ToMarket Provided This Shortcut");

        // Then, set up the container intent (the response to the caller)

        Intent intent = new Intent();
        // The launcher takes the target intent, label and icon from these standard extras of the
        // result.
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "ToMarket");
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
        	this,
        	R.drawable.tomarket);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        // Now, return the result to the launcher

        setResult(RESULT_OK, intent);
    }
}
