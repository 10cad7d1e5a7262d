/*
 * Keeps one SQLite database of shopping lists: items, categories, stores, item-to-store links
 * carrying an aisle and a per-store price, shared units, list names and purchase records, with the
 * schema built by the nested DatabaseHelper. A caller constructs the object, calls open() to get
 * the writable handle, then uses the add, get, update and delete methods, which return row ids,
 * booleans, name lists or cursors that the caller closes. Most per-list methods read the static
 * openDatabaseId through getOpenDatabase(), so a setOpenDatabase call changes which list every
 * later call acts on, in every instance. Item listings all come from getItemCursor, which fills
 * placeholders in the prepared SQL strings with category filters and adds aisle columns,
 * need-state, search, list and sort clauses.
 */
package com.DorroLin.ToMarket;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * All persistent state lives in the database; the object itself holds only the context, the helper
 * and the handle, plus the static open-list id. open() must run before any method that touches db,
 * because db is null until then and every query or update dereferences it.
 */
public class ToMarketDal {
	/**
	 * Table names. SQLite matches table and column names without regard to case, which is why the
	 * raw SQL strings further down can spell the same tables in capitals or in lower case.
	 */
	private static final String DATABASE_CATEGORIES_TABLE = "ToMarketCategories";
	private static final String DATABASE_STORES_TABLE = "ToMarketStores";
	private static final String DATABASE_ITEMS_TABLE = "ToMarketItems";
	private static final String DATABASE_STORE_ITEMS_TABLE = "ToMarketStoreItems";
	private static final String DATABASE_ITEM_DATABASES_TABLE = "ToMarketItemDatabases";
	private static final String DATABASE_UNITS_TABLE = "ToMarketUnits";
	private static final String DATABASE_PURCHASE_HISTORY_TABLE = "ToMarketPurchaseHistory";
	/**
	 * Column names, public so callers can pass them to getColumnIndexOrThrow on the cursors
	 * returned here. Each *_TOLOWER column holds a lower-cased copy of its name column, written on
	 * every insert and rename in this class, and it is the column the sorts use so that ordering
	 * ignores case.
	 */
	public static final String KEY_CATEGORY_NAME = "CATEGORY_NAME";
	public static final String KEY_CATEGORY_NAME_TOLOWER = "CATEGORY_NAME_TOLOWER";
	public static final String KEY_DATABASE_NAME = "DB_NAME";
	public static final String KEY_DATABASE_ID = "DATABASE_ID";
	public static final String KEY_STORE_ID = "STORE_ID";
	public static final String KEY_STORE_NAME = "STORE_NAME";
	public static final String KEY_STORE_NAME_TOLOWER = "STORE_NAME_TOLOWER";
	public static final String KEY_UNIT_ID = "UNIT_ID";
	public static final String KEY_UNIT_NAME = "UNIT_NAME";
	public static final String KEY_UNIT_NAME_TOLOWER = "UNIT_NAME_TOLOWER";
	public static final String KEY_ITEM_COST = "ITEM_COST";
	public static final String KEY_ITEM_CART_COST = "ITEM_CART_COST";
	public static final String KEY_ITEM_NAME = "ITEM_NAME";
	public static final String KEY_ITEM_NAME_TOLOWER = "ITEM_NAME_TOLOWER";
	public static final String KEY_ITEM_NOTES = "NOTES";
	public static final String KEY_ITEM_NEED_STATE = "ITEM_NEED_STATE";
	public static final String KEY_ITEM_QUANTITY_FLOAT = "ITEM_QUANTITY_FLOAT";
	public static final String KEY_CATEGORY_ID = "CATEGORY_ID";
	public static final String KEY_ITEM_RATING = "ITEM_RATING";
	public static final String KEY_ITEM_BRAND = "ITEM_BRAND";
	public static final String KEY_ITEM_LAST_PURCHASED_DATE = "ITEM_LAST_PURCHASED_DATE";
	public static final String KEY_ITEM_REMINDER_DATE = "ITEM_REMINDER_DATE";
	public static final String KEY_ITEM_FREQUENCY = "ITEM_FREQUENCY";
	public static final String KEY_ITEM_TAXABLE = "ITEM_TAXABLE";
	public static final String KEY_ITEM_DELETE_WHEN_REMOVED_FROM_CART = "ITEM_DELETE_WHEN_REMOVED_FROM_CART";
	public static final String KEY_ITEM_AISLE = "ITEM_AISLE";
	public static final String KEY_ITEM_COUPON = "ITEM_COUPON";
	public static final String KEY_ITEM_UPC_CODE = "ITEM_UPC_CODE";
	/**
	 * _id is the key column of every table; Android's CursorAdapter needs a column with exactly
	 * this name in any cursor it shows, which is why getAllDatabasesCursor includes it.
	 */
	public static final String KEY_ROW_ID = "_id";	
	public static final String KEY_ITEM_ID = "ITEM_ID";
	public static final String KEY_PURCHASE_DATE = "PURCHASE_DATE";
	public static final String KEY_PURCHASE_PRICE = "PURCHASE_PRICE";
    
	
	private static final String TAG = "ToMarket";
	
	
	/**
	 * dbHelper and db stay null until open() runs; close() closes the handle through the helper,
	 * and db must not be used again until open() is called once more.
	 */
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private final Context ctx;
	
	/**
	 * Names of the fallback unit and category. deleteUnit moves items onto the unit whose name is
	 * exactly each, and getAllCategories puts None at the front; getUnitId finds the fallback unit
	 * only if a unit row has exactly this name.
	 */
	public static final String KEY_UNIT_NAME_EACH = "each";
	public static final String KEY_CATEGORY_NAME_NONE = "None";
	
	/**
	 * Item listing for the All store. CATEGORYFILTERREPLACE becomes the clause from
	 * getCategoryFilterSql, possibly empty, and getItemCursor then appends need-state, search,
	 * list and order text. Result columns by position: 0 _ID, 1 ITEM_NAME, 2 ITEM_NAME_TOLOWER, 3
	 * ITEM_NEED_STATE, 4 NOTES, 5 ITEM_COST, 6 ITEM_CART_COST, 7 ITEM_QUANTITY_FLOAT, 8
	 * ITEM_COUPON, 9 ITEM_RATING, 10 DATABASE_ID, 11 ITEM_BRAND, 12 UNIT_NAME, 13 CATEGORY_NAME,
	 * 14 ITEM_REMINDER_DATE. deleteUnit reads position 12 from it.
	 */
	private static final String SQL_ITEM_SELECT = "SELECT TOMARKETITEMS._ID, TOMARKETITEMS.ITEM_NAME, TOMARKETITEMS.ITEM_NAME_TOLOWER, TOMARKETITEMS.ITEM_NEED_STATE, TOMARKETITEMS.NOTES, TOMARKETITEMS.ITEM_COST, TOMARKETITEMS.ITEM_CART_COST, TOMARKETITEMS.ITEM_QUANTITY_FLOAT, TOMARKETITEMS.ITEM_COUPON, TOMARKETITEMS.ITEM_RATING, TOMARKETITEMS.DATABASE_ID, TOMARKETITEMS.ITEM_BRAND, TOMARKETUNITS.UNIT_NAME, TOMARKETCATEGORIES.CATEGORY_NAME, TOMARKETITEMS.ITEM_REMINDER_DATE FROM TOMARKETITEMS, TOMARKETCATEGORIES, TOMARKETUNITS WHERE TOMARKETITEMS.CATEGORY_ID = TOMARKETCATEGORIES._ID AND TOMARKETCATEGORIES.DATABASE_ID = TOMARKETITEMS.DATABASE_ID AND TOMARKETUNITS._ID = TOMARKETITEMS.UNIT_ID CATEGORYFILTERREPLACE";
	/**
	 * Listing for one named store, whose name is bound to the ?. AISLEREPLACE sits just before
	 * TOMARKETITEMS.ITEM_BRAND, so getItemCursor's replacement with the aisle column and a comma
	 * inserts the aisle as column 11 and shifts brand to 12, unit to 13, category to 14 and
	 * reminder to 15; the store name and the link _ID follow at 16 and 17. Only items with a link
	 * to that store inside the same list are returned.
	 */
	private static final String SQL_ITEM_SELECT_WITH_STORE_FILTER = "SELECT TOMARKETITEMS._ID, TOMARKETITEMS.ITEM_NAME, TOMARKETITEMS.ITEM_NAME_TOLOWER, TOMARKETITEMS.ITEM_NEED_STATE, TOMARKETITEMS.NOTES, TOMARKETITEMS.ITEM_COST, TOMARKETITEMS.ITEM_CART_COST, TOMARKETITEMS.ITEM_QUANTITY_FLOAT, TOMARKETITEMS.ITEM_COUPON, TOMARKETITEMS.ITEM_RATING, TOMARKETITEMS.DATABASE_ID, AISLEREPLACETOMARKETITEMS.ITEM_BRAND, TOMARKETUNITS.UNIT_NAME, TOMARKETCATEGORIES.CATEGORY_NAME, TOMARKETITEMS.ITEM_REMINDER_DATE, TOMARKETSTORES.STORE_NAME, TOMARKETSTOREITEMS._ID FROM TOMARKETITEMS, TOMARKETCATEGORIES, TOMARKETSTORES, TOMARKETSTOREITEMS, TOMARKETUNITS WHERE TOMARKETSTORES.STORE_NAME =? AND TOMARKETSTORES.DATABASE_ID = TOMARKETITEMS.DATABASE_ID AND TOMARKETSTORES._ID = TOMARKETSTOREITEMS.STORE_ID AND TOMARKETSTOREITEMS.ITEM_ID = TOMARKETITEMS._ID AND TOMARKETITEMS.CATEGORY_ID = TOMARKETCATEGORIES._ID AND TOMARKETCATEGORIES.DATABASE_ID = TOMARKETITEMS.DATABASE_ID AND TOMARKETUNITS._ID = TOMARKETITEMS.UNIT_ID CATEGORYFILTERREPLACE";
	/**
	 * Same listing as the store filter except column 6, which comes from
	 * TOMARKETSTOREITEMS.ITEM_COST, the price kept for that store, where the other listings return
	 * the item's cart cost.
	 */
	private static final String SQL_ITEM_SELECT_WITH_STORE_FILTER_AND_PER_STORE_PRICES = "SELECT TOMARKETITEMS._ID, TOMARKETITEMS.ITEM_NAME, TOMARKETITEMS.ITEM_NAME_TOLOWER, TOMARKETITEMS.ITEM_NEED_STATE, TOMARKETITEMS.NOTES, TOMARKETITEMS.ITEM_COST, TOMARKETSTOREITEMS.ITEM_COST, TOMARKETITEMS.ITEM_QUANTITY_FLOAT, TOMARKETITEMS.ITEM_COUPON, TOMARKETITEMS.ITEM_RATING, TOMARKETITEMS.DATABASE_ID, AISLEREPLACETOMARKETITEMS.ITEM_BRAND, TOMARKETUNITS.UNIT_NAME, TOMARKETCATEGORIES.CATEGORY_NAME, TOMARKETITEMS.ITEM_REMINDER_DATE, TOMARKETSTORES.STORE_NAME, TOMARKETSTOREITEMS._ID FROM TOMARKETITEMS, TOMARKETCATEGORIES, TOMARKETSTORES, TOMARKETSTOREITEMS, TOMARKETUNITS WHERE TOMARKETSTORES.STORE_NAME =? AND TOMARKETSTORES.DATABASE_ID = TOMARKETITEMS.DATABASE_ID AND TOMARKETSTORES._ID = TOMARKETSTOREITEMS.STORE_ID AND TOMARKETSTOREITEMS.ITEM_ID = TOMARKETITEMS._ID AND TOMARKETITEMS.CATEGORY_ID = TOMARKETCATEGORIES._ID AND TOMARKETCATEGORIES.DATABASE_ID = TOMARKETITEMS.DATABASE_ID AND TOMARKETUNITS._ID = TOMARKETITEMS.UNIT_ID CATEGORYFILTERREPLACE";
	/**
	 * Listing for the unassigned store: rows are grouped per item and HAVING keeps items with
	 * exactly one link row. Items added through addItem or addItemIfUnique get an All-store link,
	 * so a count of one marks items given no other store. The category filter sits before GROUP BY
	 * and stays in WHERE, while text appended later by getItemCursor begins with AND and so
	 * extends the HAVING condition.
	 */
	private static final String SQL_ITEM_SELECT_WITH_UNASSIGNED_STORE_FILTER = "SELECT DISTINCT TOMARKETITEMS._ID,TOMARKETITEMS.ITEM_NAME,TOMARKETITEMS.ITEM_NAME_TOLOWER,TOMARKETITEMS.ITEM_NEED_STATE,TOMARKETITEMS.NOTES, TOMARKETITEMS.ITEM_COST, TOMARKETITEMS.ITEM_CART_COST,TOMARKETITEMS.ITEM_QUANTITY_FLOAT,TOMARKETITEMS.ITEM_COUPON,TOMARKETITEMS.ITEM_RATING,TOMARKETITEMS.DATABASE_ID,TOMARKETITEMS.ITEM_BRAND,TOMARKETUNITS.UNIT_NAME,TOMARKETCATEGORIES.CATEGORY_NAME, TOMARKETITEMS.ITEM_REMINDER_DATE FROM TOMARKETITEMS, TOMARKETSTOREITEMS, TOMARKETCATEGORIES, TOMARKETUNITS WHERE TOMARKETSTOREITEMS.ITEM_ID = TOMARKETITEMS._ID AND TOMARKETCATEGORIES.DATABASE_ID = TOMARKETITEMS.DATABASE_ID AND TOMARKETUNITS._ID = TOMARKETITEMS.UNIT_ID AND TOMARKETITEMS.CATEGORY_ID = TOMARKETCATEGORIES._ID CATEGORYFILTERREPLACEGROUP BY TOMARKETSTOREITEMS.ITEM_ID, TOMARKETITEMS._ID,TOMARKETITEMS.ITEM_NAME,TOMARKETITEMS.ITEM_NAME_TOLOWER,TOMARKETITEMS.ITEM_NEED_STATE,TOMARKETITEMS.NOTES,TOMARKETITEMS.ITEM_COST, TOMARKETITEMS.ITEM_COST, TOMARKETITEMS.ITEM_QUANTITY_FLOAT,TOMARKETITEMS.ITEM_COUPON,TOMARKETITEMS.ITEM_RATING,TOMARKETITEMS.DATABASE_ID,TOMARKETITEMS.ITEM_BRAND,TOMARKETUNITS.UNIT_NAME,TOMARKETCATEGORIES.CATEGORY_NAME,TOMARKETITEMS.ITEM_REMINDER_DATE HAVING Count(TOMARKETSTOREITEMS.ITEM_ID)=1 ";
	/**
	 * Sort suffixes appended last by getItemCursor. Each ends with the lower-cased item name, so
	 * items that tie on the main key come out alphabetically regardless of case.
	 */
	private static final String SQL_ITEM_ORDER_BY_CATEGORY = " order by TOMARKETCATEGORIES.CATEGORY_NAME_TOLOWER, TOMARKETITEMS.ITEM_NAME_TOLOWER";
	
	private static final String SQL_ITEM_ORDER_BY_ITEM_NAME = " order by TOMARKETITEMS.ITEM_NAME_TOLOWER";
	/**
	 * AISLEREPLACE in the aisle sorts becomes TOMARKETSTOREITEMS.ITEM_AISLE, so these suffixes
	 * only fit the store-filtered listings that join that table.
	 */
	private static final String SQL_ITEM_ORDER_BY_ITEM_AISLE_ASCENDING = " order by AISLEREPLACE, TOMARKETITEMS.ITEM_NAME_TOLOWER";
	/**
	 * The cast variants sort numerically first. In SQLite a type name of signed gives numeric
	 * affinity, so text that isn't a number casts to 0. Example: aisles '10', '2', 'Dairy' sort as
	 * Dairy (0), 2, 10, whereas plain text order gives '10', '2', 'Dairy'. The uncast aisle then
	 * breaks ties among the texts that all cast to 0.
	 */
	private static final String SQL_ITEM_ORDER_BY_ITEM_AISLE_ASCENDING_WITH_CAST = " order by cast(AISLEREPLACE as signed), AISLEREPLACE, TOMARKETITEMS.ITEM_NAME_TOLOWER";
	private static final String SQL_ITEM_ORDER_BY_ITEM_AISLE_DESCENDING = " order by AISLEREPLACE DESC, TOMARKETITEMS.ITEM_NAME_TOLOWER";
	private static final String SQL_ITEM_ORDER_BY_ITEM_AISLE_DESCENDING_WITH_CAST = " order by cast(AISLEREPLACE  as signed) DESC, AISLEREPLACE DESC, TOMARKETITEMS.ITEM_NAME_TOLOWER";
	private static final String SQL_ITEM_ORDER_BY_ITEM_RATING = " order by TOMARKETITEMS.ITEM_RATING DESC, TOMARKETITEMS.ITEM_NAME_TOLOWER";
	/**
	 * Reminder sort: the CASE yields 1 for items whose reminder is 0 and 0 for the rest, so items
	 * with a reminder come first, earliest first, and items without one come last. Example:
	 * reminders 500, 0, 200 come out as 200, 500, 0.
	 */
	private static final String SQL_ITEM_ORDER_BY_REMINDER_DATE = " order by Case when TOMARKETITEMS.ITEM_REMINDER_DATE = 0 Then 1 Else 0 End ASC, TOMARKETITEMS.ITEM_REMINDER_DATE ASC, TOMARKETITEMS.ITEM_NAME_TOLOWER";
	
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the database file and calls
	 * onUpgrade when the stored one is lower, so raising it is what makes existing installs run
	 * the upgrade steps.
	 */
	private static final int DATABASE_VERSION = 37;
	private static final String DATABASE_NAME = "ToMarket";
	//ToMarketCategories table
	private static final String DATABASE_CATEGORIES_CREATE = "create table " + DATABASE_CATEGORIES_TABLE + " (_id integer primary key autoincrement, " + KEY_CATEGORY_NAME + " text not null, " + KEY_CATEGORY_NAME_TOLOWER + " text not null, " + KEY_DATABASE_ID + " long not null" + ");";
	/**
	 * Schema strings run by DatabaseHelper.onCreate and resetDB. Categories and stores carry
	 * DATABASE_ID, so each list has its own set, while the units table has no list column and its
	 * rows are shared by every list.
	 */
	private static final String DATABASE_STORES_CREATE = "create table " + DATABASE_STORES_TABLE + " (_id integer primary key autoincrement, " + KEY_STORE_NAME + " text not null, " + KEY_STORE_NAME_TOLOWER + " text not null, " + KEY_DATABASE_ID + " long not null" + ")";
	private static final String DATABASE_UNITS_CREATE = "create table " + DATABASE_UNITS_TABLE + " (_id integer primary key autoincrement, " + KEY_UNIT_NAME + " text not null, " + KEY_UNIT_NAME_TOLOWER + " text not null" + ");";
	/**
	 * One row per recorded purchase. The store is kept by name rather than id, so renaming or
	 * deleting a store leaves past records as they were; the date is a long written by
	 * addPurchaseHistoryWithDate as milliseconds from Date.getTime.
	 */
	private static final String DATABASE_PURCHASE_HISTORY_CREATE = "create table " + DATABASE_PURCHASE_HISTORY_TABLE + " (_id integer primary key autoincrement, "
		+ KEY_DATABASE_ID + " long not null, "
		+ KEY_ITEM_ID + " integer not null, "
		+ KEY_STORE_NAME + " text not null, "
		+ KEY_PURCHASE_DATE + " long not null, "
		+ KEY_ITEM_QUANTITY_FLOAT + " float not null, "
		+ KEY_PURCHASE_PRICE + " float not null" + ");";
	
