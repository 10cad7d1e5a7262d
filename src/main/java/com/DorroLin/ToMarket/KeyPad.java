/*
 * Shows an on-screen keypad for entering an item's cost, quantity and unit, then returns the
 * entered values to the calling screen as a result. onCreate takes its starting values from the
 * saved state, or from the intent extras when a saved value is missing or zero. It looks up the
 * item name, coupon flag and unit list through ToMarketDal, which is opened here and closed in
 * onDestroy. The `activity` mode decides which fields are shown and which result code and extras
 * OK returns. Each digit, period and delete button types into whichever EditText was last passed
 * to resetButtonFocus. The static justGotFocus flag makes the first key press after a field is
 * focused replace that field's text.
 */
package com.DorroLin.ToMarket;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class KeyPad extends Activity
{
	Button button0;
	Button button1;
	Button button2;
	Button button3;
	Button button4;
	Button button5;
	Button button6;
	Button button7;
	Button button8;
	Button button9;
	Button buttonPeriod;
	Button buttonBack;
	Button buttonOK;
	EditText cost;
	EditText quantity;
	TextView costTextView;
	TextView unitTextView;
	TextView quantityTextView;
	Spinner unitSpinner;
	ToMarketDal toMarketDal;
	CheckBox couponCheckbox;
	LinearLayout quantityLayout;
	
	private Long rowId;
	/**
	 * Comes from the saved state first and then from the intent extras; when true, the quantity
	 * row is hidden.
	 */
	private boolean quantityDisabled = false;
	/**
	 * Set by the coupon checkbox listener; in need-quantity mode it picks result code 665 over
	 * 667.
	 */
	private boolean couponStatusChanged = false;
	
	float fontSize = 24; // Size is determined later.
	float itemCost = 0;
	long itemUnit = 0;
	float itemQuantity = 0;
	/**
	 * Mode code compared against ToMarket.ACTIVITY_NEED_QUANTITY and ToMarket.ACTIVITY_ITEM_COST;
	 * it decides which fields are shown and what OK returns.
	 */
	int activity = 0;
	public static final String KEY_PAD_COST_RETURN = "KEY_PAD_COST_RETURN"; 
	public static final String KEY_PAD_QUANTITY_RETURN = "KEY_PAD_QUANTITY_RETURN"; 
	public static final String KEY_PAD_UNIT_RETURN = "KEY_PAD_UNIT_RETURN";
	public static final String DISABLE_QUANTITY = "DISABLE_QUANTITY";
	/**
	 * Static and shared by every keypad listener. It is set true whenever a field gains focus and
	 * cleared by the next key press. For example, with cost showing "2.5", tapping cost and then
	 * pressing 7 gives "7", and pressing 3 after that gives "73".
	 */
	public static boolean justGotFocus;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // Title removal must be requested before setContentView, because the platform rejects
        // window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.keypad);
        toMarketDal = new ToMarketDal(this);
    	toMarketDal.open();
        Utils.setOrientation(this);
		adjustForOrientation();

		// Figure out if quantity was disabled
		if (savedInstanceState != null) {
			quantityDisabled = savedInstanceState.getBoolean(DISABLE_QUANTITY);
		} else {
			quantityDisabled = false;
		}
		// The intent is read only when the saved state did not say true, so a true from either
		// source hides quantity.
		if (quantityDisabled == false) {
			Bundle extras = getIntent().getExtras();
			quantityDisabled = extras != null ? extras.getBoolean(DISABLE_QUANTITY) : false;
		}
			
        // Determine the item or receipt number; like the values below, 0 falls back to the intent
		rowId = savedInstanceState != null ? savedInstanceState.getLong("_id") : null;
		if (rowId == null || rowId == 0) {
			Bundle extras = getIntent().getExtras();
			rowId = extras != null ? extras.getLong("_id") : null;
		}
		String itemName;
		// Any lookup failure, such as a missing row, leaves the title as "New Item".
		try {
			itemName = toMarketDal.getItemName(rowId);
		} catch(Exception e) {
			itemName = "New Item";
		}
		setTitle(itemName);
		
		// Determine the cost (If returning from keypad edit)
		itemCost = savedInstanceState != null ? savedInstanceState.getFloat("ITEM_COST") : 0; 
		// A zero from the saved state is treated as absent, so a cost that was really saved as 0
		// is read again from the intent.
		if (itemCost == 0) {
			Bundle extras = getIntent().getExtras();  
			itemCost = extras != null ? extras.getFloat("ITEM_COST") : 0;
		}
		
		// Determine the unit (If returning from keypad edit)
		itemUnit = savedInstanceState != null ? savedInstanceState.getLong("ITEM_UNIT") : 0;
		if (itemUnit == 0) {
			Bundle extras = getIntent().getExtras();  
			itemUnit = extras != null ? extras.getLong("ITEM_UNIT") : 0;
		}
		
		// Determine the quantity (If returning from keypad edit)
		itemQuantity = savedInstanceState != null ? savedInstanceState.getFloat("ITEM_QUANTITY") : 0; 
		if (itemQuantity == 0) {
			Bundle extras = getIntent().getExtras();  
			itemQuantity = extras != null ? extras.getFloat("ITEM_QUANTITY") : 1;
		}
		// Bundle.getFloat returns 0 for a missing key, so an intent without ITEM_QUANTITY still
		// ends up with quantity 1.
		if (itemQuantity == 0) {
			itemQuantity = 1;
		}
		
		// Determine the activity (If returning from keypad edit)
		activity = savedInstanceState != null ? savedInstanceState.getInt("ACTIVITY") : 0; 
		if (activity == 0) {
			Bundle extras = getIntent().getExtras();  
			activity = extras != null ? extras.getInt("ACTIVITY") : 0;
		}
		
		quantityLayout = (LinearLayout)findViewById(R.id.keypad_item_quantity_layout);
		
		couponCheckbox = (CheckBox)findViewById(R.id.couponCheckbox);
		// The coupon checkbox is visible only in need-quantity mode.
		if(activity != ToMarket.ACTIVITY_NEED_QUANTITY)
			couponCheckbox.setVisibility(View.GONE);
		
		// The initial state is set before the listener is attached, so loading it neither writes
		// to the database nor marks couponStatusChanged.
		couponCheckbox.setChecked(toMarketDal.getItemHasCoupon(rowId));
		
		couponCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            // Each toggle is written to the database at once, not on OK, so a toggle stays
	            // saved even if the screen is then left with the back key.
	            if (isChecked) 
	            	toMarketDal.updateItemHasCoupon(rowId, true);
	            else 
	            	toMarketDal.updateItemHasCoupon(rowId, false);
	            
	            couponStatusChanged = true;
			}
		});
        // resetTextViews assigns cost, quantity and the other view fields, so it has to run before
        // they are used below.
        resetTextViews();

        // Determine which is selected by default.
        cost.setText(Float.toString(itemCost));
        quantity.setText(Utils.formatQuantity(itemQuantity));
        // The mode blocks below rebind the keypad and focus again, so their choice is the one that
        // takes effect.
        if (quantityDisabled) {
        	quantityLayout.setVisibility(View.GONE);
        	resetButtonFocus(cost);
            cost.setSelectAllOnFocus(true);
            cost.requestFocus();
        } else {
        	resetButtonFocus(quantity);
        	quantity.requestFocus();
        }
        quantity.setSelectAllOnFocus(true);
    	// In need-quantity mode, cost is hidden and the unit spinner is filled from every unit in
    	// the database.
    	if (activity == ToMarket.ACTIVITY_NEED_QUANTITY) { 
        	
			//Make the cost and cost text gone.
    		cost.setVisibility(View.GONE);
			costTextView.setVisibility(View.GONE);
			
			// Setup the units
	        ArrayList<String> units = toMarketDal.getAllUnits();
	        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, units);
	        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        unitSpinner.setAdapter(spinnerArrayAdapter);
	        
	        // Set the default unit and the cursor to Qty
	        String unitName = toMarketDal.getUnitName(itemUnit);
	        // Selects the spinner entry whose text equals the stored unit's name. If several
	        // match, the last one wins; if none match, the spinner keeps its default position.
	        for (int i = 0; i < unitSpinner.getCount(); i++){
	                if (unitName.equals(unitSpinner.getItemAtPosition(i))){
	                        unitSpinner.setSelection(i);
	                }
	        }
	        resetTextViews();
	        resetButtonFocus(quantity);
	        quantity.requestFocus();
	        quantity.setSelected(true);
	        justGotFocus = true;
	        
    	} else {
			unitSpinner.setVisibility(View.GONE);
			unitTextView.setVisibility(View.GONE);
	        resetTextViews();
	        resetButtonFocus(cost);
	        cost.requestFocus();
	        cost.setSelected(true);
	        justGotFocus = true;
	        
			// Returning true consumes the touch, so the EditText's own touch handling does not
			// run. The tap only retargets the keypad to cost and arms replace-on-next-key.
			cost.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
			        resetTextViews();
			        resetButtonFocus(cost);
			        cost.requestFocus();
			        cost.setSelected(true);
			        justGotFocus = true;
			        
					return true;
				}
			 });   		
    	}

 		// Same as the cost handler but for quantity, and it is attached in every mode.
 		quantity.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
			        resetTextViews();
			        resetButtonFocus(quantity);
			        quantity.requestFocus();
			        quantity.setSelected(true); 
			        justGotFocus = true;
				    return true;
				}
	    });

 		
	    buttonOK.setOnClickListener(new View.OnClickListener()
		{
	    	public void onClick(View v) 
	        {
	    		// A parse failure, such as an empty field or a lone ".", leaves the value at 0.
	    		float costFloat = 0;
	    		float quantityFloat = 0;
	    		try { costFloat = Float.parseFloat(cost.getText().toString());} catch (Exception e) {};
	    		try { quantityFloat = Float.parseFloat(quantity.getText().toString());} catch (Exception e) {};  
	    		Intent intent = new Intent();
	    		
				// Need-quantity mode returns quantity and unit id with code 665 or 667, item-cost
				// mode returns cost and quantity with 669, and any other mode returns cost and
				// quantity with 666.
				if (activity == ToMarket.ACTIVITY_NEED_QUANTITY) {
		    		String unitString = (String) unitSpinner.getSelectedItem();
		    		// The spinner holds unit names, so the selected name is mapped back to its id
		    		// through the database.
		    		long unitLong = toMarketDal.getUnitId(unitString);
	
		    		intent.putExtra(KEY_PAD_QUANTITY_RETURN, quantityFloat);
		    		intent.putExtra(KEY_PAD_UNIT_RETURN, unitLong); 
		    		
		    		if (couponStatusChanged)
		    			setResult(665, intent);
		    		else
		    			setResult(667, intent);
				} else if (activity == ToMarket.ACTIVITY_ITEM_COST) {
		    		intent.putExtra(KEY_PAD_COST_RETURN, costFloat);
		    		intent.putExtra(KEY_PAD_QUANTITY_RETURN, quantityFloat);
		    		setResult(669, intent);
				} else {
		    		intent.putExtra(KEY_PAD_COST_RETURN, costFloat);
		    		intent.putExtra(KEY_PAD_QUANTITY_RETURN, quantityFloat);
		    		setResult(666, intent);
				}
		    	finish();
	        }
	    }); 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (toMarketDal!=null) {
			toMarketDal.close();
		}
	}
	
	/**
	 * Looks the text views, fields and spinner up again and applies the current fontSize to all
	 * but the spinner.
	 */
	private void resetTextViews() {
		costTextView = (TextView)findViewById(R.id.keypad_cost_text);
		costTextView.setTextSize(fontSize);
		unitTextView = (TextView)findViewById(R.id.keypad_unit_text);
		unitTextView.setTextSize(fontSize);
		quantityTextView = (TextView)findViewById(R.id.keypad_quantity_text);
		quantityTextView.setTextSize(fontSize);
		cost = (EditText)findViewById(R.id.cost);
		cost.setTextSize(fontSize);
		quantity = (EditText)findViewById(R.id.quantity);
		quantity.setTextSize(fontSize);
		unitSpinner = (Spinner)findViewById(R.id.units_spinner);
	}
	
	/**
	 * Gives every digit button a new listener bound to the given field, replacing the earlier
	 * ones, so the keypad types into whichever field was passed last. It also assigns buttonOK,
	 * which onCreate needs before it attaches the OK handler.
	 */
	private void resetButtonFocus(EditText lastClickedTextView) {
        button0=(Button)findViewById(R.id.n0);
        button0.setOnClickListener(new KeyPadButtonListener(lastClickedTextView, "0"));
        button0.setTextSize(fontSize);
        button1=(Button)findViewById(R.id.n1);
        button1.setOnClickListener(new KeyPadButtonListener(lastClickedTextView, "1"));
        button1.setTextSize(fontSize);
        button2=(Button)findViewById(R.id.n2);
        button2.setOnClickListener(new KeyPadButtonListener(lastClickedTextView, "2"));
        button2.setTextSize(fontSize);
        button3=(Button)findViewById(R.id.n3);
        button3.setOnClickListener(new KeyPadButtonListener(lastClickedTextView, "3"));
        button3.setTextSize(fontSize);
        button4=(Button)findViewById(R.id.n4);
        button4.setOnClickListener(new KeyPadButtonListener(lastClickedTextView, "4"));
        button4.setTextSize(fontSize);
        button5=(Button)findViewById(R.id.n5);
        button5.setOnClickListener(new KeyPadButtonListener(lastClickedTextView, "5"));
        button5.setTextSize(fontSize);
        button6=(Button)findViewById(R.id.n6);
        button6.setOnClickListener(new KeyPadButtonListener(lastClickedTextView, "6"));
        button6.setTextSize(fontSize);
        button7=(Button)findViewById(R.id.n7);
        button7.setOnClickListener(new KeyPadButtonListener(lastClickedTextView, "7"));
        button7.setTextSize(fontSize);
        button8=(Button)findViewById(R.id.n8);
        button8.setOnClickListener(new KeyPadButtonListener(lastClickedTextView, "8"));
        button8.setTextSize(fontSize);
        button9=(Button)findViewById(R.id.n9);
        button9.setOnClickListener(new KeyPadButtonListener(lastClickedTextView, "9"));
        button9.setTextSize(fontSize);
        buttonPeriod=(Button)findViewById(R.id.period);
        buttonPeriod.setTextSize(fontSize);
        buttonPeriod.setOnClickListener(new View.OnClickListener()
		{
	    	public void onClick(View v) 
	        {
				// Right after focus, the point replaces the text. Otherwise it is appended only if
				// the text has no point yet, so "12" becomes "12." and a second press leaves it
				// unchanged.
				if (justGotFocus) {
					lastClickedTextView.setText(getResources().getString(R.string.calc_point));
	        		justGotFocus = false;
				} else {
		        	String value = lastClickedTextView.getText().toString();
					if (value.indexOf(getResources().getString(R.string.calc_point)) < 0)
						lastClickedTextView.append(getResources().getString(R.string.calc_point));
				}
	        }
	    });
        buttonBack=(Button)findViewById(R.id.back);
        buttonBack.setTextSize(fontSize);
        buttonBack.setOnClickListener(new View.OnClickListener()
		{
	    	public void onClick(View v) 
	        {
            	// Switches the text to an editable buffer when it is not already one, then removes
            	// the last character; empty text is left alone.
            	CharSequence text = lastClickedTextView.getText();
	            if (!(text instanceof Editable))
	            	lastClickedTextView.setText(text, TextView.BufferType.EDITABLE);
	            Editable editable = (Editable) lastClickedTextView.getText();
	            if (text.length() > 0)
	            	editable.delete(text.length() - 1, text.length());
	        }
	    });
        buttonOK=(Button)findViewById(R.id.ok);
        buttonOK.setTextSize(fontSize);

		return;
	}
	
	/**
	 * Landscape uses size 10 and every other orientation uses 24.
	 */
	private void adjustForOrientation() {
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			fontSize = 10;
		} else {
			fontSize = 24;
		}
	}
	
	/** 
	 * The back button cancels the keypad and closes the screen.
	 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes with result code 668 and no extras, so no values are returned.
        if ((keyCode == KeyEvent.KEYCODE_BACK))
    	{
    		setResult(668);
    		finish();
     	}
		return false;
     }
    
    @Override
	protected void onResume()
	{
		super.onResume();
		// The new size is applied only the next time resetTextViews or resetButtonFocus runs.
		adjustForOrientation();
	}
    
	/**
	 * Adds one fixed character to its field, and puts the field into scrolling mode when
	 * constructed.
	 */
	private class KeyPadButtonListener implements View.OnClickListener {

		private TextView field; // The text we will attach number to...
		private String character; // The number to add to the textfield
			
		public KeyPadButtonListener(TextView field, String character) {
			super();
			this.field = field;
			this.field.setMovementMethod(new ScrollingMovementMethod());
			this.character = character;
		}
		
		public void onClick(View v) {
        	// The first press after focus replaces the whole text; each later press appends, so
        	// pressing 4 and then 5 gives "45".
        	if (justGotFocus) {
        		field.setText(character);
        		justGotFocus = false;
        	} else {
    			field.setText(field.getText() + character);
        	}
        }
    }
}
