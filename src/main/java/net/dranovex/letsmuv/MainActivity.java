/*
 * Main screen: shows activity totals fetched from a server and drives syncing with a watch app
 * through PebbleKit. A sync starts in syncNow or onCreate. Each launches the watch app and sends
 * it a message two seconds later. Progress then arrives as broadcasts, which Receiver turns into
 * calls to setStatus, setBattery, refreshData, startTimer, stopTimer and syncFinish. App.isSyncing
 * is the shared flag that blocks a second sync until syncFinish clears it. The receiver is
 * registered in onResume and removed in onPause, so these callbacks arrive only while the screen
 * is in front.
 */
package net.dranovex.letsmuv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.Iterator;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Identifies the watch app when launching it, sending it dictionaries and requesting its data
	 * logs.
	 */
	private static final UUID LETSMUV_APP_ID = UUID.fromString("4e818fcd-7daf-4d09-ba51-608a2a449811");
	private Receiver myReceiver = null;
	private PebbleKit.PebbleDataLogReceiver mDataLogReceiver=null;	
	private PebbleKit.PebbleDataReceiver mDataReceiver=null;

	int counter=0;
	int lastTimestamp=0;
	Timer myTimer = null;
	/**
	 * Ends a sync after 5 seconds if no syncFinish broadcast arrives first; startTimer and
	 * stopTimer start and cancel it, and the 300 ms ticks do nothing.
	 */
	CountDownTimer forceFinishTimer = new CountDownTimer(5000,300){
		public void onTick(long millisUntilFinished) {}
		@Override
		public void onFinish() {
			syncFinish();
		}
	};
	/**
	 * Started by syncFinish, so the in-sync text shows for 3 seconds before the tap-to-sync prompt
	 * returns; syncNow cancels it so the prompt cannot overwrite the label of a new sync.
	 */
	CountDownTimer tapToSyncTimer = new CountDownTimer(3000,300){
		public void onTick(long millisUntilFinished) {}
		@Override
		public void onFinish() {
			TextView statusLabel=(TextView) findViewById(R.id.statusTextView);
			statusLabel.setText(getResources().getString(R.string.tap_to_sync));
		}
	};
	
	public void setStatus(String status) {
		TextView statusLabel=(TextView) findViewById(R.id.statusTextView);
		statusLabel.setText(status);
	}


	/**
	 * Every sync path ends here (broadcast, forced timeout, or refreshData result): it hides the
	 * wheel, clears App.isSyncing so syncNow accepts taps again, and starts the label reset.
	 */
	public void syncFinish() {
		TextView statusLabel=(TextView) findViewById(R.id.statusTextView);
		ProgressBar myWheel = (ProgressBar) findViewById(R.id.syncingWheel);
		myWheel.setVisibility(View.INVISIBLE);
		statusLabel.setText(getResources().getString(R.string.in_sync));
		App.isSyncing = false;
		tapToSyncTimer.start();
	}

	public void startTimer() {
		forceFinishTimer.start();
	}
	
	public void stopTimer() {
		forceFinishTimer.cancel();
	}

	/**
	 * The checks run in ascending order and each later match replaces the icon, so the highest
	 * threshold passed wins: 65 ends on bat60, 30 stays on bat20 because 30 is not above 30, and
	 * 75 ends on bat100.
	 */
	public void setBattery(int level) {
		ImageView batView = (ImageView) findViewById(R.id.batteryView);
		TextView batLevelText = (TextView) findViewById(R.id.batteryCapacity);
		batLevelText.setText(level + "%");
		if(level<20) batView.setImageResource(R.drawable.ic_stat_bat10);
		if(level>=20) batView.setImageResource(R.drawable.ic_stat_bat20);
		if(level>30) batView.setImageResource(R.drawable.ic_stat_bat30);
		if(level>60) batView.setImageResource(R.drawable.ic_stat_bat60);
		if(level>70) batView.setImageResource(R.drawable.ic_stat_bat100);
	
	}
	
	
	
	

	/**
	 * Public overload with the View parameter Android requires for click handlers; the view is
	 * ignored.
	 */
	public void syncNow(View myView) {
		syncNow();
	}
    private void syncNow() {
    	// Taps during a running sync are ignored until syncFinish resets the flag.
    	if(!App.isSyncing) {
    		tapToSyncTimer.cancel();

    		boolean pebbleAttached = PebbleKit.isWatchConnected(getApplicationContext());
    		Log.i(getLocalClassName(), "Pebble is " + (pebbleAttached ? "connected" : "not connected"));
    	
    		TextView statusLabel=(TextView) findViewById(R.id.statusTextView);
    		statusLabel.setText(getResources().getString(R.string.requesting_muvs));

    		// With no watch connected the flag stays false, so the user can tap again after
    		// connecting.
    		if(!pebbleAttached) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

				alertDialog.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
				alertDialog.setTitle("Error");
				alertDialog.setMessage(getResources().getString(R.string.pebble_not_connected));
				alertDialog.show();
				statusLabel.setText(getResources().getString(R.string.pebble_not_connected));
			}
			else
			{
				App.isSyncing = true;
				ProgressBar myWheel = (ProgressBar) findViewById(R.id.syncingWheel);
				myWheel.setVisibility(View.VISIBLE);
				// The watch app is launched first, and the request is posted 2 seconds later to
				// give it time to start; transaction id 11 matches the one onCreate uses.
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() {  //2 seconds to allow app to initialize 
					public void run() {  
						PebbleDictionary data = new PebbleDictionary();
						data.addString(0xfeb0, "1");
						PebbleKit.sendDataToPebbleWithTransactionId(getApplicationContext(), LETSMUV_APP_ID, data, 11);
					}  
				}, 2000);

				PebbleKit.startAppOnPebble(getApplicationContext(), LETSMUV_APP_ID);
			}
    	}
    }	
    
    @Override
    protected void onPause() {
    	super.onPause();
		// Pairs with the registration in onResume; nulling the field keeps a repeated onPause from
		// unregistering twice.
		if(myReceiver!=null) {
			unregisterReceiver(myReceiver);
			myReceiver=null;
		}

    }

	   protected void checkIfShowProMenu() {
		   
		   // The HTTP request runs on a background thread, and onPostExecute runs on the UI
		   // thread, where the menu can be invalidated.
		   class MyAsyncTask extends AsyncTask<String, String, Boolean>{
			   protected Boolean doInBackground(String... params) {
				   String url_select = "https://user.stepsync.example/server/?usertoken="+App.getApp().userToken()+"&cmd=getdata";
				   Communicator comm = new Communicator();
				   App.Log(url_select);
				   String page = "";
				   try {
					   page = comm.executeHttpGet(url_select);		        
				   } catch (Exception e1) {
					   App.Log(e1);
					   // Any network or parse failure returns false, which stores "no" and hides
					   // the upgrade item.
					   return false;
				   }

				   JSONObject jsonObject;
				   try {
					   jsonObject = new JSONObject(page);
				   } catch (JSONException e1) {
					   App.Log(e1);
					   return false;
				   }
				   App.Log("Upload data: "+jsonObject.toString());

				   
				   try {
					   // Only the presence of the "expire" key matters, not its value.
					   if(jsonObject.has("expire")) {
						   return true;
							}
				   } catch (Exception e) {
					   App.Log(e);
				   }
				   return false;
			   }
			   protected void onPostExecute(Boolean isExpiring) {
				   // show result
				   if(isExpiring) {
					   App.getApp().setData("expire", "yes");
					   // Both branches invalidate the menu so onPrepareOptionsMenu rereads the
					   // stored "expire" value.
					   invalidateOptionsMenu();
					   }
				   else {
					   App.getApp().setData("expire", "no");
					   invalidateOptionsMenu();
				   }
			   }	   
		   }

		   MyAsyncTask task = new MyAsyncTask();
		   task.execute(new String[] { "" });
	   }

    
    @Override
    protected void onResume() {
    	super.onResume();


    	String usertoken=App.getApp().userToken();
    	App.Log("RESUMING");
    	// A missing or empty token sends the user to the login screen.
    	if(usertoken==null || usertoken.equals("")) {
    		Intent startNewActivityOpen = new Intent(this, loginActivity.class);
    		startActivityForResult(startNewActivityOpen, 0);
    		finish();
    	}
    	checkIfShowProMenu();
    	//add a receiver for status updates
    	myReceiver = new Receiver();
    	// A new receiver is created on every resume and given this activity, so its broadcasts can
    	// call back into the UI.
    	myReceiver.setMainActivityHandler(this);
    	IntentFilter myFilter = new IntentFilter("net.dranovex.letsmuv.APPDATA");
    	registerReceiver(myReceiver, myFilter);

    	boolean pebbleAttached = PebbleKit.isWatchConnected(getApplicationContext());
    	Log.i(getLocalClassName(), "Pebble is " + (pebbleAttached ? "connected" : "not connected"));

    	// Asks PebbleKit to deliver pending data logs of the watch app.
    	PebbleKit.requestDataLogsForApp(this, LETSMUV_APP_ID);
   }
    
    
    
    private void drawValues() {
    	TextView muvsTextView = (TextView) findViewById(R.id.muvsTextView);
    	TextView calorieTextView = (TextView) findViewById(R.id.calorieTextView);
    	TextView distanceTextView = (TextView) findViewById(R.id.distanceTextView);
    	TextView stepsTextView = (TextView) findViewById(R.id.stepsTextView);

    	// Stored muvs are divided by 100 with integer division, so "1234" shows as 12.
    	muvsTextView.setText(""+Integer.parseInt(App.getApp().getData("muvs"))/100);
    	float kcal = Float.parseFloat(App.getApp().getData("kcal"));

    	calorieTextView.setText(String.format("%.0f",  kcal));
    	stepsTextView.setText(App.getApp().getData("steps"));
    	int height = Integer.parseInt(App.getApp().getData("height"));
    	if(height==0)height=170;

    	// Gives distance in meters as height times 0.414 per step: height 170 and 1000 steps give
    	// 170*0.414*1000/100 = 703.8.
    	float distancia = (float)(height*0.414*Integer.parseInt(App.getApp().getData("steps")))/100;

    	String distance = "";
    	// Metric shows 703.8/1000 as "0.70 km"; otherwise 703.8*0.000621371192 ≈ 0.437 shows as
    	// "0.44 mi".
    	if(App.getApp().getData("metricsystem").equals("1")) {
    		distance = String.format("%.02f", distancia/1000);
    		distanceTextView.setText(distance+" km");
    	}
    	else {
    		distancia = (float) (distancia*0.000621371192);
    		distance = String.format("%.02f", distancia);
    		distanceTextView.setText(distance+" mi");
    	}

    }

   
    public void refreshData() {
		   // Fetches the user's data in the background; when the reply has an "email" key, every
		   // key/value is copied into App's store as a string for drawValues to read.
		   class MyAsyncTask extends AsyncTask<String, String, Boolean>{
			   protected Boolean doInBackground(String... params) {
				   String url_select = "https://user.stepsync.example/server/?cmd=getdata&usertoken=" + App.getApp().userToken();
				   Communicator comm = new Communicator();
				   App.Log("getdata query: "+url_select);
				   String page = "";
				   try {
					   page = comm.executeHttpGet(url_select);		        
				   } catch (Exception e1) {
					   App.Log(e1);
					   return false;
				   }

				   JSONObject jsonObject;
				   try {
					   jsonObject = new JSONObject(page);			        		        
				   } catch (JSONException e1) {
					   App.Log(e1);
					   return false;
				   }

				   App.Log("getdata result: "+jsonObject.toString());
				   Boolean wasOk = false;
				   try {
					   // A reply without "email" counts as failure, and nothing is stored.
					   if(jsonObject.has("email")) {

						   @SuppressWarnings("unchecked")
						Iterator<String> iter = jsonObject.keys();
						   while (iter.hasNext()) {
							   String key = iter.next();
							   App.getApp().setData(key, jsonObject.getString(key));	
						   }

						   wasOk = true;
					   }
				   } catch (JSONException e) {
					   App.Log(e);
				   }
				   
				   return wasOk;
			   }
			   /**
			    * Success and failure both end with syncFinish, so the wheel and App.isSyncing are
			    * always reset; only success redraws the values.
			    */
			   protected void onPostExecute(Boolean wasOk) {
				   // show result
				   if(wasOk) {
					   drawValues();
					   syncFinish();
					   }
				   else {
					 //error
					   new AlertDialog.Builder(MainActivity.this)
					     .setTitle(getResources().getString(R.string.no_internet))
					     .setMessage(getResources().getString(R.string.check_connection))
					     .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 
								// do nothing
							}
					     })
					     .show();
					   syncFinish();
				   }
			   }

		   }

		   MyAsyncTask task = new MyAsyncTask();
		   task.execute(new String[] { "" });

	}
   
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);



		// Without a token, the service and the sync are skipped and login opens instead.
		if(App.getApp().userToken()==null || App.getApp().userToken().equals("")) {
			Intent intent = new Intent(this, loginActivity.class);
            startActivity(intent);
            finish();
		}
		else {
			//start the data service
			Intent i = new Intent(App.getApp(), DLService.class);
			// Starts DLService with extra "data" = 5, then loads the server values and launches
			// the watch app; the delayed message follows syncNow's 2-second pattern with a
			// different key and value.
			i.putExtra("data", 5);
			App.getApp().startService(i);
			refreshData();
			Handler handler = new Handler(); 
			handler.postDelayed(new Runnable() {  //2 seconds to allow app to initialize 
				public void run() {  
					PebbleDictionary data = new PebbleDictionary();
					data.addString(0x270F, "0");
					PebbleKit.sendDataToPebbleWithTransactionId(getApplicationContext(), LETSMUV_APP_ID, data, 11);
				}  
			}, 2000);
			PebbleKit.startAppOnPebble(getApplicationContext(), LETSMUV_APP_ID);

		}
    
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.action_settings:
	            Intent startNewActivityOpen = new Intent(this, settingsActivity.class);
	            startActivityForResult(startNewActivityOpen, 0);
	            return true;
	        case R.id.action_pro:
	            // The user token goes in the query string; this item is visible only when the
	            // stored "expire" is "yes".
	            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://user.stepsync.example/upgrade.php?hidebar=true&usertoken="+App.getApp().userToken()));
	            startActivity(browserIntent);
	            return true;
	            
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
	  // Clearing and reinflating on every call lets each invalidateOptionsMenu reapply the upgrade
	  // item's visibility.
	  menu.clear();
	  getMenuInflater().inflate(R.menu.main, menu);
	  MenuItem item = menu.findItem(R.id.action_pro);
	  
	  if (App.getApp().getData("expire").equals("yes"))
		  item.setVisible(true);
	  else
		  item.setVisible(false);
	  

	  return true;
	}	
	
}
