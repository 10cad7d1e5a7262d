package com.DorroLin.ToMarket;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Writes the lists and the purchase history to tab-separated files in the app's files folder and
 * reads them back. The history file stands beside the lists file: ToMarket.csv goes with
 * ToMarket.History.csv.
 */
public class ImportExportAssistant {

	/** The files that Export writes and Import reads. */
	public static final int EXPORT_FILES = 1;
	/** The backup that ImportClass writes before an import replaces the data. */
	public static final int BACKUP_FILES = 3;
	static final String BACKUP_CSV_FILE = "ToMarket.Backup.csv";

	static final Object sDataLock = new Object();

	private final Context context;
	private final File listFile;
	private final File historyFile;

	public ImportExportAssistant(Context context, int files) {
		this(context, new File(context.getFilesDir(),
				files == BACKUP_FILES ? BACKUP_CSV_FILE : ToMarketBackupAgent.CSV_FILE));
	}

	public ImportExportAssistant(Context context, File listFile) {
		this.context = context;
		this.listFile = listFile;
		this.historyFile = new File(listFile.getParentFile(), listFile.getName().replace(".csv", "") + ".History.csv");
	}

	/**
	 * Writes both files. Off the UI thread (inBackground) it shows nothing, otherwise a Toast
	 * says where the lists went.
	 */
	public void exportData(boolean inBackground) {
		synchronized (sDataLock) {
			ToMarketDal dal = new ToMarketDal(context);
			dal.open();
			try {
				writeTabbedFile(listFile, dal.getExportDataForTabbedFile());
				writeTabbedFile(historyFile, dal.getAllPurchaseHistory());
			} catch (IOException e) {
				Log.e("ToMarket", "Export failed: " + e.toString());
			} finally {
				dal.close();
			}
		}
		if (!inBackground) {
			Toast.makeText(context, context.getResources().getString(R.string.export_done) + " "
					+ listFile.getPath(), Toast.LENGTH_LONG).show();
		}
	}

	private void writeTabbedFile(File file, Cursor cursor) throws IOException {
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			writer.write(String.join("\t", cursor.getColumnNames()) + "\n");
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				String[] values = new String[cursor.getColumnCount()];
				for (int i = 0; i < values.length; i++) {
					// A tab or line break inside a value would split the row.
					values[i] = cursor.isNull(i) ? "" : cursor.getString(i).replaceAll("[\t\r\n]", " ");
				}
				writer.write(String.join("\t", values) + "\n");
			}
		} finally {
			cursor.close();
			writer.close();
		}
	}

	private List<String[]> readTabbedFile(File file) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		if (!file.exists()) {
			return rows;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			reader.readLine(); // header
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				rows.add(line.split("\t", -1));
			}
		} finally {
			reader.close();
		}
		return rows;
	}

	/**
	 * Reads both files into the emptied database. The columns are those of
	 * getExportDataForTabbedFile and getAllPurchaseHistory.
	 */
	public void importCsvData() {
		synchronized (sDataLock) {
			ToMarketDal dal = new ToMarketDal(context);
			dal.open();
			try {
				// exported item id -> {new item id, new list id}
				HashMap<String, long[]> items = new HashMap<String, long[]>();
				for (String[] row : readTabbedFile(listFile)) {
					long databaseId = dal.getDatabaseId(row[0]);
					if (databaseId == -1) {
						databaseId = dal.addDatabase(row[0]);
					}
					ToMarketDal.setOpenDatabase(databaseId);
					long categoryId = dal.addCategory(row[2], databaseId);
					long storeId = dal.addStore(row[3]);
					long unitId = dal.getUnitId(row[17]);
					if (unitId == -1) {
						unitId = dal.addUnit(row[17]);
					}
					long[] item = items.get(row[19]);
					if (item == null) {
						long itemId = dal.addItem(row[1], categoryId, row[5], databaseId, Float.parseFloat(row[6]),
								Float.parseFloat(row[9]), row[10], new Date(Long.parseLong(row[11])), Long.parseLong(row[12]),
								"1".equals(row[13]), "1".equals(row[14]), "1".equals(row[16]), unitId, Long.parseLong(row[18]));
						dal.updateItemNeedState(itemId, NeedState.values()[Integer.parseInt(row[4])]);
						dal.updateItemQuantity(itemId, Float.parseFloat(row[8]));
						dal.updateItemCartCost(itemId, Float.parseFloat(row[7]));
						item = new long[] {itemId, databaseId};
						items.put(row[19], item);
					}
					if (!dal.isStoreChosenForItem(item[0], storeId)) {
						dal.addStoreToItem(item[0], storeId);
					}
					if (row[15].length() > 0) {
						dal.addOrUpdateStoreAisleForItem(item[0], storeId, row[15]);
					}
				}
				for (String[] row : readTabbedFile(historyFile)) {
					long[] item = items.get(row[2]);
					if (item != null) {
						dal.addPurchaseHistoryWithDate(item[0], row[6], Float.parseFloat(row[5]), Float.parseFloat(row[4]),
								item[1], new Date(Long.parseLong(row[3])));
					}
				}
			} catch (IOException e) {
				Log.e("ToMarket", "Import failed: " + e.toString());
			} finally {
				dal.close();
			}
		}
	}
}
