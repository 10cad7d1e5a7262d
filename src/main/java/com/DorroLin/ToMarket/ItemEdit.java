/*
 * Edits an existing shopping item or creates a new one, and can also save a copy of an item.
 * onCreate reads the row id, name, UPC code and barcode unit from saved state or intent extras,
 * wires the buttons and fills the spinners. onResume either loads the database row once through
 * populateFields or restores a draft from the private preferences file; onPause writes that draft
 * and onDestroy clears it when the screen finishes. saveState updates or inserts the row through
 * ToMarketDal. Values chosen in child screens return through onActivityResult, and the rating
 * dialog returns through onOkClick.
 */
package com.DorroLin.ToMarket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

/**
 * Implements IDialogListener so that the RatingViewDialog opened from the rating button reports
 * back through onOkClick and onCancelClick.
 */
public class ItemEdit extends Activity implements IDialogListener 
{

	// ACTIVITIES
	protected static final int ACTIVITY_ADD_CATEGORY = 1;
	/**
	 * Request codes for startActivityForResult. onActivityResult branches on the result code, not
	 * on these values.
	 */
	protected static final int ACTIVITY_ADD_STORES = 2;
	protected static final int ACTIVITY_GET_COST = 3;
	protected static final int ACTIVITY_ADD_RATING = 4;
	protected static final int ACTIVITY_ADD_UNIT = 5;
	protected static final int ACTIVITY_REMINDER_DATE = 6;
	
	public static final String ITEM_SAVED = "ITEM_SAVED";
	/**
	 * Preference keys for the unsaved draft. onPause writes them, onResume reads them back when
	 * the row is not loaded from the database, and onDestroy resets them when the screen finishes.
	 */
	private static final String ITEM_COST = "ITEM_COST";
	private static final String ITEM_NOTE = "ITEM_NOTE";
	private static final String ITEM_CATEGORY = "ITEM_CATEGORY";
	private static final String ITEM_RATING = "ITEM_RATING";
	private static final String ITEM_UNIT = "ITEM_UNIT";
	private static final String ITEM_BRAND = "ITEM_BRAND";
	private static final String ITEM_TAXABLE = "ITEM_TAXABLE";
	private static final String ITEM_DELETE_WHEN_REMOVED_FROM_CART = "ITEM_DELETE_WHEN_REMOVED_FROM_CART";
	private static final String ITEM_COUPON = "ITEM_COUPON";
    private static final String ITEM_UPC_CODE = "ITEM_UPC_CODE";
    private static final String ITEM_REMINDER_DATE = "ITEM_REMINDER_DATE";
	

	private AutoCompleteTextView itemNameText;
	private EditText itemNoteText;
	private EditText itemCostText;
	
	private Spinner itemCategorySpinner;
	private Spinner itemUnitSpinner;

	private TextView itemReminderDateTextView;

	private RatingBar itemRatingBar;
	private EditText itemBrandText;

	private CheckBox itemTaxableCheckbox;
	private CheckBox itemDeleteWhenRemovedFromCartCheckbox;
	private CheckBox itemHasCouponCheckbox;

	/**
	 * Row being edited, where 0 means a new item. It is set to 0 for copies so that saveState
	 * inserts, and after an insert it holds the new id so that later saves update that row.
	 */
	private Long rowId;

	/**
	 * Id of the row saveState last wrote. It is sent to StoreChooser, and the quantity results
	 * from KeyPad are applied to it.
	 */
	private long currentItemId = 0;

	private Cursor itemCursor;


	private Context context;
	private String itemName = "";
	private String itemNote = "";
	private float itemCost = 0;
	private String itemBrand = "";
	private boolean itemIsTaxable = false;
	private float itemRating = 0;
	private long itemFrequency = 0;
	private boolean itemDeleteWhenRemovedFromCart = false;
	private boolean itemHasCoupon;
	private long itemUpcCode = 0;
	/**
	 * Reminder time in epoch milliseconds; 0 means no reminder is set.
	 */
	long reminderDateVal = 0;

	/**
	 * Private preferences file that holds both the user's options and the draft field values.
	 */
	SharedPreferences settings;

	private boolean isCopy = false;
	
	//this activity
	ItemEdit itemEdit;

	private ToMarketDal toMarketDal;

	/**
	 * Id of the source row for a copy, kept because onResume sets rowId to 0 for copies.
	 */
	private Long copiedItemId;
	
