/*
 * Shows either the help text or the end user license, both read from asset files into the same
 * layout and its two buttons. The "_id" extra picks the mode: 5 shows help, and any other value
 * shows the license; a missing key also shows the license, since getInt returns 0 for it. The
 * buttons report a result code to the caller and finish, and OK also writes an acceptance flag to
 * the shared preferences file. The reminder service reads its notification settings from that same
 * file.
 */
package com.DorroLin.ToMarket;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class ShowText extends Activity {

	public static final String PREFS_NAME = "ToMarketPrefsFile";
	public static final String USER_HAS_ACCEPTED_EULA = "EulaAccepted";
	private boolean isEula = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String string = "";
		// Set layout
		setContentView(R.layout.eula);
		final Bundle extras = getIntent().getExtras();
		// Retrieve type of text needed to be shown
		final Integer textType = (extras != null) ? extras
				.getInt("_id") : null;

		Button okButton = (Button) findViewById(R.id.accept_eula);
		Button deniedButton = (Button) findViewById(R.id.deny_eula);

		// Help mode keeps only one button, relabelled as OK.
		if (textType != null && textType == 5) { // Help Menu
			setTitle(getResources().getString(R.string.title_help));
			TextView text = (TextView) findViewById(R.id.eula_text);
			string = "";
			try {
				InputStream inputStream = getAssets().open("Help.txt");
				// available() is taken as the asset's full size, and the file is read into that
				// buffer with a single call; on IOException the text stays empty.
				int size = inputStream.available();
				byte[] buffer = new byte[size];
				inputStream.read(buffer);
				inputStream.close();
				string = new String(buffer);
			} catch (IOException e) {

			}

			// Carriage returns become spaces, so text with CRLF line ends breaks lines only on the
			// line feeds.
			text.setText(this.getResources().getString(R.string.app_name) + " "
					+ Utils.getVersionName(this, this.getClass()) + string.replace('\r', ' '));
			okButton.setText(getResources().getString(R.string.button_ok));
			// INVISIBLE keeps the button's space in the layout, and setClickable(false) stops it
			// from taking touches.
			deniedButton.setVisibility(View.INVISIBLE);
			deniedButton.setClickable(false);

		} else { // EULA
			isEula = true;
			setTitle(getResources().getString(R.string.title_end_user_license));
			TextView text = (TextView) findViewById(R.id.eula_text);
			string = "";
			try {
				InputStream inputStream = getAssets().open("eula.txt");
				int size = inputStream.available();
				byte[] buffer = new byte[size];
				inputStream.read(buffer);
				inputStream.close();
				string = new String(buffer);
			} catch (IOException e) {

			}

			text.setText(string.replace('\r', ' '));

		}

		deniedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Result code 99 tells the caller the license was refused.
				setResult(99);
				finish();
			};
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				if (isEula) {
					// 9001 marks accepted license text, and RESULT_OK marks a closed help screen.
					setResult(9001);
				} else {
					setResult(RESULT_OK);
				}

				SharedPreferences settings = getSharedPreferences(PREFS_NAME,
						MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// The acceptance flag is written in both modes, so closing help with OK also
				// records it.
				editor.putBoolean(USER_HAS_ACCEPTED_EULA, true);

				// Commit the edits!
				editor.commit();
				finish();
			};
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