	/**
	 * Links an item to a store. Besides the link each row holds the item's aisle in that store and
	 * its price there, which getItemCost and updateItemCost use when per-store pricing is on.
	 */
	private static final String DATABASE_STORE_ITEMS_CREATE = "create table " + DATABASE_STORE_ITEMS_TABLE + " (_id integer primary key autoincrement, " + KEY_ITEM_ID + " integer not null, " + KEY_STORE_ID + " store_id integer not null, " + KEY_ITEM_AISLE + " text not null, " + KEY_ITEM_COST + " float not null" + ");";
	/**
	 * One row per shopping list; its _id is the DATABASE_ID value the item, category, store and
	 * purchase tables refer to.
	 */
	private static final String DATABASE_ITEM_DATABASES_CREATE = "create table " + DATABASE_ITEM_DATABASES_TABLE + "(_id integer primary key autoincrement, " + KEY_DATABASE_NAME + " text not null" + ");";
	
	/**
	 * Id of the list most methods act on. It is static, so every instance and the static
	 * setOpenDatabase share one value; it starts at -1, which no autoincrement row id matches,
	 * until setOpenDatabase is called.
	 */
	private static long openDatabaseId = -1;
	
	
	
	//ToMarketItems table
	private static final String DATABASE_ITEMS_CREATE = "create table " + DATABASE_ITEMS_TABLE
																+ " (_id integer primary key autoincrement, " 
																+ KEY_ITEM_NAME + " text not null, "
																+ KEY_ITEM_NAME_TOLOWER + " text not null, "
																+ KEY_CATEGORY_ID + " long not null, "
																+ KEY_DATABASE_ID + " long not null, "
																+ KEY_ITEM_NOTES + " text not null, " 
																+ KEY_ITEM_NEED_STATE + " integer not null, "
																+ KEY_ITEM_COST + " float not null, "
																+ KEY_ITEM_CART_COST + " float not null, "
																+ KEY_ITEM_QUANTITY_FLOAT + " float not null, "
																+ KEY_ITEM_RATING + " float not null, "
																+ KEY_ITEM_BRAND + " text not null, "
																+ KEY_ITEM_REMINDER_DATE + " long not null, "
																+ KEY_ITEM_FREQUENCY + " long not null, "
																+ KEY_ITEM_TAXABLE + " integer not null, "
																+ KEY_ITEM_DELETE_WHEN_REMOVED_FROM_CART + " integer not null, "
																+ KEY_ITEM_AISLE + " text not null, "
																+ KEY_ITEM_COUPON + " integer not null, "
																+ KEY_UNIT_ID + " long not null, "
																+ KEY_ITEM_UPC_CODE + " long not null "
																+ ");";
	
	/**
	 * Drops and recreates every table through the helper, losing all lists, items and history; the
	 * 1 and 2 passed along only appear in the log message.
	 */
	public void  resetDB()
	{
		dbHelper.resetDB(db, 1, 2);
	}
	
	/**
	 * Only keeps the context, used later for the helper and for localized store and aisle names;
	 * no database access happens until open().
	 */
	public ToMarketDal(Context ctx) 
	{
		this.ctx = ctx;
	}
	     
