/*
 * The main activity of a shopping-list app: it opens one list at a time through ToMarketDal, shows
 * its items in one list view shared by three tabs, and refills that view whenever the tab, store,
 * search text, category filter, sort order or an item changes. Until startLists sets listsReady,
 * the listeners attached in onCreate fill nothing. Item changes made in the keypad, edit, scan and
 * import flows come back through onActivityResult or a handler and end in a refill. The open list
 * id, sort order and display switches are kept in shared preferences.
 */
package com.DorroLin.ToMarket;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The main screen: the open list in three tabs (All, Need, In cart), filtered by store, search
 * text and categories. The agreement comes first; the lists are set up once it is accepted.
 */
public class ToMarket extends TabActivity {

	/**
	 * These texts are both shown in the sort dialog and saved as the SORT_ORDER preference, so
	 * changing one changes the value stored in the settings.
	 */
	public static final String SORT_ITEM_ALPHABETICAL = "Alphabetical";
	// These two equal the texts of R.string.aisle_ascending and R.string.aisle_descending.
	public static final String SORT_ITEM_AISLE_ASCENDING = "Aisle Ascending";
	public static final String SORT_ITEM_AISLE_DESCENDING = "Aisle Descending";
	public static final String SORT_ITEM_CATEGORY = "Category";
	public static final String SORT_ITEM_REMINDER_DATE = "Reminder Date";
	public static final String SORT_ITEM_RATING = "Rating";
	/**
	 * The index a click on the sort dialog returns picks from this same array, so the dialog order
	 * is this order.
	 */
	private static final String[] SORT_ORDERS = {SORT_ITEM_ALPHABETICAL, SORT_ITEM_AISLE_ASCENDING,
			SORT_ITEM_AISLE_DESCENDING, SORT_ITEM_CATEGORY, SORT_ITEM_REMINDER_DATE, SORT_ITEM_RATING};

	/**
	 * Name of the list created on a first start, when getAllDatabases is empty.
	 */
	private static final String DEFAULT_LIST = "Default List";
	/**
	 * Preference key for the id of the open list, written by setOpenList and read back by
	 * openList.
	 */
	private static final String OPEN_DATABASE_ID = "OPEN_DATABASE_ID";
	private static final String SORT_ORDER = "SORT_ORDER";

	/**
	 * Request codes for startActivityForResult; onActivityResult tests only ACTIVITY_EULA and
	 * ACTIVITY_SCAN by request code and tells the keypad results apart by result code.
	 */
	protected static final int ACTIVITY_EULA = 1;
	protected static final int ACTIVITY_ITEM_EDIT = 2;
	protected static final int ACTIVITY_NEED_QUANTITY = 10;
	protected static final int ACTIVITY_ITEM_COST = 16;
	protected static final int ACTIVITY_SCAN = 20;

	/**
	 * Option menu ids; onCreateOptionsMenu gives each the menu order id minus one, so 1 is first
	 * and 14 last.
	 */
	static final int MENU_ADD_ITEM = 1;
	static final int MENU_SORT = 2;
	static final int MENU_FILTER_CATEGORIES = 3;
	static final int MENU_LISTS = 4;
	static final int MENU_STORES = 5;
	static final int MENU_CATEGORIES = 6;
	static final int MENU_UNITS = 7;
	static final int MENU_AISLES = 8;
	static final int MENU_DEAL_CHECKER = 9;
	static final int MENU_EXPORT = 10;
	static final int MENU_IMPORT = 11;
	static final int MENU_SCAN = 12;
	static final int MENU_SYNC = 13;
	static final int MENU_HELP = 14;

	/**
	 * Ids for the long-press menu on an item row; here too the menu order is the id minus one.
	 */
	static final int CONTEXTMENU_EDIT = 1;
	static final int CONTEXTMENU_COPY = 2;
	static final int CONTEXTMENU_DELETE = 3;
	static final int CONTEXTMENU_STORES = 4;
	static final int CONTEXTMENU_PURCHASE_HISTORY = 5;
	static final int CONTEXTMENU_MOVE_TO_LIST = 6;
	static final int CONTEXTMENU_COPY_TO_LIST = 7;

