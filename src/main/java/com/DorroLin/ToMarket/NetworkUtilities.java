/*
 * Sends JSON requests to the shopping-list web service over one shared Apache HttpClient with
 * 30-second timeouts. Each public instance method builds a params object, usually with the user
 * name, password and service key. getJsonResponse wraps that object in an envelope with id, method
 * and params, posts it to an endpoint, and returns the reply's "result" string. The calls block
 * until the server answers, and performOnBackgroundThread can run such work on a new thread. Any
 * failure inside getJsonResponse gives an empty string; a failure while building params gives the
 * exception text instead.
 */
package com.DorroLin.ToMarket;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class NetworkUtilities {
	/** Time out for HTTP calls, in milliseconds. */
	public static final int REGISTRATION_TIMEOUT = 30 * 1000; 
	
	private static final String TMKEY = "YOUR_SERVICE_KEY";
	
	/**
	 * Created lazily by maybeCreateHttpClient and shared by every instance of this class.
	 */
	private static HttpClient mHttpClient;
	
	// The system property tomarket.base_url points the app at another server, such as the stand-in in stubs/.
	public static final String BASE_URL = System.getProperty("tomarket.base_url", "http://shoplist.example");
	/**
	 * These URIs are built from BASE_URL when the class loads, so the system property has to be
	 * set before the class is first used.
	 */
	public static final String ITEM_URI = BASE_URL + "/ws/itemhandler.ashx";
	public static final String FETCH_STATUS_URI = BASE_URL + "/fetch_status";
	public static final String FETCH_FRIEND_UPDATES_URI = BASE_URL + "/fetch_friend_updates";
	public static final String AUTH_URI = BASE_URL + "/auth";
	public static final String LOCAL_UPC_URI = "http://192.168.0.107:39477/upcservice.ashx";
	public static final String UPC_URI = BASE_URL + "/ws/upcservice.ashx";
	
	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_UPCCODE = "upc";
	/**
	 * Sent as the "timestamp" key by addBaseline.
	 */
	public static final String PARAM_UPDATED = "timestamp";

	public static final String USER_AGENT = "AuthenticationService/1.0";
	
    /**
     * Method names placed in the request's "method" field.
     */
    private static final String METHOD_ARECHANGESAVAILABLE = "arechangesavailable";
    private static final String METHOD_GETUPCINFO = "getupcinfo";
    private static final String METHOD_DELETEDB = "deletedb";
    private static final String METHOD_ADDBASELINE = "addbaseline";
    private static final String METHOD_ADDCHANGEDITEM = "addchangeditem";
    private static final String METHOD_GETCHANGES = "getchanges";
    private static final String METHOD_GETLATESTCHANGEDATE = "getlatestchangedate";
    private static final String METHOD_GETDBNAMES = "getdbnames";
    private static final String METHOD_ADDUSER = "adduser";
    private static final String METHOD_USEREXISTS = "userexists";
    private static final String METHOD_CHANGEUSERPASSWORD = "changeuserpassword";
    private static final String METHOD_GETBASELINE = "getbaseline";
    
	 /**
     * Creates the shared httpClient with its timeouts, if not created yet.
     */
    public static void maybeCreateHttpClient() {
        if (mHttpClient == null) {
            mHttpClient = new DefaultHttpClient();
            HttpParams params = mHttpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, REGISTRATION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, REGISTRATION_TIMEOUT);
            ConnManagerParams.setTimeout(params, REGISTRATION_TIMEOUT);
        }
    }
    
    /**
     * Executes the network requests on a separate thread.
     *
     * @param runnable The runnable instance containing network operations to
     *        be executed.
     */
    public static Thread performOnBackgroundThread(final Runnable runnable) {
        // The thread is started before it is returned, so the caller can join it or just let it
        // run.
        final Thread t = new Thread() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        t.start();
        return t;
    }
    
    /**
     * Send request to the URL.
     */
    private String getJsonResponse(JSONObject payload, String address, String method) {
    	
    	try { 
    		ResponseHandler<String> resHandler = new BasicResponseHandler();            
            HttpPost httpPost = new HttpPost(address);   
            JSONObject jsonData = new JSONObject();
            // The posted body has the form {"id":0,"method":"getupcinfo","params":{"upc":"..."}},
            // with the method and params changing per call.
            jsonData.put("id", 0);
            jsonData.put("method", method);
            jsonData.put("params", payload);
            StringEntity jsonEntity = new StringEntity(jsonData.toString());
            httpPost.setEntity(jsonEntity); 
            // The Content-Type header is copied from the string entity.
            httpPost.addHeader(jsonEntity.getContentType());
            maybeCreateHttpClient();
            // BasicResponseHandler throws on HTTP status codes of 300 and above, and that failure
            // falls through to the empty-string return.
            String data = mHttpClient.execute(httpPost, resHandler); 
            JSONObject json = new JSONObject(data); 
            // The cast needs "result" to be a JSON string; any other type throws and also yields
            // "".
            return (String) json.get("result");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		// Any failure, including timeouts and malformed replies, ends here with an empty string.
		return "";
    }

    /**
     * Get UPC data.
     */
    public String getUpcData(String upcCode) {
    	// Sends only the code under "upc" to the UPC endpoint, without credentials or the service
    	// key.
    	try { 
            JSONObject j = new JSONObject();
            j.put("upc", upcCode);
            return getJsonResponse(j, UPC_URI, METHOD_GETUPCINFO);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		return "";
    }

    /**
     * Sends u, p and k to the item endpoint. If building the params fails, it returns the
     * exception text rather than "".
     */
    public String addUser(String userName, String password) {
    	try { 
            JSONObject j = new JSONObject();
            j.put("u", userName);
            j.put("p", password);
            j.put("k", TMKEY);
            return getJsonResponse(j, ITEM_URI, METHOD_ADDUSER);
    	} catch (Exception e) {
    		e.printStackTrace();
    		return e.toString();
    	}
    }


    //TODO: convert to return a bool
    public String userExists(String userName, String password) {
    	// Sends the same fields as addUser under a different method and returns the server's
    	// result string as is.
    	try { 
            JSONObject j = new JSONObject();
            j.put("u", userName);
            j.put("p", password);
            j.put("k", TMKEY);
            return getJsonResponse(j, ITEM_URI, METHOD_USEREXISTS);
    	} catch (Exception e) {
    		e.printStackTrace();
    		return e.toString();
    	}
    }

    /**
     * Sends the current credentials plus the new password under "np".
     */
    public String changeUserPassword(String userName, String password, String newPassword) {
    	try { 
            JSONObject j = new JSONObject();
            j.put("u", userName);
            j.put("p", password);
            j.put("k", TMKEY);
            j.put("np", newPassword);
            return getJsonResponse(j, ITEM_URI, METHOD_CHANGEUSERPASSWORD);
    	} catch (Exception e) {
    		e.printStackTrace();
    		return e.toString();
    	}
    }
    

    /**
     * Adds the given date under the "timestamp" key along with the credentials and service key.
     */
    public String addBaseline(String userName, String password, String updateDate) {
    	try { 
            JSONObject j = new JSONObject();
            j.put("u", userName);
            j.put("p", password);
            j.put("k", TMKEY);
            j.put(PARAM_UPDATED, updateDate);
            return getJsonResponse(j, ITEM_URI, METHOD_ADDBASELINE);
    	} catch (Exception e) {
    		e.printStackTrace();
    		return e.toString();
    	}
    }

    
}
