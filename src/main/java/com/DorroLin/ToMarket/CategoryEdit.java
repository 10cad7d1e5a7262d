/*
 * An activity for adding, renaming and deleting shopping categories. A spinner lists every
 * category except "None" and is refilled in onResume and after each change. Save either adds the
 * typed name or, after Edit was pressed, renames the chosen category by id, then sets the
 * category's id as the result code. With MAINT_MODE the screen stays open after each save for more
 * entries, otherwise it finishes. The ToMarketDal opened in onCreate is closed in onDestroy.
 */
package com.DorroLin.ToMarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.TextKeyListener;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

public class CategoryEdit extends Activity implements ColorPickerDialog.OnColorChangedListener {

	public static int ACTIVITY_GET_COLOR = 100001;

	Context context;

	private ToMarketDal toMarketDal;

	private Spinner itemCategorySpinner;

	private EditText categoryName;

	ColorPickerDialog.OnColorChangedListener onColorChangedListener;

	/**
	 * Id of the category this screen last added; set by saveState only when addCategory returns a
	 * positive id, and a null value selects the add branch.
	 */
	private Long rowId;

	private boolean inEditMode = false;

	private boolean maintMode = false;

	/**
	 * Id captured by the Edit button, -1 while not editing.
	 */
	private long editedCategoryId = -1;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.toMarketDal = new ToMarketDal(this);
		this.toMarketDal.open();
		context = this;
		onColorChangedListener = this;

		// transparent window background
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		setContentView(R.layout.category_edit);
		itemCategorySpinner = (Spinner) findViewById(R.id.categories);
		categoryName = (EditText) findViewById(R.id.category_name);
		Button addCategoryButton = (Button) findViewById(R.id.save_category);
		Button cancelButton = (Button) findViewById(R.id.cancel);
		Button deleteCategoryButton = (Button) findViewById(R.id.delete_category);
		Button editCategoryButton = (Button) findViewById(R.id.edit_category);

		Button chooseColorButton = (Button) findViewById(R.id.choose_category_color);
		// The color chooser is hidden, so its listener below runs only if this visibility changes.
		chooseColorButton.setVisibility(View.GONE);

		this.rowId = (icicle == null) ? null : Long.valueOf(icicle
				.getLong("_id"));
		if (rowId == null) {
			Bundle extras = getIntent().getExtras();
			rowId = extras != null ? extras.getLong("_id") : null;
		}

		// onSaveInstanceState writes only _id, so after a restart this reads false and the
		// intent's MAINT_MODE extra decides.
		this.maintMode = (icicle == null) ? false : icicle
				.getBoolean("MAINT_MODE");
		if (!this.maintMode) {
			Bundle extras = getIntent().getExtras();
			this.maintMode = extras != null ? extras.getBoolean("MAINT_MODE")
					: false;
		}
		
		populateFields();

		addCategoryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// In maintenance mode a successful save clears the field and reloads the spinner
				// so the new name appears; a failed save (duplicate or empty) also clears and
				// reloads, discarding the typed text.
				if (saveState()) {
					if (!maintMode)
						finish();
					else {
						categoryName.setText("");
						populateFields();
					}
				} else {
					categoryName.setText("");
					populateFields();
				}
			}

		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}

		});
		
		chooseColorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// The picker starts at COLOR_KEY from the default preferences, or white when
				// unset.
				int defaultColorCode = prefs.getInt("COLOR_KEY", Color.WHITE);
				
				new ColorPickerDialog(context, onColorChangedListener,
						defaultColorCode).show();

			}
		});


		deleteCategoryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String category = (String) itemCategorySpinner
						.getSelectedItem();
				if (category == null) return;
				// The id is looked up now, before the prompt, and the delete later uses that id.
				long categoryId = toMarketDal.getCategoryId(category);
				deleteCategoryUsingCancelDialog(categoryId);
			}
		});

		editCategoryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String category = (String) itemCategorySpinner
						.getSelectedItem();
				if (category == null) return;
				categoryName.setText(category);
				makeToast(CategoryEdit.this.getResources().getString(
						R.string.now_editing_category));
				// Keeping the id rather than the name means the rename hits this category even if
				// the spinner selection changes before save.
				setEditMode(true, toMarketDal.getCategoryId(category));
			}
		});// end edit category
		
		
		// Capitalize words in the category name unless disabled in the preferences.
		SharedPreferences settings = getSharedPreferences("ToMarketPrefsFile", MODE_PRIVATE);
		boolean disableAutoCaps = settings.getBoolean("DISABLE_AUTOCAPS", false);
		if (!disableAutoCaps) {
			categoryName.setKeyListener(TextKeyListener.getInstance(false,TextKeyListener.Capitalize.WORDS ));
			categoryName.setFocusable(true);
		}
	}

	private void makeToast(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
			}
		});

	}

	private void populateFields() {
		ArrayList<String> categories = toMarketDal.getAllCategories();

		// List.remove drops only the first "None" entry, matched as a literal string.
		categories.remove("None");

		ArrayAdapter<String> categoryList = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, categories);

		categoryList
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.itemCategorySpinner.setAdapter(categoryList);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (rowId == null) {
			outState.putLong("_id", -1);
		} else {
			outState.putLong("_id", rowId);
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
		if (toMarketDal != null)
		{
			toMarketDal.close();
		}
	}

	private boolean saveState() {

		// The duplicate check runs before the empty check and before any branch, on the untrimmed
		// text.
		if (toMarketDal.categoryExists(categoryName.getText().toString())) {
			makeToast(getResources().getString(
					R.string.category_already_exists));
			return false;
		}
		String newName = categoryName.getText().toString();
		if (newName != null && newName.trim().length() == 0) {
			makeToast("Category name empty.");
			return false;
		}

		// Adds when not editing; the new id becomes rowId only if addCategory returned a positive
		// value.
		if (rowId == null && !inEditMode) {
			long id = toMarketDal.addCategory(newName);
			if (id > 0) {
				rowId = id;
			}
		} else if (!inEditMode && !toMarketDal.categoryExists(newName)) {
			long id = toMarketDal.addCategory(newName);
			if (id > 0) {
				rowId = id;
			}
		} else if (inEditMode) {
			// The rename targets the id captured when Edit was pressed, not rowId. The next save
			// adds again.
			toMarketDal.updateCategory(editedCategoryId, newName);
			setEditMode(false, -1);
		} else {
			toMarketDal.updateCategory(rowId, newName);
		}

		// The result code is the saved category's id cast to int: a category stored with id 7
		// finishes with result 7. If the lookup throws, -1 is sent, which is also the value of
		// RESULT_OK that cancel sends.
		long newId = -1;
		if (newName.trim().length() > 0)
			try {
				newId = toMarketDal.getCategoryId(newName);
			} catch (Exception e) {}
		
		int res = (int)newId;
		setResult(res);

		return true;
	}

	@Override
	public void colorChanged(int color) {
	}

	private void setEditMode(boolean mode, long editedCategory) {

		this.inEditMode = mode;
		this.editedCategoryId = editedCategory;
	}

	// Helper methods

	private void deleteCategoryUsingCancelDialog(final long id) {
		// Confirming deletes by id and reloads the spinner; Cancel only closes the prompt.
		new AlertDialog.Builder(this).setMessage(
				getResources().getString(R.string.delete_category_prompt))
				.setNegativeButton(R.string.alert_dialog_cancel, null)
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								toMarketDal.deleteCategory(id);
								populateFields();
							}
						}).show();
	}
}
