/*
 * An activity for renaming and deleting aisles. onCreate opens a ToMarketDal, reads rowId from
 * saved state or intent extras, and fills a spinner with every aisle except the localized none
 * entry; onResume refills it. Edit copies the selected aisle into the text field and turns on edit
 * mode, and save then renames that aisle to the typed name. Delete asks for confirmation before
 * removing the selected aisle and refreshing the list. The DAL is closed in onDestroy.
 */
package com.DorroLin.ToMarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.TextKeyListener;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

public class AisleEdit extends Activity {

	public static int ACTIVITY_GET_COLOR = 100001;

	Context context;

	private ToMarketDal toMarketDal;

	private Spinner itemAisleSpinner;

	private Button saveAisleButton;

	private EditText aisleName;

	/**
	 * Read from saved state or the _id extra and only written back by onSaveInstanceState.
	 */
	private Long rowId;

	/**
	 * Set together with editedAisle by the Edit button; while true, saveState renames editedAisle
	 * to the typed name.
	 */
	private boolean inEditMode = false;

	private String editedAisle = "";

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.toMarketDal = new ToMarketDal(this);
		this.toMarketDal.open();
		context = this;

		setContentView(R.layout.aisle_edit);
		itemAisleSpinner = (Spinner) findViewById(R.id.aisles);
		aisleName = (EditText) findViewById(R.id.aisle_name);
		saveAisleButton = (Button) findViewById(R.id.save_aisle);
		Button cancelButton = (Button) findViewById(R.id.cancel);
		Button deleteAisleButton = (Button) findViewById(R.id.delete_aisle);
		Button editAisleButton = (Button) findViewById(R.id.edit_aisle);

		// After a restart the saved _id is used, which onSaveInstanceState writes as -1 when rowId
		// was null; without saved state, a missing _id extra gives 0 and no extras at all give
		// null.
		this.rowId = (icicle == null) ? null : Long.valueOf(icicle
				.getLong("_id"));
		if (rowId == null) {
			Bundle extras = getIntent().getExtras();
			rowId = extras != null ? extras.getLong("_id") : null;
		}

		Bundle extras = getIntent().getExtras();
		boolean aisleMaint = extras != null ? extras.getBoolean("AISLE_MAINT")
				: false;

		// In aisle maintenance mode save stays hidden until Edit is pressed, so only a rename can
		// be saved.
		if (aisleMaint) {
			this.saveAisleButton.setVisibility(View.GONE);
		}

		populateFields();

		saveAisleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Finishes only on success; an empty name keeps the activity open with a toast.
				if (saveState()) {
					finish();
				}
			}

		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}

		});

		deleteAisleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The aisle to delete is the spinner's selection at this click, captured before
				// the confirm prompt appears.
				String aisle = (String) itemAisleSpinner.getSelectedItem();
				deleteAisleUsingCancelDialog(aisle);
			}
		});

		editAisleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String aisle = (String) itemAisleSpinner.getSelectedItem();
				// The selected name becomes both the field's text and the old name that save will
				// rename.
				aisleName.setText(aisle);
				makeToast(AisleEdit.this.getResources().getString(
						R.string.now_editing_aisle));
				setEditMode(true, aisle);
				saveAisleButton.setVisibility(View.VISIBLE);
			}
		});// end edit aisle
		
		// Capitalize words in the aisle name unless disabled in the preferences.
		SharedPreferences settings = getSharedPreferences("ToMarketPrefsFile", MODE_PRIVATE);
		boolean disableAutoCaps = settings.getBoolean("DISABLE_AUTOCAPS", false);
		if (!disableAutoCaps) {
		    aisleName.setKeyListener(TextKeyListener.getInstance(false,TextKeyListener.Capitalize.WORDS ));
		    aisleName.setFocusable(true);	
		}
	}

	/**
	 * Posts through runOnUiThread so it can be called from any thread, and uses the application
	 * context.
	 */
	private void makeToast(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * Rebuilds the spinner from the database on each call, dropping the first entry equal to the
	 * localized none string so it is not offered for editing or deletion; called from onCreate,
	 * onResume and after a delete.
	 */
	private void populateFields() {
		ArrayList<String> aisles = toMarketDal.getAllAisles();

		aisles.remove(context.getResources().getString(R.string.none));

		ArrayAdapter<String> aisleList = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, aisles);

		aisleList
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.itemAisleSpinner.setAdapter(aisleList);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null rowId is saved as -1, so a recreated activity gets -1 rather than null.
		if (rowId == null) {
			outState.putLong("_id", -1);
		} else {
			outState.putLong("_id", rowId);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		populateFields();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (toMarketDal != null) {
			toMarketDal.close();
		}
	}

	/**
	 * Rejects a name that trims to empty. Outside edit mode nothing is written and only RESULT_OK
	 * is set; in edit mode editedAisle is renamed to the name as typed and save is hidden again,
	 * while inEditMode stays true.
	 */
	private boolean saveState() {

		String newName = aisleName.getText().toString();
		if (newName != null && newName.trim().length() == 0) {
			makeToast("Aisle name empty.");
			return false;
		}

		if (inEditMode) {
			toMarketDal.updateAisleName(editedAisle, newName);
			saveAisleButton.setVisibility(View.GONE);

		}

		setResult(RESULT_OK);

		return true;
	}

	public void colorChanged(int color) {
	}

	private void setEditMode(boolean mode, String aisle) {
		this.inEditMode = mode;
		this.editedAisle = aisle;
	}

	// Helper methods

	private void deleteAisleUsingCancelDialog(final String aisle) {

		// Deletion happens only on OK, after which the spinner is reloaded so the removed name
		// disappears; Cancel has no listener and just closes the prompt.
		new AlertDialog.Builder(this)
				.setMessage(
						getResources().getString(R.string.delete_aisle_prompt))
				.setNegativeButton(R.string.alert_dialog_cancel, null)
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								toMarketDal.deleteAisle(aisle);
								populateFields();
							}
						}).show();
	}
}
