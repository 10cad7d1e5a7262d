/*
 * Shows the sync screen and starts a fresh SyncAsyncTask with a user name and password on every
 * tap of register, because an AsyncTask instance can run only once.
 */
package com.DorroLin.ToMarket;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class SyncSettings extends Activity {
	private Button registerButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync);

		registerButton = (Button) findViewById(R.id.sync_register_button);
		
		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SyncAsyncTask sat = new SyncAsyncTask();
				sat.execute("demo_user", "PASSWORD_PLACEHOLDER");
			}
		});

	}

}