	/**
	 * getWritableDatabase creates the file and runs onCreate on first use, or runs onUpgrade when
	 * DATABASE_VERSION is higher than the stored version. Returning this lets construction and
	 * opening be chained in one expression.
	 */
	public ToMarketDal open() throws SQLException 
	{
		dbHelper = new DatabaseHelper(ctx);
		db = dbHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Closing the helper also closes db; open() must be called again before any further query.
	 */
	public void close() 
	{
		dbHelper.close();
	}
    
	//---insert a units into the database--
	public long addUnit(String unitName)
	{
		// Blank or null names are not inserted and give -1; otherwise the result is the new row
		// id, or -1 when the insert fails. Nothing here looks for an existing unit of the same
		// name, so a caller wanting unique units checks unitExists first.
		long addedUnitId = -1;
		
		if(unitName != null && unitName.trim().length() > 0)
		{
			ContentValues initialValues = new ContentValues();
	        initialValues.put(KEY_UNIT_NAME, unitName);
	        initialValues.put(KEY_UNIT_NAME_TOLOWER, unitName.toLowerCase());
	        addedUnitId = db.insert(DATABASE_UNITS_TABLE, null, initialValues);
		}
	        
        return addedUnitId;
	} 
	
	//---insert a category into the database--
	public long addCategory(String categoryName)
	{
		// Adds to the open list.
		return addCategory(categoryName, getOpenDatabase());
	}
	
	//---insert a category into the database--
	public long addCategory(String categoryName, long databaseId)
	{
		long addedCategoryId = -1;
		
		// Works as get-or-create: a new name is inserted into the given list, while a name that
		// already exists there, or a blank one, falls through to getCategoryId, which returns the
		// existing id or -1. Matching is exact, so Dairy and dairy would be two different
		// categories.
		if(categoryName != null && categoryName.trim().length() > 0 && !categoryExists(categoryName, databaseId))
		{
			ContentValues initialValues = new ContentValues();
	        initialValues.put(KEY_CATEGORY_NAME, categoryName);
	        initialValues.put(KEY_CATEGORY_NAME_TOLOWER, categoryName.toLowerCase());
	        initialValues.put(KEY_DATABASE_ID, databaseId);
	        addedCategoryId = db.insert(DATABASE_CATEGORIES_TABLE, null, initialValues);
		}
		else
		{
			addedCategoryId = getCategoryId(categoryName, databaseId);
		}
	        
        return addedCategoryId;
	}
	    
    //---insert a store into the database--
	public long addStore(String storeName)
	{
		return addStore(storeName, getOpenDatabase());
	}
    
	public long addStore(String storeName, long databaseId)
	{
		long addedStoreId = -1;
		
		if(storeName != null && storeName.trim().length() != 0)
		{
			// storeExists and getStoreId read the open list and only the insert uses databaseId,
			// so a name already present in the open list returns that list's id. Blank or null
			// names give -1 without touching the database.
			if(!storeExists(storeName))
			{
				ContentValues initialValues = new ContentValues();
		        initialValues.put(KEY_STORE_NAME, storeName);
		        initialValues.put(KEY_STORE_NAME_TOLOWER, storeName.toLowerCase());
		        initialValues.put(KEY_DATABASE_ID, databaseId);
		        addedStoreId = db.insert(DATABASE_STORES_TABLE, null, initialValues);
			}
			else
			{
				addedStoreId = getStoreId(storeName);
			}	
		}
		else
		{
			addedStoreId = -1;
		}
		
        return addedStoreId;
	}
	
	
    //---insert a database entry into the database--
	public long addDatabase(String databaseName) 
	{
		long addedDatabaseId = -1;
		
		if(databaseName != null && databaseName.trim().length() > 0) 
		{	
			ContentValues initialValues = new ContentValues();
	        initialValues.put(KEY_DATABASE_NAME, databaseName);
	     
	        addedDatabaseId = db.insert(DATABASE_ITEM_DATABASES_TABLE, null, initialValues);
	        // db.insert returns -1 on failure, which skips the rest. A new list becomes the open
	        // one and receives its None category and All store, the rows that deleteCategory and
	        // deleteStore refuse to remove and that listings and new items rely on.
	        if(addedDatabaseId > -1)
	        {
	        	setOpenDatabase(addedDatabaseId);
	        	addCategory("None", addedDatabaseId);
	            addStore(ctx.getResources().getString(R.string.key_store_name_all), addedDatabaseId);
	        }
		}
     
	    return addedDatabaseId;
	}
    
  //---assigns an item to a store--
	public long addStoreToItem(long itemId, long storeId) 
	{
		long addedStoreId = -1;
		
		// Both ids must be non-negative; a -1 from a failed lookup or insert returns -1 and
		// inserts nothing. New links get an empty aisle and a 0.0 price. There is no duplicate
		// check, so calling twice with the same pair adds two rows, which also changes the
		// unassigned listing's HAVING count.
		if(itemId > -1 && storeId > -1)
		{
			ContentValues initialValues = new ContentValues();
	        initialValues.put(KEY_ITEM_ID, itemId);
	        initialValues.put(KEY_STORE_ID, storeId);
	        initialValues.put(KEY_ITEM_AISLE, "");
	        initialValues.put(KEY_ITEM_COST, 0.0f);
	        
	        addedStoreId = db.insert(DATABASE_STORE_ITEMS_TABLE, null, initialValues);
		}
     
	    return addedStoreId;
	}
	
    
    //---deletes a category by category id---
    public boolean deleteCategory(long rowId)
    {
    	return deleteCategory(rowId, getOpenDatabase());
    }
    
    //---deletes a category by category id---
    public boolean deleteCategory(long rowId, long databaseId)
    {
    	// The None category of the open list is refused with false, since items of a deleted
    	// category are moved onto it.
    	long categoryNoneId = getCategoryNoneId();
    	
    	if(rowId == categoryNoneId)
    	{
    		return false;//Cannot delete the None category!
    	}
    	
    	//select all items and if the item has this category then reset it to None.
    	String categoryName = getCategory(rowId, databaseId);
    	
    	// getAllItems lists the open list's items for the All store with no category or search
    	// filter. Each item's category name is reloaded and compared, ignoring case, with the
    	// deleted one; matches are moved to None before the category row goes, so no item keeps a
    	// CATEGORY_ID the listings can no longer join.
    	Cursor cursor = getAllItems(ToMarket.SORT_ITEM_ALPHABETICAL, ctx.getResources().getString(R.string.key_store_name_all), null, new ArrayList<String>());
    	
    	if(cursor != null)
    	{
    		cursor.moveToFirst();
    		if(cursor.getCount() > 0)
	    	{
		    	for(int i = 0; i < cursor.getCount(); i++)
		    	{
		    		String itemCategoryName = getCategoryNameForItem(cursor.getLong(0), databaseId);
		    		if(itemCategoryName.equalsIgnoreCase(categoryName))
		    		{	
		    			updateItemCategory(cursor.getLong(0), getCategoryId("None"));
		    		}
		    		cursor.moveToNext();
		    	}
	    	}
    		cursor.close();
    	}
    	
    	String[] whereArgs = new String[]{Long.toString(rowId)};
    	// The row is deleted last so the name lookup above still works; true only when a category
    	// row was actually removed.
    	boolean result = db.delete(DATABASE_CATEGORIES_TABLE, KEY_ROW_ID + "=?", whereArgs) > 0;
    	
    	return result;
    }
    
    //---deletes a database by rowId---
    public boolean deleteDatabase(long rowId)
    {
    	// The list's name is read first. Items from getAllItems, which covers the open list, whose
    	// list name equals it ignoring case are deleted along with their store links.
    	String databaseName = getDatabase(rowId);
    	
    	Cursor cursor = getAllItems(ToMarket.SORT_ITEM_ALPHABETICAL, ctx.getResources().getString(R.string.key_store_name_all), null, new ArrayList<String>());
    	
    	if(cursor != null)
    	{
    		cursor.moveToFirst();
    		if(cursor.getCount() > 0)
	    	{
		    	for(int i = 0; i < cursor.getCount(); i++)
		    	{
		    		String itemDatabaseName = getDatabaseNameForItem(cursor.getLong(0));
		    		if(itemDatabaseName.equalsIgnoreCase(databaseName))
		    		{	
		    			deleteItem(cursor.getLong(0));
		    		}
		    		cursor.moveToNext();
		    	}
	    	}
    		cursor.close();
    	}
    	
    	String[] whereArgs = new String[]{Long.toString(rowId)};
    	// The deletes are chained with &&, so if no list row was removed the store and category
    	// deletes are skipped, and the result is true only when all three removed at least one row
    	// each.
    	boolean result = db.delete(DATABASE_ITEM_DATABASES_TABLE, KEY_ROW_ID + "=?", whereArgs) > 0;
    	result = result && db.delete(DATABASE_STORES_TABLE, KEY_DATABASE_ID + "=?", whereArgs) > 0;
    	result = result && db.delete(DATABASE_CATEGORIES_TABLE, KEY_DATABASE_ID + "=?", whereArgs) > 0;
    	
    	return result;
    }
    
    //---deletes a item by item id---
    public boolean deleteItem(long rowId)
    {
    	String[] whereArgs = new String[]{Long.toString(rowId)};
    	// Links go first so no ToMarketStoreItems row is left pointing at the removed item; the
    	// result reflects only the item delete. Purchase records of the item remain, and
    	// deleteAllPurchaseHistory clears them separately.
    	db.delete(DATABASE_STORE_ITEMS_TABLE, KEY_ITEM_ID + "=?", whereArgs);
    	boolean result = db.delete(DATABASE_ITEMS_TABLE, KEY_ROW_ID + "=?", whereArgs) > 0;
    	return result;
    }
    
    //---deletes a purchase history item by item id---
    public boolean deletePurchaseHistory(long rowId)
    {
    	String[] whereArgs = new String[]{Long.toString(rowId)};
    	return db.delete(DATABASE_PURCHASE_HISTORY_TABLE, KEY_ROW_ID + "=?", whereArgs) > 0;
    }
    
    //---Removes all purchase records for an item
    public boolean deleteAllPurchaseHistory(long itemId)
    {
    	// Removes every purchase record of the item, in whichever list it was written; true if any
    	// row went.
    	return db.delete(DATABASE_PURCHASE_HISTORY_TABLE, KEY_ITEM_ID + "=" + itemId, null) > 0;
    }
    
    //deletes a store by store id
    public boolean deleteStore(long rowId)
    {
    	return deleteStore(rowId, getOpenDatabase());
    }
    
  //deletes a store by store id
    public boolean deleteStore(long rowId, long databaseId)
    {
    	// The All store of the given list cannot be deleted and gives false; every item is linked
    	// to it on creation.
    	if(rowId == getStoreId(ctx.getResources().getString(R.string.key_store_name_all), databaseId))
    	{
    		return false;//Cannot delete the All store!
    	}
    	
    	//Remove any records assigning items to this store.
    	Cursor cursor = getAllStoreItems();
    	
    	// getAllStoreItems covers every link of every list; column 2 is STORE_ID. Each link to
    	// this store is deleted by its own _id before the store row itself, so no link is left
    	// pointing at a removed store.
    	if(cursor != null)
    	{
	    	cursor.moveToFirst();
	    	
	    	if(cursor.getCount() > 0)
	    	{    	
	    		for(int i = 0; i < cursor.getCount(); i++)
		    	{
	    			long storeId = cursor.getLong(2);
	    			
			    	if(rowId == storeId)
			    	{	
			    		db.delete(DATABASE_STORE_ITEMS_TABLE, "_id=" + cursor.getLong(0), null);
			    	}
			    	cursor.moveToNext();
		    	}
	    	}
	    	
	    	cursor.close();
    	}
    	
    	boolean result = db.delete(DATABASE_STORES_TABLE, KEY_ROW_ID + "=" + rowId, null) > 0;
    	
    	return result;
    }
    
  //---deletes a unit by unit id---
    public boolean deleteUnit(long rowId)
    {
    	// The each unit is the fallback for items of a deleted unit, so it cannot be deleted
    	// itself.
    	long unitEachId = getUnitEachId();
    	
    	if(rowId == unitEachId)
    	{
    		return false;//Cannot delete the each unit!
    	}
    	
    	//select all items and if the item has this unit then reset it to each.
    	Cursor cursor = getAllItems(ToMarket.SORT_ITEM_ALPHABETICAL, ctx.getResources().getString(R.string.key_store_name_all), null, new ArrayList<String>());
    	
    	if(cursor != null)
    	{
    		cursor.moveToFirst();
    		if(cursor.getCount() > 0)
	    	{
		    	for(int i = 0; i < cursor.getCount(); i++)
		    	{
		    		// Column 12 of the All-store listing is UNIT_NAME, so the unit is looked up
		    		// again by name to compare it with the id being deleted.
		    		long itemUnitId = getUnitId(cursor.getString(12));
		    		if(rowId == itemUnitId)
		    		{	
		    			// Units are shared by all lists, so items in every list that use the
		    			// deleted unit are switched to "each". The cursor covers only the open
		    			// list; the update below covers the others.
		    			updateItemUnit(cursor.getLong(0), getUnitId(KEY_UNIT_NAME_EACH));
		    		}
		    		cursor.moveToNext();
		    	}
	    	}
    		cursor.close();
    	}
    	ContentValues args = new ContentValues();
    	args.put(KEY_UNIT_ID, getUnitId(KEY_UNIT_NAME_EACH));
    	db.update(DATABASE_ITEMS_TABLE, args, KEY_UNIT_ID + "=?", new String[]{Long.toString(rowId)});
    	
    	// The unit row is removed only after every item using it has been switched to each, so no
    	// item keeps a UNIT_ID that the listing joins would drop.
    	return db.delete(DATABASE_UNITS_TABLE, KEY_ROW_ID + "=" + rowId, null) > 0;
    }
    
    ///////////////////////////
    //Query database
    ///////////////////////////
    
    public ArrayList<String> getAllCategories()
    {
    	return getAllCategories(getOpenDatabase());
    }
    
    //---retrieves all the categories
    public ArrayList<String> getAllCategories(long databaseId)
    {
    	// Names come back sorted by their lower-cased copy. A failed query is logged and leaves
    	// cursor null, which returns an empty list with no None entry.
    	ArrayList<String> categories = new ArrayList<String>();
    	
    	Cursor cursor = null;
    	try
    	{
    		cursor = db.query(DATABASE_CATEGORIES_TABLE, new String[] {KEY_ROW_ID, KEY_CATEGORY_NAME, 
    				KEY_CATEGORY_NAME_TOLOWER}, 
    				KEY_DATABASE_ID + "=" + databaseId, null,
                    null, null, KEY_CATEGORY_NAME_TOLOWER);
    	}
    	catch(Exception e)
    	{
    		Log.w(TAG, "Caught exception " + e.toString());
    	}
        
    	if(cursor != null)
    	{
	        cursor.moveToFirst();
	        if(cursor.getCount() > 0)
	        {
	        	for(int i = 0; i < cursor.getCount(); i++)
	        	{
	        		categories.add(cursor.getString(1));
	        		cursor.moveToNext();
	        	}
	        }
	        cursor.close();
	        
	        // remove drops the first exact None from its sorted place and add(0, ...) puts it at
	        // the front, whether or not the list has such a row. Example: Bread, Dairy, None
	        // becomes None, Bread, Dairy.
	        categories.remove(KEY_CATEGORY_NAME_NONE);
        	categories.add(0, KEY_CATEGORY_NAME_NONE);//will start new list with the none category.
    	}
        return categories;
    } 
    
  //---retrieves all the units
    public ArrayList<String> getAllUnits()
    {
    	// Units have no list column, so no list filter applies; names are sorted
    	// case-insensitively, and a failed query gives an empty list.
    	ArrayList<String> units = new ArrayList<String>();
    	
    	Cursor cursor = null;
    	try
    	{
    		cursor = db.query(DATABASE_UNITS_TABLE, new String[] {KEY_ROW_ID, KEY_UNIT_NAME, 
    				KEY_UNIT_NAME_TOLOWER}, 
    				null, null,
                    null, null, KEY_UNIT_NAME_TOLOWER);
    	}
    	catch(Exception e)
    	{
    		Log.w(TAG, "Caught exception " + e.toString());
    	}
        
    	if(cursor != null)
    	{
	        cursor.moveToFirst();
	        if(cursor.getCount() > 0)
	        {
	        	for(int i = 0; i < cursor.getCount(); i++)
	        	{
	        		units.add(cursor.getString(1));
	        		cursor.moveToNext();
	        	}
	        }
	        cursor.close();
    	}
        return units;
    } 
    
    public ArrayList<String> getAllAisles()
    {
    	return getAllAisles(getOpenDatabase());
    }
    
    //---retrieves all the aisles
    public ArrayList<String> getAllAisles(long databaseId)
    {
    	// Distinct aisle texts from the link rows, sorted. Blank aisles, which every new link
    	// starts with, are skipped, and the localized none string is put first even when the query
    	// fails.
    	ArrayList<String> aisles = new ArrayList<String>();
    	
    	Cursor cursor = null;
    	try
    	{
	    	boolean distinct = true;
	    	cursor = db.query(distinct, DATABASE_STORE_ITEMS_TABLE, new String[] {KEY_ITEM_AISLE}, 
	    			null, 
	    			null, null, null,
	                KEY_ITEM_AISLE, null);
    	}
    	catch(Exception e)
    	{
    		Log.w(TAG, "Caught exception " + e.toString());
    	}
    	
        if(cursor != null)
        {
	        cursor.moveToFirst();
	        if((cursor.getCount() > 0))
	        {
		        for(int i = 0; i < cursor.getCount(); i++)
		        {
		        	// Only non-blank aisles are added; a cursor that is empty simply leaves only
		        	// the none entry.
		        	if(cursor.getString(0).trim().length() > 0)
		        	{
		        		aisles.add(cursor.getString(0));
		        	}
		        	
		        	cursor.moveToNext();
		        }
	        }
	        cursor.close();
	    }	
        aisles.add(0, ctx.getResources().getString(R.string.none));
        return aisles;
    }
    
    //---retrieves the aisle of an item in a store
    public String getAisleForItem(long itemId, long storeId)
    {
    	// Reads the aisle of the first link of that item and store; when the item has no link to
    	// the store the result is an empty string.
    	Cursor cursor = db.query(true, DATABASE_STORE_ITEMS_TABLE, new String[] {KEY_ITEM_AISLE}, 
    			KEY_ITEM_ID + "=" + itemId + " and " + KEY_STORE_ID + "=" + storeId, 
    			null, null, null, null, null);
    	
    	if(cursor != null)
    	{
    		cursor.moveToFirst();
    		if(cursor.getCount() > 0)
    		{
    			String aisle = cursor.getString(0);
    			cursor.close();
    			return aisle;
    		}
    		cursor.close();
    	}
    	return "";
    }
    
    //---retrieves all the databases
	public ArrayList<String> getAllDatabases()
	{
	    // List names are sorted by their exact text, since no lower-cased copy exists for this
	    // table, so with SQLite's default binary collation upper-case names sort before lower-case
	    // ones.
	    ArrayList<String> databases = new ArrayList<String>();
	    
	    Cursor cursor = null;
	    try
	    {
	    	cursor = db.query(DATABASE_ITEM_DATABASES_TABLE, new String[] {KEY_ROW_ID, KEY_DATABASE_NAME}, 
	    			null, null,
	                null, null, KEY_DATABASE_NAME);
	    }
	    catch(Exception e)
    	{
    		Log.w(TAG, "Caught exception " + e.toString());
    	}
	    
	    if(cursor != null)
        {
		    cursor.moveToFirst();
		    if(cursor.getCount() > 0)
		    {
			    for(int i = 0; i < cursor.getCount(); i++)
			    {
			    	databases.add(cursor.getString(1));
			    	cursor.moveToNext();
			    }
		    }
		    cursor.close();
	    }
		    
	    return databases;
	}
    
    /**
     * Same query as getAllDatabases but returns the cursor itself, null if the query failed; it
     * includes _id for cursor adapters, and the caller closes it.
     */
    public Cursor getAllDatabasesCursor()
    {
    	Cursor cursor = null;
	    try
	    {
	    	cursor = db.query(DATABASE_ITEM_DATABASES_TABLE, new String[] {KEY_ROW_ID, KEY_DATABASE_NAME}, 
	    			null, null,
	                null, null, KEY_DATABASE_NAME);
	    }
	    catch(Exception e)
    	{
    		Log.w(TAG, "Caught exception " + e.toString());
    	}
	    return cursor;
    }
    
    //---retrieves all the stores
    public ArrayList<String> getAllStores()
    {
    	return getAllStores(getOpenDatabase());
    }
    
    //---retrieves all the stores
    public ArrayList<String> getAllStores(long databaseId)
    {
    	// Stores of the given list sorted case-insensitively, then shaped for a store picker: the
    	// localized unassigned name is appended and the All name moved to the front. Example: rows
    	// All, Grocery, Market give All, Grocery, Market, then the unassigned name. A failed query
    	// returns an empty list with neither entry.
    	ArrayList<String> stores = new ArrayList<String>();
    	
    	Cursor cursor = null;
    	try
    	{
    		cursor = db.query(DATABASE_STORES_TABLE, new String[] {KEY_ROW_ID, KEY_STORE_NAME, 
    				KEY_STORE_NAME_TOLOWER, KEY_STORE_NAME_TOLOWER}, 
    				KEY_DATABASE_ID + "=" + databaseId, 
    				null, null, null,
                    KEY_STORE_NAME_TOLOWER);
    	}
    	catch(Exception e)
    	{
    		Log.w(TAG, "Caught exception " + e.toString());
    	}
        
    	if(cursor != null)
    	{
	        cursor.moveToFirst();
	        if((cursor.getCount() > 0))
	        {
		        for(int i = 0; i < cursor.getCount(); i++)
		        {
		        	stores.add(cursor.getString(1));
		        	cursor.moveToNext();
		        }
	        }
	        cursor.close();
	        
	        //Add this make sure it comes after all entries
	        stores.add(ctx.getResources().getString(R.string.key_store_name_unassigned));
	       
	        //Put the ALL element up at the top of the list.
	        stores.remove(ctx.getResources().getString(R.string.key_store_name_all));
	        stores.add(0, ctx.getResources().getString(R.string.key_store_name_all));
	    }	
        return stores;
    }  
    
  //---retrieves all the item to store assignments
    public Cursor getAllStoreItems()
    {
    	// Every link of every list ordered by _id, with columns _id, ITEM_ID and STORE_ID; null if
    	// the query fails, and the caller closes it.
    	Cursor cursor = null;
    	try
    	{
	        cursor = db.query(DATABASE_STORE_ITEMS_TABLE, new String[] {KEY_ROW_ID, 
	        		KEY_ITEM_ID, 
	        		KEY_STORE_ID}, 
	        		null, 
	                null, null, null, KEY_ROW_ID);
    	}
    	catch(Exception e)
    	{
    		Log.w(TAG, "Caught exception " + e.toString());
    	}
        
        return cursor;
    }
    
  //---retrieves the purchase history of an item
    public Cursor getPurchaseHistory(long itemId)
    {
    	return getPurchaseHistory(itemId, getOpenDatabase());
    }
    
  //---retrieves the purchase history of an item
    public Cursor getPurchaseHistory(long itemId, long databaseId)
    {
    	// Records of one item within one list, newest first; the cursor is already on its first
    	// row, or past the end when there are none, and the caller closes it.
    	Cursor cursor = db.query(true, DATABASE_PURCHASE_HISTORY_TABLE, new String[] {KEY_ROW_ID, KEY_ITEM_ID, 
        		KEY_PURCHASE_DATE, KEY_ITEM_QUANTITY_FLOAT, KEY_PURCHASE_PRICE, KEY_STORE_NAME}, 
        		KEY_ITEM_ID + "=" + itemId +  " and " + KEY_DATABASE_ID + "=" + databaseId, 
        		null, null, null, KEY_PURCHASE_DATE + " DESC", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }
    
  //---retrieves the whole purchase history
    public Cursor getAllPurchaseHistory()
    {
    	// Records of every list, newest first. Column order differs from getPurchaseHistory
    	// because DATABASE_ID is second here, so callers reading by position must use the right
    	// one.
    	Cursor cursor = db.query(true, DATABASE_PURCHASE_HISTORY_TABLE, new String[] {KEY_ROW_ID, KEY_DATABASE_ID, 
        		KEY_ITEM_ID, KEY_PURCHASE_DATE, KEY_ITEM_QUANTITY_FLOAT, KEY_PURCHASE_PRICE, KEY_STORE_NAME}, 
        		null, 
        		null, null, null, KEY_PURCHASE_DATE + " DESC", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }
    
    //---retrieves all the items
    // orderBy - sort order, might be null
    public Cursor getAllItems(String orderBy, String storeName, String itemSearchText, List<String> categories)
    {
    	// The transaction wraps only the query call; the returned cursor is left before its first
    	// row and the caller closes it.
    	db.beginTransaction();
    	
    	Cursor cItems = getItemCursor(NeedState.ALL, orderBy, storeName, itemSearchText, categories);
        
        db.setTransactionSuccessful();
        db.endTransaction();
        
        return cItems;
    }
    
    //---retrieves count of all items
    // orderBy - sort order, might be null
    public int getAllItemCount(String orderBy, String storeName)
    {
    	// Counts by running the full listing and taking getCount; orderBy only changes the sort,
    	// and an aisle sort with the All or unassigned store falls back to name order inside
    	// getItemCursor.
    	Cursor cItems = getItemCursor(NeedState.ALL, orderBy, storeName, null, new ArrayList<String>());
    	
    	int returnCount = 0;
    	
    	if(cItems != null)
    	{
    		returnCount = cItems.getCount();
    		cItems.close();
    	}
    	
    	return returnCount;
    }
    
    //---retrieves count of items in the cart
    // orderBy - sort order, might be null
    public int getCartItemCount(String orderBy, String storeName)
    {
    	// Same count, limited to items whose stored need state is the INCART ordinal.
    	Cursor cItems = getItemCursor(NeedState.INCART, orderBy, storeName, null, new ArrayList<String>());
    	
    	int returnCount = 0;
    	
    	if(cItems != null)
    	{
    		returnCount = cItems.getCount();
    		cItems.close();
    	}
    	
    	return returnCount;
    }
    
  //---retrieves count of needed items
    // orderBy - sort order, might be null
    public int getNeedItemCount(String orderBy, String storeName)
    {
    	// Same count, limited to items whose stored need state is the NEED ordinal.
    	Cursor cItems = getItemCursor(NeedState.NEED, orderBy, storeName, null, new ArrayList<String>());
    	
    	int returnCount = 0;
    	
    	if(cItems != null)
    	{
    		returnCount = cItems.getCount();
    		cItems.close();
    	}
    	
    	return returnCount;
    }
    
    private Cursor getItemCursor(NeedState needState, String orderBy, String storeName, String itemSearchText, List<String> categories) 
    {
    	String query;
    	String orderByClause = "";
    	// storeName must not be null: the comparisons below call equals on it before any other
    	// check.
    	String defaultStoreName = ctx.getResources().getString(R.string.key_store_name_all);
    	String unassignedStoreName = ctx.getResources().getString(R.string.key_store_name_unassigned);
    	
    	//If we are not an assigned store AND we have a sort order of aisle...then null the sort order.
    	if(orderBy != null 
    			&& storeName != null 
    			&& (orderBy.equals(ctx.getResources().getString(R.string.aisle_ascending)) || orderBy.equals(ctx.getResources().getString(R.string.aisle_descending)))
    			&& (storeName.equals(ctx.getResources().getString(R.string.key_store_name_all)) || storeName.equals(ctx.getResources().getString(R.string.key_store_name_unassigned))))
    	{
    		// Aisle sorts reference TOMARKETSTOREITEMS, which the All listing doesn't join, so for
    		// the All and unassigned stores the requested aisle sort is dropped and the name sort
    		// is used. Example: All with aisle ascending comes back in item name order.
    		orderBy = null;
    	}
    			
    	//Sort order clause first
    	if(orderBy == null || orderBy.equals(ToMarket.SORT_ITEM_ALPHABETICAL))
    	{
    		// No order or the alphabetical key gives name order; any non-null key that none of the
    		// branches below matches falls through to the rating sort.
    		orderByClause = SQL_ITEM_ORDER_BY_ITEM_NAME;
    	}
    	else
    	{
    		//The columns for item name and aisle are in a different table than the others...
    		if(orderBy.equals(ToMarket.SORT_ITEM_AISLE_ASCENDING))
    		{
    			// ENABLE_TREAT_AISLES_AS_NUMBERS defaults to true, so the numeric aisle order
    			// applies unless that setting has been turned off.
    			if(ToMarket.settings.getBoolean("ENABLE_TREAT_AISLES_AS_NUMBERS", true))
    			{
    				orderByClause = SQL_ITEM_ORDER_BY_ITEM_AISLE_ASCENDING_WITH_CAST.replace("AISLEREPLACE", "TOMARKETSTOREITEMS.ITEM_AISLE");
    			}
    			else
    			{
    				orderByClause = SQL_ITEM_ORDER_BY_ITEM_AISLE_ASCENDING.replace("AISLEREPLACE", "TOMARKETSTOREITEMS.ITEM_AISLE");
    			}
    		}
    		else if(orderBy.equals(ToMarket.SORT_ITEM_AISLE_DESCENDING))
    		{
    			if(ToMarket.settings.getBoolean("ENABLE_TREAT_AISLES_AS_NUMBERS", true))
    			{
    				orderByClause = SQL_ITEM_ORDER_BY_ITEM_AISLE_DESCENDING_WITH_CAST.replace("AISLEREPLACE", "TOMARKETSTOREITEMS.ITEM_AISLE");
    			}
    			else
    			{
    				orderByClause = SQL_ITEM_ORDER_BY_ITEM_AISLE_DESCENDING.replace("AISLEREPLACE", "TOMARKETSTOREITEMS.ITEM_AISLE");
    			}
    		}
    		else if(orderBy.equals(ToMarket.SORT_ITEM_CATEGORY))
    		{
    			orderByClause = SQL_ITEM_ORDER_BY_CATEGORY;
    		}
    		else if(orderBy.equals(ToMarket.SORT_ITEM_REMINDER_DATE))
    		{
    			orderByClause = SQL_ITEM_ORDER_BY_REMINDER_DATE;
    		}
    		else
    		{
    			// Rating order, highest first, is the catch-all for every other key.
    			orderByClause = SQL_ITEM_ORDER_BY_ITEM_RATING;
    		}
    	}
    	
    	if(storeName.equals(defaultStoreName)) //Important that the ALL check is first, the default store name isn't in the options store table.
    	{
    		query = SQL_ITEM_SELECT;
    	}
    	else if(storeName.equals(unassignedStoreName))
    	{
    		query = SQL_ITEM_SELECT_WITH_UNASSIGNED_STORE_FILTER.replace("AISLEREPLACE", "TOMARKETSTOREITEMS.ITEM_AISLE, ");
    		query = query.replace("OPENDATABASEREPLACE", Long.toString(getOpenDatabase()));
    	}
    	else if(ToMarket.settings.getBoolean("ENABLE_PER_STORE_PRICING", false))
    	{
    		// Per-store pricing picks the listing whose cost column is the store's own price. In
    		// both store branches the AISLEREPLACE replacement adds the aisle column just before
    		// the brand.
    		query = SQL_ITEM_SELECT_WITH_STORE_FILTER_AND_PER_STORE_PRICES.replace("AISLEREPLACE", "TOMARKETSTOREITEMS.ITEM_AISLE, ");
    	}
    	else
    	{
    		query = SQL_ITEM_SELECT_WITH_STORE_FILTER.replace("AISLEREPLACE", "TOMARKETSTOREITEMS.ITEM_AISLE, ");
    	}
    	
    	// Runs for every branch; an empty category list replaces the marker with nothing, so no
    	// category filter applies.
    	query = query.replace("CATEGORYFILTERREPLACE", getCategoryFilterSql(categories));
    	
    	if(needState != NeedState.ALL)
    	{
	    	// Filters by the enum's ordinal, the same number updateItemNeedState stores; ALL adds
	    	// no filter. The text begins with AND and ends with a space so later clauses can
	    	// follow it directly.
	    	query += "AND TOMARKETITEMS.ITEM_NEED_STATE =" + needState.ordinal() + " ";
    	}
    	
    	//The store filter queries bind the store name before any other argument.
    	ArrayList<String> queryArgs = new ArrayList<String>();
    	if(!storeName.equals(defaultStoreName) && !storeName.equals(unassignedStoreName))
    	{
    		queryArgs.add(storeName);
    	}
    	
    	// Blank or null search text adds nothing. The text is bound rather than spliced and
    	// wrapped in % so it matches anywhere in the name; SQLite's LIKE ignores case for ASCII
    	// letters by default, so MILK still matches the lower-cased milk.
    	if(itemSearchText != null && itemSearchText.trim().length() > 0)
    	{
    		query += "AND TOMARKETITEMS.ITEM_NAME_TOLOWER like ? ";
    		queryArgs.add("%" + itemSearchText + "%");
    	}
    	
        // Every branch is limited to the open list, and the order clause must come after all
        // appended filters.
        query = query + " AND TOMARKETITEMS.DATABASE_ID =" + getOpenDatabase() + " ";
        
        query += orderByClause;
    	// Only the store name and the search pattern are bound; category ids, the need-state
    	// ordinal and the list id are spliced in as numbers.
    	return db.rawQuery(query, queryArgs.toArray(new String[0]));
    }
    
    private String getCategoryFilterSql(List<String> categories)
    {
    	String sqlString = "";
    	
    	// Builds an IN list from category names looked up in the open list. Example: Dairy and
    	// Bread with ids 4 and 2 give AND TOMARKETITEMS.CATEGORY_ID IN (4 , 2) followed by a
    	// space. A name not found contributes -1, which matches no item; an empty list returns an
    	// empty string.
    	for(int i=0; i< categories.size(); i++)
    	{
    		if(i == 0)
    		{
    			sqlString += "AND TOMARKETITEMS.CATEGORY_ID IN (" + getCategoryId(categories.get(i)) + " ";
    		}
    		else
    		{
    			sqlString += ", " + getCategoryId(categories.get(i));
    		}
    	}
    	
    	if(sqlString.length() > 0)
    	{
    		sqlString += ") ";
    	}
    	
    	return sqlString;
    }
    
    //---retrieves all the items
    // orderBy - sort order, might be null
    public Cursor getItems(NeedState needState, String orderBy, String storeName, String itemSearchText, List<String> categories) throws SQLException
    {
    	db.beginTransaction();
    	
    	Cursor cItems = getItemCursor(needState, orderBy, storeName, itemSearchText, categories);
    	
    	// Unlike getAllItems, the cursor is moved to its first row before it is returned; the
    	// caller closes it.
    	if(cItems != null)
    	{
    		cItems.moveToFirst();
    	}
        
        db.setTransactionSuccessful();
        db.endTransaction();
        
        return cItems;
    }
    
    //---finds the stores where an item is cheaper than the given cost
    public BestCartCost getBestCartCostForItem(long itemId, float itemCost)
    {
    	// Prices are compared only with per-store pricing on; ENABLE_PER_STORE_PRICING defaults to
    	// false.
    	boolean perStorePricing = ToMarket.settings.getBoolean("ENABLE_PER_STORE_PRICING", false);
    	String bestStores = "";
    	Cursor cursor = null;
    	float bestCost;
    	
    	// Prices are compared only when the setting is on and the item has at least one link row;
    	// otherwise the cursor, if any, is closed and the given cost comes back with no store
    	// names.
    	if(perStorePricing && (cursor = db.query(true, DATABASE_STORE_ITEMS_TABLE, new String[] {KEY_ITEM_COST, KEY_STORE_ID}, 
    			KEY_ITEM_ID + "=" + itemId, 
    			null, null, null, null, null)) != null && cursor.getCount() > 0)
    	{
    		cursor.moveToFirst();
    		bestCost = itemCost;
    		boolean firstStore = true;
    		for(int i = 0; i < cursor.getCount(); i++)
    		{
    			String storeName = getStoreName(cursor.getLong(1));
    			float storeCost = cursor.getFloat(0);
    			
    			// Links to a store named All, ignoring case, are skipped unless
    			// ENABLE_USE_ALL_STORE_FOR_BEST_PRICE is on; that setting defaults to false.
    			if(ToMarket.settings.getBoolean("ENABLE_USE_ALL_STORE_FOR_BEST_PRICE", false) 
    					|| !storeName.equalsIgnoreCase("All"))
    			{
    				// With ENABLE_SHOW_STORES_WITH_ZERO_BEST_PRICE, stores with no price, 0.0, are
    				// listed too but never lower bestCost. Example: itemCost 3.00 and stores A
    				// 2.50, B 0.00, C 2.00 in that cursor order list A, B, C with best cost 2.00;
    				// without the setting B is left out, giving A, C and 2.00.
    				if(ToMarket.settings.getBoolean("ENABLE_SHOW_STORES_WITH_ZERO_BEST_PRICE", false))
    				{
    					if(storeCost == 0.0f || storeCost < itemCost)
    					{
    						if(storeCost > 0.0f && storeCost < bestCost)
    						{
    							bestCost = storeCost;
    						}
    						// Names are joined with a comma and space in cursor order. bestCost
    						// ends as the lowest positive price below itemCost, and stays at
    						// itemCost when no store is cheaper.
    						if(!firstStore)
    						{
    							bestStores = bestStores + ", " + storeName;
    						}
    						else
    						{
    							bestStores = storeName;
    							firstStore = false;
    						}
    					}
    				}
    				else if(storeCost > 0.0f && storeCost < itemCost)
    				{
    					if(storeCost > 0.0f && storeCost < bestCost)
    					{
    						bestCost = storeCost;
    					}
    					if(!firstStore)
    					{
    						bestStores = bestStores + ", " + storeName;
    					}
    					else
    					{
    						bestStores = storeName;
    						firstStore = false;
    					}
    				}
    			}
    			cursor.moveToNext();
    		}
    		cursor.close();
    	}
    	else
    	{
    		if(cursor != null) cursor.close();
    		bestCost = itemCost;
    	}
    	
    	// An empty store string means no cheaper store was found.
    	return new BestCartCost(bestStores, bestCost);
    }
    
    //---retrieves a category
    public String getCategory(Long rowId)
    {
    	return getCategory(rowId, getOpenDatabase());
    }
    
    //---retrieves a category
    public String getCategory(Long rowId, long databaseId)
    {
    	// The row must exist in that list: an empty result leaves the cursor past its end and
    	// reading column 1 throws.
    	Cursor cursor = db.query(true, DATABASE_CATEGORIES_TABLE, new String[] {KEY_ROW_ID, KEY_CATEGORY_NAME}, 
                KEY_ROW_ID + "=" + rowId + " and " + KEY_DATABASE_ID + "=" + databaseId, 
                null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            
            String category = cursor.getString(1);
            cursor.close();
            return category;
        }
        else
        {
        	return "";
        }
    }
    
    //---retrieves a database
    public String getDatabase(Long rowId)
    {
    	// Name of a list by id, or an empty string when no list has that id; the cursor is closed
    	// on both paths.
    	Cursor cursor = db.query(true, DATABASE_ITEM_DATABASES_TABLE, new String[] {KEY_ROW_ID, KEY_DATABASE_NAME}, 
                KEY_ROW_ID + "=" + rowId, 
                null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            
            String database = cursor.getString(1);
            cursor.close();
            return database;
        }
        else
        {
        	
        	if(cursor != null)
        	{
        		cursor.close();
        	}
        	
        	return "";
        }
    }
    
    //---retrieves a database id
    public long getDatabaseId(String databaseName)
    {
    	// Exact-name lookup; -1 when no list has that name. addDefaultDBEntries depends on this to
    	// open its target list.
    	Cursor cursor = db.query(true, DATABASE_ITEM_DATABASES_TABLE, new String[] {KEY_ROW_ID}, 
                KEY_DATABASE_NAME + "=?", 
                new String[] {String.valueOf(databaseName)}, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            
            long databaseId = cursor.getLong(0);
            cursor.close();
            return databaseId;
        }
        else
        {	
        	if (cursor != null) cursor.close();
        	return -1;
        }
    }
       
    //---retrieves a category by name
    public long getCategoryId(String categoryName)
    {
    	return getCategoryId(categoryName, getOpenDatabase());
    }
    
    //---retrieves a category by name
    public long getCategoryId(String categoryName, long databaseId)
    {
    	// Exact, case-sensitive name match within one list; -1 when absent. addCategory relies on
    	// this to hand back the id of an existing category.
    	Cursor cursor = db.query(true, DATABASE_CATEGORIES_TABLE, new String[] {KEY_ROW_ID}, 
                KEY_CATEGORY_NAME + "=? and " + KEY_DATABASE_ID + "=" + databaseId, 
                new String[] {String.valueOf(categoryName)}, null, null, null, null);
        
    	if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            
            long categoryId = cursor.getLong(0);
            cursor.close();
            return categoryId;
        }
        else
        {
        	if (cursor != null) cursor.close();
        	return -1;
        }
    }
    
    //---retrieves the category name of an item
    public String getCategoryNameForItem(long itemId)
    {
    	return getCategoryNameForItem(itemId, getOpenDatabase());
    }
    
    //---retrieves the category name of an item
    public String getCategoryNameForItem(long itemId, long databaseId)
    {
    	Cursor itemCursor = getItem(itemId);
    	// Column 3 of getItem's projection is CATEGORY_ID. The item must exist, and its category
    	// row must be in databaseId, or one of the reads on an empty cursor throws.
    	int idCategoryIndex = 3;
        
    	long categoryId = itemCursor.getLong(idCategoryIndex);
    	
    	if (itemCursor != null) {
    		itemCursor.close();
    	}
                
    	Cursor cursor = db.query(true, DATABASE_CATEGORIES_TABLE, new String[] {KEY_ROW_ID, KEY_CATEGORY_NAME}, 
                KEY_ROW_ID + "=" + categoryId + " and " + KEY_DATABASE_ID + "=" + databaseId, 
                null, null, null, null, null);
        
    	cursor.moveToFirst();
            
        String category = cursor.getString(1);
        cursor.close();
    	
        return category;
    }
    
  //---retrieves a  category ID for none.
    public long getCategoryNoneId()
    {
    	// -1 when the open list has no None category.
    	return getCategoryId(KEY_CATEGORY_NAME_NONE, getOpenDatabase());
    }

    public long getStoreId(String storeName)
    {
    	return getStoreId(storeName, getOpenDatabase());
    }
    
    public SQLiteDatabase getDatabase()
    {
    	// The raw handle from open(), null before it; writes through it bypass the lower-case and
    	// link bookkeeping done here.
    	return db;
    }
    
    
    //---retrieves the database name of an item
    public String getDatabaseNameForItem(long itemId)
    {
		Cursor itemCursor = getItem(itemId);
    	// Column 4 of getItem's projection is DATABASE_ID; both the item and its list row must
    	// exist, or a read on an empty cursor throws.
    	int idDatabaseIndex = 4;
		
		long databaseId = itemCursor.getLong(idDatabaseIndex);
		itemCursor.close();
		Cursor cursor = db.query(true, DATABASE_ITEM_DATABASES_TABLE, new String[] {KEY_ROW_ID, KEY_DATABASE_NAME}, 
                KEY_ROW_ID + "=" + databaseId, 
                null, null, null, null, null);
		
		cursor.moveToFirst();
        
        String databaseName = cursor.getString(1);
        cursor.close();
		
		return databaseName;
    }
    
    //---retrieves a store by name
    public long getStoreId(String storeName, long databaseId)
    {
    	// Exact, case-sensitive name match within one list; -1 when absent. The cursor is closed
    	// on both the found and the not-found path.
    	Cursor cursor = db.query(true, DATABASE_STORES_TABLE, new String[] {KEY_ROW_ID, KEY_STORE_NAME}, 
                KEY_STORE_NAME + "=? and " + KEY_DATABASE_ID + "=" + databaseId, 
                new String[] {String.valueOf(storeName)}, null, null, null, null);
        
    	long storeId = -1;
    	if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            storeId = cursor.getLong(0);
        }
        
        if (cursor != null) {
            cursor.close();
        }
        
        return storeId;
    }
    
    //---retrieves a store name by id
    public String getStoreName(long storeId)
    {
    	return getStoreName(storeId, getOpenDatabase());
    }
    
  //---retrieves a store name by id
    public String getStoreName(long storeId, long databaseId)
    {
    	// Name of a store within one list, or an empty string when the id isn't a store of that
    	// list.
    	Cursor cursor = db.query(true, DATABASE_STORES_TABLE, new String[] {KEY_ROW_ID, KEY_STORE_NAME}, 
                KEY_ROW_ID + "=" + storeId + " and " + KEY_DATABASE_ID + "=" + databaseId, 
                null, null, null, null, null);
        
    	String storeName = "";
    	if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            storeName = cursor.getString(1);
        }
        
        if (cursor != null) {
            cursor.close();
        }
        
        return storeName;
    }
    
