/*
 * Handles broadcasts from the Pebble app and drops any whose uuid extra differs from
 * LETSMUV_APP_ID. Each incoming dictionary is turned into actions: storing synced minute readings
 * through App.addData, updating the screen with APPDATA broadcasts, starting DLService, opening
 * findPhone, and answering requests with server data. Server calls run in local AsyncTask classes
 * so network work stays off the main thread, and results go back to the watch under
 * RECEIVE_REQUEST or as numbered keys. The data-logging broadcast takes a separate path that only
 * starts DLService.
 */
package net.dranovex.letsmuv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DLReceiver extends BroadcastReceiver
{
	
	/**
	 * Filters incoming intents and is the target of every message sent back.
	 */
	static private final UUID LETSMUV_APP_ID = UUID.fromString("4e818fcd-7daf-4d09-ba51-608a2a449811");
	
	
	/**
	 * Integer keys of the dictionaries exchanged with the watch. Each incoming key selects one
	 * branch of dataReceived, and the RECEIVE_* keys label the replies.
	 */
	static private final int REQUEST_DATA		= 0xFFFF;
	static private final int FINDNOW			= 0xFEB1;
	static private final int SESSION_FINISHED	= 0xFF14;

	static private final int SYNC_KEY			= 0x182B8;
	static private final int RECEIVE_SYNC 		= 0x182B9;
	static private final int CONFIRM_UPDATE 	= 0x18A89;
	static private final int REQUEST_URL 		= 0x18A8C;

	static private final int REQUEST_CMD 		= 0x18A8D;
	static private final int SEND_VERSION 		= 0x18A8A;

	static private final int RECEIVE_REQUEST 	= 0xFDEC;
	
	static private final int RECEIVE_WEIGHT = 0xFF78;
	static private final int RECEIVE_HEIGHT = 0xFF79;
	static private final int RECEIVE_KCAL 	= 0xFF7A;
	static private final int RECEIVE_MUVS 	= 0xFF7B;
	static private final int RECEIVE_AGE	= 0xFF7C;
	static private final int RECEIVE_SEXVAL	= 0xFF7D;
	
	/**
	 * Index into DataStore.data just past the minute values, where two marker timestamps sit.
	 */
	static private final int MAX_DATA = 45;
	
	private void requestCmd(String myCmd)
	{
		// The command arrives as query parameters and is appended after the stored user token.
		// Only the "answer" field of the JSON reply is forwarded to the watch.
		class MyAsyncTask extends AsyncTask<String, String, Void>
		{
			
			@Override
			protected Void doInBackground(String... params)
			{
				String page = null;
				try {
					page = new Communicator().executeHttpGet("https://user.server.example/server/?usertoken=" + App.getApp().userToken() + "&" + params[0]);
				} catch (Exception e1) {
					App.Log(e1);
					// Failures are logged and nothing is sent back, so the watch gets no reply to
					// that request.
					return null;
				}
				
				App.Log("request response: " + page);
				
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(page);
				} catch (JSONException e1) {
					App.Log(e1);
					return null;
				}
				App.Log("JSON received: " + jsonObject.toString());
				
				try {
					PebbleDictionary data = new PebbleDictionary();
					data.addString(RECEIVE_REQUEST, jsonObject.getString("answer"));
					PebbleKit.sendDataToPebble(App.getApp(), LETSMUV_APP_ID, data);
				} catch (JSONException e) {
					App.Log(e);
				}
				
				return null;
			}
			
		}
		
		MyAsyncTask task = new MyAsyncTask();
		task.execute(myCmd);
		
	}
	
	private void requestUrl(String myUrl)
	{
		class MyAsyncTask extends AsyncTask<String, String, Void>
		{
			
			@Override
			protected Void doInBackground(String... params)
			{
				String page = null;
				try {
					// The URL from the watch is used unchanged, and the raw response body goes
					// back as one string.
					page = new Communicator().executeHttpGet(params[0]);
				} catch (Exception e1) {
					App.Log(e1);
					return null;
				}
				
				App.Log("request response: " + page);
				PebbleDictionary data = new PebbleDictionary();
				data.addString(RECEIVE_REQUEST, page);
				PebbleKit.sendDataToPebble(App.getApp(), LETSMUV_APP_ID, data);
				
				return null;
			}
			
			
		}
		
		MyAsyncTask task = new MyAsyncTask();
		task.execute(myUrl);
	}
	
	private void recoverDataFromServer()
	{

		final String usertoken = App.getApp().userToken();
		// userToken returns "" when no token is stored, so this check stops before any network
		// call.
		if (usertoken == null || usertoken.isEmpty()) {
			App.Log("No hay usertoken aun, ignoramos");
			return;
		}
		class MyAsyncTask extends AsyncTask<String, String, Void>
		{

			@Override
			protected Void doInBackground(String... params)
			{
				String page = null;
				String url_select = "https://user.server.example/server/?usertoken=" + usertoken + "&cmd=getdata&pebble=true";
				try {
					page = new Communicator().executeHttpGet(url_select);
				} catch (Exception e1) {
					App.Log(e1);
					return null;
				}
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(page);
				} catch (JSONException e1) {
					App.Log(e1);
					return null;
				}
				App.Log("JSON received: " + jsonObject.toString());
				
				// Send the values to the watch two keys at a time
				PebbleDictionary data = new PebbleDictionary();
				int amount = 0;
				// Reply keys are parsed as integers to become dictionary keys, and entries are
				// sent two per message with a 500 ms pause on the background thread. amount counts
				// the pending entries, so five keys go out as 2, 2, and then 1 after the loop.
				for(Iterator<String> iter = jsonObject.keys();iter.hasNext();){
				    String key = iter.next();
				    String value;
					try {
						value = jsonObject.getString(key);
					    data.addString(Integer.parseInt(key), value);
					    amount++;
					    if(amount >1){
					    	amount=0;
					    	App.Log("DATA to send: " + data.toJsonString());
					    	PebbleKit.sendDataToPebble(App.getApp(), LETSMUV_APP_ID, data);
					    	SystemClock.sleep(500);
					    	data = new PebbleDictionary();
					    }
					} catch (JSONException e) {
					}
				}
				if(amount>0){
					App.Log("DATA to send: " + data.toJsonString());
			    	PebbleKit.sendDataToPebble(App.getApp(), LETSMUV_APP_ID, data);
				}
				
				return null;
			}
			
		}
		
		MyAsyncTask task = new MyAsyncTask();
		task.execute("");
	}
	private void setStatus(String status)
	{
		// The status text is paired with a true setStatus flag on the shared APPDATA action.
		Intent i = new Intent("net.dranovex.letsmuv.APPDATA");
		i.putExtra("status", status);
		i.putExtra("setStatus", true);
		App.getApp().sendBroadcast(i);
	}

	private void setBattery(int value)
	{
		Intent i = new Intent("net.dranovex.letsmuv.APPDATA");
		i.putExtra("battery", value);
		i.putExtra("setBattery", true);
		App.getApp().sendBroadcast(i);
	}

	
	private void dataReceived(PebbleDictionary data)
	{
		// Each key is checked on its own, so one message can trigger several branches below, in
		// this order.
		if (data.contains(SYNC_KEY)) 
		{

			//Get data and send it to our Data Synch
			byte[] myBytes = data.getBytes(SYNC_KEY);
			if(myBytes == null) {
				App.Log("Bytes blank?");
				return;
			}
			App.Log("SYNC BYTES:" + myBytes.toString());
			try {
				DataStore myDataStore=DataStore.createFromBytes(myBytes);
				App.Log("myDataStore.timeStamp:"+ myDataStore.timestamp);
				App.Log("myDataStore.totmin:"+ myDataStore.totMin);
				App.Log("myDataStore.curPos:"+myDataStore.curPos);
				
				// The bound includes totMin, so totMin+1 readings are stored a minute apart. For
				// example, timestamp 1000 with totMin 2 gives keys 1000, 1060 and 1120.
				for(int i=0;i<=myDataStore.totMin;i++){
					int realTimestamp = myDataStore.timestamp.intValue()+i*60;
					App.Log("Adding data to timestamp:"+realTimestamp+" data:"+myDataStore.data[i]);
					App.getApp().addData(realTimestamp, myDataStore.data[i]);
				}
				// Marker timestamps stored after the minute values
				if(myDataStore.data[MAX_DATA] !=0)
					App.getApp().addData(myDataStore.data[MAX_DATA], 65536);
				if(myDataStore.data[MAX_DATA+1]!=0)
					App.getApp().addData(myDataStore.data[MAX_DATA+1], 131072);
				
				//Do the actual work to start adding datapoints
				Intent in = new Intent(App.getApp(), DLService.class);
				// This start of DLService carries 99, while the REQUEST_DATA branch passes 5.
				in.putExtra("data",99);
				App.getApp().startService(in);
				
				PebbleDictionary sendData = new PebbleDictionary();
				// The reply echoes curPos as text, and RECEIVE_SYNC also serves as the transaction
				// id.
				sendData.addString(RECEIVE_SYNC, myDataStore.curPos+"");
				PebbleKit.sendDataToPebbleWithTransactionId(App.getApp(), LETSMUV_APP_ID, sendData, RECEIVE_SYNC);
				
			} catch (IOException e) {
				// Only createFromBytes throws IOException here, so on failure nothing is stored
				// and no curPos reply is sent.
				e.printStackTrace();
			}

		}

		
		if (data.contains(CONFIRM_UPDATE)) 
		{
			App.Log("CONFIRM_UPDATE");
			setStatus(App.getApp().getResources().getString(R.string.waiting_data));
			// The integer under CONFIRM_UPDATE is shown as the battery value.
			setBattery(data.getInteger(CONFIRM_UPDATE).intValue());
			// Start timer to refresh screen
			Intent i = new Intent("net.dranovex.letsmuv.APPDATA");
			i.putExtra("startTimer", true);
			App.getApp().sendBroadcast(i);

			PebbleKit.requestDataLogsForApp(App.getApp(), LETSMUV_APP_ID);
			
		}	
		
		
		// Request has returned
		// from Pebble to Android
		if (data.contains(REQUEST_URL)) 
		{
			App.Log("URL Requested from Pebble: " + data.getString(REQUEST_URL));
			requestUrl(data.getString(REQUEST_URL));
		}
		
		
		
		// Request has returned
		// from Pebble to Android
		if (data.contains(REQUEST_CMD)) 
		{
			App.Log("URL Requested from Pebble: " + data.getString(REQUEST_CMD));
			requestCmd(data.getString(REQUEST_CMD));
		}
		
		
		
		if (data.contains(SEND_VERSION)) {
			App.Log("Client version: " + data.getInteger(SEND_VERSION).intValue());
			App.getApp().setData("clientversion", data.getInteger(SEND_VERSION).intValue()+"");
			// The "0" prefix makes a missing latest_version parse as 0. A client version of 5
			// against a stored "7" reads "07" as 7, so the update broadcast is sent.
			if(data.getInteger(SEND_VERSION).intValue() < Integer.parseInt("0" + App.getApp().getData("latest_version"))){
				// New version on Watchapp
				Intent i = new Intent("net.dranovex.letsmuv.APPDATA");
				i.putExtra("updateWatchapp", true);
				App.getApp().sendBroadcast(i);
			}
		}
		
		// Find Now is pushed
		// on Pebble to Android
		if (data.contains(FINDNOW)) 
		{
			App.Log("Find phone");
			Intent intent = new Intent(App.getApp().getApplicationContext(), findPhone.class);
			// NEW_TASK is required because the activity is started from the application context,
			// not from an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			App.getApp().startActivity(intent);
		}

		// DATA request for data sync
		// from Pebble to Android
		if (data.contains(REQUEST_DATA)) 
		{
			App.Log("Data requested");
			// The server fetch runs asynchronously, so DLService starts without waiting for it.
			recoverDataFromServer();
			Intent in = new Intent(App.getApp(), DLService.class);
			in.putExtra("data",5);
			App.getApp().startService(in);
		}
		

		if (data.contains(SESSION_FINISHED)) 
		{
			App.Log("session finished, polling for data");
			PebbleKit.requestDataLogsForApp(App.getApp(), LETSMUV_APP_ID);
		}

	}
	
	
	@Override
	public void onReceive(Context context, Intent intent)
	{

		UUID receivedUuid = (UUID) intent.getSerializableExtra("uuid");
		// Calling equals on the constant lets a missing uuid extra, which is null, simply compare
		// unequal.
		if (!LETSMUV_APP_ID.equals(receivedUuid)) {

			App.Log("not my UUID");
			return;
		}
	
		// Process DATA intents
		// ex: Pebble to Android
		if(intent.getAction().equals("com.getpebble.action.app.RECEIVE"))
		{
			
			// Use transaction id to send ACKNOWLEDGMENT
			final int transactionId = intent.getIntExtra("transaction_id", -1);

			// DATA Received
			final String jsonData = intent.getStringExtra("msg_data");
			
			// An empty payload is dropped before parsing, and no acknowledgement is sent.
			if (jsonData == null || jsonData.isEmpty()) {
				App.Log("jsonData null");
				return;
			}
		
	
			// Process Received DATA
			try {
					
				// The acknowledgement is sent only after the payload parses, and before any
				// processing, so a parse failure sends none.
				final PebbleDictionary data = PebbleDictionary.fromJson(jsonData);
				
				// Send ACKNOWLEDGMENT to Pebble
				PebbleKit.sendAckToPebble(context, transactionId);
				
				// Process DATA
				dataReceived(data);
					
			} catch (JSONException e) {
				App.Log("failed reived -> dict" +e);
				return;
			}
			
		}

		
		// Checked separately from the RECEIVE action, and this path starts DLService with no
		// extras.
		if(intent.getAction().equals("com.getpebble.action.dl.RECEIVE_DATA_NEW"))
		{
			Intent service = new Intent(context, DLService.class);
			context.startService(service);
		}
	}
}