	/**
	 * Public and static, assigned in each onCreate; before the first onCreate it is null.
	 */
	public static SharedPreferences settings;
	public static int backgroundColor = Color.WHITE;
	public static int foregroundColor = Color.BLACK;
	/**
	 * Static, so the chosen store outlives an activity instance and is readable through
	 * getSelectedStore; onCreate resets it to the All entry.
	 */
	private static String selectedStore = "All";

	private ToMarketDal toMarketDal;
	private TabHost tabHost;
	private ListView itemListView;
	private Spinner storeSpinner;
	private EditText searchText;
	private TextView totalTextView;
	/**
	 * Cursor behind the current adapter; fillItemList replaces it and closes the old one, and
	 * onDestroy closes the last.
	 */
	private Cursor itemCursor;
	/**
	 * Held only in memory, so each new instance of this activity starts with an empty filter.
	 */
	private ArrayList<String> chosenCategories = new ArrayList<String>();
	/**
	 * False until startLists runs; fillItemList and refresh return at once before then, so
	 * listeners firing during setup or while the agreement is shown run no query.
	 */
	private boolean listsReady = false;
	// The item a keypad was opened for, read when its result comes back.
	private long keyPadItemId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = getSharedPreferences(ShowText.PREFS_NAME, MODE_PRIVATE);
		setContentView(R.layout.main);
		// Set to the localised All name; fillStoreSpinner later falls back to the first store if
		// this name is not among the stores.
		selectedStore = getResources().getString(R.string.key_store_name_all);

		toMarketDal = new ToMarketDal(this);
		// Opened once here and closed in onDestroy; every method of this activity uses this one
		// connection.
		toMarketDal.open();

		itemListView = (ListView) findViewById(R.id.item_list);
		storeSpinner = (Spinner) findViewById(R.id.store_spinner);
		searchText = (EditText) findViewById(R.id.search_text);
		totalTextView = (TextView) findViewById(R.id.total_text);

