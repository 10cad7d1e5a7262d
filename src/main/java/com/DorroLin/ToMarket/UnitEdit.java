/*
 * Activity that lets the user add a unit name, rename one picked from a spinner, or delete one
 * after a confirmation dialog, all through a ToMarketDal opened in onCreate and closed in
 * onDestroy. The spinner is filled from every stored unit except "each", and is refilled on resume
 * and after each delete. The edit button stores the selected unit's id so that the next save
 * renames that unit instead of adding one. A successful save returns result code 699 with the
 * resulting unit id under UNIT_ID_RETURN and closes the screen.
 */
package com.DorroLin.ToMarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class UnitEdit extends Activity {
	private Spinner itemUnitSpinner;
	/**
	 * Id of the unit this screen was opened with or last added; null when there is neither.
	 */
	private Long rowId;
	private ToMarketDal toMarketDal;
	private EditText unitName;
	public static String UNIT_ID_RETURN = "UNIT_ID_RETURN";
	/**
	 * inEditMode and editedUnitId are set together by setEditMode from the edit button;
	 * editedUnitId stays -1 until a unit is chosen.
	 */
	private boolean inEditMode = false;
	private long editedUnitId = -1;
	
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window is transparent, so only the layout's own views are drawn over what lies
        // behind.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        // Opened before populateFields, which reads the unit list from it.
        toMarketDal = new ToMarketDal(this);
        toMarketDal.open();
       
        setContentView(R.layout.unit_edit);
        this.itemUnitSpinner = (Spinner) findViewById(R.id.units_spinner);
        this.unitName = (EditText) findViewById(R.id.unit_name);
 
        Button saveButton = (Button) findViewById(R.id.save_unit);
        Button cancelButton = (Button) findViewById(R.id.cancel);
        Button deleteUnitButton = (Button) findViewById(R.id.delete_unit);
        Button editButton = (Button) findViewById(R.id.edit_unit);

		// The saved state is checked first, then the launching intent's "_id" extra; rowId stays
		// null only when neither bundle exists.
		rowId = savedInstanceState != null ? savedInstanceState.getLong("_id")
				: null;
		if (rowId == null) {
			Bundle extras = getIntent().getExtras();
			rowId = extras != null ? extras.getLong("_id") : null; 
		} 
		
		this.populateFields();
        saveButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
            	// Finishes only when saveState returns true; after a rejected name the screen
            	// stays open and shows a toast.
            	boolean saved = saveState();
                if (saved == true){
                finish();
                }
            }

        });
        
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
            	// Cancel sets RESULT_OK with no intent, unlike save's 699 with data.
            	setResult(RESULT_OK);
                finish();
            }

        });
        
        deleteUnitButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
        
            	String selectedUnit = (String) itemUnitSpinner.getSelectedItem();
            	// getSelectedItem is null when the spinner is empty, for example when "each" was
            	// the only unit.
            	if (selectedUnit == null) return;
            	long unitId = toMarketDal.getUnitId(selectedUnit);
            	
            	// The id is passed to a confirmation dialog; nothing is deleted until OK is
            	// pressed.
            	deleteUnitUsingCancelDialog(unitId);

               }

        });

        editButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
        
            	String selectedUnit = (String) itemUnitSpinner.getSelectedItem();
            	if (selectedUnit == null) return;
            	// Copies the name into the text field and enters edit mode, so the next save
            	// renames this unit.
            	unitName.setText(selectedUnit);
            	makeToast(getResources().getString(R.string.now_editing_unit));
            	setEditMode(true, toMarketDal.getUnitId(selectedUnit));
               }

        });

        SharedPreferences prefs = getSharedPreferences("ToMarketPrefsFile", MODE_PRIVATE);
		boolean disableAutoCaps =  prefs.getBoolean("DISABLE_AUTOCAPS", false);
		
		// Unless DISABLE_AUTOCAPS is set to true in "ToMarketPrefsFile", the field gets a key
		// listener that capitalizes each word.
		if (disableAutoCaps == false){
        unitName.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.WORDS));
        unitName.setFocusable(true);
		}

       

    } 
    
    private void makeToast (final String message ) {
    	// Posts the toast to the UI thread, so it is safe to call from dialog callbacks.
    	runOnUiThread(new Runnable() {
    	public void run() {
    			        		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    	}
    	});
    }
    

      private void populateFields() {

    	ArrayList<String> unitList = toMarketDal.getAllUnits();
    	// "each" is hidden so it cannot be chosen for edit or delete; remove drops only the first
    	// exact, case-sensitive match.
    	unitList.remove("each");
    	
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, unitList );
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		itemUnitSpinner.setAdapter(spinnerArrayAdapter);		

    	}

	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
        // A Bundle cannot hold a null long, so a missing rowId is written as -1.
        if (rowId == null){
        	outState.putLong("_id", -1);
        }
        else {
        	outState.putLong("_id", rowId);
        }
	}

	protected void onPause() {
	    super.onPause();

	}

	protected void onResume() {
	    super.onResume();
	    
	    populateFields();

	}
	
	protected void onDestroy() {
		super.onDestroy();

		if (toMarketDal != null) {
			toMarketDal.close();
		}

	}
	
	/**
	 * Checks the name, then adds or renames it and sets the activity result. Example: on a fresh
	 * screen with rowId null and edit mode off, saving "Box" calls addUnit and keeps the new id in
	 * rowId if it is positive.
	 */
	private boolean saveState() {

		String name = unitName.getText().toString();

		// A duplicate name is rejected before any write, in both add and edit mode.
		if (toMarketDal.unitExists(name) == true){
			makeToast(getResources().getString(R.string.unit_already_exists ));
			return false;
		}
		
		if (name != null && name.trim().length() == 0){
			makeToast(getResources().getString(R.string.unit_name_empty ));
			return false;
		}
		
		// In edit mode the update targets editedUnitId. Outside edit mode, a new name is added,
		// and the last branch updates rowId.
		if (rowId == null && inEditMode == false) {
			
			long id = toMarketDal.addUnit(name);
			
			if (id > 0) {
				rowId = id;
			}
		} else if (inEditMode == false && toMarketDal.unitExists(name) == false) {
			
			long id = toMarketDal.addUnit(name);
			
			if (id > 0) {
				rowId = id;
			}
			
		} else if (inEditMode == true) {
			toMarketDal.updateUnit(editedUnitId, name);
		} else {
			toMarketDal.updateUnit(rowId, name);
		}
		
		// The id is looked up by name after the write; it becomes -1 if the lookup throws or the
		// name is blank.
		long unitId = 0;
		
		if (name.trim().length() >0){		
		try{
			unitId = toMarketDal.getUnitId(name);
		} catch (Exception e){
			unitId = -1;
		}
		
		} else {unitId = -1;}
		
		Intent i = new Intent();
		i.putExtra(UNIT_ID_RETURN, unitId);
		// Returns true so the save handler finishes the activity.
		setResult(699, i);
		return true;

}
	
	private void setEditMode (boolean value, long inputId){
		inEditMode = value;
		editedUnitId = inputId;
	}
	
	private void deleteUnitUsingCancelDialog (final long id) {
		new AlertDialog.Builder(UnitEdit.this)
		.setMessage(getResources().getString(R.string.sure_you_want_delete_unit1) + " " + toMarketDal.getUnitName(id) + " " + getResources().getString(R.string.sure_you_want_delete_unit2))
		.setNegativeButton(R.string.alert_dialog_cancel, null)
		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	
            	// The name is read again when OK is pressed, and "each" is refused in any letter
            	// case; otherwise the unit is deleted and the spinner refilled.
            	if (toMarketDal.getUnitName(id).equalsIgnoreCase("each") == true){
            		makeToast(getResources().getString(R.string.cannot_delete_unit_each_text));
            	} else {
            		toMarketDal.deleteUnit(id);
            		populateFields();
            		}
            }
            
        })
        .show();
		
	}

   }
