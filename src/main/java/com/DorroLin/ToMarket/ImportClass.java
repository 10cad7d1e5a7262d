/*
 * A Runnable that replaces the app's data with imported CSV data and then reports completion. run
 * first exports a backup of the current data and then resets the database through the data-access
 * object. It then builds an import assistant for either the exported files or a given backup file,
 * runs the import and sends an empty message 0 to the handler. The handler receives that message
 * on its own looper's thread, so the caller can observe completion there.
 */
package com.DorroLin.ToMarket;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;

public class ImportClass implements Runnable
{
   private ToMarketDal toMarketDal;
   private Context guiContext;
   private Handler handler;
   private File backupFile;
   
   private String result = "";
   
   /**
    * This leaves backupFile null, so run imports the exported files.
    */
   public ImportClass(final ToMarketDal toMarketDal,
                   final Context guiContext,
                   final Handler handler)
   {
      super();
      this.toMarketDal = toMarketDal;
      this.guiContext = guiContext;
      this.handler = handler;
   }
   
   /**
    * With a backup file given, run imports that file instead of the exported files.
    */
   public ImportClass(final ToMarketDal toMarketDal,
         final Context guiContext,
         final Handler handler,
         final File backupFile)
   {
      super();
      this.toMarketDal = toMarketDal;
      this.guiContext = guiContext;
      this.handler = handler;
      this.backupFile = backupFile;
   }
   
   @Override
   public void run()
   {    
      // back up the current data before replacing it
      new ImportExportAssistant(guiContext, ImportExportAssistant.BACKUP_FILES).exportData(true);
      
      Log.v("IMPORTCLASS",  "Dropping tables.");
      // The backup export above must finish before this reset, so that the backup holds the data
      // being dropped.
      toMarketDal.resetDB();
      Log.v("IMPORTCLASS",  "Starting import.");
      ImportExportAssistant importExportAssistant = null;
      // With no file given, the assistant imports the exported files; otherwise it imports the
      // given backup file.
      if(backupFile == null)
         importExportAssistant= new ImportExportAssistant(guiContext, ImportExportAssistant.EXPORT_FILES);
      else
         importExportAssistant= new ImportExportAssistant(guiContext, backupFile);
      
      // This runs on whatever thread calls run; the completion message below is sent only after
      // the import returns.
      importExportAssistant.importCsvData();
      Log.v("IMPORTCLASS",  "Finished.");
      // The message carries what equal to 0 and no data; the handler has to treat it as the
      // completion signal.
      handler.sendEmptyMessage(0);
   }
   
   public String getResult()
   {
      return result;
   }
}