		tabHost = getTabHost();
		// All three tabs show the same ListView; fillItemList tells them apart only by the tab
		// index it turns into a need state.
		tabHost.addTab(tabHost.newTabSpec("all").setIndicator(getResources().getString(R.string.tab_all)).setContent(R.id.item_list));
		tabHost.addTab(tabHost.newTabSpec("need").setIndicator(getResources().getString(R.string.tab_need)).setContent(R.id.item_list));
		tabHost.addTab(tabHost.newTabSpec("cart").setIndicator(getResources().getString(R.string.tab_in_cart)).setContent(R.id.item_list));
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				fillItemList();
			}
		});

		storeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The store name is kept, not the position, so a refilled spinner can find it
				// again by name.
				selectedStore = (String) storeSpinner.getSelectedItem();
				fillItemList();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		searchText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				fillItemList();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A plain tap always edits; copying an item is offered only by the long-press
				// menu.
				editItem(id, false);
			}
		});
		registerForContextMenu(itemListView);

		// Without acceptance only the agreement screen is started, and its result in
		// onActivityResult either starts the lists or finishes this activity.
		if (settings.getBoolean(ShowText.USER_HAS_ACCEPTED_EULA, false)) {
			startLists();
		} else {
			startActivityForResult(new Intent(this, ShowText.class), ACTIVITY_EULA);
		}
	}

	/**
	 * Runs once the agreement is accepted: gives a first start its Default List, opens the list
	 * kept in the settings and starts the reminders.
	 */
	private void startLists() {
		// openList ends in setOpenList, whose fillItemList call returns early because listsReady
		// is still false; the fillItemList after the flag is set is the one that fills the view.
		openList();
		listsReady = true;
		fillItemList();
		// Started on each onCreate that gets past the agreement.
		startService(new Intent(this, ReminderDateService.class));
	}

	private void openList() {
		// The same check runs after a list is deleted or data is imported, since both of those
		// paths call openList too.
		if (toMarketDal.getAllDatabases().isEmpty()) {
			toMarketDal.addDatabase(DEFAULT_LIST);
			toMarketDal.addDefaultDBEntries();
		}
		// -1 is read when no id was saved; any id for which getDatabase returns an empty name
		// falls back to the first name in getAllDatabases.
		long openId = settings.getLong(OPEN_DATABASE_ID, -1);
		if (toMarketDal.getDatabase(openId).length() == 0) {
			openId = toMarketDal.getDatabaseId(toMarketDal.getAllDatabases().get(0));
		}
		setOpenList(openId);
	}

	private void setOpenList(long databaseId) {
		// The id goes both to ToMarketDal's static open list and to the settings, so openList
		// restores the same list after a restart.
		ToMarketDal.setOpenDatabase(databaseId);
		settings.edit().putLong(OPEN_DATABASE_ID, databaseId).commit();
		setTitle(getResources().getString(R.string.app_name) + " - " + toMarketDal.getDatabase(databaseId));
		fillStoreSpinner();
		fillItemList();
	}

	private void fillStoreSpinner() {
		ArrayList<String> stores = toMarketDal.getAllStores();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stores);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		storeSpinner.setAdapter(adapter);
		// indexOf gives -1 when the remembered store is no longer among the stores; Math.max turns
		// that into 0, so the first store is selected and selectedStore follows it.
		int position = stores.indexOf(selectedStore);
		storeSpinner.setSelection(Math.max(position, 0));
		selectedStore = stores.get(Math.max(position, 0));
	}

	/**
	 * Shows the items of the current tab, and the total on the Need and In cart tabs.
	 */
	private void fillItemList() {
		if (!listsReady) {
			return;
		}
		// Tab 1 is Need and tab 2 In cart, in the order onCreate added them; tab 0, All, asks for
		// every need state.
		int tab = tabHost.getCurrentTab();
		NeedState needState = tab == 1 ? NeedState.NEED : tab == 2 ? NeedState.INCART : NeedState.ALL;
		// The new cursor is given to a new adapter before the old one is closed, so the view is
		// never left on a closed cursor.
		Cursor oldCursor = itemCursor;
		itemCursor = toMarketDal.getItems(needState, settings.getString(SORT_ORDER, SORT_ITEM_ALPHABETICAL),
				selectedStore, searchText.getText().toString(), chosenCategories);
		itemListView.setAdapter(new ItemListAdapter(this, itemCursor, this));
		if (oldCursor != null) {
			oldCursor.close();
		}
		// The total is hidden on the All tab and whenever DISABLE_ALL_COST is set; its default of
		// false keeps it shown.
		if (needState == NeedState.ALL || settings.getBoolean("DISABLE_ALL_COST", false)) {
			totalTextView.setVisibility(View.GONE);
		} else {
			// The Need tab totals the prices of the items, the cart the prices they were put in at.
			float total = toMarketDal.getTotalCost(needState == NeedState.NEED, settings.getFloat("TAX_RATE", 0),
					needState, toMarketDal.getStoreId(selectedStore));
			totalTextView.setText(getResources().getString(R.string.total) + ": " + Utils.formatCurrency(total, settings));
			totalTextView.setVisibility(View.VISIBLE);
		}
	}

	public TabHost getTabs() {
		return tabHost;
	}

	/**
	 * Static access to the store last chosen in any instance of this activity.
	 */
	public static String getSelectedStore() {
		return selectedStore;
	}

	/**
	 * Uses Resources.getSystem(), which needs no context, so it can be called statically; it reads
	 * the system configuration.
	 */
	public static boolean IsLandscape() {
		return Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Width in pixels, from the system display metrics.
	 */
	public static int GetScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	/**
	 * Draws a row's check button for its need state and wires the row's check, aisle and cost
	 * buttons.
	 */
	public void setButtonState(final ItemListAdapter.ViewHolder holder) {
		// Every state but NORMAL draws the checked image, so NEED and INCART rows look alike here.
		holder.checkButton.setBackgroundDrawable(getResources().getDrawable(
				holder.needState == NeedState.NORMAL ? R.drawable.btn_check_off : R.drawable.btn_check_on));
		holder.checkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// checkItem steps from the need state the holder had when the row was drawn, then
				// rebuilds the list so the next tap sees the new state.
				checkItem(holder.itemId, holder.needState);
			}
		});

		// AisleDialog is given the id of the selected store, so the button is hidden when the All
		// or Unassigned entry is selected, or when DISABLE_AISLE_BUTTON_IN_LIST is set.
		if (selectedStore.equals(getResources().getString(R.string.key_store_name_all))
				|| selectedStore.equals(getResources().getString(R.string.key_store_name_unassigned))
				|| settings.getBoolean("DISABLE_AISLE_BUTTON_IN_LIST", false)) {
			holder.aisleButton.setVisibility(View.GONE);
		} else {
			holder.aisleButton.setVisibility(View.VISIBLE);
			holder.aisleButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AisleDialog aisleDialog = new AisleDialog(ToMarket.this, holder.itemId, toMarketDal.getStoreId(selectedStore));
					// The list is refilled when the dialog closes, so the row shows whatever the
					// dialog saved.
					aisleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							fillItemList();
						}
					});
					aisleDialog.show();
				}
			});
		}

		holder.costButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// onActivityResult applies the keypad result to this field, not to an id from the
				// returned intent, so it must be set before the keypad starts.
				keyPadItemId = holder.itemId;
				Intent i = new Intent(ToMarket.this, KeyPad.class);
				i.putExtra("ACTIVITY", ACTIVITY_ITEM_COST);
				i.putExtra("_id", holder.itemId);
				// The cost is read for the selected store, and a 669 result writes it back with
				// that store name.
				i.putExtra("ITEM_COST", toMarketDal.getItemCost(holder.itemId, selectedStore));
				i.putExtra("ITEM_QUANTITY", toMarketDal.getItemQuantity(holder.itemId));
				startActivityForResult(i, ACTIVITY_ITEM_COST);
			}
		});
	}

	/**
	 * NORMAL -> NEED (asking the quantity) -> INCART -> NORMAL. Leaving the cart records the
	 * purchase.
	 */
	private void checkItem(long itemId, NeedState needState) {
		// The state changes before the keypad opens, so cancelling the keypad still leaves the
		// item needed.
		if (needState == NeedState.NORMAL) {
			toMarketDal.updateItemNeedState(itemId, NeedState.NEED);
			// ENABLE_NEED_QUANTITY_ACTION defaults to true; when it is off the quantity and unit
			// stay as they were.
			if (settings.getBoolean("ENABLE_NEED_QUANTITY_ACTION", true)) {
				keyPadItemId = itemId;
				Intent i = new Intent(this, KeyPad.class);
				i.putExtra("ACTIVITY", ACTIVITY_NEED_QUANTITY);
				i.putExtra("_id", itemId);
				// The keypad gets the unit and quantity; a 665 or 667 result in onActivityResult
				// writes both back to keyPadItemId.
				i.putExtra("ITEM_UNIT", toMarketDal.getItemUnitId(itemId));
				i.putExtra("ITEM_QUANTITY", toMarketDal.getItemQuantity(itemId));
				startActivityForResult(i, ACTIVITY_NEED_QUANTITY);
			}
		} else if (needState == NeedState.NEED) {
			// The item's current price at the selected store is frozen as its cart cost on
			// entering the cart; the purchase record later reads that frozen value back.
			toMarketDal.updateItemCartCost(itemId, toMarketDal.getItemCost(itemId, selectedStore));
			toMarketDal.updateItemNeedState(itemId, NeedState.INCART);
		} else {
			// The purchase is recorded first, while the item still exists; an item set to be
			// deleted after the cart is removed only after its state is reset.
			toMarketDal.addPurchaseHistory(itemId, selectedStore, toMarketDal.getItemCartCost(itemId),
					toMarketDal.getItemQuantity(itemId));
			toMarketDal.updateItemNeedState(itemId, NeedState.NORMAL);
			if (toMarketDal.isItemSetToDeleteAfterCart(itemId)) {
				toMarketDal.deleteItem(itemId);
			}
		}
		fillItemList();
	}

	/**
	 * The add-item choice passes 0 as the id; copy is true only from the long-press Copy entry.
	 */
	private void editItem(long itemId, boolean copy) {
		Intent i = new Intent(this, ItemEdit.class);
		i.putExtra("_id", itemId);
		i.putExtra("COPY", copy);
		startActivityForResult(i, ACTIVITY_ITEM_EDIT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == ACTIVITY_EULA) {
			// 9001 from the agreement screen starts the lists; any other result, Back included,
			// finishes this activity.
			if (resultCode == 9001) {
				startLists();
			} else {
				finish();
			}
		} else if (requestCode == ACTIVITY_SCAN && resultCode == RESULT_OK) {
			scanned(intent.getStringExtra("SCAN_RESULT"));
		} else if (resultCode == 665 || resultCode == 667) {
			// 665 and 667 carry a quantity and unit, 669 a cost and quantity; these codes are
			// checked for any request code and all apply to keyPadItemId. Missing extras give
			// quantity 1, unit 0 and cost 0.
			toMarketDal.updateItemQuantity(keyPadItemId, intent.getFloatExtra(KeyPad.KEY_PAD_QUANTITY_RETURN, 1));
			toMarketDal.updateItemUnit(keyPadItemId, intent.getLongExtra(KeyPad.KEY_PAD_UNIT_RETURN, 0));
		} else if (resultCode == 669) {
			// The cost is stored under the store selected now, the same name getItemCost used when
			// the keypad opened, unless the store was changed meanwhile.
			toMarketDal.updateItemCost(keyPadItemId, intent.getFloatExtra(KeyPad.KEY_PAD_COST_RETURN, 0), selectedStore);
			toMarketDal.updateItemQuantity(keyPadItemId, intent.getFloatExtra(KeyPad.KEY_PAD_QUANTITY_RETURN, 1));
		}
		// Every result, a cancel included, ends in refresh, which does nothing while listsReady is
		// false.
		refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on resume picks up changes made in the screens started with plain
		// startActivity, such as stores, categories and units.
		refresh();
	}

	private void refresh() {
		if (listsReady) {
			// The spinner is refilled first so that selectedStore, which fillItemList filters by,
			// names an existing store again if one was removed.
			fillStoreSpinner();
			fillItemList();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor is closed before the connection it was read from.
		if (itemCursor != null) {
			itemCursor.close();
		}
		toMarketDal.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ADD_ITEM, 0, R.string.menu_add_item);
		menu.add(0, MENU_SORT, 1, R.string.menu_sort);
		menu.add(0, MENU_FILTER_CATEGORIES, 2, R.string.menu_filter_categories);
		menu.add(0, MENU_LISTS, 3, R.string.menu_lists);
		menu.add(0, MENU_STORES, 4, R.string.menu_stores);
		menu.add(0, MENU_CATEGORIES, 5, R.string.menu_categories);
		menu.add(0, MENU_UNITS, 6, R.string.menu_units);
		menu.add(0, MENU_AISLES, 7, R.string.menu_aisles);
		menu.add(0, MENU_DEAL_CHECKER, 8, R.string.menu_deal_checker);
		menu.add(0, MENU_EXPORT, 9, R.string.menu_export);
		menu.add(0, MENU_IMPORT, 10, R.string.menu_import);
		menu.add(0, MENU_SCAN, 11, R.string.menu_scan);
		menu.add(0, MENU_SYNC, 12, R.string.menu_sync);
		menu.add(0, MENU_HELP, 13, R.string.menu_help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ADD_ITEM:
			editItem(0, false);
			return true;
		case MENU_SORT:
			new AlertDialog.Builder(this).setTitle(R.string.menu_sort)
					.setItems(SORT_ORDERS, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The chosen name is saved and read back by fillItemList, so the order
							// holds across restarts.
							settings.edit().putString(SORT_ORDER, SORT_ORDERS[which]).commit();
							fillItemList();
						}
					}).show();
			return true;
		case MENU_FILTER_CATEGORIES:
			chooseCategories();
			return true;
		case MENU_LISTS:
			chooseListAction();
			return true;
		case MENU_STORES:
			startActivity(new Intent(this, StoreEdit.class).putExtra("MAINT_MODE", true));
			return true;
		case MENU_CATEGORIES:
			startActivity(new Intent(this, CategoryEdit.class).putExtra("MAINT_MODE", true));
			return true;
		case MENU_UNITS:
			startActivity(new Intent(this, UnitEdit.class));
			return true;
		case MENU_AISLES:
			startActivity(new Intent(this, AisleEdit.class).putExtra("AISLE_MAINT", true));
			return true;
		case MENU_DEAL_CHECKER:
			startActivity(new Intent(this, DealChecker.class));
			return true;
		case MENU_EXPORT:
			// Called on the UI thread with false, so exportData shows a Toast with the path of the
			// lists file.
			new ImportExportAssistant(this, ImportExportAssistant.EXPORT_FILES).exportData(false);
			return true;
		case MENU_IMPORT:
			// The import runs only after OK in the confirmation dialog.
			confirm(getResources().getString(R.string.import_prompt), new Runnable() {
				public void run() {
					importData();
				}
			});
			return true;
		case MENU_SCAN:
			try {
				// An implicit intent to an external barcode scanner app; when none can handle it,
				// ActivityNotFoundException is caught and a Toast says so.
				startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), ACTIVITY_SCAN);
			} catch (ActivityNotFoundException e) {
				makeToast(getResources().getString(R.string.no_scanner));
			}
			return true;
		case MENU_SYNC:
			startActivity(new Intent(this, SyncSettings.class));
			return true;
		case MENU_HELP:
			startActivity(new Intent(this, ShowText.class).putExtra("_id", 5));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getResources().getString(R.string.select_action));
		menu.add(0, CONTEXTMENU_EDIT, 0, R.string.edit);
		menu.add(0, CONTEXTMENU_COPY, 1, R.string.menu_copy);
		menu.add(0, CONTEXTMENU_DELETE, 2, R.string.delete);
		menu.add(0, CONTEXTMENU_STORES, 3, R.string.menu_item_stores);
		menu.add(0, CONTEXTMENU_PURCHASE_HISTORY, 4, R.string.purchase_history);
		menu.add(0, CONTEXTMENU_MOVE_TO_LIST, 5, R.string.menu_move_to_list);
		menu.add(0, CONTEXTMENU_COPY_TO_LIST, 6, R.string.menu_copy_to_list);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The context menu is registered only on itemListView, so the menu info is an
		// AdapterContextMenuInfo and its id is the long-pressed row's id.
		final long itemId = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
		switch (item.getItemId()) {
		case CONTEXTMENU_EDIT:
			editItem(itemId, false);
			return true;
		case CONTEXTMENU_COPY:
			editItem(itemId, true);
			return true;
		case CONTEXTMENU_DELETE:
			// Deletion waits for OK; the list is refilled inside the action, so Cancel changes
			// nothing.
			confirm(getResources().getString(R.string.delete_item_prompt), new Runnable() {
				public void run() {
					toMarketDal.deleteItem(itemId);
					fillItemList();
				}
			});
			return true;
		case CONTEXTMENU_STORES:
			startActivity(new Intent(this, StoreChooser.class).putExtra("_id", itemId));
			return true;
		case CONTEXTMENU_PURCHASE_HISTORY:
			startActivity(new Intent(this, PurchaseHistory.class).putExtra("_id", itemId));
			return true;
		case CONTEXTMENU_MOVE_TO_LIST:
		case CONTEXTMENU_COPY_TO_LIST:
			// Move and copy share one chooser; only the final data call differs.
			final boolean move = item.getItemId() == CONTEXTMENU_MOVE_TO_LIST;
			final ArrayList<String> otherLists = toMarketDal.getAllDatabases();
			// The open list is removed by name, so the chooser offers only the other lists; with a
			// single list it has no entries.
			otherLists.remove(toMarketDal.getDatabase(toMarketDal.getOpenDatabase()));
			new AlertDialog.Builder(this).setTitle(move ? R.string.menu_move_to_list : R.string.menu_copy_to_list)
					.setItems(otherLists.toArray(new String[0]), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The dialog returns only an index into otherLists, so the chosen name
							// is mapped back to its id.
							long databaseId = toMarketDal.getDatabaseId(otherLists.get(which));
							if (move) {
								toMarketDal.moveItemToAnotherDatabase(itemId, databaseId);
							} else {
								toMarketDal.copyItemToAnotherDatabase(itemId, databaseId);
							}
							fillItemList();
						}
					}).show();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Multi-choice over the categories of the open list; none chosen shows all.
	 */
	private void chooseCategories() {
		final ArrayList<String> categories = toMarketDal.getAllCategories();
		// Boxes start checked for categories already in the filter; a filtered name no longer
		// among the categories is dropped when OK rebuilds the filter.
		final boolean[] checked = new boolean[categories.size()];
		for (int i = 0; i < checked.length; i++) {
			checked[i] = chosenCategories.contains(categories.get(i));
		}
		new AlertDialog.Builder(this).setTitle(R.string.menu_filter_categories)
				.setMultiChoiceItems(categories.toArray(new String[0]), checked,
						new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								// Clicks change only the checked array; chosenCategories is
								// rebuilt from it on OK, so Cancel keeps the old filter.
								checked[which] = isChecked;
							}
						})
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						chosenCategories.clear();
						for (int i = 0; i < checked.length; i++) {
							if (checked[i]) {
								chosenCategories.add(categories.get(i));
							}
						}
						fillItemList();
					}
				}).setNegativeButton(R.string.alert_dialog_cancel, null).show();
	}

	/**
	 * The lists to switch to, then New, Rename and Delete for the open list.
	 */
	private void chooseListAction() {
		final ArrayList<String> lists = toMarketDal.getAllDatabases();
		// Counted before the three actions are appended, so indexes below listCount are lists and
		// listCount, +1 and +2 are New, Rename and Delete; with 3 lists, 3 is New and 5 is Delete.
		final int listCount = lists.size();
		lists.add(getResources().getString(R.string.new_list));
		lists.add(getResources().getString(R.string.rename_list));
		lists.add(getResources().getString(R.string.delete_list));
		new AlertDialog.Builder(this).setTitle(R.string.menu_lists)
				.setItems(lists.toArray(new String[0]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Read at click time, so Rename and Delete act on the list that is open
						// when the choice is made.
						final long openId = toMarketDal.getOpenDatabase();
						if (which < listCount) {
							setOpenList(toMarketDal.getDatabaseId(lists.get(which)));
						} else if (which == listCount) {
							askListName("", new ListNameAction() {
								public void run(String name) {
									setOpenList(toMarketDal.addDatabase(name));
								}
							});
						} else if (which == listCount + 1) {
							askListName(toMarketDal.getDatabase(openId), new ListNameAction() {
								public void run(String name) {
									toMarketDal.updateDatabase(openId, name);
									setOpenList(openId);
								}
							});
						} else if (listCount < 2) {
							// With fewer than two lists Delete only shows a Toast, so at least one
							// list always remains.
							makeToast(getResources().getString(R.string.cannot_delete_last_list));
						} else {
							confirm(getResources().getString(R.string.delete_list_prompt), new Runnable() {
								public void run() {
									// openList then checks the saved id again and opens the first
									// list if getDatabase finds no name for it.
									toMarketDal.deleteDatabase(openId);
									openList();
								}
							});
						}
					}
				}).show();
	}

	private interface ListNameAction {
		void run(String name);
	}

	/**
	 * Asks for a list name; an empty name or one that exists already is refused.
	 */
	private void askListName(String name, final ListNameAction action) {
		final EditText nameText = new EditText(this);
		nameText.setText(name);
		new AlertDialog.Builder(this).setTitle(R.string.list_name).setView(nameText)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Trimmed, so a name of spaces alone counts as empty; a refused name shows
						// a Toast and the dialog closes without running the action.
						String newName = nameText.getText().toString().trim();
						if (newName.length() == 0) {
							makeToast(getResources().getString(R.string.list_name_empty));
						} else if (toMarketDal.databaseExists(newName)) {
							makeToast(getResources().getString(R.string.list_already_exists));
						} else {
							action.run(newName);
						}
					}
				}).setNegativeButton(R.string.alert_dialog_cancel, null).show();
	}

	/**
	 * The action runs only on OK; Cancel has no listener and just closes the dialog.
	 */
	private void confirm(String message, final Runnable action) {
		new AlertDialog.Builder(this).setMessage(message)
				.setNegativeButton(R.string.alert_dialog_cancel, null)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						action.run();
					}
				}).show();
	}

	/**
	 * Backs up, resets and reads the exported files on a background thread; the handler reopens
	 * the list of the same name, if the files hold one.
	 */
	private void importData() {
		// The name is kept, not the id, because the handler looks the list up again by name once
		// the import is done.
		final String openListName = toMarketDal.getDatabase(toMarketDal.getOpenDatabase());
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Whatever getDatabaseId returns for the name is saved; if getDatabase finds no
				// name for it, openList falls back to the first list.
				settings.edit().putLong(OPEN_DATABASE_ID, toMarketDal.getDatabaseId(openListName)).commit();
				openList();
				makeToast(getResources().getString(R.string.import_done));
			}
		};
		// ImportClass gets the handler; handleMessage runs on the main looper, so openList and the
		// Toast touch views on the UI thread.
		new Thread(new ImportClass(toMarketDal, this, handler)).start();
	}

	/**
	 * A known UPC marks its item needed; an unknown one is looked up and opens a new item.
	 */
	private void scanned(String upc) {
		// The scan text is parsed as a long, so it must be all digits, and leading zeros play no
		// part in the match.
		long itemId = toMarketDal.getItemIdForUpcCode(Long.parseLong(upc));
		// A known code only marks the item needed, without the quantity keypad that checkItem may
		// open.
		if (itemId > -1) {
			toMarketDal.updateItemNeedState(itemId, NeedState.NEED);
			fillItemList();
			return;
		}
		// The lookup runs off the UI thread; the main-looper handler gets the filled UpcClass as
		// msg.obj and opens the item editor with its name, unit and code.
		NetworkUtilities.performOnBackgroundThread(new UpcClass(upc, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				UpcClass upcData = (UpcClass) msg.obj;
				Intent i = new Intent(ToMarket.this, ItemEdit.class);
				i.putExtra("ITEM_NAME", upcData.description);
				i.putExtra("UNIT_NAME", upcData.unit);
				i.putExtra("ITEM_UPC_CODE", Long.parseLong(upcData.upc));
				startActivityForResult(i, ACTIVITY_ITEM_EDIT);
			}
		}));
	}

	private void makeToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}
}
