/*
 * Shows the purchase history of one item, whose id arrives as "_id" in the launching intent or the
 * saved state, in a list with one row per purchase. populateFields opens the ToMarketDal, sets the
 * title and calls setPurchaseHistoryAdapter, which swaps in a fresh cursor and an adapter that
 * binds each row from it. Long-pressing a row opens a context menu that deletes one purchase or
 * all of the item's purchases after a confirm dialog, and each confirmed delete reloads the
 * cursor. The activity and its adapter read the same cursor, which onDestroy closes together with
 * the dal.
 */
package com.DorroLin.ToMarket;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PurchaseHistory extends ListActivity {

	/**
	 * Item whose history is listed; it stays null only when neither saved state nor intent extras
	 * exist.
	 */
	private Long rowId;
	Cursor purchaseHistoryCursor;
	ToMarketDal dal;
	Context context;
	/**
	 * Menu item ids added in onCreateContextMenu and matched by the switch in
	 * onContextItemSelected.
	 */
	protected static final int CONTEXTMENU_DELETE_PURCHASE_HISTORY = 0;
	protected static final int CONTEXTMENU_DELETE_ALL_PURCHASE_HISTORY = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// With no title bar and a transparent window background, whatever lies behind the activity
		// shows through any part the layout does not paint.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.purchase_history);

		// Bundle.getLong returns 0 for a missing key, so a restored rowId is never null;
		// onSaveInstanceState stores 0 when rowId is null.
		rowId = (savedInstanceState == null) ? null
				: savedInstanceState.getLong("_id");
		if (rowId == null) {
			Bundle extras = getIntent().getExtras();
			rowId = (extras != null) ? extras
					.getLong("_id") : null;
		}
		populateFields();
		registerForContextMenu(getListView());

		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
	}

	/**
	 * Runs from both onCreate and onResume. The dal is opened on the first call and kept until
	 * onDestroy. The title shows the item name for rowId.
	 */
	private void populateFields() {
		if (dal == null) {
			dal = new ToMarketDal(this);
			dal.open();
		}
		setTitle(getResources().getString(R.string.purchase_history)
				+ " - "
				+ dal.getItemName(rowId));
		setPurchaseHistoryAdapter();
	}

	private void setPurchaseHistoryAdapter() {
		// The old cursor is closed before a new query replaces it, so reloads after each delete
		// and on every resume do not leave cursors open.
		if (purchaseHistoryCursor != null) purchaseHistoryCursor.close();
		purchaseHistoryCursor = dal.getPurchaseHistory(rowId);
		setListAdapter(new PurchaseHistoryListAdapter(PurchaseHistory.this,purchaseHistoryCursor));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (rowId != null) {
			outState.putLong("_id", rowId);
		} else {
			outState.putLong("_id", 0);
		}
	}

	//Create context menu for ListView
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getResources().getString(R.string.select_action));
		menu.add(0, CONTEXTMENU_DELETE_PURCHASE_HISTORY, 0, getResources().getString(R.string.delete_this_purchase_history));
		menu.add(0, CONTEXTMENU_DELETE_ALL_PURCHASE_HISTORY, 1, getResources().getString(R.string.delete_all_purchase_history));
	}
	

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id comes from the adapter's getItemId, which returns the row position, so it
		// indexes the cursor directly: long-pressing the third row gives id 2 and
		// moveToPosition(2).
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// getView moves this same cursor while drawing, so it must be positioned here before
		// column 0, the purchase history row id, is read.
		purchaseHistoryCursor.moveToPosition((int) info.id);
		long purchaseHistoryId = purchaseHistoryCursor.getLong(0);
		try {
			switch (item.getItemId()) {
			case CONTEXTMENU_DELETE_PURCHASE_HISTORY:
				deletePurchaseHistoryUsingCancelDialog(purchaseHistoryId);
				break;
			case CONTEXTMENU_DELETE_ALL_PURCHASE_HISTORY:
				// All-history deletion is keyed by the item, not by the chosen row.
				deleteAllPurchaseHistoryUsingCancelDialog(rowId);
				break;
			}
		} catch (Exception e) {
			Log.d("ERROR", "Caught exception processing context menu item: "
					+ e.toString());
		}
		return true;
	}
	
	private void deleteAllPurchaseHistoryUsingCancelDialog(final long itemId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The prompt names the item; Cancel has no listener and only dismisses, while OK deletes
		// every purchase of itemId and rebuilds the list.
		builder.setMessage(
				getResources().getString(R.string.delete_all_purchase_history_prompt) + 
				" " + dal.getItemName(itemId) + "?")
				.setNegativeButton(R.string.alert_dialog_cancel, null)
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dal.deleteAllPurchaseHistory(itemId);
								setPurchaseHistoryAdapter();
							} // End onClick
						});
		final AlertDialog cancelDialog = builder.create();
		cancelDialog.show();
	}

	/**
	 * Asks before deleting the single row purchaseHistoryId. OK deletes and reloads the list.
	 */
	private void deletePurchaseHistoryUsingCancelDialog(final long purchaseHistoryId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(
				getResources().getString(R.string.delete_purchase_history_prompt) + "?")
				.setNegativeButton(R.string.alert_dialog_cancel, null)
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dal.deletePurchaseHistory(purchaseHistoryId);
								setPurchaseHistoryAdapter();
							} // End onClick
						});
		final AlertDialog cancelDialog = builder.create();
		cancelDialog.show();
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
		if (purchaseHistoryCursor != null) purchaseHistoryCursor.close();
		if (dal != null) dal.close();
	}


	private class PurchaseHistoryListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
        private Context mContext;
        
        /**
         * This is the cursor setPurchaseHistoryAdapter just opened, so it shares its position with
         * the activity's field.
         */
        Cursor purchaseHistoryCursor;

        public PurchaseHistoryListAdapter(Context context, Cursor purchaseHistoryCursor) {
            this.purchaseHistoryCursor = purchaseHistoryCursor;
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

		public int getCount() {
			return purchaseHistoryCursor.getCount();
		}

		/**
		 * Both return the position itself, which is why the context menu's id is a cursor position
		 * and not a database id.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The cursor must be moved first, because every column read below uses its current
			// row.
			purchaseHistoryCursor.moveToPosition(position);

			// A ViewHolder keeps references to this items views to avoid unnecessary 
			// findViewById() calls
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.purchase_history_row, null);
				holder = new ViewHolder();
				holder.purchaseDateTextView = (TextView) convertView.findViewById(R.id.purchase_date);
				holder.purchaseQuantityAndPriceTextView = (TextView) convertView.findViewById(R.id.purchase_quantity_and_price);
				holder.purchaseStoreNameTextView = (TextView) convertView.findViewById(R.id.purchase_store);
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the row's views.
				holder = (ViewHolder) convertView.getTag();
			}
			// Recycled rows get their background reset on every bind.
			convertView.setBackgroundColor(Color.WHITE);
			
			// Get the purchase date in local formatted style
			Date purchaseDate = new Date(purchaseHistoryCursor.getLong(purchaseHistoryCursor.getColumnIndexOrThrow("PURCHASE_DATE")));
			DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, Locale.getDefault());
					
			String text = dateFormat.format(purchaseDate);	
			holder.purchaseDateTextView.setText(getResources().getString(R.string.date) + " : " + text);
			NumberFormat quantityformat = NumberFormat.getNumberInstance();
			// The quantity is formatted with the default locale's number style and followed by " @
			// " and the price from Utils.formatCurrency; a quantity of 2.5 in an English locale
			// starts the line with "2.5 @ ".
			text = quantityformat.format(purchaseHistoryCursor.getFloat(purchaseHistoryCursor.getColumnIndexOrThrow("ITEM_QUANTITY_FLOAT"))) + " @ " + Utils.formatCurrency(purchaseHistoryCursor.getFloat(purchaseHistoryCursor.getColumnIndexOrThrow("PURCHASE_PRICE")),ToMarket.settings);
			holder.purchaseQuantityAndPriceTextView.setText(text);

			holder.purchaseStoreNameTextView.setText(purchaseHistoryCursor.getString(purchaseHistoryCursor.getColumnIndexOrThrow("STORE_NAME")));

			return convertView;
		}
	}

	/**
	 * Set as each row's tag so recycled rows reach their three text views without calling
	 * findViewById again.
	 */
	static public class ViewHolder {
		TextView purchaseDateTextView;
		TextView purchaseQuantityAndPriceTextView;
		TextView purchaseStoreNameTextView;
	}

}