	/**
	 * True only when there was no saved state, so the database row is loaded at most once per
	 * fresh start.
	 */
	boolean firstFill = true;
	/**
	 * Set when a unit name arrived from a barcode, so that onResume applies the stored unit
	 * position even when it is 0.
	 */
	boolean autoUnitAdd = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.title_item_edit));
		settings = getSharedPreferences("ToMarketPrefsFile",MODE_PRIVATE);
		
		//We need the UPC code so set the RowId initially then continue on.
		Bundle extras = getIntent().getExtras(); 

		//set the orientation
		Utils.setOrientation(this);

		// Saved state takes priority. The intent extras are used only when no row id came from
		// saved state. A recreated screen shows its draft rather than the database row.
		rowId = (savedInstanceState != null) ? savedInstanceState.getLong("_id") : null;
		// On recreation this is false, so onResume restores the preference draft instead of
		// reading the database.
		firstFill = savedInstanceState == null;
		// The copy flag always comes from the intent, including when the screen is recreated.
		isCopy = (extras != null) ? extras.getBoolean("COPY") : false;
		String item_name = (savedInstanceState != null) ? savedInstanceState.getString("ITEM_NAME") : null;
	    long upcCode = (savedInstanceState != null) ? savedInstanceState.getLong(ITEM_UPC_CODE) : 0;
	    String unitNameFromBarcode = (savedInstanceState != null) ? savedInstanceState.getString("UNIT_NAME") : null;
		
		// Bundle.getLong returns a primitive, so rowId is null here only when there is no saved
		// state. A missing "_id" extra then yields 0, which marks a new item.
		if (rowId == null) {
			rowId = (extras != null) ? extras.getLong("_id") : 0;
			item_name = (extras != null) ? extras.getString("ITEM_NAME") : null;
			upcCode = (extras != null) ? extras.getLong(ITEM_UPC_CODE) : 0;
            unitNameFromBarcode = (extras != null) ? extras.getString("UNIT_NAME") : null;
		}
		// Captured before onResume can set rowId to 0, so a copy can still reach its source row's
		// stores and aisles.
		copiedItemId = rowId;
		context = this;
		itemEdit = this;
		
		toMarketDal = new ToMarketDal(this);
		// The data layer is opened here and closed in onDestroy. It must be open before the unit
		// checks and spinner fills below.
		toMarketDal.open();
		setContentView(R.layout.item_edit);

		//Define the UI controls

		itemNameText = (AutoCompleteTextView) findViewById(R.id.item);
		itemNoteText = (EditText) findViewById(R.id.notes);
		itemCostText = (EditText) findViewById(R.id.item_cost);
		// The cost field is read-only by default so that cost is entered through the keypad
		// button. The autocaps block below makes it focusable again.
		itemCostText.setFocusable(false);
		itemTaxableCheckbox = (CheckBox)findViewById(R.id.item_taxable);
		itemDeleteWhenRemovedFromCartCheckbox = (CheckBox)findViewById(R.id.delete_item_after_cart);
		itemCategorySpinner = (Spinner) findViewById(R.id.category);
		itemUnitSpinner = (Spinner) findViewById(R.id.unit_spinner);
		itemRatingBar = (RatingBar)findViewById(R.id.item_edit_ratingbar);
		itemBrandText = (EditText)findViewById(R.id.item_brand);
		itemHasCouponCheckbox = (CheckBox)findViewById(R.id.item_has_coupon);

		itemReminderDateTextView = (TextView)findViewById(R.id.item_reminder_date_text_view);

		Button saveButton = (Button) findViewById(R.id.save_item);
		Button saveAndEditStoresButton = (Button)findViewById(R.id.save_item_and_edit_stores);
		Button cancelButton = (Button) findViewById(R.id.cancel);
		Button addCategoryButton = (Button) findViewById(R.id.add_category);
		Button addUnitButton = (Button)findViewById(R.id.add_unit);
		
		Button getCostButton = (Button)findViewById(R.id.item_cost_button);
		Button getRatingButton = (Button)findViewById(R.id.item_rating_button);
		Button reminderDateButton = (Button)findViewById(R.id.reminder_date_button);


		//If a name was passed to us set the text
		if(item_name != null && item_name.trim().length() > 0)
		{
			itemNameText.setText(item_name);
		}
		
		//Save the barcode which is used to search by upc.
		if(upcCode > 0)
		{
			itemUpcCode = upcCode;
			settings.edit().putLong(ITEM_UPC_CODE, itemUpcCode).commit();
		}
		
		// Reads the option from ToMarket.settings rather than this screen's settings object. With
		// per-store pricing on, the single cost field and its button are hidden.
		if(ToMarket.settings.getBoolean("ENABLE_PER_STORE_PRICING", false))
		{
			itemCostText.setVisibility(View.GONE);
			getCostButton.setVisibility(View.GONE);
		}
		
		//if the save and edit stores button is clicked
		saveAndEditStoresButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {  

				String name = itemNameText.getText().toString();
				// A blank or all-space name only shows a toast, and nothing is saved.
				if(name != null && name.trim().length() == 0)
				{
					makeToast(getResources().getString(R.string.item_name_empty));
				}
				else
				{
					boolean existingEntry = false;
					// Checked before saveState, because saveState replaces rowId with the new id
					// after an insert.
					if (rowId != 0)
					{
						existingEntry = true;
					}
					saveState();

					Intent intent = new Intent(context, StoreChooser.class);
					intent.putExtra("_id", currentItemId);
					startActivityForResult(intent, ACTIVITY_ADD_STORES);
					
					// With default options (need-quantity on, auto-need on), a new item keeps this
					// screen open. saveState has started KeyPad, and its quantity result finishes
					// the screen. Existing items finish at once.
					if(existingEntry || !settings.getBoolean("ENABLE_NEED_QUANTITY_ACTION", true) || settings.getBoolean("DISABLE_AUTO_NEED", false))
					{
						setResult(RESULT_OK);
						finish();
					}
				}
			}
		}
				);

				//if the save button is clicked
				saveButton.setOnClickListener(new View.OnClickListener(){
					public void onClick(View arg0) {  
						String name = itemNameText.getText().toString();
						if(name != null && name.trim().length() == 0)
						{
							makeToast(getResources().getString(R.string.item_name_empty));
						}
						else
						{
							boolean existingEntry = false;
							if (rowId != 0)
							{
								existingEntry = true;
							}
							saveState();

							if(existingEntry || !settings.getBoolean("ENABLE_NEED_QUANTITY_ACTION", true) || settings.getBoolean("DISABLE_AUTO_NEED", false))
							{
								setResult(RESULT_OK);
								finish();
							}
						}
					}
				}
						);

				//if the cancel button is clicked
				cancelButton.setOnClickListener(new View.OnClickListener(){
					public void onClick(View arg0) {  
						setResult(RESULT_CANCELED);
						finish();
					}
				});

				//if the add category button is clicked
				addCategoryButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {  
						Intent intent = new Intent(context, CategoryEdit.class);
						startActivityForResult(intent, ACTIVITY_ADD_CATEGORY);
					}
				});


				//if the add unit button is clicked
				addUnitButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {  
						Intent intent = new Intent(context, UnitEdit.class);
						startActivityForResult(intent, ACTIVITY_ADD_UNIT);
					}
				});

				// Sends the current cost to KeyPad. Everything up to the first '$' is dropped
				// before parsing, so "$3.50" gives 3.5. Text that fails to parse leaves the value
				// at 0.
				getCostButton.setOnClickListener(new View.OnClickListener(){
					public void onClick(View arg0){
						Intent i = new Intent(context, KeyPad.class);
						i.putExtra("DISABLE_QUANTITY", true);
						i.putExtra("_id", rowId);
						float value = 0;
						try
						{
							String currVal = itemCostText.getText().toString();
							if(currVal != null && currVal.indexOf('$') > -1)
							{
								currVal = currVal.substring(currVal.indexOf('$') + 1);
							}

							value = Float.parseFloat(currVal);
						}
						catch(Exception e){}
						i.putExtra("ITEM_COST", value);
						startActivityForResult(i, ACTIVITY_GET_COST);
					}
				});


				// The chosen rating returns through onOkClick.
				getRatingButton.setOnClickListener(new View.OnClickListener(){
					public void onClick(View arg0){
						RatingViewDialog rv = new RatingViewDialog(context, itemEdit);
						rv.show();

					}
				}
						);


				// Passes the current reminder in milliseconds (0 when none) and the row id to
				// DateChooser.
				reminderDateButton.setOnClickListener(new View.OnClickListener(){
					public void onClick(View arg0){
						Intent i = new Intent(context, DateChooser.class);
						i.putExtra("REMINDER_LONG", reminderDateVal);
						i.putExtra("ITEM_ID", rowId);
						startActivityForResult(i, ACTIVITY_REMINDER_DATE);
					}
				}
						);

				// Unless autocaps is disabled, the name field capitalizes each word and the brand,
				// cost and note fields capitalize sentences. This also makes the cost field
				// typeable.
				if(!settings.getBoolean("DISABLE_AUTOCAPS", false))
				{
					itemNameText.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.WORDS));
					itemNameText.setFocusable(true);

					itemBrandText.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.SENTENCES));

					itemBrandText.setFocusable(true);

					itemCostText.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.SENTENCES));

					itemCostText.setFocusable(true);


					itemNoteText.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.SENTENCES));

					itemNoteText.setFocusable(true);
				}

			//Check if a string is passed for the unit name. The barcode can be scanned first for other settings like tax, category, etc. If it is
			//passed, set it to the value that was passed in the case it is scanned first.
			if(unitNameFromBarcode != null && unitNameFromBarcode.trim().length() > 0)
			{
				//If the unit name does not exist add it
				if(!toMarketDal.unitExists(unitNameFromBarcode))
				{
					// The unit row is added whenever a barcode supplies an unknown unit name. Only
					// the selection below depends on DISABLE_BARCODE_UNIT_AUTO_ADD.
					toMarketDal.addUnit(unitNameFromBarcode);
				}
				
				autoUnitAdd = true;
				
			}

				// Filled after any barcode unit is added so that it appears in the list. Selecting
				// values by name below needs the adapters in place.
				fillCategorySpinner();
				fillUnitSpinner();
				
				
				if(!settings.getBoolean("ENABLE_AUTO_SOFT_KEYBOARD", false))
				{
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//Hides auto keyboard when activity starts in edittext
				}

				if(unitNameFromBarcode != null && unitNameFromBarcode.trim().length() > 0 && !settings.getBoolean("DISABLE_BARCODE_UNIT_AUTO_ADD", false))
				{
					setUnitSpinnerValueByName(unitNameFromBarcode);
					// The selected position is saved because, for a new item, onResume reapplies
					// the unit from ITEM_UNIT.
					settings.edit().putInt(ITEM_UNIT, itemUnitSpinner.getSelectedItemPosition()).commit();
					
				}
				
				itemNameText.setSelected(true);

	}

	/**
	 * Branches on the result code the child screen returned. Codes that match no explicit branch
	 * and are neither RESULT_OK nor RESULT_CANCELED are treated as a new category id.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if(resultCode == 666)
		{
			Bundle extras = intent.getExtras();
			itemCost = extras.getFloat("KEY_PAD_COST_RETURN");
			// The cost is also written to preferences so that onResume's draft branch, which runs
			// right after this, shows it.
			itemCostText.setText(Utils.formatCurrency(itemCost, settings));
			SharedPreferences.Editor edit = settings.edit();
			edit.putFloat(ITEM_COST, itemCost);
			edit.commit();

		}
		else if(resultCode == 699)
		{
			//Refresh unit list
			fillUnitSpinner();
			Bundle extras = intent.getExtras();
			long unitId = extras.getLong(UnitEdit.UNIT_ID_RETURN);
			String unitName = toMarketDal.getUnitName(unitId);
			//select the new unit
			setUnitSpinnerValueByName(unitName);			
			settings.edit().putInt(ITEM_UNIT, itemUnitSpinner.getSelectedItemPosition()).commit();
		}
		else if(resultCode == 665)
		{
			Bundle extras = intent.getExtras();
			float qty = extras.getFloat("KEY_PAD_QUANTITY_RETURN");
			long unitRet = extras.getLong("KEY_PAD_UNIT_RETURN");
			// Applies the quantity and unit to the item saveState just wrote, marks it as having a
			// coupon, and closes the screen.
			toMarketDal.updateItemQuantity(currentItemId, qty);
			toMarketDal.updateItemUnit(currentItemId, unitRet);
			toMarketDal.updateItemHasCoupon(currentItemId, true);
			setResult(RESULT_OK);
			finish();
		}
		else if(resultCode == 667)
		{
			Bundle extras = intent.getExtras();
			float qty = extras.getFloat("KEY_PAD_QUANTITY_RETURN");
			long unitRet = extras.getLong("KEY_PAD_UNIT_RETURN");
			// Same as the branch above, but the coupon flag is left unchanged.
			toMarketDal.updateItemQuantity(currentItemId, qty);
			toMarketDal.updateItemUnit(currentItemId, unitRet);
			setResult(RESULT_OK);
			finish();
		}
		else if(resultCode == 668)
		{
			return;
		}
		else if(resultCode == 670)
		{
			Bundle extras = intent.getExtras();
			// The new reminder is stored in preferences, because onResume's draft branch reloads
			// reminderDateVal from there.
			reminderDateVal = extras.getLong("REMINDER_LONG");
			settings.edit().putLong(ITEM_REMINDER_DATE, reminderDateVal).commit();
			setReminderDateValues();
		}
		else if(resultCode == RESULT_OK || resultCode == RESULT_CANCELED )
		{
			// Plain OK or cancel results need no action, since onResume restores the draft anyway.
			return;
		}
		//finished adding a category
		else
		{
			//refresh the category list
			fillCategorySpinner();
			//select the new category
			setCategorySpinnerValueByName(toMarketDal.getCategory(Long.valueOf(resultCode)));
			settings.edit().putInt(ITEM_CATEGORY, itemCategorySpinner.getSelectedItemPosition()).commit();
		}




	}

	/**
	 * Populate the screen fields from the database.
	 */
	private void populateFields() {
		// Only called from onResume when rowId is non-zero on the first fill. The cursor is closed
		// inside the block once all columns are read.
		startManagingCursor(itemCursor = toMarketDal.getItem(rowId));
		if (rowId != 0) {
			long _id = itemCursor.getLong(itemCursor.getColumnIndexOrThrow("_id"));
			String item_name = itemCursor.getString(itemCursor.getColumnIndexOrThrow("ITEM_NAME"));
			String notes = itemCursor.getString(itemCursor.getColumnIndexOrThrow("NOTES"));
			// Category and unit are fetched by item id as names, then matched against the spinner
			// entries, so the spinners must already be filled.
			String categoryName = toMarketDal.getCategoryNameForItem(_id);
			String unitName = toMarketDal.getUnitNameForItem(_id);
			itemCost = itemCursor.getFloat(itemCursor.getColumnIndexOrThrow("ITEM_COST"));
			itemRating = itemCursor.getFloat(itemCursor.getColumnIndexOrThrow("ITEM_RATING"));
			itemBrand = itemCursor.getString(itemCursor.getColumnIndexOrThrow("ITEM_BRAND"));
			itemFrequency = itemCursor.getLong(itemCursor.getColumnIndexOrThrow("ITEM_FREQUENCY"));
			itemUpcCode = itemCursor.getLong(itemCursor.getColumnIndexOrThrow("ITEM_UPC_CODE"));
			// Integer flag columns are read as booleans, where any non-zero value means true.
			itemIsTaxable = itemCursor.getInt(itemCursor.getColumnIndexOrThrow("ITEM_TAXABLE")) != 0;
			itemDeleteWhenRemovedFromCart = itemCursor.getInt(itemCursor.getColumnIndexOrThrow("ITEM_DELETE_WHEN_REMOVED_FROM_CART")) != 0;
			itemHasCoupon = itemCursor.getInt(itemCursor.getColumnIndexOrThrow("ITEM_COUPON")) != 0;
			reminderDateVal = itemCursor.getLong(itemCursor.getColumnIndexOrThrow("ITEM_REMINDER_DATE"));

			setReminderDateValues();
			itemNameText.setText(item_name);
			itemNoteText.setText(notes);
			itemCostText.setText(Utils.formatCurrency(itemCost, settings));
			itemRatingBar.setRating(itemRating);
			itemBrandText.setText(itemBrand);
			itemTaxableCheckbox.setChecked(itemIsTaxable);
			itemDeleteWhenRemovedFromCartCheckbox.setChecked(itemDeleteWhenRemovedFromCart);
			itemHasCouponCheckbox.setChecked(itemHasCoupon);
			setUnitSpinnerValueByName(unitName);
			setCategorySpinnerValueByName(categoryName);


			//stop managing the cursor
			stopManagingCursor(itemCursor);
			if (itemCursor != null){
				itemCursor.close();
			}
		}
	}

	private void setReminderDateValues()
	{
		// Shows the "no reminder" text for 0; otherwise formats the milliseconds in the device
		// locale.
		if(reminderDateVal == 0)
		{
			itemReminderDateTextView.setText(getResources().getString(R.string.no_reminder_date));
		}
		else
		{
			Date d = new Date(reminderDateVal);
			itemReminderDateTextView.setText(d.toLocaleString());
		}
	}

	/**
	 * Fill the category spinner from the database.
	 */
	private void fillCategorySpinner() {
		// Setting a new adapter resets the selection, so callers reselect afterwards, as
		// onActivityResult does.
		ArrayList<String> labels = toMarketDal.getAllCategories();
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, labels);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_list_item_checked);
		itemCategorySpinner.setAdapter(dataAdapter);

	}


	/**
	 * Fill the unit spinner from the database.
	 */
	private void fillUnitSpinner() {
		ArrayList<String> labels = toMarketDal.getAllUnits();
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, labels);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_list_item_checked);
		itemUnitSpinner.setAdapter(dataAdapter);

	}


	/**
	 * Set the category spinner by selecting the category name passed in.
	 * @param val category name; "None" is used when empty
	 */
	private void setCategorySpinnerValueByName(String val)
	{
		// Matching ignores case. A null or blank name means "None", and a name with no match
		// selects position 0.
		boolean val_set = false;

		if(val == null || val.trim().length() == 0)
		{
			val = "None";
		}
		for(int i = 0; i < itemCategorySpinner.getCount(); i++)
		{
			if(val.equalsIgnoreCase((String)itemCategorySpinner.getItemAtPosition(i)))
			{
				itemCategorySpinner.setSelection(i);
				val_set = true;
				break;
			}
		}

		if(!val_set){
			itemCategorySpinner.setSelection(0);
		}

	}

	/**
	 * Set the unit spinner by selecting the unit name passed in.
	 * @param val unit name; "each" is used when empty
	 */
	private void setUnitSpinnerValueByName(String val)
	{

		// Matching is exact and case-sensitive, so "Each" does not select "each". A null or blank
		// name means "each", and no match selects position 0.
		boolean unitValueSet = false;

		if(val == null || val.trim().length() == 0)
		{
			val = "each";
		}
		for(int i = 0; i < itemUnitSpinner.getCount(); i++)
		{
			if(itemUnitSpinner.getItemAtPosition(i).toString().equals(val))
			{
				itemUnitSpinner.setSelection(i);
				unitValueSet = true;
				break;
			}
		}

		if(!unitValueSet)
		{
			itemUnitSpinner.setSelection(0);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the row id is kept in the bundle; the other field values survive through the
		// preferences that onPause writes.
		outState.putLong("_id", rowId);
	}

	@Override
	protected void onPause() {

		// Cost is taken from itemCost rather than the text field, because it changes only through
		// the keypad result or the database load.
		SharedPreferences.Editor edit = settings.edit();
		edit.putFloat(ITEM_COST, itemCost);
		edit.putInt(ITEM_CATEGORY, itemCategorySpinner.getSelectedItemPosition());
		edit.putInt(ITEM_UNIT, itemUnitSpinner.getSelectedItemPosition());
		edit.putString(ITEM_NOTE, itemNoteText.getText().toString());
		edit.putFloat(ITEM_RATING, itemRatingBar.getRating());
		edit.putString(ITEM_BRAND, itemBrandText.getText().toString());
		edit.putBoolean(ITEM_TAXABLE, itemTaxableCheckbox.isChecked());
		edit.putBoolean(ITEM_COUPON, itemHasCouponCheckbox.isChecked());
		edit.putBoolean(ITEM_DELETE_WHEN_REMOVED_FROM_CART, itemDeleteWhenRemovedFromCartCheckbox.isChecked());
		edit.putLong(ITEM_UPC_CODE, itemUpcCode);
		edit.putLong(ITEM_REMINDER_DATE, reminderDateVal);


		edit.commit();
		super.onPause();
	}

	@Override
	protected void onResume() {


		super.onResume();


		// onResume also runs on return from every child screen. After the first fill it takes the
		// draft branch, which reads the values onPause just wrote, so the screen keeps its
		// contents.
		if(rowId != 0 && firstFill)
		{
			populateFields();

			//a copy is saved as a new item
			if(isCopy)
			{
				// Setting rowId to 0 after the fields are loaded makes the next saveState insert a
				// new row, copied from the loaded values.
				rowId = 0L;
			}
			
			firstFill = false;
			
		}
		else
		{
			// A stored cost of 0 leaves the current cost untouched.
			if(settings.getFloat(ITEM_COST, 0) > 0)
			{
				itemCost = settings.getFloat(ITEM_COST, 0);
				itemCostText.setText(Utils.formatCurrency(settings.getFloat(ITEM_COST, 0), settings));
			}

			// A stored position of 0 with no barcode unit selects "each" by name. Otherwise the
			// stored position is applied directly; for example, 3 selects the fourth unit.
			if(settings.getInt(ITEM_UNIT, 0) == 0 && !autoUnitAdd)
			{
				setUnitSpinnerValueByName(null);
			}
			else
			{
				itemUnitSpinner.setSelection(settings.getInt(ITEM_UNIT, 0));
			}

			// A stored position of 0 selects "None" by name rather than whatever happens to be
			// first.
			if(settings.getInt(ITEM_CATEGORY, 0) != 0)
			{
				itemCategorySpinner.setSelection(settings.getInt(ITEM_CATEGORY, 0));
			}
			else
			{
				setCategorySpinnerValueByName(null);		
			}

			itemNoteText.setText(settings.getString(ITEM_NOTE, ""));
			itemRatingBar.setRating(settings.getFloat(ITEM_RATING, 0));
			itemBrandText.setText(settings.getString(ITEM_BRAND, ""));
			itemTaxableCheckbox.setChecked(settings.getBoolean(ITEM_TAXABLE, false));
			itemHasCouponCheckbox.setChecked(settings.getBoolean(ITEM_COUPON, false));
			itemDeleteWhenRemovedFromCartCheckbox.setChecked(settings.getBoolean(ITEM_DELETE_WHEN_REMOVED_FROM_CART, false));
			itemUpcCode = settings.getLong(ITEM_UPC_CODE, 0);
			reminderDateVal = settings.getLong(ITEM_REMINDER_DATE, 0);
			setReminderDateValues();
		}


	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// isFinishing is false during a configuration change, so the draft survives rotation. It
		// is reset only when the screen leaves for good, so the next item starts blank.
		if(isFinishing())
		{
			SharedPreferences.Editor edit = settings.edit();
			edit.putFloat(ITEM_COST, 0);
			edit.putInt(ITEM_CATEGORY, 0);
			edit.putInt(ITEM_UNIT, 0);
			edit.putString(ITEM_NOTE, "");
			edit.putFloat(ITEM_RATING, 0);
			edit.putString(ITEM_BRAND, "");
			edit.putBoolean(ITEM_TAXABLE, false);
			edit.putBoolean(ITEM_COUPON, false);
			edit.putBoolean(ITEM_DELETE_WHEN_REMOVED_FROM_CART, false);
			edit.putLong(ITEM_UPC_CODE, 0);
			edit.putLong(ITEM_REMINDER_DATE, 0);
			edit.commit();
		}
		if(toMarketDal != null)
		{
			toMarketDal.close();
		}
	}

	/**
	 * Reads the widgets into fields before a save. The later rating assignment wins, so 3.5 stars
	 * is stored as 3.0. Frequency is always reset to 0, and cost comes from itemCost rather than
	 * the text field.
	 */
	private void getEditedItemValues()
	{
		itemName = itemNameText.getText().toString();
		itemNote = itemNoteText.getText().toString();
		itemRating = itemRatingBar.getRating();
		itemBrand = itemBrandText.getText().toString();
		itemFrequency = 0;
		itemIsTaxable = itemTaxableCheckbox.isChecked();
		itemRating = (int)itemRatingBar.getRating();
		itemDeleteWhenRemovedFromCart = itemDeleteWhenRemovedFromCartCheckbox.isChecked();
		itemHasCoupon = itemHasCouponCheckbox.isChecked();
	}

	/**
	 * Does nothing for a blank name. Otherwise it updates the row when rowId is non-zero, or
	 * inserts a new one. After an insert it can set the need state, open KeyPad, and copy store
	 * and aisle links.
	 */
	private void saveState() {
		getEditedItemValues();

		// only save if the title is not blank
		if (itemName.trim().length() != 0) {

			if (rowId != null && rowId != 0){

				currentItemId = rowId;

				// Category and unit ids default to 1 when a spinner has no selection.
				long itemCategoryId = 1;

				long itemUnitId = 1;


				if(itemCategorySpinner.getSelectedItem() != null)
				{
					String categoryName = (String) itemCategorySpinner.getSelectedItem();
					itemCategoryId = toMarketDal.getCategoryId(categoryName);
				}
				if(itemUnitSpinner.getSelectedItem() != null)
				{		
					String unitName = (String) itemUnitSpinner.getSelectedItem();
					itemUnitId = toMarketDal.getUnitId(unitName);
				}


				toMarketDal.updateItem(rowId, itemName, itemCategoryId, itemNote, itemCost, itemRating, itemBrand, reminderDateVal,
						itemFrequency, itemIsTaxable, itemDeleteWhenRemovedFromCart, itemHasCoupon, itemUnitId, itemUpcCode);

			} 

			else {

				long itemCategoryId = 1;
				long itemUnitId = 1;


				if(itemCategorySpinner.getSelectedItem() != null)
				{
					String categoryName = (String) itemCategorySpinner.getSelectedItem();
					itemCategoryId = toMarketDal.getCategoryId(categoryName);
				}
				if(itemUnitSpinner.getSelectedItem() != null)
				{		
					String unitName = (String) itemUnitSpinner.getSelectedItem();
					itemUnitId = toMarketDal.getUnitId(unitName);
				}

				long newItem = toMarketDal.addItem(itemName, itemCategoryId, 
						itemNote, itemCost, itemRating, itemBrand, reminderDateVal,
						itemFrequency, itemIsTaxable, itemDeleteWhenRemovedFromCart, itemHasCoupon, itemUnitId, itemUpcCode);

				currentItemId = newItem;


				// New items are marked as needed unless auto-need is disabled.
				if(!settings.getBoolean("DISABLE_AUTO_NEED", false))
				{
					// Also add item to the NeedStatus table
					toMarketDal.updateItemNeedState(newItem, NeedState.NEED);


					if(settings.getBoolean("ENABLE_NEED_QUANTITY_ACTION", true))
					{
						currentItemId = newItem;
						// KeyPad gets the item's current unit and quantity. Its result is handled
						// in onActivityResult, where quantity and unit are written to
						// currentItemId.
						Intent keyPadIntent = new Intent(context, KeyPad.class);
						keyPadIntent.putExtra("ITEM_UNIT", toMarketDal.getItemUnitId(newItem));
						keyPadIntent.putExtra("ITEM_QUANTITY", toMarketDal.getItemQuantity(newItem));
						keyPadIntent.putExtra("ACTIVITY", ToMarket.ACTIVITY_NEED_QUANTITY);	
						startActivityForResult(keyPadIntent, ToMarket.ACTIVITY_NEED_QUANTITY);
					}
				}


				//If this item is a copy add all of the stores and aisles
				if(isCopy)
				{

					try
					{
						//Stores
						ArrayList<Long> storeIds = toMarketDal.getStoresForItem(copiedItemId);
						for(int i=0; i < storeIds.size(); i++)
						{
							toMarketDal.addStoreToItem(newItem, storeIds.get(i));

							String aisle = toMarketDal.getAisleForItem(copiedItemId, storeIds.get(i));
							if(aisle != null && aisle.trim().length() > 0)
							{
								toMarketDal.addOrUpdateStoreAisleForItem(newItem, storeIds.get(i), aisle);
							}
						}
					}
					catch(Exception e)
					{
						Log.e("ToMarket", "Failed adding stores and items to copied item." + e.toString());
					}



				}
				// Only a positive id replaces rowId, so a repeated save updates the new row
				// instead of inserting again.
				if (newItem > 0) {
					rowId = newItem;
				}
			}
		}
	}


	/**
	 * Make a toast for user information.
	 * @param text message to show
	 */
	private void makeToast(final String text) {
		// Posts to the UI thread, so the toast works even if called from another thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	@Override
	public void onOkClick(float value) {
		// The dialog's value is shown on the rating bar and reaches storage on the next onPause or
		// save.
		itemRatingBar.setRating(value);

	}

	@Override
	public void onCancelClick() {
		//Do nothing
	}
}
