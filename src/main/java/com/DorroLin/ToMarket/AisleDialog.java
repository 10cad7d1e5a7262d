/*
 * A dialog for choosing the aisle an item sits in at one store. The constructor opens a
 * ToMarketDal and calls setup, which loads every aisle into a spinner, preselects the aisle
 * already stored for this item and store, and attaches the listeners. Picking a spinner entry
 * after the first selection event, or pressing save with non-blank text, stores the aisle through
 * addOrUpdateStoreAisleForItem and dismisses. A "None" choice is stored as an empty string. The
 * DAL stays open until onStop closes it.
 */
package com.DorroLin.ToMarket;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class AisleDialog extends Dialog {
	Context context;

	Spinner aisleSpinner;

	long storeId;

	long itemId;

	ToMarketDal toMarketDal;

	ArrayList<String> aisles;

	ArrayAdapter<String> adapter;

	EditText aisleEditText;

	Button saveButton;

	Button cancelButton;

	TextView aisleItemNameTextView;

	View customAisleDialog;

	/**
	 * Cleared by the first onItemSelected call, so the spinner's initial selection event writes
	 * nothing; it is public and shared by every listener that setup attaches.
	 */
	public boolean firstSelect = true;

	public AisleDialog(Context context, long itemId, long storeId) {
		super(context);
		this.context = context;
		this.storeId = storeId;
		this.itemId = itemId;
		// The DAL opened here serves setup and all the listeners, and is closed only in onStop.
		this.toMarketDal = new ToMarketDal(context);
		this.toMarketDal.open();
		setup();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setup already ran from the constructor; running it again reloads the aisles, inflates a
		// fresh layout and makes it the content view, replacing the one built before.
		setup();
	}

	private void setup() {
		aisles = toMarketDal.getAllAisles();
		customAisleDialog = LayoutInflater.from(context).inflate(
				R.layout.custom_aisle_dialog, null);

		Drawable d = context.getResources().getDrawable(
				R.drawable.layout_bg_theme);
		this.getWindow().setBackgroundDrawable(d);

		saveButton = (Button) customAisleDialog.findViewById(R.id.aisle_done);
		cancelButton = (Button) customAisleDialog
				.findViewById(R.id.aisle_cancel);

		this.aisleSpinner = (Spinner) customAisleDialog
				.findViewById(R.id.aisle_spinner);
		aisleEditText = (EditText) customAisleDialog
				.findViewById(R.id.aisle_edit_text);
		aisleItemNameTextView = (TextView) customAisleDialog
				.findViewById(R.id.choose_an_aisle_item_name);

		adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, aisles);
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_checked);
		this.aisleSpinner.setAdapter(adapter); 
		// Position 0 is the default and stays unless a saved aisle below matches.
		this.aisleSpinner.setSelection(0);
		this.aisleSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						
						// the first selection event is ignored; only later
						// selections save the aisle
						
						String aisle = (String) aisleSpinner.getSelectedItem();
						if (aisle != null && !firstSelect) {
							// The "None" entry clears the item's aisle: for example " none " trims
							// to "none", matches ignoring case, and an empty string is stored.
							if (aisle.trim().equalsIgnoreCase("None"))
								aisle = "";
							
							toMarketDal.addOrUpdateStoreAisleForItem(itemId,
									storeId, aisle);
							
							dismiss();
						}
						firstSelect = false;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// Falls back to the first entry so the spinner keeps a selection.
						parent.setSelection(0);
					}
				});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Blank or whitespace-only text writes nothing, though the dialog still closes;
				// non-blank text is stored as typed, untrimmed.
				if (aisleEditText.getText() != null
						&& aisleEditText.getText().toString().trim().length() != 0 ) {
					String aisle = aisleEditText.getText().toString();
					if (aisle.trim().equalsIgnoreCase("None"))
						aisle = "";
					toMarketDal.addOrUpdateStoreAisleForItem(itemId, storeId,
							aisle);
				}
				dismiss();
			}
		});


		// Preselects the stored aisle so reopening the dialog shows the current choice; a null or
		// blank result leaves position 0.
		String savedAisle = toMarketDal.getAisleForItem(itemId, storeId);
		if (savedAisle != null && savedAisle.trim().length() > 0) {
			for (int i = 0; i < aisles.size(); i++) {
				// Aisle names are unique in the list, so only the saved one matches.
				if (aisles.get(i).equals(savedAisle))
					this.aisleSpinner.setSelection(i);
			}
		}
		
		// The view is set only after the listeners and preselection are in place, and the header
		// then shows the item's name looked up by id.
		setContentView(customAisleDialog);
		setTitle(context.getResources().getString(R.string.choose_aisle_item_prompt));
		aisleItemNameTextView.setText(toMarketDal.getItemName(itemId));
	}

	@Override
	protected void onStop() {
		// Each caller builds a new dialog for every show, so dismissing it is its end.
		toMarketDal.close();
	}
}
