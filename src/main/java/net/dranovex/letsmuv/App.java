/*
 * Keeps the one application instance and wraps a private SharedPreferences file named "letsmuv".
 * That file holds single string settings and a JSON object that maps timestamps to readings.
 * onCreate must run first, because it publishes the instance through getApp and builds the Reports
 * object that both static Log helpers forward to. addData parses the stored JSON, adds one key and
 * writes it all back, and getData and getDataAmount read the same string.
 */
package net.dranovex.letsmuv;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application
{
	/**
	 * Assigned in onCreate, so it is null until the framework has created the application.
	 */
	private static App app;

	public static final boolean DEBUG = true;
	public static final String DEBUG_TAG = "LETSMUV";
	public static final String SUPPORT_EMAIL = "support@app.example";
	public static final int LOG_ROTATION_DAYS = 4;
	public static boolean isSyncing = false;
	public static boolean isInLove = false;

	private Reports reports;
	
	/**
	 * Add data to android storage.
	 * is a JSON string {"timestamp":value, "timestamp":value, ...}
	 * 
	 * Called from DLReceiver while RECEIVE
	 * 
	 * @param timestamp				key=timestamp
	 * @param value					value=data
	 * 
	 */
	public void addData(int timestamp, int value)
	{
		final SharedPreferences sharedPref = getSharedPreferences("letsmuv", MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPref.edit();

		// The whole set is one JSON string, so each call parses it, adds a key and rewrites
		// everything. If the stored text fails to parse, the method returns and leaves that text
		// as it was.
		String strJson = sharedPref.getString("mydata", null);
		JSONObject data = null;
		if(strJson != null)
		{
			try
			{
				data = new JSONObject(strJson);
			}
			catch (JSONException e)
			{
				Log(e);
				Log("JSON MYSTR: " + strJson);
				return;
			}
		}
		
		if(data == null)
		{
			data = new JSONObject();
		}
		try
		{
			// The key is the timestamp as text, so a repeated timestamp overwrites the earlier
			// value instead of adding an entry.
			data.put(timestamp+"", value);
		}
		catch (JSONException e)
		{
			Log(e);
			return;
		}
		editor.putString("mydata", data.toString());
		editor.commit();
	}

	/**
	 * Get DATA from Shared Preferences
	 * 
	 * @return data in JSON format {"timestamp":value, "timestamp":value, ...}
	 * 
	 */
	public JSONObject getData()
	{
		final SharedPreferences sharedPref = getSharedPreferences("letsmuv", MODE_PRIVATE);
		String strJson = sharedPref.getString("mydata", null);
		JSONObject data = null;
		if(strJson != null)
		{
			try
			{
				data = new JSONObject(strJson);
			}
			catch (JSONException e)
			{
				Log(e);
			}
		}
		// Null both when nothing is stored and when the stored text fails to parse, so callers
		// must check.
		return data;
	}
	
	/**
	 * Count the DATA records stored in Shared Preferences
	 * 
	 * @return number of stored timestamps
	 * 
	 */
	public int getDataAmount()
	{
		int retorno = 0;
		JSONObject data = getData();
		if(data != null)
		{
			// Keys are counted by walking the iterator, which gives 0 when getData returns null.
			Iterator<String> iter = data.keys();
			while(iter.hasNext()){
			    iter.next();
			    retorno++;
			}
			Log("data amount: " + retorno);
		}
		return retorno;
	}
	
	/**
	 * Show error of execution and write it to log file
	 * 
	 * @param e		Throwable
	 */
	public static void Log(Throwable e)
	{
		e.printStackTrace();
		// Relies on onCreate having set both the instance and its reports field.
		getApp().reports.writeMessage(e);
	}
	/**
	 * Show error of execution or simple message
	 * 
	 * @param msg		simple text message.
	 */
	public static void Log(String msg)
	{
		Log.d(DEBUG_TAG, msg);
		getApp().reports.writeMessage(msg);
	}
	
    
	/**
	 * Create fixed Application Context for the purpose of sending
	 * intents from DL Services or others.
	 * 
	 */
	@Override
    public void onCreate()
	{
        super.onCreate();
        // The instance is published and reports is created before anything logs, because both Log
        // helpers reach reports through getApp.
        app = this;
    	
        reports = new Reports(getApplicationContext());
        PackageInfo pInfo = null;
		try {
			pInfo = getApp().getPackageManager().getPackageInfo(getApp().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			reports.writeMessage(e);
		}

		try
		{
			reports.writeMessage("*** VERSION " + pInfo.versionName + " - " + pInfo.versionCode + " ***");
		}
		catch (Exception e)
		{
			reports.writeMessage(e);
		}
		reports.checkLastReports();
    }
	
	/**
	 * Get the app() identifier.
	 * Needed to send intents from DL receivers.
	 * 
	 */
    public static App getApp()
    {
        return app;  
    }


	public String userToken()
	{
		final SharedPreferences sharedPref = getSharedPreferences("letsmuv", MODE_PRIVATE);
		// An empty string, not null, when no token is stored.
		String usertoken = sharedPref.getString(getString(R.string.usertoken), "");
		return usertoken;
	}

	public String getData(String key)
	{
		final SharedPreferences sharedPref = getSharedPreferences("letsmuv", MODE_PRIVATE);
		String value = sharedPref.getString(key, "");
		return value;
	}

	public void setData(String key, String val)
	{
		Log.w(DEBUG_TAG, "Setting data - key: " + key + " - val:" + val);
		final SharedPreferences sharedPref = getSharedPreferences("letsmuv", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(key, val);
		editor.commit();
	}
	public void removeData(String key)
	{
		Log.w(DEBUG_TAG, "Removing data - key: " + key);
		final SharedPreferences sharedPref = getSharedPreferences("letsmuv", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove(key);
		editor.commit();
	}

	public static final String md5(final String s) {
	    final String MD5 = "MD5";
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = MessageDigest
	                .getInstance(MD5);
	        // getBytes uses the platform default charset, so for non-ASCII input the hash depends
	        // on that encoding.
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	 
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++) {
	            // The mask maps the signed byte to 0..255, so -1 gives "ff" instead of "ffffffff".
	            // A byte 0x0a gives "a", which the loop pads to "0a", so the 16-byte digest
	            // becomes 32 hex characters.
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();
	 
	    } catch (NoSuchAlgorithmException e) {
	    	Log(e);
	    }
	    // Reached only when MD5 is unavailable.
	    return "";
	}

	
	public Reports getReports()
	{
		return reports;
	}
	public long getLastCheckReport()
	{
		// The "0" prefix lets a missing setting, returned as "", parse as 0. A stored "1500"
		// becomes "01500", which parses as 1500.
		return Long.parseLong("0" + App.getApp().getData("lastReport"));
	}
	public void setLastCheckReport(long when)
	{
		App.getApp().setData("lastReport", "" + when);
	}
	
	
}
