/*
 * Static helpers that format currency, quantities and dates, read the app version, apply the
 * orientation preference and copy files. formatDate and parseDate share the pattern "MM/dd/yy
 * hh:mma", so parseDate can read back a date that formatDate wrote.
 */
package com.DorroLin.ToMarket;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

	public static String formatCurrency(float itemTotal, SharedPreferences settings) {
		
		final String defaultLocaleName = Locale.getDefault().getDisplayName(Locale.getDefault());
		// LOCALE holds a locale display name and defaults to the device locale's name. The loop
		// keeps the last available locale whose display name matches it, ignoring case, and
		// otherwise falls back to the default locale.
		final String localeName = settings.getString("LOCALE", defaultLocaleName);
		Locale [] availableLocales = Locale.getAvailableLocales();
		Locale locale = Locale.getDefault();


		for (int i = 0; i<availableLocales.length; i++){
			
			if (availableLocales[i].getDisplayName().equalsIgnoreCase(localeName)){
				locale = availableLocales[i];
			}
		}
		

		return NumberFormat.getCurrencyInstance(locale).format(itemTotal);

	}
	
	public static String formatQuantity (float quantity) {
		
		// Keeps up to five decimals and drops trailing zeros, so 3.0f gives "3". With no required
		// integer digit, 0.25f gives ".25".
		DecimalFormat formatter = new DecimalFormat("##.#####");
		
		return formatter.format(quantity);
		
	}
	
    public static String getVersionName(Context context, Class cls) 
    {
      try {
        ComponentName comp = new ComponentName(context, cls);
        // The package name comes from the component; null is returned if the package manager
        // cannot find it.
        PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
        return pinfo.versionName;
      } catch (PackageManager.NameNotFoundException e) {
        return null;
      }
    }
    
    public static void setOrientation (Activity activity){
    	try{
    	// ORIENTATION_PREFERENCE 1 means portrait, 2 landscape and 3 no sensor; any other value,
    	// including the default 0, follows the sensor. Any exception is swallowed, leaving the
    	// orientation unchanged.
    	if (ToMarket.settings.getInt("ORIENTATION_PREFERENCE", 0) == 1){
		    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (ToMarket.settings.getInt("ORIENTATION_PREFERENCE", 0) == 2){
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (ToMarket.settings.getInt("ORIENTATION_PREFERENCE", 0) == 3){
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR); 
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
    	} catch (Exception e){
    		
    	}
		}
    

    public static String formatDate (long inputDate){
	
    try{
	// Formats epoch milliseconds as a two-digit date with a 12-hour time and AM/PM marker; returns
	// "" if formatting throws.
	CharSequence dateString = android.text.format.DateFormat.format("MM/dd/yy hh:mma", inputDate);
	return (dateString.toString());
    } catch (Exception e){

    	return "";
    }
    
	}
    
    
	 public static Date parseDate (String inputString)
	 {
		 SimpleDateFormat parser = new SimpleDateFormat("MM/dd/yy hh:mma");
		 
		 Date result;
		 
		 try {
		     result = parser.parse(inputString);
		 } catch (ParseException e) {
			 
			 // An unparsable string gives the epoch, Date(0), rather than null.
			 result = new Date(0);
		 }
		 
		 return result;
	 }
	 
	 public static boolean copyFile(String oldPath, String newPath) {

		 File source = new File (oldPath);
		 
		 File target = new File (newPath);
		 
		 FileInputStream inStream = null;
		 
		 FileOutputStream outStream = null;
		 // Copies in 4096-byte chunks until read returns -1, and returns false on an IOException.
		 // The finally block closes both streams; errors on close are only printed, so true can
		 // still be returned.
		 try {
			 
		      inStream = new FileInputStream(source);
		      outStream = new FileOutputStream(target);
		      
		      byte[] buffer = new byte[4096];
		      int numberRead = 0;
		      
		      while ((numberRead = inStream.read(buffer)) != -1) {
		            outStream.write(buffer, 0, numberRead);
		        }

		    } catch (IOException e) {

		        // File Copy Error here. 
		      	e.printStackTrace();
		        return false;
		      
		    }
		    finally {
		        try {
		            if (inStream != null){
		            	inStream.close();
		            }
		            if (outStream != null){
		            	outStream.close();
		            }
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
		 
		 return true;
	 }

	 
}
