/*
 * Lets the user add, rename and delete stores, listing the existing ones except the two reserved
 * entries in a spinner. A save adds the typed name, or, after the edit button, renames the store
 * picked in the spinner using the id kept in editedStoreId. MAINT_MODE, read from saved state or
 * the intent, decides whether a successful save closes the screen or clears the field for more
 * changes. The spinner is reloaded on resume and after each save or delete.
 */
package com.DorroLin.ToMarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

public class StoreEdit extends Activity {
	static final private String STORE_NAME = "StoreName";
	private Long rowId;
	private ToMarketDal toMarketDal;
	private Bundle savedInstanceState;
	private Spinner storeSpinner;
	/**
	 * When true, the screen stays open after a save so several stores can be handled in one visit.
	 */
	private boolean maintMode;
	private boolean inEditMode = false;
	/**
	 * Store id that the next save renames; -1 while not editing, and only read when inEditMode is
	 * true.
	 */
	private long editedStoreId = -1; 
	private EditText storeName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Hide the Title of the Activity
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.savedInstanceState = savedInstanceState;
		Utils.setOrientation(this);
		maintMode = false;
		
		toMarketDal = new ToMarketDal(this);
		toMarketDal.open();

		setContentView(R.layout.store_edit);
		storeSpinner = (Spinner) findViewById(R.id.stores);
		storeName = (EditText) findViewById(R.id.store_name);
		
		Button saveStoreButton = (Button) findViewById(R.id.save_store);
		Button editStoreButton = (Button) findViewById(R.id.edit_store);
		Button deleteStoreButton = (Button) findViewById(R.id.delete_store);
		Button cancelButton = (Button) findViewById(R.id.cancel);
		 
		// A saved false counts the same as no value, so the intent extra is checked as well;
		// either source being true turns the mode on.
		maintMode = (savedInstanceState == null) ? false :
            savedInstanceState.getBoolean("MAINT_MODE");
		if (!maintMode) {
			Bundle extras = getIntent().getExtras();
			maintMode = extras != null ? extras.getBoolean("MAINT_MODE")
									: false;
		}
		populateFields();

		saveStoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// RESULT_OK is set even when saveState rejects the name and the screen stays open.
				setResult(RESULT_OK);
				saveState();
			}
		});

		editStoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String editedStoreName = (String) storeSpinner.getSelectedItem();
				if (editedStoreName == null) return;
				// A name matching either reserved store, ignoring case, is refused with a toast.
				if (editedStoreName.equalsIgnoreCase(getResources().getString(R.string.key_store_name_all)) ||
					editedStoreName.equalsIgnoreCase(getResources().getString(R.string.key_store_name_unassigned))) {
					makeToast(getResources().getString(R.string.cannot_delete_store_all_text));
				} else {
					storeName.setText(editedStoreName);
					makeToast(getResources().getString(R.string.now_editing_store));
					// The next save updates this store id instead of adding; saveState then turns
					// edit mode back off.
					setEditMode(true, toMarketDal.getStoreId(editedStoreName));
				}
			}
		});
		
		deleteStoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String storeName = (String) storeSpinner.getSelectedItem();
				if (storeName == null) return;
				if (storeName.equalsIgnoreCase(getResources().getString(R.string.key_store_name_all)) ||
					storeName.equalsIgnoreCase(getResources().getString(R.string.key_store_name_unassigned))) {
					makeToast(getResources().getString(R.string.cannot_delete_store_all_text));
				} else {
					// The id is looked up before the confirmation dialog, so OK deletes the store
					// that was selected at click time.
					long id = toMarketDal.getStoreId(storeName);
					deleteStoreUsingCancelDialog(id);
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

		// Store names get each word capitalized unless the preference turns that off.
		SharedPreferences prefs = getSharedPreferences("ToMarketPrefsFile", MODE_PRIVATE);
		boolean disableAutoCaps = prefs.getBoolean("DISABLE_AUTOCAPS", false);
		if (!disableAutoCaps) {
			// Capitalizes each word as it is typed; the false argument turns off auto-text
			// correction.
			storeName.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.WORDS));
			storeName.setFocusable(true);
		}
		
			
	}

	private void populateFields() {
		if (rowId != null && rowId == 99)
		{
			storeName.setText(savedInstanceState.getString(STORE_NAME));
		}
		// Reloads the spinner from toMarketDal on each call, dropping the reserved entries, so
		// adds, renames and deletes show at once.
		ArrayList<String> stores = toMarketDal.getAllStores();
		stores.remove(getResources().getString(R.string.key_store_name_all));
		stores.remove(getResources().getString(R.string.key_store_name_unassigned));
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
	            android.R.layout.simple_spinner_item, stores);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    storeSpinner.setAdapter(adapter);
	}
	
	@Override 
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putLong("_id", 99);

	    String name = storeName.getText().toString();
	    // A blank name is saved as the empty string, e.g. "  " becomes "".
	    if (name == null || name.trim().length() <= 0) {
			outState.putString(STORE_NAME, "");
		} else {
			outState.putString(STORE_NAME, name);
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

	private void saveState() {
		String strStoreName = storeName.getText().toString();
		// Both checks return before any write, leaving edit mode and the typed text as they were.
		if (toMarketDal.storeExists(strStoreName)) {
			makeToast(getResources().getString(R.string.store_already_exists));
			return;
		}
		if (strStoreName != null && strStoreName.trim().length() == 0) {
			makeToast(getResources().getString(R.string.store_name_empty));
			return;
		}
		// Resetting to -1 after the rename makes the next save add a store again.
		if (inEditMode) {
			toMarketDal.updateStore(editedStoreId, strStoreName);
			setEditMode(false, -1);
		} else {
			toMarketDal.addStore(strStoreName);
		}
		if (!maintMode) {
			finish();
		} else {
			// Clearing the field and reloading the spinner lets the next store be typed straight
			// away.
			storeName.setText("");
			populateFields();
		}
	}

	private void setEditMode(boolean inEditMode, long editedStoreId) {
		this.inEditMode = inEditMode;
		this.editedStoreId = editedStoreId;
	}

	/**
	 * Deletion waits for OK; Cancel has no listener and only closes the dialog.
	 */
	private void deleteStoreUsingCancelDialog(final long id) {
		new AlertDialog.Builder(StoreEdit.this)
	    .setMessage(getResources().getString(R.string.delete_store_prompt))
	    .setNegativeButton(R.string.alert_dialog_cancel, null)
	    .setPositiveButton(R.string.alert_dialog_ok,
	            new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
				toMarketDal.deleteStore(id);
				populateFields();
	        }
	    })
	    .show();
	}

	
	/**
	 * Posts the toast to the UI thread, so it can be called from any thread.
	 */
	private void makeToast(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}


}