  //---retrieves a unit by name
    public long getUnitId(String unitName)
    {
    	// Units are shared, so there is no list filter; exact name match, -1 when absent.
    	Cursor cursor = db.query(true, DATABASE_UNITS_TABLE, new String[] {KEY_ROW_ID}, 
                KEY_UNIT_NAME + "=?", 
                new String[] {String.valueOf(unitName)}, null, null, null, null);
        
    	if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            
            long unitId = cursor.getLong(0);
            cursor.close();
            return unitId;
        }
        else
        {
        	return -1;
        }
    }
    
    public String getUnitNameForItem(long itemId)
    {
    	Cursor itemCursor = getItem(itemId);
    	// Column 15 of getItem's projection is UNIT_ID; the item and its unit must exist, or a
    	// read on an empty cursor throws.
    	int idUnitIndex = 15;
      
    	long unitId = itemCursor.getLong(idUnitIndex);
    	
    	if (itemCursor != null) {
    		itemCursor.close();
    	}
                
    	Cursor cursor = db.query(true, DATABASE_UNITS_TABLE, new String[] {KEY_ROW_ID, KEY_UNIT_NAME}, 
                KEY_ROW_ID + "=" + unitId, 
                null, null, null, null, null);
        
    	cursor.moveToFirst();
            
        String unitName = cursor.getString(1);
        cursor.close();
    	
        return unitName;
    }
    
    //---retrieves the id of the each unit
    public long getUnitEachId()
    {
    	return getUnitId(KEY_UNIT_NAME_EACH);
    }
    
    //---retrieves an item---
    public Cursor getItem(long rowId) throws SQLException 
    {
        // No list filter, since row ids are unique across lists. Callers reading by position rely
        // on this order: 3 CATEGORY_ID, 4 DATABASE_ID, 15 UNIT_ID. The cursor is on its first row;
        // for a missing item it is empty and any read throws. The caller closes it.
        Cursor cursor =
                db.query(true, DATABASE_ITEMS_TABLE, new String[] {KEY_ROW_ID, KEY_ITEM_NAME, KEY_ITEM_NOTES, KEY_CATEGORY_ID, KEY_DATABASE_ID, KEY_ITEM_CART_COST, KEY_ITEM_COST, KEY_ITEM_RATING, KEY_ITEM_BRAND, KEY_ITEM_REMINDER_DATE, KEY_ITEM_FREQUENCY, KEY_ITEM_TAXABLE, KEY_ITEM_DELETE_WHEN_REMOVED_FROM_CART, KEY_ITEM_AISLE, KEY_ITEM_COUPON, KEY_UNIT_ID, KEY_ITEM_UPC_CODE}, 
                KEY_ROW_ID + "=" + rowId, null,
                null, null, null, null);
        
        if (cursor != null) {
            cursor.moveToFirst();
        }
        
        return cursor;
    }
    
    public long getItemIdForUpcCode(long upcCode)
    {
    	long itemId = -1;
    	try
    	{
		    // Searches every list; with several items sharing one code, one of their ids is
		    // returned. Any exception is swallowed, leaving -1.
		    Cursor cursor =
		            db.query(true, DATABASE_ITEMS_TABLE, new String[] {KEY_ROW_ID}, 
		            		KEY_ITEM_UPC_CODE + "=" + upcCode, null,
		                    null, null, null, null);
		    
		    if (cursor != null) {
		        // An empty result leaves -1 as the "not found" value.
		        if (cursor.moveToFirst()) itemId = cursor.getLong(0);
		        cursor.close();
		    }
    	}
    	catch(Exception e)
    	{
    		
    	}
        return itemId;
    }
 
    //---retrieves an item id---
    public long getItemId(String itemName)
    {
    	return getItemId(itemName, getOpenDatabase());
    }
        
    //---retrieves an item id---
    public long getItemId(String itemName, long databaseId) throws SQLException 
    {
    	if(itemName != null)
    	{
    		// Lower-casing the name and comparing with ITEM_NAME_TOLOWER makes the lookup
    		// case-insensitive, so Milk and MILK find the same item within the list. A null name
    		// is passed on as the text null by String.valueOf.
    		itemName = itemName.toLowerCase();
    	}
        Cursor cursor =
                db.query(true, DATABASE_ITEMS_TABLE, new String[] {KEY_ROW_ID, KEY_ITEM_NAME, KEY_ITEM_NOTES}, 
                		KEY_ITEM_NAME_TOLOWER + "=? and " + KEY_DATABASE_ID + "=" + databaseId, 
                		new String[] {String.valueOf(itemName)}, null, null, null, null);
        
        long itemId = -1;
    	if (cursor != null && cursor.getCount() > 0) {
        	//item found.
            cursor.moveToFirst();
            itemId = cursor.getLong(0);
            cursor.close();
        }
        else if (cursor != null) cursor.close();
        
        return itemId;
    }
    
    //---retrieves an item name---
    public String getItemName(long itemId)
    {
		// The item must exist: a missing id gives an empty cursor and reading it throws; the
		// empty-string default is kept only when the query returns null. The notes, quantity,
		// rating and reminder getters below follow the same pattern.
		Cursor cursor =
		        db.query(true, DATABASE_ITEMS_TABLE, new String[] {KEY_ITEM_NAME}, 
		        		KEY_ROW_ID + "=" + itemId, 
		        		null, null, null, null, null);
		
		String itemName = "";
		if (cursor != null) {
			cursor.moveToFirst();
			itemName = cursor.getString(0);
			cursor.close();
		}
		    
		return itemName;
    }
    
  //---retrieves an item's notes---
    public String getItemNotes(long itemId)
    {
		Cursor cursor =
		        db.query(true, DATABASE_ITEMS_TABLE, new String[] {KEY_ITEM_NOTES}, 
		        		KEY_ROW_ID + "=" + itemId, 
		        		null, null, null, null, null);
		
		String itemNotes = "";
		if (cursor != null) {
			cursor.moveToFirst();
			itemNotes = cursor.getString(0);
			cursor.close();
		}
		    
		return itemNotes;
    }
    
    //---retrieves an item quantity---
    public float getItemQuantity(long itemId)
    {
		Cursor cursor =
		        db.query(true, DATABASE_ITEMS_TABLE, new String[] {KEY_ITEM_QUANTITY_FLOAT}, 
		        		KEY_ROW_ID + "=" + itemId, 
		        		null, null, null, null, null);
		
		float itemQuantity = 0;
		if (cursor != null) {
			cursor.moveToFirst();
			itemQuantity = cursor.getFloat(0);
			cursor.close();
		}
		    
		return itemQuantity;
    }
     
  //---retrieves an item rating---
    public float getItemRating(long itemId)
    {
		Cursor cursor =
		        db.query(true, DATABASE_ITEMS_TABLE, new String[] {KEY_ITEM_RATING}, 
		        		KEY_ROW_ID + "=" + itemId, 
		        		null, null, null, null, null);
		
		float itemRating = 0;
		if (cursor != null) {
			cursor.moveToFirst();
			itemRating = cursor.getFloat(0);
			cursor.close();
		}
		    
		return itemRating;
    }
    
  //---retrieves an item reminder date---
    public long getItemReminderDate(long itemId)
    {
		Cursor cursor =
		        db.query(true, DATABASE_ITEMS_TABLE, new String[] {KEY_ITEM_REMINDER_DATE}, 
		        		KEY_ROW_ID + "=" + itemId, 
		        		null, null, null, null, null);
		
		long itemReminderDate = 0;
		if (cursor != null) {
			cursor.moveToFirst();
			itemReminderDate = cursor.getLong(0);
			cursor.close();
		}
		    
		return itemReminderDate;
    }
    
    public int getItemReminderDateCountForAllDatabases()
    {
		// Counts items with a reminder set, meaning non-zero, across every list.
		Cursor cursor =
		        db.query(true, DATABASE_ITEMS_TABLE, new String[] {KEY_ITEM_REMINDER_DATE}, 
		        		KEY_ITEM_REMINDER_DATE + "> 0", 
		        		null, null, null, null, null);
		
		int itemCount = 0;
		if (cursor != null) {
			itemCount = cursor.getCount();
			cursor.close();
		}
		    
		return itemCount;
    }
    
    public int getItemExpiredReminderDateCountForAllDatabases()
    {
    	// Reminders are compared in milliseconds, the unit Date.getTime gives and addItemIfUnique
    	// stores; the count covers every list. Example: at time 1000 reminders 1 to 999 are
    	// counted, while 0, meaning none, and 1000 are not.
    	Date today = new Date();
    	long todayTime = today.getTime();
    	
		Cursor cursor =
		        db.query(true, DATABASE_ITEMS_TABLE, new String[] {KEY_ITEM_REMINDER_DATE}, 
		        		KEY_ITEM_REMINDER_DATE + "> 0 AND " + KEY_ITEM_REMINDER_DATE + "< " + todayTime, 
		        		null, null, null, null, null);
		
		int itemCount = 0;
		if (cursor != null) {
			cursor.moveToFirst();
			itemCount = cursor.getCount();
			cursor.close();
		}
		    
		return itemCount;
    }
    
    //---retrieves an item state---
    public NeedState getItemState(long rowId) throws SQLException 
    {
    	Cursor cursor =db.query(true, DATABASE_ITEMS_TABLE, new String[] {KEY_ROW_ID, KEY_ITEM_NAME, KEY_ITEM_NEED_STATE}, 
    			KEY_ROW_ID + "=" + rowId, null, null, null, null, null);
                
        int need_state = -1;
        
    	if (cursor != null) {
            cursor.moveToFirst();
            need_state = cursor.getInt(2);
            cursor.close();
        }
        
        // The stored ordinal is mapped back to the enum: INCART and NEED map directly, and any
        // other value, including an ALL ordinal, reads as NORMAL. The item must exist, or reading
        // the empty cursor throws.
        NeedState item_NeedState = NeedState.NORMAL;
        
        if(need_state == NeedState.INCART.ordinal())
        {
        	item_NeedState = NeedState.INCART;
        }
        else if(need_state == NeedState.NEED.ordinal())
        {
        	item_NeedState = NeedState.NEED;
        }
        
        return item_NeedState;
    }
    
    //---retrieves an item unit id---
    public long getItemUnitId(long rowId)
    {
    	Cursor cursor =db.query(true, DATABASE_ITEMS_TABLE, new String[] {KEY_UNIT_ID}, 
    			KEY_ROW_ID + "=" + rowId, null, null, null, null, null);
                
        long unitId = 0;
        
    	if (cursor != null) 
    	{
            cursor.moveToFirst();
            unitId = cursor.getLong(0);
            cursor.close();
        }
        
        return unitId;
    }
    
    
    //---retrieves an item upc code---
    public long getItemUpcCode(long rowId)
    {
    	long itemUpcCode = 0;
    	// Exceptions, including a read on the empty cursor of a missing item, are swallowed and
    	// give 0.
    	try
    	{
	    	Cursor cursor =db.query(true, DATABASE_ITEMS_TABLE, new String[] {KEY_ITEM_UPC_CODE}, 
	    			KEY_ROW_ID + "=" + rowId, null, null, null, null, null);
	                
	        
	    	if (cursor != null) 
	    	{
	            cursor.moveToFirst();
	            itemUpcCode = cursor.getLong(0);
	            cursor.close();
	        }
    	}
    	catch(Exception e)
    	{
    		
    	}
        
        return itemUpcCode;
    }

  //---retrieves a unit name---
    public String getUnitName(long unitId) {
    	Cursor cursor =db.query(true, DATABASE_UNITS_TABLE, new String[] {KEY_UNIT_NAME}, 
    			KEY_ROW_ID + "=" + unitId, null, null, null, null, null);
                
        String unitName = "";
        
    	// An empty string when no unit has that id.
    	if (cursor != null && cursor.getCount() > 0) 
    	{
            cursor.moveToFirst();
            
            unitName = cursor.getString(0);
            cursor.close();
            
            return unitName;
        }
        else
        {
        	return "";
        }
    }
    
    //---retrieves an item cost---
    public float getItemCost(long rowId, String storeName)
    {
    	Cursor cursor;
    	// With per-store pricing the price comes from the item's link to the named store in the
    	// open list, and a missing link gives 0.0; otherwise it is the item's own ITEM_COST.
    	if(ToMarket.settings.getBoolean("ENABLE_PER_STORE_PRICING", false))
		{
			long storeId = getStoreId(storeName);
			cursor =db.query(true, DATABASE_STORE_ITEMS_TABLE, new String[] {KEY_ITEM_COST}, 
    					KEY_ITEM_ID + "=" + rowId + " and " + KEY_STORE_ID + "=" + storeId, 
    					null, 
    					null, null, null, null);
		}
		else
		{
			cursor =db.query(true, DATABASE_ITEMS_TABLE, new String[] {KEY_ITEM_COST}, 
	    			KEY_ROW_ID + "=" + rowId, null, null, null, null, null);
		}
        
        float itemCost = 0.0f;
        
    	if (cursor != null && cursor.getCount() > 0) 
    	{
            cursor.moveToFirst();
            itemCost = cursor.getFloat(0);
            cursor.close();
        }
        
        return itemCost;
    }
    
	//---retrieves an item cart cost---
    public float getItemCartCost(long rowId)
    {
    	// The cart cost is kept apart from ITEM_COST; getTotalCost uses it when actual is false. A
    	// missing item gives 0.0.
    	Cursor cursor =db.query(true, DATABASE_ITEMS_TABLE, new String[] {KEY_ITEM_CART_COST}, 
    			KEY_ROW_ID + "=" + rowId, null, null, null, null, null);
                
        float itemCartCost = 0.0f;
        
    	if (cursor != null && cursor.getCount() > 0) 
    	{
            cursor.moveToFirst();
            itemCartCost = cursor.getFloat(0);
            cursor.close();
        }
        
        return itemCartCost;
    }
    
    //---counts the items of the open database
    public int getItemCountForOpenDatabase()
    {
    	// Counts through the All-store listing, which joins categories and units, so only items
    	// whose category row is in the same list and whose unit row exists are counted.
    	Cursor cursor = getAllItems(ToMarket.SORT_ITEM_ALPHABETICAL, ctx.getResources().getString(R.string.key_store_name_all), null, new ArrayList<String>());
    	
    	int itemCount = 0;
    	if(cursor != null)
    	{
    		itemCount = cursor.getCount();
    		cursor.close();
    	}
    	
    	return itemCount;
    }
    
    //---counts the items of all databases
    public int getRealAllItemsCount()
    {
    	// Counts every item row of every list without joins, so unlike getItemCountForOpenDatabase
    	// it also counts items whose category or unit row is missing.
    	Cursor cursor = db.query(true, DATABASE_ITEMS_TABLE, new String[] {KEY_ROW_ID, KEY_ITEM_NAME, KEY_ITEM_COUPON}, 
    			null, null, null, null, null, null);
    	
    	int itemCount = 0;
    	if(cursor != null)
    	{
    		itemCount = cursor.getCount();
    		cursor.close();
    	}
    	
    	return itemCount;
    }
    
    public boolean isItemTaxable(long rowId)
    {
    	Cursor cursor = getItem(rowId);
        
    	// Read by column name; only a stored 1 counts as taxable. The item must exist, or the read
    	// on the empty cursor throws.
    	int taxable = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ITEM_TAXABLE));
    	
    	boolean isTaxable = taxable == 1 ? true : false;
    	
    	if (cursor != null) 
    	{
            cursor.close();
        }

    	return isTaxable;
    }
    
    public boolean isItemSetToDeleteAfterCart(long rowId)
    {
    	Cursor cursor = getItem(rowId);
        
    	// Same pattern for the delete-after-cart flag: only 1 is true, and the item must exist.
    	int delete = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ITEM_DELETE_WHEN_REMOVED_FROM_CART));
    	
    	boolean isSetToDelete = delete == 1 ? true : false;
    	
    	if (cursor != null) 
    	{
            cursor.close();
        }

    	return isSetToDelete;
    }
    
    public boolean getItemHasCoupon(long rowId)
    {
    	boolean itemHasCoupon = false;
    	
		Cursor cursor;
		cursor =db.query(true, DATABASE_ITEMS_TABLE, new String[] {KEY_ROW_ID, KEY_ITEM_NAME, KEY_ITEM_COUPON}, 
	    			KEY_ROW_ID + "=" + rowId, null, null, null, null, null);
	        
		// false for a missing item as well as for a stored 0; only a stored 1 gives true.
		if (cursor != null && cursor.getCount() > 0) 
		{
	        cursor.moveToFirst();
	        
	        int hasCoupon = cursor.getInt(2);
	        
	        if(hasCoupon == 1)
	        {
	        	itemHasCoupon = true;
	        }
	        
	        cursor.close();
	    }
	    
	    return itemHasCoupon;
    }
    
	//---updates a category---
    public boolean updateCategory(long rowId, String categoryName)
    {
    	return updateCategory(rowId, categoryName, getOpenDatabase());
    }
    
    //---updates a category---
    public boolean updateCategory(long rowId, String categoryName, long databaseId)
    {
    	// The lower-cased copy is rewritten with the name so sorting stays case-insensitive; only
    	// a row in the given list changes, and a null name throws on toLowerCase.
    	ContentValues args = new ContentValues();
        args.put(KEY_CATEGORY_NAME, categoryName);
        args.put(KEY_CATEGORY_NAME_TOLOWER, categoryName.toLowerCase());
        String[] whereArgs = new String[]{Long.toString(rowId), Long.toString(databaseId)};
        return db.update(DATABASE_CATEGORIES_TABLE, args, KEY_ROW_ID + "=? and " + KEY_DATABASE_ID + "=?", whereArgs) > 0;
    }
    
    //---renames a database---
    public boolean updateDatabase(long rowId, String databaseName)
    {
    	// Renames by id; items keep their DATABASE_ID, so nothing else has to change.
    	ContentValues args = new ContentValues();
        args.put(KEY_DATABASE_NAME, databaseName);
        String[] whereArgs = new String[]{Long.toString(rowId)};
        return db.update(DATABASE_ITEM_DATABASES_TABLE, args, KEY_ROW_ID + "=?", whereArgs) > 0;
    }
    
    //---updates an item's category---
    public boolean updateItemCategory(long rowId, long categoryId)
    {
    	return updateItemCategory(rowId, categoryId, getOpenDatabase());
    }
    
    //---updates an item's category---
    public boolean updateItemCategory(long rowId, long categoryId, long databaseId)
    {
    	// Changes the item only if it belongs to databaseId; the listings join on both CATEGORY_ID
    	// and DATABASE_ID, so the category id passed should come from the same list.
    	ContentValues args = new ContentValues();
    	args.put(KEY_CATEGORY_ID, categoryId);
    	String[] whereArgs = new String[]{Long.toString(rowId), Long.toString(databaseId)};
        return db.update(DATABASE_ITEMS_TABLE, args, KEY_ROW_ID + "=? and " + KEY_DATABASE_ID + "=?", whereArgs) > 0;
    }
    
  //---updates an item's unit---
    public boolean updateItemUnit(long rowId, long unitId)
    {
    	// Each single-column update runs in its own transaction; called inside an outer one, as in
    	// addDefaultDBEntries, it nests in it, as Android's SQLiteDatabase allows.
    	db.beginTransaction();
    	ContentValues args = new ContentValues();
    	args.put(KEY_UNIT_ID, unitId);
    	String[] whereArgs = new String[]{Long.toString(rowId)};
    	boolean result = db.update(DATABASE_ITEMS_TABLE, args, KEY_ROW_ID + "=?", whereArgs) > 0;
    	db.setTransactionSuccessful();
        db.endTransaction();
        return result;
    }
    
  //---updates an item's upc code---
    public boolean updateItemUpcCode(long rowId, long upcCode)
    {
    	db.beginTransaction();
    	ContentValues args = new ContentValues();
    	args.put(KEY_ITEM_UPC_CODE, upcCode);
    	String[] whereArgs = new String[]{Long.toString(rowId)};
    	boolean result = db.update(DATABASE_ITEMS_TABLE, args, KEY_ROW_ID + "=?", whereArgs) > 0;
    	db.setTransactionSuccessful();
        db.endTransaction();
        return result;
    }
    
    //---updates a store---
    public boolean updateStore(long rowId, String storeName)
    {
    	return updateStore(rowId, storeName, getOpenDatabase());
    }
        
    //---updates a store---
    public boolean updateStore(long rowId, String storeName, long databaseId)
    {
    	// Renames within one list only. Purchase records hold store names as text, so past records
    	// keep the old name.
    	db.beginTransaction();
    	ContentValues args = new ContentValues();
        args.put(KEY_STORE_NAME, storeName);
        args.put(KEY_STORE_NAME_TOLOWER, storeName.toLowerCase());
        String[] whereArgs = new String[]{Long.toString(rowId), Long.toString(databaseId)};
        boolean result = db.update(DATABASE_STORES_TABLE, args, KEY_ROW_ID + "=? and " + KEY_DATABASE_ID + "=?", whereArgs) > 0;
        db.setTransactionSuccessful();
        db.endTransaction();
        return result;
    }
    
    // ----updates a unit
    public boolean updateUnit(long rowId, String unitName)
    {
    	// Units are shared, so a rename shows in every list at once.
    	db.beginTransaction();
        ContentValues args = new ContentValues();
        args.put(KEY_UNIT_NAME, unitName);
        args.put(KEY_UNIT_NAME_TOLOWER, unitName.toLowerCase());
        String[] whereArgs = new String[]{Long.toString(rowId)};
        boolean result = db.update(DATABASE_UNITS_TABLE, args, KEY_ROW_ID + "=?", whereArgs) > 0;
        db.setTransactionSuccessful();
        db.endTransaction();
        return result;
    }
    
  //---sets the aisle of an item in a store, adding the assignment if needed---
    public long addOrUpdateStoreAisleForItem(long itemId, long storeId, String aisle)
    {
    	db.beginTransaction();
    	long returnRowId = -1;
    	// Looks for an existing link of this item and store. When found only the aisle changes,
    	// and the value returned is db.update's count of changed rows, not a row id; otherwise a
    	// link is inserted with the aisle and a 0.0 price and its row id, or -1, is returned.
    	Cursor cursor = db.query(true, DATABASE_STORE_ITEMS_TABLE, new String[] {KEY_ROW_ID}, 
                KEY_ITEM_ID + "=" + itemId + " AND " + KEY_STORE_ID + "=" + storeId, 
                null, null, null, null, null);
    	
    	if (cursor != null && cursor.getCount() > 0) 
        {
        	cursor.moveToFirst();
            long databaseRowId = cursor.getLong(0);
            
            cursor.close();
        	ContentValues args = new ContentValues();
	        args.put(KEY_ITEM_AISLE, aisle);
	        String[] whereArgs = new String[]{Long.toString(databaseRowId)};
	        returnRowId = db.update(DATABASE_STORE_ITEMS_TABLE, args, KEY_ROW_ID + "=?", whereArgs);
        }
    	else
        {
    		ContentValues initialValues = new ContentValues();
	        initialValues.put(KEY_STORE_ID, storeId);
	        initialValues.put(KEY_ITEM_ID, itemId);
	        initialValues.put(KEY_ITEM_AISLE, aisle);
	        initialValues.put(KEY_ITEM_COST, 0.0f);
		    if(cursor != null)
		    {
		    	cursor.close();
		    }
		    returnRowId = db.insert(DATABASE_STORE_ITEMS_TABLE, null, initialValues);
        }
    	
        db.setTransactionSuccessful();
        db.endTransaction();
        return returnRowId;
    }
    
    //---updates an item---
    public boolean updateItem(long rowId, String itemName, long categoryId, String notes, float cost, float rating, String brand, Long reminderDate, long frequency, boolean taxable, boolean deleteWhenRemovedFromCart, boolean coupon, long unitId, long upcCode)
    {
    	// Rewrites every editable column in one update, storing booleans as 1 or 0; need state,
    	// cart cost, quantity and the item aisle are left as they are. A null itemName throws on
    	// toLowerCase.
    	db.beginTransaction();    	   
    	
        ContentValues args = new ContentValues();
        args.put(KEY_ITEM_NAME, itemName);
        args.put(KEY_ITEM_NAME_TOLOWER, itemName.toLowerCase());
        args.put(KEY_CATEGORY_ID, categoryId);
        args.put(KEY_ITEM_NOTES, notes);
        // DATABASE_ID is rewritten with the id of the list open at the time of the call.
        args.put(KEY_DATABASE_ID, getOpenDatabase());
        args.put(KEY_ITEM_COST, cost);
        args.put(KEY_ITEM_RATING, rating);
        args.put(KEY_ITEM_BRAND, brand);
        args.put(KEY_ITEM_REMINDER_DATE, reminderDate);
        args.put(KEY_ITEM_FREQUENCY, frequency);
        
        int taxInt = 0;
     	if(taxable == true)
     	{
     		taxInt = 1;
     	}
     	args.put(KEY_ITEM_TAXABLE, taxInt);
     	
     	int deleteInt = 0;
     	if(deleteWhenRemovedFromCart == true)
     	{
     		deleteInt = 1;
     	}
     	args.put(KEY_ITEM_DELETE_WHEN_REMOVED_FROM_CART, deleteInt);
        
        int hasCoupon = 0;
        if(coupon)
        {
        	hasCoupon = 1;
        }
        args.put(KEY_ITEM_COUPON, hasCoupon);
        
        args.put(KEY_UNIT_ID, unitId);
        args.put(KEY_ITEM_UPC_CODE, upcCode);
        
        String[] whereArgs = new String[]{Long.toString(rowId)};
        boolean result = db.update(DATABASE_ITEMS_TABLE, args, KEY_ROW_ID + "=?", whereArgs) > 0;
        
        db.setTransactionSuccessful();
        db.endTransaction();
        return result;
    }
    
    //---updates an items reminder date---
    public boolean updateItemReminderDate(long rowId, long reminderDate)
    {
    	db.beginTransaction();    	   
    	
        ContentValues args = new ContentValues();
                
        // A reminder of 0 is the value the reminder sort puts last and the reminder counts leave
        // out.
        args.put(KEY_ITEM_REMINDER_DATE, reminderDate);
        
        String[] whereArgs = new String[]{Long.toString(rowId)};
        boolean result = db.update(DATABASE_ITEMS_TABLE, args, KEY_ROW_ID + "=?", whereArgs) > 0;
        
        db.setTransactionSuccessful();
        db.endTransaction();
        return result;
    }
    
  //---updates an items rating---
    public boolean updateItemRating(long rowId, float rating)
    {
    	db.beginTransaction();    	   
    	
        ContentValues args = new ContentValues();
                
        args.put(KEY_ITEM_RATING, rating);
        
        String[] whereArgs = new String[]{Long.toString(rowId)};
        boolean result = db.update(DATABASE_ITEMS_TABLE, args, KEY_ROW_ID + "=?", whereArgs) > 0;
        
        db.setTransactionSuccessful();
        db.endTransaction();
        return result;
    }
    
    //---updates an items cost, per store when per store pricing is enabled---
    public boolean updateItemCost(long rowId, float cost, String storeName)
    {
    	boolean result = true;
    	db.beginTransaction();    
        ContentValues args = new ContentValues();
                
        args.put(KEY_ITEM_COST, cost);
        
        SharedPreferences settings = ToMarket.settings;
        // With per-store pricing only the item's link to this store in the open list changes; with
        // no such link nothing is written, false is returned and ITEM_COST stays as it was.
        if(settings.getBoolean("ENABLE_PER_STORE_PRICING", false))
        {
        	String selectedStore = storeName;
        	long selectedStoreId = getStoreId(selectedStore);        
	    	
        	String[] whereArgs = new String[]{Long.toString(rowId), Long.toString(selectedStoreId)};
	    	result = db.update(DATABASE_STORE_ITEMS_TABLE, args, KEY_ITEM_ID + "=? and " + KEY_STORE_ID + "=?", whereArgs) > 0;
        }
        else
        {
        	String[] whereArgs = new String[]{Long.toString(rowId)};
        	result = db.update(DATABASE_ITEMS_TABLE, args, KEY_ROW_ID + "=?", whereArgs) > 0;
        }
        
        db.setTransactionSuccessful();
        db.endTransaction();
        return result;
    }

    //---updates an items cart cost---
    public boolean updateItemCartCost(long rowId, float costInCart)
    {
    	db.beginTransaction();    	   
    	
        ContentValues args = new ContentValues();
                
        args.put(KEY_ITEM_CART_COST, costInCart);
       
        String[] whereArgs = new String[]{Long.toString(rowId)};
        boolean result = db.update(DATABASE_ITEMS_TABLE, args, KEY_ROW_ID + "=?", whereArgs) > 0;
        
        db.setTransactionSuccessful();
        db.endTransaction();
        return result;
    }
    
    //---updates whether an item has a coupon---
    public boolean updateItemHasCoupon(long rowId, boolean hasCoupon)
    {
    	db.beginTransaction();    	   
    	
        ContentValues args = new ContentValues();
                
        // Stored as 1 or 0, which getItemHasCoupon reads back by comparing with 1.
        int hasCouponInt = 0;
     	if(hasCoupon == true)
     	{
     		hasCouponInt = 1;
     	}
     	
        args.put(KEY_ITEM_COUPON, hasCouponInt);
        
        String[] whereArgs = new String[]{Long.toString(rowId)};
        boolean result = db.update(DATABASE_ITEMS_TABLE, args, KEY_ROW_ID + "=?", whereArgs) > 0;
        
        db.setTransactionSuccessful();
        db.endTransaction();
        return result;
    }
	
	//---updates an items need state---
    public boolean updateItemNeedState(long rowId, NeedState needState)
    {
    	db.beginTransaction();    	   
    	
        ContentValues args = new ContentValues();
        // Stored as the enum ordinal, the number getItemCursor and getItemState compare with, so
        // reordering NeedState's constants would change the meaning of rows already stored.
        args.put(KEY_ITEM_NEED_STATE, needState.ordinal());
        
        String[] whereArgs = new String[]{Long.toString(rowId)};
        boolean result = db.update(DATABASE_ITEMS_TABLE, args, KEY_ROW_ID + "=?", whereArgs) > 0;
        
        db.setTransactionSuccessful();
        db.endTransaction();
        return result;
    }
    
	//---updates an items quantity---
    public boolean updateItemQuantity(long rowId, float quantity)
    {
    	db.beginTransaction();    	   
    	
        ContentValues args = new ContentValues();
        args.put(KEY_ITEM_QUANTITY_FLOAT, quantity);
        
        String[] whereArgs = new String[]{Long.toString(rowId)};
        boolean result = db.update(DATABASE_ITEMS_TABLE, args, KEY_ROW_ID + "=?", whereArgs) > 0;
        
        db.setTransactionSuccessful();
        db.endTransaction();
        return result;
    }
    
    public void updateAisleName(String oldAisle, String newAisle)
    {
    	ContentValues args = new ContentValues();
        args.put(KEY_ITEM_AISLE, newAisle);
        // Renames the aisle on every link with exactly that text, in every store and every list.
        db.update(DATABASE_STORE_ITEMS_TABLE, args, KEY_ITEM_AISLE + "=?", new String[] {String.valueOf(oldAisle)});
    }
    
    public boolean deleteAisle(String aisleName)
    {
    	ContentValues args = new ContentValues();
        args.put(KEY_ITEM_AISLE, "");
        // Blanking the aisle hides it from getAllAisles, which skips empty aisles; true is
        // returned whether or not any row matched.
        db.update(DATABASE_STORE_ITEMS_TABLE, args, KEY_ITEM_AISLE + "=?", new String[] {String.valueOf(aisleName)});
        return true;
    }
    
    public void updateAllZeroDBItemsToOne(long actualZeroDatabaseId)
    {
    	ContentValues args = new ContentValues();
        args.put(KEY_DATABASE_ID, actualZeroDatabaseId);
        // Items with DATABASE_ID 0, the id onCreate gives its seeded None category and All store,
        // move to the given list; categories and stores seeded with 0 are not changed here.
        db.update(DATABASE_ITEMS_TABLE, args, KEY_DATABASE_ID + "=0", null);
    }
    
    public float getTotalCost(boolean actual, float taxRate, NeedState needState, long storeId)
    {
    	// The store is named from storeId within the open list. An id from another list
    	// gives "", and that empty name then takes the store-filtered query path.
    	String selectedStore = getStoreName(storeId, openDatabaseId);
    	
    	Cursor cursor;
    	// NEED totals the needed items; any other state totals the items in the cart.
    	if(needState.equals(NeedState.NEED))
    	{
    		// An empty search string adds no filter, and the alphabetical key keeps aisle sorting
    		// out of the query.
    		cursor = getItems(NeedState.NEED, ToMarket.SORT_ITEM_ALPHABETICAL, selectedStore, "", new ArrayList<String>());
    	}
    	else
    	{
    		cursor = getItems(NeedState.INCART, ToMarket.SORT_ITEM_ALPHABETICAL, selectedStore, "", new ArrayList<String>());
    	}
    	
    	float cartTotal = 0.0f;
    	
    	if(cursor != null)
    	{
	    	cursor.moveToFirst();
	    	
	    	if(cursor.getCount() > 0)
	    	{
	    		boolean isItemTaxable = true;
	    		float cost = 0.0f;
	    		float quantity = 0.0f;
	    		float costTotalWithoutTax = 0.0f;
	    		
		    	for(int i = 0; i < cursor.getCount(); i++)
		    	{
		    		// Each row is reloaded by id for its tax flag, cost and quantity instead of
		    		// using the listing's columns, so the column shifts between listings don't
		    		// matter here.
		    		isItemTaxable = isItemTaxable(cursor.getLong(0));
		    		
		    		cost = 0;
		    		try
		    		{
		    			// actual chooses the item's price, per store when that pricing is on, over
		    			// its cart cost; a failed read is logged and counts as 0.
		    			if(actual)
		    			{
		    				cost = getItemCost(cursor.getLong(0), selectedStore);
		    			}
		    			else
		    			{
		    				cost = getItemCartCost(cursor.getLong(0));
		    			}
		    		}
		    		catch(Exception e)
		    		{
		    			Log.e("TOMARKETDAL",e.toString());
		    		}
		    		
		    		quantity = 0;
		    		try
		    		{
		    			quantity = getItemQuantity(cursor.getLong(0));
		    		}
		    		catch(Exception e)
		    		{
		    			Log.e("TOMARKETDAL",e.toString());
		    		}
		    		
		    		// Example: cost 2.00, quantity 3, a taxable item and taxRate 8 add 6.00 + 6.00
		    		// * 0.08 = 6.48; taxRate is a percentage, and untaxed items add only cost
		    		// times quantity.
		    		costTotalWithoutTax =  cost * quantity;
		    		cartTotal += costTotalWithoutTax;
		    		
		    		if(isItemTaxable)
		    		{
		    			cartTotal += costTotalWithoutTax * (taxRate/100);
		    		}
	    		
		    		cursor.moveToNext();
		    	}
	    	}
	    	cursor.close();
    	}
    	
    	return cartTotal;
    }
    
	/**
	 * Static, so the open list changes for every instance at once.
	 */
	public static void setOpenDatabase(long openDatabaseId) {
		ToMarketDal.openDatabaseId = openDatabaseId;
	}

	public long getOpenDatabase() {
		return openDatabaseId;
	}
    
    public ArrayList<Long> getStoresForItem(Long itemId)
    {
    	ArrayList<Long> storesForItem = new ArrayList<Long>();
    	
        // Store ids linked to the item, distinct and ascending, whichever lists those stores
        // belong to.
        Cursor cursor = db.query(true, DATABASE_STORE_ITEMS_TABLE, new String[] {KEY_STORE_ID}, 
                KEY_ITEM_ID + "=" + itemId, 
                null, null, null, KEY_STORE_ID, null);
        
        if (cursor != null) 
        {
        	cursor.moveToFirst();
        	if(cursor.getCount() > 0)
        	{
	        	for(int i = 0; i < cursor.getCount(); i++)
	        	{
	        		long storeId = cursor.getLong(0);
	        		storesForItem.add(storeId);
	        		cursor.moveToNext();
	        	}
        	}
            cursor.close();
        }
    	return storesForItem;
    }

    public boolean removeStoreForItem(long itemId, long storeId)
    {
    	// Removes every link for the pair, duplicates included. The item id is quoted, and
    	// SQLite's integer affinity on ITEM_ID converts the text back to a number for the
    	// comparison.
    	boolean result = db.delete(DATABASE_STORE_ITEMS_TABLE, KEY_STORE_ID + "=" + storeId + " and " + KEY_ITEM_ID + "=\"" + itemId + "\"", null) > 0;
    	return result;
    }
    
    public boolean isStoreChosenForItem(long itemId, long storeId)
    {
        Cursor cursor = db.query(true, DATABASE_STORE_ITEMS_TABLE, new String[] {KEY_STORE_ID}, 
                KEY_STORE_ID + "=" + storeId + " and " + KEY_ITEM_ID + "=" + itemId, 
                null, null, null, null, null);
        
        // true when at least one link exists; the cursor is closed on both paths.
        if (cursor != null && cursor.getCount() > 0) 
        {
            cursor.close();
        	return true;
        }
        else
        {
        	if(cursor != null)
        	{
        		cursor.close();
        	}
        	return false;
        }
    }
    
    public boolean moveItemToAnotherDatabase(Long itemId, Long databaseToMoveTo)
    {
    	try
    	{
	    	long addedCategoryId = -1;
	    	
	    	// The category is resolved in the target list first: None maps to the target's own
	    	// None, found by briefly opening the target list, and any other name is found or
	    	// created there by addCategory.
	    	String itemCategoryName = getCategoryNameForItem(itemId, getOpenDatabase());
	    	long originalDatabaseId = getOpenDatabase();
	    	if(itemCategoryName.equalsIgnoreCase("None"))
	    	{
	    		setOpenDatabase(databaseToMoveTo);
	    		addedCategoryId = getCategoryNoneId();
	    		setOpenDatabase(originalDatabaseId);
	    	}
	    	else
	    	{
	    		addedCategoryId = addCategory(itemCategoryName, databaseToMoveTo);
	    	}
	    	
	    	// Every store other than All gets a link to the same-named store in the target list,
	    	// created if needed.
	    	ArrayList<Long> storeIds = getStoresForItem(itemId);
			for(int i = 0; i < storeIds.size(); i++)
			{
				String storeName = getStoreName(storeIds.get(i));
				if(!storeName.equalsIgnoreCase(ctx.getResources().getString(R.string.key_store_name_all)))
				{	
					// addStore looks the name up in the open list, so the target list is opened
					// for it.
					setOpenDatabase(databaseToMoveTo);
					long storeId = addStore(storeName, databaseToMoveTo);
					setOpenDatabase(originalDatabaseId);
					addStoreToItem(itemId, storeId);					
		    	}
			}
			
			// The original links are removed only after re-linking; the new links use the target
			// list's store ids, which differ from these, so they stay.
			for(int i = 0; i < storeIds.size(); i++)
			{
				removeStoreForItem(itemId, storeIds.get(i));
			}
			
	    	ContentValues args = new ContentValues();
	    	args.put(KEY_DATABASE_ID, databaseToMoveTo);
	    	args.put(KEY_CATEGORY_ID, addedCategoryId);
	    	
			String[] whereArgs = new String[]{Long.toString(itemId)};
			// Finally the item row switches list and category. Any exception returns false, and
			// steps already done stay done, since no transaction wraps them.
			db.update(DATABASE_ITEMS_TABLE, args, KEY_ROW_ID + "=?", whereArgs);
			
			return true;
    	}
    	catch(Exception e)
    	{
    		return false;
    	}
    }
    
    public boolean copyItemToAnotherDatabase(Long itemIdToCopy, Long databaseToCopyTo)
    {
    	long originalDatabaseId = getOpenDatabase();
    	try
    	{
	    	long itemId = -1;
	    	
	    	//Look up the category name so the matching category of the target database can be used.
			Cursor itemCursor = getItem(itemIdToCopy);
			String itemCategoryName = getCategory(itemCursor.getLong(itemCursor.getColumnIndexOrThrow(KEY_CATEGORY_ID)), originalDatabaseId);
					
			ArrayList<Long> storeIds = getStoresForItem(itemIdToCopy);
			
			// Opening the target list makes addCategory's existence check, addItem's DATABASE_ID
			// and All-store link, and addStore's lookups all resolve there; the original list is
			// reopened at the end.
			setOpenDatabase(databaseToCopyTo);
			long addedCategoryId = -1;
			
			if(itemCategoryName.equalsIgnoreCase("None"))
	    	{
				addedCategoryId = getCategoryNoneId();
	    	}
	    	else
	    	{
	    		addedCategoryId = addCategory(itemCategoryName, databaseToCopyTo);
	    	}
			
			if (itemCursor != null) {
	            itemCursor.moveToFirst();
	            
	            // The copy keeps name, notes, cost, rating, brand, reminder, frequency, flags,
	            // unit and UPC, and starts with need state NORMAL, cart cost and quantity 0 and an
	            // empty item aisle.
	            itemId = addItem(itemCursor.getString(itemCursor.getColumnIndexOrThrow(KEY_ITEM_NAME)), 
						addedCategoryId, 
						itemCursor.getString(itemCursor.getColumnIndexOrThrow(KEY_ITEM_NOTES)),
						itemCursor.getFloat(itemCursor.getColumnIndexOrThrow(KEY_ITEM_COST)),
						itemCursor.getFloat(itemCursor.getColumnIndexOrThrow(KEY_ITEM_RATING)),
						itemCursor.getString(itemCursor.getColumnIndexOrThrow(KEY_ITEM_BRAND)),
						itemCursor.getLong(itemCursor.getColumnIndexOrThrow(KEY_ITEM_REMINDER_DATE)),
						itemCursor.getLong(itemCursor.getColumnIndexOrThrow(KEY_ITEM_FREQUENCY)),
						itemCursor.getInt(itemCursor.getColumnIndexOrThrow(KEY_ITEM_TAXABLE)) == 0 ? false : true,
						itemCursor.getInt(itemCursor.getColumnIndexOrThrow(KEY_ITEM_DELETE_WHEN_REMOVED_FROM_CART)) == 0 ? false : true,
						itemCursor.getInt(itemCursor.getColumnIndexOrThrow(KEY_ITEM_COUPON)) == 0 ? false : true,
						itemCursor.getLong(itemCursor.getColumnIndexOrThrow(KEY_UNIT_ID)),
						itemCursor.getLong(itemCursor.getColumnIndexOrThrow(KEY_ITEM_UPC_CODE))
						);
	            
	            itemCursor.close();
	            
				// Each original store is named from the original list and found or created by name
				// in the target, then linked to the copy; per-store aisles and prices are not
				// copied.
				for(int i = 0; i < storeIds.size(); i++)
				{
					String storeName = getStoreName(storeIds.get(i), originalDatabaseId);
					long storeId = addStore(storeName, databaseToCopyTo);
					addStoreToItem(itemId, storeId);
				}
			}
    	}
    	catch(Exception e)
    	{
    		Log.e(TAG,e.toString());
    		// Errors are logged and the original list reopened so later calls still act on it.
    		setOpenDatabase(originalDatabaseId);
    	}
    	
    	
    	setOpenDatabase(originalDatabaseId);
    	return true;
    }
    
    public boolean categoryExists(String categoryName)
    {
    	return categoryExists(categoryName, getOpenDatabase());
    }
    
    public boolean categoryExists(String categoryName, long databaseId)
    {
    	boolean result = false;
    	
    	// Case-sensitive, exact name match within one list; a blank name counts as absent, and a
    	// null name throws on trim.
    	if(categoryName.trim().length() != 0)
    	{
	    	Cursor cursor = null;
	    	
	    	String where = KEY_CATEGORY_NAME + "=? and " + KEY_DATABASE_ID + "=" + databaseId;
	    	
	    	String[] columns = new String []{KEY_CATEGORY_NAME};
			boolean distinct = true;
	    	cursor = db.query(distinct, DATABASE_CATEGORIES_TABLE, columns, where, new String[] {categoryName}, null, null, null, null);
	    	
	    	if (cursor != null && cursor.getCount() > 0) 
	    	{
            	result = true;
	    	}
	    	
	    	if (cursor != null) 
	    	{
	            cursor.close();
	    	}
    	}
    	
    	return result;
    }
    
    public boolean itemExists(String itemName)
    {
    	boolean result = false;
    	// Matches the exact name across every list, so addItemIfUnique refuses a name used in any
    	// list; case matters here, unlike getItemId.
    	if(itemName.trim().length() != 0)
    	{
    		Cursor cursor = null;
	    	
	    	String where = KEY_ITEM_NAME + "=?";
	    	
	    	String[] columns = new String []{KEY_ITEM_NAME};
			boolean distinct = true;
	    	cursor = db.query(distinct, DATABASE_ITEMS_TABLE, columns, where, new String[] {itemName}, null, null, null, null);
	    	
	    	if (cursor != null && cursor.getCount() > 0) 
	    	{
            	result = true;
	    	}
	    	
	    	if (cursor != null) 
	    	{
	            cursor.close();
	    	}
    	}
    	return result;
    }
    
    public boolean unitExists(String unitName)
    {
    	boolean result = false;
    	// Exact, case-sensitive name match among the shared units; blank counts as absent.
    	if(unitName.trim().length() != 0)
    	{
    		Cursor cursor = null;
	    	
	    	String where = KEY_UNIT_NAME + "=?";
	    	
	    	String[] columns = new String []{KEY_UNIT_NAME};
			boolean distinct = true;
	    	cursor = db.query(distinct, DATABASE_UNITS_TABLE, columns, where, new String[] {unitName}, null, null, null, null);
	    	
	    	if (cursor != null && cursor.getCount() > 0) 
	    	{
            	result = true;
	    	}
	    	
	    	if (cursor != null) 
	    	{
	            cursor.close();
	    	}
    	}
    	return result;
    }
	
    public boolean storeExists(String storeName)
    {
    	return storeExists(storeName, getOpenDatabase());
    }
    
    public boolean storeExists(String storeName, long databaseId)
    {
    	boolean result = false;
    	// Exact, case-sensitive match within one list; blank counts as absent, and null throws on
    	// trim.
    	if(storeName.trim().length() != 0)
    	{
    		Cursor cursor = null;
	    	
	    	String where = KEY_STORE_NAME + "=? and " + KEY_DATABASE_ID + "=" + databaseId;
	    	
	    	String[] columns = new String []{KEY_STORE_NAME};
			boolean distinct = true;
	    	cursor = db.query(distinct, DATABASE_STORES_TABLE, columns, where, new String[] {storeName}, null, null, null, null);
	    	
	    	if (cursor != null && cursor.getCount() > 0) 
	    	{
            	result = true;
	    	}
	    	
	    	if (cursor != null) 
	    	{
	            cursor.close();
	    	}
    	}
    	return result;
    }
    
    public boolean databaseExists(String databaseName)
    {
    	boolean result = false;
    	// Exact, case-sensitive match over all list names; blank counts as absent.
    	if(databaseName.trim().length() != 0)
    	{
    		Cursor cursor = null;
	    	
	    	String where = KEY_DATABASE_NAME + "=?";
	    	
	    	String[] columns = new String []{KEY_DATABASE_NAME};
			boolean distinct = true;
	    	cursor = db.query(distinct, DATABASE_ITEM_DATABASES_TABLE, columns, where, new String[] {databaseName}, null, null, null, null);
	    	
	    	if (cursor != null && cursor.getCount() > 0) 
	    	{
            	result = true;
	    	}
	    	
	    	if (cursor != null) 
	    	{
	            cursor.close();
	    	}
    	}
    	return result;
    }
    
    public Cursor getExportDataForTabbedFile() 
    {
        Cursor cursor = null;
        try
        {
        	// The cursor is null if the query throws, after the stack trace is printed, so callers
        	// check for null before reading.
        	cursor = db.rawQuery(dbExportSql, new String[0]);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        return cursor;
    }
    
    /**
     * One row per item and linked store, DISTINCT dropping repeats, with list, category, store and
     * unit names resolved; inner joins leave out items with no store link. Rows are ordered by
     * list name and then item id, so an item's store rows are adjacent, and ITEM_AISLE comes from
     * the link, giving the aisle in that store.
     */
    String dbExportSql = "SELECT distinct TOMARKETITEMDATABASES.DB_NAME, TOMARKETITEMS.ITEM_NAME, TOMARKETCATEGORIES.CATEGORY_NAME, TOMARKETSTORES.STORE_NAME, tomarketitems.item_need_state, TOMARKETITEMS.notes, TOMARKETITEMS.ITEM_COST, TOMARKETITEMS.ITEM_CART_COST, TOMARKETITEMS.ITEM_QUANTITY_FLOAT, TOMARKETITEMS.ITEM_RATING, TOMARKETITEMS.ITEM_BRAND, TOMARKETITEMS.ITEM_REMINDER_DATE, TOMARKETITEMS.ITEM_FREQUENCY, TOMARKETITEMS.ITEM_TAXABLE, TOMARKETITEMS.ITEM_DELETE_WHEN_REMOVED_FROM_CART, TOMARKETSTOREITEMS.ITEM_AISLE, TOMARKETITEMS.ITEM_COUPON, TOMARKETUNITS.UNIT_NAME, TOMARKETITEMS.ITEM_UPC_CODE, TOMARKETITEMS._ID FROM TOMARKETITEMS, TOMARKETCATEGORIES, TOMARKETITEMDATABASES, TOMARKETSTORES, tomarketstoreitems, tomarketunits WHERE TOMARKETITEMS.CATEGORY_ID = TOMARKETCATEGORIES._ID AND TOMARKETITEMS.DATABASE_ID = TOMARKETCATEGORIES.DATABASE_ID and tomarketitems.database_id = tomarketitemdatabases._id and tomarketitems._id = tomarketstoreitems.item_id and tomarketitems.unit_id = tomarketunits._id and tomarketstores._id = tomarketstoreitems.store_id and tomarketstores.database_id = tomarketitems.database_id order by tomarketitemdatabases.db_name, tomarketitems._id, tomarketitems.item_name";
    
    /**
     * SQLiteOpenHelper subclass that creates, upgrades and resets the schema; it keeps the context
     * to read the localized names of the seeded All store and units.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
    	Context context;
		
		DatabaseHelper(Context context) 
		{
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	        this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) 
		{
	        // Creates all seven tables, then seeds a None category and the All store under list id
	        // 0, then the units. Each seed has its own try, so one failed insert skips only that
	        // seed.
	        db.execSQL(DATABASE_ITEMS_CREATE);
	        db.execSQL(DATABASE_CATEGORIES_CREATE);
	        db.execSQL(DATABASE_STORES_CREATE);	        
	        db.execSQL(DATABASE_STORE_ITEMS_CREATE);
	        db.execSQL(DATABASE_ITEM_DATABASES_CREATE);
	        db.execSQL(DATABASE_UNITS_CREATE);
	        db.execSQL(DATABASE_PURCHASE_HISTORY_CREATE);
	        
	        ContentValues initialValues;
	        try
			{
		        initialValues = new ContentValues();
		        initialValues.put(KEY_CATEGORY_NAME, "None");
		        initialValues.put(KEY_CATEGORY_NAME_TOLOWER, "none");
		        initialValues.put(KEY_DATABASE_ID, 0L);//do the default id of zero
		        db.insert(DATABASE_CATEGORIES_TABLE, null, initialValues);
			}
			catch(Exception e)
			{
				
			}
	        
	        try
			{
		        initialValues = new ContentValues();
		        initialValues.put(KEY_STORE_NAME, context.getResources().getString(R.string.key_store_name_all));
		        initialValues.put(KEY_STORE_NAME_TOLOWER, context.getResources().getString(R.string.key_store_name_all));
		        initialValues.put(KEY_DATABASE_ID, 0L);//do the default id of zero
		        db.insert(DATABASE_STORES_TABLE, null, initialValues);
			}
			catch(Exception e)
			{
				
			}
			
	        addUnits(db);
		}
		
		private void addUnits(SQLiteDatabase db)
		{
			try
			{
				// The array length must match the 25 assignments below: one more assignment throws
				// before the insert loop, and the catch then swallows the error with no unit
				// added.
				String[] unitArray = new String[25];
				int counter = 0;
				unitArray[counter++] = context.getResources().getString(R.string.bag);
				unitArray[counter++] = context.getResources().getString(R.string.box);
				unitArray[counter++] = context.getResources().getString(R.string.bottle);
				unitArray[counter++] = context.getResources().getString(R.string.bunch);
				unitArray[counter++] = context.getResources().getString(R.string.can);
				unitArray[counter++] = context.getResources().getString(R.string._case);
				unitArray[counter++] = context.getResources().getString(R.string.cup);
				unitArray[counter++] = context.getResources().getString(R.string.dozen);
		        unitArray[counter++] = context.getResources().getString(R.string.each);
				unitArray[counter++] = context.getResources().getString(R.string.ear);
				unitArray[counter++] = context.getResources().getString(R.string.foot);
		        unitArray[counter++] = context.getResources().getString(R.string.gallon);
				unitArray[counter++] = context.getResources().getString(R.string.inch);
				unitArray[counter++] = context.getResources().getString(R.string.jar);
		        unitArray[counter++] = context.getResources().getString(R.string.lb);
				unitArray[counter++] = context.getResources().getString(R.string.liter);
		        unitArray[counter++] = context.getResources().getString(R.string.loaf);
				unitArray[counter++] = context.getResources().getString(R.string.ounce);
				unitArray[counter++] = context.getResources().getString(R.string._package);
				unitArray[counter++] = context.getResources().getString(R.string.pair);
				unitArray[counter++] = context.getResources().getString(R.string.pint);
				unitArray[counter++] = context.getResources().getString(R.string.pound);
				unitArray[counter++] = context.getResources().getString(R.string.quart);
				unitArray[counter++] = context.getResources().getString(R.string.roll);
				unitArray[counter++] = context.getResources().getString(R.string.yard);
				
				for(int i = 0; i < unitArray.length; i++)
				{
					ContentValues initialValues;
					
					initialValues = new ContentValues();
				    initialValues.put(KEY_UNIT_NAME, unitArray[i]);
				    // The lower-cased copy is what getAllUnits sorts on.
				    initialValues.put(KEY_UNIT_NAME_TOLOWER, unitArray[i].toLowerCase());
				         
				    db.insert(DATABASE_UNITS_TABLE, null, initialValues);
				}
			}
			catch(Exception e)
			{
				
			}
		}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
	                + newVersion + ", which will upgrade DB tables to new version.");
		
		// The same two steps run for every version jump: create the purchase history table, then
		// add ITEM_COST to ToMarketStoreItems. If either already exists SQLite raises an error,
		// which is logged and skipped, and no table is dropped.
		try
		{
			db.execSQL(DATABASE_PURCHASE_HISTORY_CREATE);
		}
		catch(Exception e)
		{
			Log.w(TAG, "Failed creating purchase history table " + e.toString());
		}
	     
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will upgrade DB tables to new version.");
		
		try
		{
			String SQL_ALTER_SHOPPING_ITEM = "ALTER TABLE ToMarketStoreItems ADD COLUMN ITEM_COST float not null default 0.0";
			db.execSQL(SQL_ALTER_SHOPPING_ITEM);
		}
		catch(Exception e)
		{
			Log.w(TAG, "Failed altering stores table " + e.toString());
		}
	}
	
	public void resetDB(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
		
		// Every table, history included, is dropped and then rebuilt and reseeded through
		// onCreate, so all lists and items are lost.
		db.execSQL("DROP TABLE IF EXISTS ToMarketItems;");
		db.execSQL("DROP TABLE IF EXISTS ToMarketCategories;");
		db.execSQL("DROP TABLE IF EXISTS ToMarketStores;");
		db.execSQL("DROP TABLE IF EXISTS ToMarketStoreItems;");
		db.execSQL("DROP TABLE IF EXISTS ToMarketItemDatabases;");
		db.execSQL("DROP TABLE IF EXISTS ToMarketUnits;");
		db.execSQL("DROP TABLE IF EXISTS ToMarketPurchaseHistory;");
		
		onCreate(db);
	}
    }     
	    
	public long addItemIfUnique(String itemName, long categoryId, String notes, float cost, float rating, String brand, Date reminderDate, long frequency, boolean taxable, boolean deleteWhenRemovedFromCart, boolean coupon, long unitId, long upcCode)
	{
		// Inserts only when no item in any list has exactly this name; otherwise -1. The item
		// joins the open list and is linked to its All store; unlike addItem it takes the reminder
		// as a Date stored in milliseconds and runs without its own transaction.
		long addedItemRowId = -1;
        //If we don't already have this item, then add to database.
        if(itemExists(itemName) == false)
        {
	    	ContentValues initialValues = new ContentValues();
        	
	    	initialValues.put(KEY_ITEM_NAME, itemName);
	        
	        initialValues.put(KEY_CATEGORY_ID, categoryId);
	        initialValues.put(KEY_ITEM_NAME_TOLOWER, itemName.toLowerCase());
	        initialValues.put(KEY_ITEM_NOTES, notes);
	        initialValues.put(KEY_ITEM_NEED_STATE, NeedState.NORMAL.ordinal());
	        initialValues.put(KEY_DATABASE_ID, getOpenDatabase());
	        initialValues.put(KEY_ITEM_COST, cost);
	        initialValues.put(KEY_ITEM_CART_COST, 0.0f);
	        initialValues.put(KEY_ITEM_QUANTITY_FLOAT, 0.0f);
	        initialValues.put(KEY_ITEM_RATING, rating);
	        initialValues.put(KEY_ITEM_BRAND, brand);
	        initialValues.put(KEY_ITEM_REMINDER_DATE, reminderDate.getTime());
	        initialValues.put(KEY_ITEM_FREQUENCY, frequency);
	        int taxInt = 0;
	        if(taxable == true)
	        {
	        	taxInt = 1;
	        }
	        initialValues.put(KEY_ITEM_TAXABLE, taxInt);
	        
	        int deleteInt = 0;
	        if(deleteWhenRemovedFromCart == true)
	        {
	        	deleteInt = 1;
	        }
	        initialValues.put(KEY_ITEM_DELETE_WHEN_REMOVED_FROM_CART, deleteInt);
	        initialValues.put(KEY_ITEM_AISLE, "");
	        int couponInt = 0;
	        if(coupon == true)
	        {
	        	couponInt = 1;
	        }
	        initialValues.put(KEY_ITEM_COUPON, couponInt);
	        initialValues.put(KEY_UNIT_ID, unitId);
	        
	        initialValues.put(KEY_ITEM_UPC_CODE, upcCode);
	        
	        addedItemRowId = db.insert(DATABASE_ITEMS_TABLE, null, initialValues);
	        
	        // A failed insert gives -1, which addStoreToItem rejects, so no link is made for it.
	        addStoreToItem(addedItemRowId, getStoreAllId());
        }
       
        return addedItemRowId;
	}
	
	//---insert an item into the database---
    public long addItem(String itemName, long categoryId, String notes, float cost, float rating, String brand, Long reminderDate, long frequency, boolean taxable, boolean deleteWhenRemovedFromCart, boolean coupon, long unitId, long upcCode)    	     
    {
    	// The insert and the All-store link share one transaction. reminderDate must not be null,
    	// since its column is declared not null.
    	db.beginTransaction();

    	long addedItemRowId = -1;
    	ContentValues initialValues = new ContentValues();
        
        initialValues.put(KEY_ITEM_NAME, itemName);
        
        initialValues.put(KEY_CATEGORY_ID, categoryId);
        initialValues.put(KEY_ITEM_NAME_TOLOWER, itemName.toLowerCase());
        initialValues.put(KEY_ITEM_NOTES, notes);
        initialValues.put(KEY_ITEM_NEED_STATE, NeedState.NORMAL.ordinal());
        initialValues.put(KEY_DATABASE_ID, getOpenDatabase());
        initialValues.put(KEY_ITEM_COST, cost);
     	initialValues.put(KEY_ITEM_CART_COST, 0.0f);
     	initialValues.put(KEY_ITEM_QUANTITY_FLOAT, 0.0f);
     	initialValues.put(KEY_ITEM_RATING, rating);	     		
     	initialValues.put(KEY_ITEM_BRAND, brand);
     	initialValues.put(KEY_ITEM_REMINDER_DATE, reminderDate);
     	initialValues.put(KEY_ITEM_FREQUENCY, frequency);
     	
     	int taxInt = 0;
     	if(taxable == true)
     	{
     		taxInt = 1;
     	}
     	initialValues.put(KEY_ITEM_TAXABLE, taxInt);
     	
     	int deleteInt = 0;
     	if(deleteWhenRemovedFromCart == true)
     	{
     		deleteInt = 1;
     	}
     	initialValues.put(KEY_ITEM_DELETE_WHEN_REMOVED_FROM_CART, deleteInt);
     	
     	initialValues.put(KEY_ITEM_AISLE, "");
     	
     	int couponInt = 0;
     	if(coupon == true)
     	{
     		couponInt = 1;
     	}
     	initialValues.put(KEY_ITEM_COUPON, couponInt);
     	initialValues.put(KEY_UNIT_ID, unitId);
     	initialValues.put(KEY_ITEM_UPC_CODE, upcCode);
     	
        addedItemRowId = db.insert(DATABASE_ITEMS_TABLE, null, initialValues);
        
        // getStoreAllId reads the open list, so the item is linked to the All store of whichever
        // list is open.
        addStoreToItem(addedItemRowId, getStoreAllId());
        db.setTransactionSuccessful();
        db.endTransaction();
        return addedItemRowId;
    }  
    
    //---insert an item into the database---
    public long addItem(String itemName, long categoryId, String notes, Long databaseId, float cost, float rating, String brand, Date reminderDate, long frequency, boolean taxable, boolean deleteWhenRemovedFromCart, boolean coupon, long unitId, long upcCode)    	     
    {
    	// Puts the item in databaseId instead of the open list, takes the reminder as a Date, and
    	// runs without a transaction of its own.
    	long addedItemRowId = -1;
    	
    	ContentValues initialValues = new ContentValues();
        
        initialValues.put(KEY_ITEM_NAME, itemName);
        
        initialValues.put(KEY_CATEGORY_ID, categoryId);
        initialValues.put(KEY_ITEM_NAME_TOLOWER, itemName.toLowerCase());
        initialValues.put(KEY_ITEM_NOTES, notes);
        initialValues.put(KEY_ITEM_NEED_STATE, NeedState.NORMAL.ordinal());
        initialValues.put(KEY_DATABASE_ID, databaseId);
        initialValues.put(KEY_ITEM_COST, cost);
     	initialValues.put(KEY_ITEM_CART_COST, 0.0f);
     	initialValues.put(KEY_ITEM_QUANTITY_FLOAT, 0.0f);
     	initialValues.put(KEY_ITEM_RATING, rating);	     		
     	initialValues.put(KEY_ITEM_BRAND, brand);
     	initialValues.put(KEY_ITEM_REMINDER_DATE, reminderDate.getTime());
     	initialValues.put(KEY_ITEM_FREQUENCY, frequency);
     	
     	int taxInt = 0;
     	if(taxable == true)
     	{
     		taxInt = 1;
     	}
     	initialValues.put(KEY_ITEM_TAXABLE, taxInt);
     	
     	int deleteInt = 0;
     	if(deleteWhenRemovedFromCart == true)
     	{
     		deleteInt = 1;
     	}
     	initialValues.put(KEY_ITEM_DELETE_WHEN_REMOVED_FROM_CART, deleteInt);
     	
     	initialValues.put(KEY_ITEM_AISLE, "");
     	
     	int couponInt = 0;
     	if(coupon == true)
     	{
     		couponInt = 1;
     	}
     	initialValues.put(KEY_ITEM_COUPON, couponInt);
     	initialValues.put(KEY_UNIT_ID, unitId);
     	initialValues.put(KEY_ITEM_UPC_CODE, upcCode);
        
     	addedItemRowId = db.insert(DATABASE_ITEMS_TABLE, null, initialValues);
        
        addStoreToItem(addedItemRowId, getStoreAllId());
        
        return addedItemRowId;
    }  
    
    public long getStoreAllId()
    {
    	// -1 when the open list has no All store.
    	return getStoreId(ctx.getResources().getString(R.string.key_store_name_all), getOpenDatabase());
    }
    
    //---insert a purchase record into the database---
    public long addPurchaseHistory(long itemId, String storeName, float purchasePrice, float itemQuantity)    	     
    {
    	// Records into the open list, dated now.
    	return addPurchaseHistory(itemId, storeName, purchasePrice, itemQuantity, getOpenDatabase());
    } 
    
  //---insert a purchase record dated now into the database---
    public long addPurchaseHistory(long itemId, String storeName, float purchasePrice, float itemQuantity, long databaseId)    	     
    {
    	return addPurchaseHistoryWithDate(itemId, storeName, purchasePrice, itemQuantity, databaseId, new Date());
    }
    
    
    //---insert a purchase record into the database---
    public long addPurchaseHistoryWithDate(long itemId, String storeName, float purchasePrice, float itemQuantity, long databaseId, Date date)    	     
    {
    	long addedItemRowId = -1;
    	ContentValues initialValues = new ContentValues();
        
        initialValues.put(KEY_STORE_NAME, storeName);        
        initialValues.put(KEY_ITEM_ID, itemId);
        initialValues.put(KEY_PURCHASE_PRICE, purchasePrice);
        initialValues.put(KEY_ITEM_QUANTITY_FLOAT, itemQuantity);
        // Stored as epoch milliseconds; getPurchaseHistory sorts on this value, newest first.
        initialValues.put(KEY_PURCHASE_DATE, date.getTime());
        
        initialValues.put(KEY_DATABASE_ID, databaseId);
        
        addedItemRowId = db.insert(DATABASE_PURCHASE_HISTORY_TABLE, null, initialValues);
        
        return addedItemRowId;
    }
    
    public void addDefaultDBEntries()
    {
    	// Sample data goes into the list named exactly Default List, which is opened first; if no
    	// list has that name the open id becomes -1.
    	setOpenDatabase(getDatabaseId("Default List"));
	    // One outer transaction wraps all inserts, and the transactions begun by helpers such as
	    // addOrUpdateStoreAisleForItem nest inside it.
	    db.beginTransaction();
	    
	    // addCategory returns the existing id for a name already present, so running this twice
	    // adds no duplicate categories; the *CategoryId aliases reuse these few ids.
	    long fruitCategoryId = addCategory("Fruits and Veggies");
	    long carrotCategoryId = fruitCategoryId;
	    long bananaCategoryId = fruitCategoryId;
	    long orangeCategoryId = fruitCategoryId;
	    
	    addCategory("Bread");
	    long dairyCategoryId = addCategory("Dairy");
	    long cheeseAmericanCategoryId = dairyCategoryId;
	    long cheeseCheddarCategoryId = dairyCategoryId;
	    long cheeseSwissCategoryId = dairyCategoryId;
	    long yogurtCategoryId = dairyCategoryId;
	    long eggCategoryId = dairyCategoryId;
	    
	    long cannedGoodsCategoryId = addCategory("Canned Goods");
	    long cornCreamedCategoryId = cannedGoodsCategoryId;
	    
	    long householdCategoryId = addCategory("Household");
	    long clothesCategoryId = addCategory("Clothing");
	    long shoesCategoryId = clothesCategoryId;
	    long drinksCategoryId = addCategory("Drinks");
	    long waterCategoryId = drinksCategoryId;
	    addCategory("Meat");
	    
	    // Units are looked up by these literal names; a name not among the units, which are seeded
	    // from localized strings, gives -1.
	    long eachId = getUnitId("each");
	    long milkUnitId = eachId;
	    long bananaUnitId = eachId;
	    long orangeUnitId = eachId;
	    long appleUnitId = eachId;
	    
	    long dietCokeUnitId = getUnitId("case");
	    long gallonUnitId = getUnitId("gallon");
	    long carrotUnitId = getUnitId("bunch");
	    long shoesUnitId = getUnitId("pair");
	    long eggUnitId = getUnitId("dozen");
	    long paperTowelsUnitId = getUnitId("roll");
	    long cornCreamedUnitId = getUnitId("can");
	    
	    ///////////////
	    //Stores
	    ///////////////
	    long walMartStoreId = addStore("Wal-Mart");
	    // addStore returns the existing id when the open list already has a store of that name.
	    long targetStoreId = addStore("Target");
	    long searsStoreId = addStore("Sears");
	    long macysStoreId = addStore("Macy's");
	    long groceryStoreId = addStore("Grocery");
	    long clothingStoreId = addStore("Clothing");
	    
	    // A Date of 0 stores reminder 0, which means no reminder.
	    Date reminderDate = new Date(0);
	    // addItemIfUnique gives -1 for a name already used in any list, and addStoreToItem then
	    // inserts nothing for that item.
	    long cokeItemId = addItemIfUnique("Diet Coke", drinksCategoryId, "cans", 1.25f, 5.0f, "CocaCola", reminderDate, 0, false, false, false, dietCokeUnitId, 0);
	    //Select a store or two to visit
	    addStoreToItem(cokeItemId, walMartStoreId);
	    addStoreToItem(cokeItemId, targetStoreId);
	    addStoreToItem(cokeItemId, groceryStoreId);
	    // Aisles are set only for some stores; the rest keep the empty aisle from addStoreToItem.
	    // Each call here finds the link just made and updates its aisle rather than inserting a
	    // second link.
	    addOrUpdateStoreAisleForItem(cokeItemId, walMartStoreId, "Aisle 3");
	    addOrUpdateStoreAisleForItem(cokeItemId, targetStoreId, "Aisle 4");
	    addOrUpdateStoreAisleForItem(cokeItemId, groceryStoreId, "Aisle 5");
	    
	    //Coffee, Ground
	    long coffeeItemId = addItemIfUnique("Coffee, Ground", waterCategoryId, "", 1.25f, 5.0f, "Starbucks Sumatra", new Date(0), 0, false, false, false, eachId, 0);
	    //Select a store or two to visit
	    addStoreToItem(coffeeItemId, walMartStoreId);
	    addStoreToItem(coffeeItemId, targetStoreId);
	    addStoreToItem(coffeeItemId, groceryStoreId);
	    addOrUpdateStoreAisleForItem(coffeeItemId, walMartStoreId, "Aisle 3");
	    addOrUpdateStoreAisleForItem(coffeeItemId, targetStoreId, "Aisle 4");
	    addOrUpdateStoreAisleForItem(coffeeItemId, groceryStoreId, "Aisle 5");
	    
	    long milkItemId = addItemIfUnique("Milk", dairyCategoryId, "Genus: Plywood", 1.25f, 3.5f, "Sinton", new Date(0), 0, false, false, true, gallonUnitId, 0);
	    //Select a store or two to visit
	    addStoreToItem(milkItemId, walMartStoreId);
	    addStoreToItem(milkItemId, targetStoreId);
	    addStoreToItem(milkItemId, groceryStoreId);
	    addOrUpdateStoreAisleForItem(milkItemId, walMartStoreId, "Dairy Aisle");
	   
	    long applesItemId = addItemIfUnique("Apples", fruitCategoryId, "", 1.25f, 2.0f, "", new Date(0), 0, false, false, false, appleUnitId, 0);
	    addStoreToItem(applesItemId, walMartStoreId);
	    addStoreToItem(applesItemId, targetStoreId);
	    addStoreToItem(applesItemId, groceryStoreId);
	    addOrUpdateStoreAisleForItem(applesItemId, walMartStoreId, "Aisle 9");
	    
	    long orangesItemId = addItemIfUnique("Oranges", orangeCategoryId, "", 1.25f, 2.0f, "", new Date(0), 0, false, false, false, orangeUnitId, 0);
	    addStoreToItem(orangesItemId, walMartStoreId);
	    addStoreToItem(orangesItemId, targetStoreId);
	    addStoreToItem(orangesItemId, groceryStoreId);
	    addOrUpdateStoreAisleForItem(orangesItemId, walMartStoreId, "Aisle 9");
	    
	    long bananaItemId = addItemIfUnique("Bananas", bananaCategoryId, "", 1.25f, 2.0f, "", new Date(0), 0, false, false, false, bananaUnitId, 0);
	    addStoreToItem(bananaItemId, walMartStoreId);
	    addStoreToItem(bananaItemId, targetStoreId);
	    addStoreToItem(bananaItemId, groceryStoreId);
	    addOrUpdateStoreAisleForItem(bananaItemId, walMartStoreId, "Aisle 9");
	    
	    long carrotsItemId = addItemIfUnique("Carrots", carrotCategoryId, "You know, the orange things.", 1.25f, 2.4f, "", new Date(0), 0, false, false, true, carrotUnitId, 0);
	    addStoreToItem(carrotsItemId, walMartStoreId);
	    addStoreToItem(carrotsItemId, targetStoreId);
	    addStoreToItem(carrotsItemId, groceryStoreId);
	    addOrUpdateStoreAisleForItem(carrotsItemId, walMartStoreId, "Aisle 9");
	    
	    long lettuceItemId = addItemIfUnique("Lettuce", fruitCategoryId, "", 1.25f, 2.0f, "", new Date(0), 0, false, false, false, eachId, 0);
	    addStoreToItem(lettuceItemId, walMartStoreId);
	    addStoreToItem(lettuceItemId, targetStoreId);
	    addStoreToItem(lettuceItemId, groceryStoreId);
	    addOrUpdateStoreAisleForItem(lettuceItemId, walMartStoreId, "Aisle 9");	    
	    
	    long beerItemId = addItemIfUnique("Beer", drinksCategoryId, "More hops...", 1.25f, 5.0f, "New Belgium", new Date(0), 0, false, false, false, dietCokeUnitId, 0);
	    //Select a store or two to visit
	    addStoreToItem(beerItemId, walMartStoreId);
	    addStoreToItem(beerItemId, groceryStoreId);
	    addOrUpdateStoreAisleForItem(beerItemId, walMartStoreId, "Aisle 7");
	    
	    long shoesItemId = addItemIfUnique("Shoes", shoesCategoryId, "get the wide", 1.25f, 4.0f, "CocaCola", new Date(0), 0, false, false, false, shoesUnitId, 0);
	    addStoreToItem(shoesItemId, searsStoreId);
	    addStoreToItem(shoesItemId, macysStoreId);
	    addStoreToItem(shoesItemId, walMartStoreId);
	    addStoreToItem(shoesItemId, targetStoreId);
	    addStoreToItem(shoesItemId, clothingStoreId);
	    
	    long eggsItemId = addItemIfUnique("Eggs", eggCategoryId, "", 1.25f, 4.0f, "CocaCola", new Date(0), 0, false, false, true, eggUnitId, 0);
	    addStoreToItem(eggsItemId, walMartStoreId);
	    addStoreToItem(eggsItemId, targetStoreId);
	    addStoreToItem(eggsItemId, groceryStoreId);
	    addOrUpdateStoreAisleForItem(eggsItemId, walMartStoreId, "Dairy Aisle");
	    
	    long yogurtItemId = addItemIfUnique("Yogurt", yogurtCategoryId, "Greek yogurt", 1.25f, 1.0f, "", new Date(0), 0, false, false, false, milkUnitId, 0);
	    addStoreToItem(yogurtItemId, walMartStoreId);
	    addStoreToItem(yogurtItemId, targetStoreId);
	    addStoreToItem(yogurtItemId, groceryStoreId);
	    addOrUpdateStoreAisleForItem(yogurtItemId, walMartStoreId, "Dairy Aisle");
	    
	    long cheeseSwissItemId = addItemIfUnique("Cheese, Swiss", cheeseSwissCategoryId, "", 1.25f, 1.0f, "", new Date(0), 0, false, false, false, milkUnitId, 0);
	    addStoreToItem(cheeseSwissItemId, walMartStoreId);
	    addStoreToItem(cheeseSwissItemId, targetStoreId);
	    addStoreToItem(cheeseSwissItemId, groceryStoreId);
	    addOrUpdateStoreAisleForItem(cheeseSwissItemId, walMartStoreId, "Dairy Aisle");
	    
	    long cheeseCheddarItemId = addItemIfUnique("Cheese, Cheddar", cheeseCheddarCategoryId, "", 1.25f, 1.0f, "Tillamook", new Date(0), 0, false, false, false, milkUnitId, 0);
	    addStoreToItem(cheeseCheddarItemId, walMartStoreId);
	    addStoreToItem(cheeseCheddarItemId, targetStoreId);
	    addStoreToItem(cheeseCheddarItemId, groceryStoreId);
	    addOrUpdateStoreAisleForItem(cheeseCheddarItemId, walMartStoreId, "Dairy Aisle");
	    
	    long cheeseAmericanItemId = addItemIfUnique("Cheese, American", cheeseAmericanCategoryId, "", 1.25f, 1.0f, "", new Date(0), 0, false, false, false, eachId, 0);
	    addStoreToItem(cheeseAmericanItemId, walMartStoreId);
	    addStoreToItem(cheeseAmericanItemId, targetStoreId);
	    addStoreToItem(cheeseAmericanItemId, groceryStoreId);
	    addOrUpdateStoreAisleForItem(cheeseAmericanItemId, walMartStoreId, "Dairy Aisle");
	    
	    long iceCreamItemId = addItemIfUnique("Ice Cream", dairyCategoryId, "chocolate", 1.25f, 5.0f, "Ben and Jerry", new Date(0), 0, false, false, false, gallonUnitId, 0);
	    addStoreToItem(iceCreamItemId, walMartStoreId);
	    addStoreToItem(iceCreamItemId, targetStoreId);
	    addStoreToItem(iceCreamItemId, groceryStoreId);
	    addOrUpdateStoreAisleForItem(iceCreamItemId, walMartStoreId, "Aisle 11");

	    long socksItemId = addItemIfUnique("Socks", clothesCategoryId, "Tube socks are best.", 1.25f, 3.0f, "", new Date(0), 0, false, false, false, shoesUnitId, 0);
	    addStoreToItem(socksItemId, searsStoreId);
	    addStoreToItem(socksItemId, macysStoreId);
	    addStoreToItem(socksItemId, walMartStoreId);
	    addStoreToItem(socksItemId, targetStoreId);
	    addStoreToItem(socksItemId, clothingStoreId);
	    
	    long paperTowelsItemId = addItemIfUnique("Paper Towels", householdCategoryId, "", 1.25f, 4.0f, "Brawny", new Date(0), 0, false, false, false, paperTowelsUnitId, 0);
	    addStoreToItem(paperTowelsItemId, walMartStoreId);
	    addStoreToItem(paperTowelsItemId, targetStoreId);
	    addStoreToItem(paperTowelsItemId, groceryStoreId);
	    addOrUpdateStoreAisleForItem(paperTowelsItemId, walMartStoreId, "Aisle 8");
	    
	    long cornCreamedItemId = addItemIfUnique("Corn, Creamed", cornCreamedCategoryId, "", 1.25f, 4.0f, "Green Giant", new Date(0), 0, false, false, false, cornCreamedUnitId, 0);
	    addStoreToItem(cornCreamedItemId, walMartStoreId);
	    addStoreToItem(cornCreamedItemId, targetStoreId);
	    addStoreToItem(cornCreamedItemId, groceryStoreId);
	    addOrUpdateStoreAisleForItem(cornCreamedItemId, walMartStoreId, "Aisle 6");
	    
	    long cornNibletsItemId = addItemIfUnique("Corn, Niblets", cannedGoodsCategoryId, "", 1.25f, 4.0f, "", new Date(0), 0, false, false, false, cornCreamedUnitId, 0);
	    addStoreToItem(cornNibletsItemId, walMartStoreId);
	    addStoreToItem(cornNibletsItemId, targetStoreId);
	    addStoreToItem(cornNibletsItemId, groceryStoreId);
	    addOrUpdateStoreAisleForItem(cornNibletsItemId, walMartStoreId, "Aisle 6");
	    
	    // Marking success commits everything at once, including the nested helper transactions.
	    db.setTransactionSuccessful();
        db.endTransaction();
    }
}
