/*
 * Binds the rows of a shopping-item list to a database cursor, building each row view on demand.
 * For every position, getView moves the shared cursor to that row, reuses or inflates the row
 * layout through a ViewHolder stored in the view's tag, and applies colors and widths from static
 * ToMarket values. It then shows or hides cost, quantity and extra-info sections according to
 * SharedPreferences and the current tab. It asks a freshly opened ToMarketDal for the best
 * per-store price, and finally hands the filled holder to toMarket.setButtonState. Because
 * getItemId and getView both reposition the one cursor, every read must follow its own
 * moveToPosition call.
 */
package com.DorroLin.ToMarket;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Date;

/**
 * Row data is read from the cursor by fixed column index (0 id, 1 name, 3 need state, 4 note, 5
 * and 6 costs, 7 quantity, 8 name color flag, 9 rating) and, for the remaining fields, by column
 * name.
 */
public class ItemListAdapter extends BaseAdapter {

    /**
     * Supplies the preferences file, the tab host whose current tab picks the cost layout, and
     * setButtonState, which finishes each row.
     */
    ToMarket toMarket;
    Context context;
    /**
     * Shared cursor: getItemId and getView both move its position, so no code may assume it still
     * points at a given row between calls.
     */
    Cursor itemCursor;
    private LayoutInflater mInflater;
    /**
     * The 100 default is never read, because getView overwrites it from ToMarket.GetScreenWidth()
     * before any width is computed.
     */
    private int screenWidth = 100;

    SharedPreferences settings;

