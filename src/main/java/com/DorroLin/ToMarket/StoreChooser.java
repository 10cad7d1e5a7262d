/*
 * Shows every store except the two reserved entries for one item, whose "_id" comes from saved
 * state or the launching intent, and lets the user tick stores and set an aisle per store.
 * populateFields rebuilds the whole screen (content view, adapter and button listeners) and runs
 * from onResume and after each tick or aisle-dialog dismissal, so every change written through
 * toMarketDal shows at once. Each row is a StoreView that reads its checked state and aisle from
 * toMarketDal. Before a rebuild, the row handlers store the first visible position in
 * firstVisibleItemInList so the list scrolls back to it. The data layer opened here is closed in
 * onDestroy.
 */
package com.DorroLin.ToMarket;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class StoreChooser extends ListActivity {
	private ArrayList<String> stores;
	private Long rowId;
	private TextView itemNameTextView;
	private ToMarketDal toMarketDal;
	private Bundle savedInstanceState;
	private Context context;
	private Button addStoreButton;
	private Button addNewStoreButton;
	/**
	 * Scroll position captured by the row and list click handlers before a rebuild; populateFields
	 * restores it as its last step.
	 */
	private int firstVisibleItemInList = 0;
	private int ACTIVITY_ADD_NEW_STORE = 0;
	private Drawable aisleNotChosenButtonDrawable;
	private Drawable aisleChosenButtonDrawable;
	protected static final int ACTIVITY_ADD_STORES = 0;
	/**
	 * Display width in pixels, read in onCreate; StoreView gives the name 45% and the aisle 20% of
	 * it, e.g. 480 gives 216 and 96.
	 */
	private int width = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		//Hide the Title of the Activity
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The window background is see-through behind the layout.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		Utils.setOrientation(this);
		// Both aisle drawables are loaded once here and shared by every row, so a row only swaps
		// which one it shows.
		this.aisleNotChosenButtonDrawable = getResources().getDrawable(R.drawable.aislenotchosen36x36);
		this.aisleChosenButtonDrawable = getResources().getDrawable(R.drawable.aislechosen36x36);
		this.width = getWindowManager().getDefaultDisplay().getWidth();
		// Runs after the drawables and width are set, because the rows the adapter builds use
		// them.
		populateFields();
	}
	
	private void populateFields() {
		setContentView(R.layout.store_list);
		context = this;

		// Later rebuilds reuse the open data layer; only the first call creates and opens one.
		if (toMarketDal == null) {
			toMarketDal = new ToMarketDal(this);
			toMarketDal.open();
		}
		addNewStoreButton = (Button) findViewById(R.id.modify_stores);
		itemNameTextView = (TextView) findViewById(R.id.item_name_text_view);
		// Saved state wins over the intent extras; onSaveInstanceState writes 0 when there was no
		// id, so a restored screen always has a non-null rowId.
		rowId = (savedInstanceState == null) ? null :
            savedInstanceState.getLong("_id");
		if (rowId == null) {
			Bundle extras = getIntent().getExtras();
			rowId = extras != null ? extras.getLong("_id")
									: null;
		}
		int topViewPosition = getListView().getFirstVisiblePosition();

		if (rowId != null) {
			Cursor item = toMarketDal.getItem(rowId);
			startManagingCursor(item);
		}
		
		String itemName = toMarketDal.getItemName(rowId);
		// Appends to the label text that setContentView has just reset from the layout, so
		// repeated rebuilds don't stack the item name.
		itemNameTextView.setText(itemNameTextView.getText() + " " + itemName);

		stores = toMarketDal.getAllStores();
		// The reserved names for all stores and unassigned are dropped so they can't be chosen for
		// an item; remove takes out only the first equal entry.
		stores.remove(getResources().getString(R.string.key_store_name_all));
		stores.remove(getResources().getString(R.string.key_store_name_unassigned));
		ArrayAdapter<String> storesAdapter =	new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stores);
		storesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// Every row gets the same item id, and a new adapter replaces the old one on each rebuild.
		setListAdapter(new StoreListAdapter(this, stores, rowId));
		getListView().setSelection(topViewPosition);
		addStoreButton = (Button) findViewById(R.id.add_store);
		addStoreButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Finishing with RESULT_OK only returns to the caller; each tick was already
				// written when the row was pressed.
				setResult(RESULT_OK);
				finish();
			}
		});
		addNewStoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens StoreEdit to add a store; when this screen resumes, onResume rebuilds the
				// list so the new store appears.
				Intent i = new Intent(context, StoreEdit.class);
				startActivityForResult(i, ACTIVITY_ADD_NEW_STORE);
				populateFields();
			}
		});

		try{
			// Restores the position saved by a row handler; if setting it throws, the list falls
			// back to the top.
			getListView().setSelection(firstVisibleItemInList);
		} catch(Exception e) {
			getListView().setSelection(0);
		}
		
	}

	/**
	 * Adapter over the store names, where position doubles as item and id; each row's store id is
	 * looked up by name through toMarketDal.
	 */
	private class StoreListAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<String> stores;
        long itemId;

		public StoreListAdapter(Context context, ArrayList<String> stores, long itemId) {
			this.itemId = itemId;
			this.stores = stores;
			mContext = context;
		}

		public int getCount() {
			return stores.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			StoreView storeView;
			
			// A recycled row is a StoreView, so its name, store id and item id are reset in place;
			// both paths then reread the state and reattach the listeners.
			if (convertView == null) {
				storeView = new StoreView(mContext, stores.get(position),
						toMarketDal.getStoreId(stores.get(position)),
						itemId);
			} else {
				storeView = (StoreView) convertView;
				storeView.setStoreName(stores.get(position));
				storeView.setStoreId(toMarketDal.getStoreId(stores.get(position)));
                storeView.itemId = itemId;
			}
			storeView.setButtonState();
			storeView.setAisleState();
			return storeView;
		}
	}

	@Override 
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Writes 0 when there is no id so the key is always present for the restore in
	    // populateFields.
	    if (rowId != null) {
	    	outState.putLong("_id", rowId);
	    } else {
	    	outState.putLong("_id", 0);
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
	 * One list row: a check button that toggles whether the store is chosen for the item, the
	 * store name, and an aisle value with a button that opens AisleDialog.
	 */
	private class StoreView extends TableLayout { 
		private Button checkBoxButton;
		private TextView storeNameTextView;
		private Button aisleChooserButton;
		private TextView aisle, aisleLabel;
		private long itemId, storeId;
		
		public StoreView(Context context, String storeName, long storeId, long itemId) {
			super(context);
			this.setOrientation(LinearLayout.VERTICAL);
			this.storeId = storeId;
			this.itemId = itemId;
			View v = View.inflate(context, R.layout.store_row, null);

			checkBoxButton = (Button)v.findViewById(R.id.store_check_button);
			storeNameTextView = (TextView)v.findViewById(R.id.store_text);
			
			aisleLabel = ((TextView)v.findViewById(R.id.item_aisle_label_text_view));
			aisleLabel.setText(context.getResources().getString(R.string.aisle) + " : ");
			
			aisle = (TextView)v.findViewById(R.id.item_aisle_text_view);
			aisleChooserButton = ((Button)v.findViewById(R.id.aisle_button));

			storeNameTextView.setText(storeName);
			storeNameTextView.setWidth((int) (width * 0.45));
			aisle.setWidth((int) (width * 0.20));
			this.addView(v);
		}
		
		public void setAisleState() {
			aisleChooserButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
    				// Records the scroll position before the dialog opens so the rebuild on
    				// dismiss can restore it.
    				StoreChooser.this.firstVisibleItemInList = StoreChooser.this.getListView().getFirstVisiblePosition();
					AisleDialog aisleDialog = new AisleDialog(context, itemId, storeId);
					aisleDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
						public void onDismiss(DialogInterface dialog) {
							populateFields();
						}
					});
					aisleDialog.show();
				}
			});

			
			String aisleValue = toMarketDal.getAisleForItem(itemId, storeId);
			// A blank but non-null aisle shows the none string, while null is passed to setText as
			// it is; the chosen icon needs a non-blank aisle, so " " shows none with the
			// not-chosen icon.
			if (aisleValue != null && aisleValue.trim().length() == 0) {
				aisle.setText(R.string.none);
			} else {
				aisle.setText(aisleValue);
			}

			if (aisleValue  != null && aisleValue.trim().length() > 0) {
				aisleChooserButton.setBackgroundDrawable(aisleChosenButtonDrawable);
			} else {
				aisleChooserButton.setBackgroundDrawable(aisleNotChosenButtonDrawable);
			}
		} 
		
		public void setButtonState() {
			checkBoxButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Toggles the link between item and store in toMarketDal, then redraws this
					// button and rebuilds the whole list so every row matches the stored state.
					if (toMarketDal.isStoreChosenForItem(itemId, storeId)) {
						toMarketDal.removeStoreForItem(itemId, storeId);
					} else {
						toMarketDal.addStoreToItem(itemId, storeId);
					}
					StoreChooser.this.firstVisibleItemInList = StoreChooser.this.getListView().getFirstVisiblePosition();
					checkBoxButton = (Button)view;
					setButtonState();
					StoreChooser.this.populateFields();
				}
			});
			if (toMarketDal.isStoreChosenForItem(itemId, storeId)) {
				checkBoxButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_check_on));
			} else {
				checkBoxButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_check_off));
			}
		}
		
		public void setStoreName(String storeName) {
			storeNameTextView.setText(storeName);
		}
		
		public void setStoreId(long storeId) {
			this.storeId = storeId;
		} 
	} 

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The first touchable in a row is its check box button
		((Button)v.getTouchables().get(0)).performClick();
		firstVisibleItemInList = getListView().getFirstVisiblePosition();
	}
}
