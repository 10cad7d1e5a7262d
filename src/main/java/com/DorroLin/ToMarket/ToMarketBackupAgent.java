/*
 * Adds the app's shared preferences and the ToMarket.csv file to Android backup through one helper
 * each. onCreate registers both helpers. onBackup and onRestore run the helper work inside
 * ImportExportAssistant.sDataLock, so it can't overlap other code that synchronizes on that
 * object.
 */
package com.DorroLin.ToMarket;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class ToMarketBackupAgent extends BackupAgentHelper {
    static final String PREFS = ShowText.PREFS_NAME;
    static final String PURCHASE_HISTORY = "ToMarket.History.csv";
    static final String CSV_FILE = "ToMarket.csv";

    /**
     * These keys label each helper's data in the backup set and route it back on restore; renaming
     * one leaves data saved under the old key without a helper to restore it.
     */
    static final String PREFS_BACKUP_KEY = "tomarket_prefs";
    static final String FILES_BACKUP_KEY = "tomarket_files";

    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper prefHelper = new SharedPreferencesBackupHelper(this, PREFS);
        addHelper(PREFS_BACKUP_KEY, prefHelper);

        FileBackupHelper fileHelper = new FileBackupHelper(this, CSV_FILE);
        addHelper(FILES_BACKUP_KEY, fileHelper);
    }

    /**
     * Backup and restore hold the shared data lock so they never run
     * at the same time as another operation on the same data.
     */
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState) throws IOException {
        synchronized (ImportExportAssistant.sDataLock) {
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
            ParcelFileDescriptor newState) throws IOException {
        synchronized (ImportExportAssistant.sDataLock) {
            super.onRestore(data, appVersionCode, newState);
        }
    }
}