    public ItemListAdapter(Context context, Cursor c, ToMarket toMarket) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.itemCursor = c;
        this.toMarket = toMarket;
        // Every preference lookup in getView goes through this handle except the all-store
        // best-price check, which reads ToMarket.settings.
        settings = toMarket.getSharedPreferences("ToMarketPrefsFile", Context.MODE_PRIVATE);
    }

    /**
     * The list has exactly as many rows as the cursor; an empty cursor yields an empty list.
     */
    public int getCount() {
        return itemCursor.getCount();
    }

    /**
     * Returns the position itself, boxed, rather than any row data.
     */
    public Object getItem(int position) {
        return position;
    }

    /**
     * Side effect: leaves the shared cursor on this position and returns its column 0 id.
     */
    public long getItemId(int position) {
        itemCursor.moveToPosition(position);
        return itemCursor.getLong(0);
    }

    /**
     * Builds the row for one position in a fixed order: reset colors, fill text, hide every
     * optional section, then re-show only the sections that are enabled and have data. This order
     * matters because recycled views keep whatever state an earlier row left on them.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        // There is an occasional crash of StaleDataException in getting
        // the data. So, we will call requery() and get the data one more time
        ViewHolder holder;
        // A DAL is opened for each call, and the finally block closes it on every path, including
        // the stale-data retry, which opens its own.
        ToMarketDal toMarketDal = new ToMarketDal(context);
        // Opened before the try so that the finally block can always close it, whether the row
        // binds normally or goes through the stale-data retry.
        toMarketDal.open();
        try {

            itemCursor.moveToPosition(position);
            long itemId = itemCursor.getLong(0);

            // A null convertView means no recycled row is available, so the layout is inflated and
            // its child views are looked up once.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_row, null);

                // Creates a ViewHolder and store references to the child views
                holder = new ViewHolder();
                holder.itemNameTextView = (TextView) convertView.findViewById(R.id.item_text);
                holder.itemCategoryTextView = (TextView) convertView.findViewById(R.id.item_category_text);
                holder.itemCostTextView = (TextView) convertView.findViewById(R.id.item_cost_text);
                holder.itemRatingBar = (RatingBar) convertView.findViewById(R.id.item_view_ratingbar);
                holder.itemNoteTextView = (TextView) convertView.findViewById(R.id.item_note_textview);
                holder.itemAisleTextView = (TextView) convertView.findViewById(R.id.item_aisle_textview);
                holder.itemBrandTextView = (TextView) convertView.findViewById(R.id.item_brand_textview);
                holder.itemReminderDateTextView = (TextView) convertView.findViewById(R.id.item_reminder_textview);
                holder.itemBestCostTextView = (TextView) convertView.findViewById(R.id.item_best_cost_textview);
                holder.checkButton = (Button) convertView.findViewById(R.id.check_button);
                holder.aisleButton = (Button) convertView.findViewById(R.id.aisle_button);
                holder.costButton = (Button) convertView.findViewById(R.id.cost_button);

                // Storing the holder in the tag lets later recycled calls skip every findViewById
                // lookup.
                convertView.setTag(holder);
            }
            else {
                // Get the ViewHolder back to get fast access to the child views.
                holder = (ViewHolder) convertView.getTag();
            }

            // Colors are set again on every call because a recycled row may still carry the red
            // name or red best-price text from the item it showed before.
            convertView.setBackgroundColor(ToMarket.backgroundColor);
            holder.itemNameTextView.setTextColor(ToMarket.foregroundColor);
            holder.itemCategoryTextView.setTextColor(ToMarket.foregroundColor);
            holder.itemRatingBar.setBackgroundColor(ToMarket.backgroundColor);
            holder.itemCostTextView.setTextColor(ToMarket.foregroundColor);
            holder.itemNoteTextView.setTextColor(ToMarket.foregroundColor);
            holder.itemAisleTextView.setTextColor(ToMarket.foregroundColor);
            holder.itemBrandTextView.setTextColor(ToMarket.foregroundColor);
            holder.itemBestCostTextView.setTextColor(ToMarket.foregroundColor);

            holder.itemId = itemId;

            // Bind the data efficiently with the holder.
            holder.itemNameTextView.setText(itemCursor.getString(1));
            // This must run after the foreground color is applied above, or the red would be
            // overwritten; a column 8 value of 1 marks the name red.
            if (itemCursor.getInt(8) == 1)
                holder.itemNameTextView.setTextColor(Color.RED);
            // Example: with the aisle button disabled in landscape the factor is 0.57 + 0.1 =
            // 0.67, so a 480-pixel width gives (int)(0.67 * 480) = 321; in portrait with the
            // button enabled it gives (int)(0.52 * 480) = 249.
            float widthFactor = settings.getBoolean("DISABLE_AISLE_BUTTON_IN_LIST", false) ? 0.57f : 0.52f;
            if (ToMarket.IsLandscape())
                widthFactor += 0.1f;
            screenWidth = ToMarket.GetScreenWidth();
            holder.itemNameTextView.setWidth((int)(widthFactor * screenWidth));
            // Each secondary text view gets a quarter of the width, 120 pixels on a 480-pixel
            // screen.
            holder.itemCategoryTextView.setWidth((int)(0.25f * screenWidth));
            holder.itemCostTextView.setWidth((int)(0.25f * screenWidth));
            holder.itemAisleTextView.setWidth((int)(0.25f * screenWidth));
            holder.itemNoteTextView.setWidth((int)(0.25f * screenWidth));
            holder.itemBrandTextView.setWidth((int)(0.25f * screenWidth));
            holder.itemReminderDateTextView.setWidth((int)(0.25f * screenWidth));
            holder.itemBestCostTextView.setWidth((int)(0.25f * screenWidth));

            // If the preference SHOW_ITEM_COST is true, the cost is taken from column 5, else from column 6
            float costValueToCompare = itemCursor.getFloat(6);
            if (settings.getBoolean("SHOW_ITEM_COST", false)) {
                costValueToCompare = itemCursor.getFloat(5);
            }
            // show quantity and cost if the current tab is 2 (in cart)
            if (toMarket.getTabs().getCurrentTab() == 2 && !settings.getBoolean("DISABLE_ALL_COST", false)) {
                // Update the UI to display stuff related to cost when the item
                // is
                // in "cart" category
                holder.itemRatingBar.setVisibility(View.GONE);
                holder.itemAisleTextView.setVisibility(View.GONE);
                holder.itemNoteTextView.setVisibility(View.GONE);
                holder.itemCostTextView.setVisibility(View.VISIBLE);
                holder.itemCostTextView.setText(Utils.formatQuantity(itemCursor.getFloat(7)) + "@ "
                        + Utils.formatCurrency(costValueToCompare, settings));
            }
            else if (toMarket.getTabs().getCurrentTab() == 1
                    && settings.getBoolean("ENABLE_NEED_QUANTITY_ACTION", true)) {
                // Update the UI to display stuff related to NEED quantity when
                // the
                // item is
                // in "need" category
                holder.itemRatingBar.setVisibility(View.GONE);
                holder.itemAisleTextView.setVisibility(View.GONE);
                holder.itemNoteTextView.setVisibility(View.GONE);
                holder.itemCostTextView.setVisibility(View.VISIBLE);
                String unit = itemCursor.getString(itemCursor.getColumnIndex("UNIT_NAME"));
                holder.itemCostTextView.setText(itemCursor.getFloat(7) + " " + unit);
            }
            else {
                // Only the cart and need branches set the cost view to VISIBLE.
                holder.itemCostTextView.setVisibility(View.GONE);
            }

            // Each of these flags being true means the section is shown. The defaults differ per
            // key.
            boolean displayAisleExtraInfo = settings.getBoolean("DISPLAY_AISLE_EXTRA_INFO", true);
            boolean displayBrandExtraInfo = settings.getBoolean("DISPLAY_BRAND_EXTRA_INFO", false);
            boolean displayCategoryExtraInfo = settings.getBoolean("DISPLAY_CATEGORY_EXTRA_INFO", true);
            boolean displayNotesExtraInfo = settings.getBoolean("DISPLAY_NOTES_EXTRA_INFO", false);
            boolean displayRatingExtraInfo = settings.getBoolean("DISPLAY_RATING_EXTRA_INFO", true);

            boolean displayReminderDateExtraInfo = settings.getBoolean("DISPLAY_REMINDER_DATE_EXTRA_INFO", true);
            boolean displayBestPriceExtraInfo = settings.getBoolean("DISPLAY_BEST_PRICE_EXTRA_INFO", false);
            boolean displayPriceChangeButtonExtraInfo = settings.getBoolean("DISPLAY_PRICE_CHANGE_BUTTON_EXTRA_INFO",
                    false);

            boolean displayAisleLabel = settings.getBoolean("DISPLAY_AISLE_LABEL", false);

            // Every optional section starts hidden so that a recycled row never keeps an earlier
            // item's visibility, and each enabled block below turns its own view back on. The cost
            // view is left out of this reset because the tab branches above already decided it.
            holder.itemRatingBar.setVisibility(View.GONE);
            holder.itemAisleTextView.setVisibility(View.GONE);
            holder.itemNoteTextView.setVisibility(View.GONE);
            holder.itemBrandTextView.setVisibility(View.GONE);
            holder.itemCategoryTextView.setVisibility(View.GONE);
            holder.itemReminderDateTextView.setVisibility(View.GONE);
            holder.itemBestCostTextView.setVisibility(View.GONE);
            holder.costButton.setVisibility(View.GONE);

            // The aisle appears only when its value is non-empty, optionally prefixed by the
            // localized label and a colon. Any exception, such as getColumnIndexOrThrow failing on
            // a cursor without ITEM_AISLE, leaves it hidden.
            if (displayAisleExtraInfo) {
                try {
                    if (displayAisleLabel) {
                        holder.itemAisleTextView.setText(context.getResources().getString(R.string.item_aisle) + ":"
                                + itemCursor.getString(itemCursor.getColumnIndexOrThrow("ITEM_AISLE")));
                    }
                    else {
                        holder.itemAisleTextView
                                .setText(itemCursor.getString(itemCursor.getColumnIndexOrThrow("ITEM_AISLE")));
                    }
                    if (itemCursor.getString(itemCursor.getColumnIndexOrThrow("ITEM_AISLE")) != null
                            && itemCursor.getString(itemCursor.getColumnIndexOrThrow("ITEM_AISLE")).length() > 0)
                        holder.itemAisleTextView.setVisibility(View.VISIBLE);
                }
                catch (Exception e) {
                    holder.itemAisleTextView.setVisibility(View.GONE);
                }
            }
            // An empty or null brand leaves the view hidden without updating its text, so stale
            // text on a recycled row is never seen.
            if (displayBrandExtraInfo) {
                if (itemCursor.getString(itemCursor.getColumnIndex("ITEM_BRAND")) != null
                        && itemCursor.getString(itemCursor.getColumnIndex("ITEM_BRAND")).length() > 0) {
                    holder.itemBrandTextView.setText(itemCursor.getString(itemCursor.getColumnIndex("ITEM_BRAND")));
                    holder.itemBrandTextView.setVisibility(View.VISIBLE);
                }
            }
            // Unlike aisle, brand and notes, the category is shown whenever enabled, even if its
            // value is empty.
            if (displayCategoryExtraInfo) {
                holder.itemCategoryTextView.setText(itemCursor.getString(itemCursor.getColumnIndex("CATEGORY_NAME")));
                holder.itemCategoryTextView.setVisibility(View.VISIBLE);
            }
            // The note text is always set, but the view becomes visible only when column 4 holds a
            // non-empty string.
            if (displayNotesExtraInfo) {
                holder.itemNoteTextView.setText(itemCursor.getString(4));
                if (itemCursor.getString(4) != null && itemCursor.getString(4).length() > 0)
                    holder.itemNoteTextView.setVisibility(View.VISIBLE);
            }

            // A stored value of 0 means no reminder, and that row's view stays hidden. Otherwise a
            // date one day ago is earlier than now and turns red, while one a day ahead keeps the
            // foreground color.
            if (displayReminderDateExtraInfo) {
                Date date = new Date();
                long reminderDateInMillis = itemCursor.getLong(itemCursor.getColumnIndex("ITEM_REMINDER_DATE"));
                if (reminderDateInMillis == 0) {
                    holder.itemReminderDateTextView.setVisibility(View.GONE);
                }
                else {
                    holder.itemReminderDateTextView.setVisibility(View.VISIBLE);
                }
                // if the reminder date is in the past then show it in red
                if (reminderDateInMillis < date.getTime()) {
                    holder.itemReminderDateTextView.setTextColor(Color.RED);
                }
                else {
                    holder.itemReminderDateTextView.setTextColor(ToMarket.foregroundColor);
                }
                holder.itemReminderDateTextView.setText(Utils.formatDate(reminderDateInMillis));
            }

            if (displayRatingExtraInfo) {
                holder.itemRatingBar.setRating(itemCursor.getFloat(9));
                holder.itemRatingBar.setVisibility(View.VISIBLE);
            }

            // Column 3 holds a NeedState ordinal; any value other than the NEED or INCART ordinal
            // is treated as NORMAL.
            final int need = itemCursor.getInt(3);
            if (need == NeedState.NEED.ordinal()) {
                holder.needState = NeedState.NEED;
            }
            else if (need == NeedState.INCART.ordinal()) {
                holder.needState = NeedState.INCART;
            }
            else {
                holder.needState = NeedState.NORMAL;
            }

            // The best-price lookup needs both the display preference and per-store pricing, and
            // it queries the DAL once per bound row.
            if (displayBestPriceExtraInfo && settings.getBoolean("ENABLE_PER_STORE_PRICING", false)) {
                // for each item, find the best item and that store
                BestCartCost bestValue = toMarketDal.getBestCartCostForItem(itemCursor.getLong(0), costValueToCompare);
                float bestItemPrice = bestValue.GetBestItemPrice();
                String bestStoreName = bestValue.GetBestStoreName();
                //Compare the best item price with current item price and if it is cheaper at another store, show it
                // only if the another store name in not "unassigned" (which is the default store name for items with no store assigned)
                if ((bestItemPrice > 0 && bestItemPrice < costValueToCompare) || bestItemPrice == 0
                        && settings.getBoolean("ENABLE_SHOW_STORES_WITH_ZERO_BEST_PRICE", false)) {
                    holder.itemBestCostTextView.setText(
                            Utils.formatCurrency(bestItemPrice, settings) + " at " + bestStoreName);
                    // Red needs the cheaper price, a selected store that is not the unassigned
                    // one, and either a store other than "all" or the all-store preference.
                    // Otherwise the text keeps the foreground color set at the top of the method.
                    if (bestItemPrice < costValueToCompare && !ToMarket.getSelectedStore().equals(context.getResources()
                            .getString(R.string.key_store_name_unassigned)) && (!ToMarket.getSelectedStore().equals(context.getResources()
                            .getString(R.string.key_store_name_all)) || ToMarket.settings
                            .getBoolean("ENABLE_USE_ALL_STORE_FOR_BEST_PRICE", false)))
                        holder.itemBestCostTextView.setTextColor(Color.RED);
                    holder.itemBestCostTextView.setVisibility(View.VISIBLE);
                }
            }

            // Show the Per store cost button only if the current shown store is not
            // "unassigned" (which is the default store name for items with no store assigned)
            if (displayPriceChangeButtonExtraInfo && (!ToMarket.getSelectedStore().equals(context.getResources()
                    .getString(R.string.key_store_name_all)) || settings
                    .getBoolean("ENABLE_PRICE_CHANGE_BUTTON_FOR_ALL_STORE", false)) && !ToMarket.getSelectedStore()
                    .equals(context.getResources().getString(R.string.key_store_name_unassigned))) {
                holder.costButton.setText(Utils.formatCurrency(costValueToCompare, settings));
                holder.costButton.setVisibility(View.VISIBLE);
            }
            
            // explicitly turn off the sound effect of the check button
            holder.checkButton.setSoundEffectsEnabled(false);
            // Must run last, because it relies on itemId and needState, which are filled in above.
            toMarket.setButtonState(holder);

        }
        catch (StaleDataException e) {
            // There is an occasional crash of StaleDataException in getting the data.
            // So, we will call requery() and get the data one more time.
            itemCursor.requery();
            itemCursor.moveToPosition(position);
            // The retry repeats the whole binding on the requeried cursor, inflating afresh if
            // convertView was null, and its result becomes this call's result.
            return getView(position, convertView, parent);
        }
        finally {
            toMarketDal.close();
        }

        // Returns the recycled view or the newly inflated one, now bound to this position.
        return convertView;
    }

    /**
     * Per-row cache of child views plus the row's item id and need state. It is public and static
     * so that ToMarket.setButtonState can read the row it is given; getView assigns every field.
     */
    static public class ViewHolder {
        long itemId;
        TextView itemNameTextView;
        TextView itemCategoryTextView;
        TextView itemCostTextView;
        RatingBar itemRatingBar;
        TextView itemNoteTextView;
        TextView itemAisleTextView;
        TextView itemBrandTextView;
        TextView itemReminderDateTextView;
        TextView itemBestCostTextView;
        Button aisleButton;
        Button checkButton;
        Button costButton;
        /**
         * Derived from column 3 on every bind, so it always matches the row currently shown.
         */
        NeedState needState;

    }

}
