/*
 * Registers a user on a background thread by passing the first two parameters, as strings, to
 * NetworkUtilities.addUser and returning its reply.
 */
package com.DorroLin.ToMarket;

import android.os.AsyncTask;

public class SyncAsyncTask extends AsyncTask<Object, Object, Object> {
	String result = "-1";
	@Override
	protected Object doInBackground(Object... params) {
		NetworkUtilities networkUtilities = new NetworkUtilities();
		result = networkUtilities.addUser(params[0].toString(), params[1].toString());
		return result;
	}
	
    protected void onProgressUpdate(Integer... progress) {
    }

    protected void onPostExecute(Long result) {
    }
}
