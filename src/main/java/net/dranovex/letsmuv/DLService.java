/*
 * Bridges a Pebble watch app, a remote server and a weather service from the background. Activity
 * records arrive through the Pebble data-log receiver and are stored through App. After a
 * one-second quiet period, uploadData sends them in batches of at most 16 and calls itself until
 * none remain; finishUpload then closes the round and refreshWatch pulls server values back to the
 * watch. Separately, an hourly timer and start commands trigger getWeather, which waits for a
 * recent location and hands it to finishWeather to push current and three-day weather to the
 * watch. Progress and errors go out as APPDATA broadcasts, and App.isSyncing decides whether the
 * five-second syncTimer signals that a sync ended.
 */
package net.dranovex.letsmuv;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Base64;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DLService extends Service {
	
	/**
	 * Fires the hourly weather refresh scheduled in onCreate and is cancelled in onDestroy; a
	 * cancelled Timer cannot be scheduled again.
	 */
	Timer weatherTimer = new Timer();
	/**
	 * Identifies the watch app for every send and for the data-log receiver, so all traffic is
	 * limited to that one app.
	 */
	private static final UUID LETSMUV_APP_ID = UUID.fromString("4e818fcd-7daf-4d09-ba51-608a2a449811");
	/**
	 * Dictionary keys for the current-weather message: city, condition id and temperature, all
	 * sent as strings.
	 */
	private static final int RECEIVE_CITY = 0xfde9;
	private static final int RECEIVE_WEATHER = 0xfdea;
	private static final int RECEIVE_TEMP = 0xfdeb;
	/**
	 * Keys for the three forecast days; each day's condition id and day temperature go out
	 * together in their own dictionary.
	 */
	private static final int RECEIVE_WEATHER1 = 0xfdf4;
	private static final int RECEIVE_TEMP1 = 0xfdf5;
	private static final int RECEIVE_WEATHER2 = 0xfdfe;
	private static final int RECEIVE_TEMP2 = 0xfdff;
	private static final int RECEIVE_WEATHER3 = 0xfe08;
	private static final int RECEIVE_TEMP3 = 0xfe09;

	
    /**
     * Created and registered in onCreate; null before that.
     */
    private PebbleKit.PebbleDataLogReceiver mDataLogReceiver = null;
    
    TimerTask weatherTask;
    
    /**
     * Created with the service on the main thread, so runnables posted from the weather timer's
     * thread run getWeather on the main thread, which has the looper that location requests need.
     */
    final Handler handler = new Handler();
	
	/**
	 * Both are non-null only while a location lookup is pending; they are cleared once a fresh fix
	 * is taken or a new lookup starts.
	 */
	private LocationListener locationListener;
	
	private LocationManager locationManager;
	
    /**
     * Only logs connection changes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
	    	App.Log("Service Connected");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
	    	App.Log("Service Disconnected");
		}
    };
    
    /**
     * Fetches the server's current values in a background task. Only when the reply contains the
     * key "65400" does it store every key/value through App.setData and forward them to the watch.
     * Keys must be decimal integers because they become dictionary keys. Values go out two per
     * dictionary: for keys A, B, C, the pair A,B is sent with the transaction id parsed from B,
     * then C is sent alone with transaction id 88.
     */
    public void refreshWatch() {

    	class MyAsyncTask extends AsyncTask<String, String, Boolean> {
			
			@Override
			protected Boolean doInBackground(String... params) {
				String	url_select = "https://user.fitwatch.example/server/?cmd=getdata&pebble=true&usertoken=" + App.getApp().userToken();
				App.Log("getdata query: cmd=getdata&pebble=true");
				String page = "";
				try {
					Communicator comm = new Communicator();
					page = comm.executeHttpGet(url_select);
				} catch (Exception e) {
					App.Log(e);
					return false;
				}
				
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(page);
				} catch (JSONException e) {
					App.Log(e);
					return false;
				}
				App.Log("getdata result: "+jsonObject.toString());
				
				// Stays false when the key is absent or a JSON read fails.
				boolean success=false;
				try {
					if(jsonObject.has("65400")){
						int amount=0;
						
						PebbleDictionary data = new PebbleDictionary();

						Iterator<?> iter = jsonObject.keys();
				        while (iter.hasNext()) {
				        	String key = (String)iter.next();
				        	App.getApp().setData(key, jsonObject.getString(key));
							amount++;
							data.addString(Integer.parseInt(key),jsonObject.getString(key));

							// Flush after every second entry, then start a fresh dictionary for
							// the next pair.
							if(amount>1){
								PebbleKit.sendDataToPebbleWithTransactionId(getApplicationContext(), LETSMUV_APP_ID, data, Integer.parseInt(key));
								amount=0;
								data = new PebbleDictionary();
							}
				        }
				        // Sends the single entry left over when the number of keys is odd.
				        if(amount>0){
							PebbleKit.sendDataToPebbleWithTransactionId(getApplicationContext(), LETSMUV_APP_ID, data, 88);
				        }
				        success=true;
					}					
				} catch (JSONException e) {
					App.Log(e);
				}
				
				

				return success;
			}
	        
	        @Override  
	        protected void onPostExecute(Boolean continueUploading) {
	        	
	        }
		}
        
        MyAsyncTask task = new MyAsyncTask();
        task.execute(new String[]{""});
	}
	/**
	 * Five-second countdown started when an upload round ends while syncing. Unless it is
	 * cancelled or restarted first, it clears App.isSyncing and broadcasts syncFinish; ticks are
	 * ignored.
	 */
	CountDownTimer syncTimer = new CountDownTimer(5000, 300) {

		public void onTick(long millisUntilFinished) {
		}

     public void onFinish() {
    	 App.isSyncing=false;
         Intent i = new Intent("net.dranovex.letsmuv.APPDATA");
         i.putExtra("syncFinish", true);
         sendBroadcast(i);
     }
  };

	  /**
	   * One-second debounce: each restart pushes the upload back, so a burst of records leads to
	   * one uploadData call, and only if App still holds data.
	   */
	  CountDownTimer uploadTimer = new CountDownTimer(1000, 300) {

	      public void onTick(long millisUntilFinished) {
	      }

	      public void onFinish() {
	      	if(App.getApp().getDataAmount()>0){
	      		uploadData();
	      	}
	      }
     };

	/**
	 * Tells the server the upload round is over and passes the clientversion value from App. A
	 * reply with result 1 may carry a "send" object; its entries are stored and relayed to the
	 * watch in pairs, the same way refreshWatch does. Whatever the outcome, onPostExecute then
	 * calls refreshWatch.
	 */
	private void  finishUpload(){
    	class MyAsyncTask extends AsyncTask<String, String, Boolean> {
			
			@Override
			protected Boolean doInBackground(String... params) {
				String usertoken=App.getApp().userToken();
				String	url_select = "https://user.fitwatch.example/server/?version="+App.getApp().getData("clientversion")+"&usertoken="+usertoken+"&cmd=finished";
				String page = "";
				try {
					Communicator comm = new Communicator();
					page = comm.executeHttpGet(url_select);
				} catch (Exception e) {
					App.Log(e);
					return false;
				}
				
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(page);
				} catch (JSONException e) {
					App.Log(e);
					return false;
				}
				App.Log("Finish data: "+jsonObject.toString());
				
				boolean success=false;
				try {
					// A missing or non-integer result throws and leaves success false.
					int res = jsonObject.getInt("result");
					if(res==1){

						//Hay algo para pebble?
						if(jsonObject.has("send")){
							JSONObject myJson = null;
							App.Log("Enviando algo al pebble"); 
							try {
								myJson = jsonObject.getJSONObject("send");
							} catch (JSONException e) {
								App.Log(e);
								return false;
							}
							
							int amount=0;
							
							PebbleDictionary data = new PebbleDictionary();

							Iterator<?> iter = myJson.keys();
					        while (iter.hasNext()) {
					        	String key = (String)iter.next();
					        	App.getApp().setData(key, myJson.getString(key));
								amount++;
								data.addString(Integer.parseInt(key),myJson.getString(key));
								App.Log("Enviando al pebble "+key+":"+myJson.getString(key)); 
								if(amount>1){
									PebbleKit.sendDataToPebbleWithTransactionId(getApplicationContext(), LETSMUV_APP_ID, data, Integer.parseInt(key));
									amount=0;
									data = new PebbleDictionary();
								}
					        }
					        if(amount>0){
								PebbleKit.sendDataToPebbleWithTransactionId(getApplicationContext(), LETSMUV_APP_ID, data, 88);
					        }
						}					
						
						success = true;
					}
				} catch (JSONException e) {
					App.Log(e);
				}
				
				return success;
			}
	        
	        @Override  
	        protected void onPostExecute(Boolean continueUploading) {
	        	// Runs even when the task failed, so the watch is refreshed after every round.
	        	refreshWatch();
	        }
		}
        
        MyAsyncTask task = new MyAsyncTask();
        task.execute(new String[]{""});
    }

    /**
     * Deletes one entry from the JSON object kept under "mydata" in the "letsmuv" preferences and
     * writes the object back synchronously with commit. If the stored text can't be parsed, the
     * error is logged and nothing is written. It is called from the upload task's background
     * thread, once per uploaded key.
     */
    private void removeData(String key){
  	  	SharedPreferences sharedPref = getSharedPreferences("letsmuv", MODE_PRIVATE);
  		SharedPreferences.Editor editor = sharedPref.edit();
  		String strJson = sharedPref.getString("mydata", "");  
		JSONObject jsonData = null;
		if (strJson!=null){
			try {
				jsonData = new JSONObject(strJson);
			} catch (JSONException e) {
				App.Log(e);
			}
		}
		if (jsonData!=null){
			jsonData.remove(key);
			editor.putString("mydata", jsonData.toString());
			editor.commit();
		}
    }
    
    /**
     * Uploads one batch of stored records, then runs again from onPostExecute until App reports
     * none left. Example: with 40 stored entries, the rounds send 16, 16 and 8, and the fourth
     * call finds zero, broadcasts the finished status and calls finishUpload. A failed round stops
     * the loop and broadcasts an error instead.
     */
    private void uploadData(){
    
    	
    	final String usertoken=App.getApp().userToken();
    	
    	// Without a token nothing is uploaded, and the data stays stored for a later attempt.
    	if (usertoken==null || usertoken.isEmpty()){
    		App.Log("No hay usertoken aun, ignoramos");
    		return;
    	}
		
		int amount = App.getApp().getDataAmount();
		if(amount==0){

            Intent i = new Intent("net.dranovex.letsmuv.APPDATA");
            i.putExtra("status", getResources().getString(R.string.uploading_finish));
            i.putExtra("setStatus", true);
            i.putExtra("refreshData", true);
            sendBroadcast(i);
            
			// While syncing, restart the five-second syncTimer so syncFinish is sent only after it
			// runs out.
			if(App.isSyncing){
	             syncTimer.cancel();
	             syncTimer.start();
			}
			finishUpload();
			return;
		}
		
		// A new batch is going out, so a pending syncFinish must not fire during the upload.
		if(App.isSyncing){
       	 syncTimer.cancel();
		}
		
		App.Log("upload data (total "+amount+")");
		
        Intent i = new Intent("net.dranovex.letsmuv.APPDATA");
        i.putExtra("status", getResources().getString(R.string.uploading)+" ("+amount+" "+getResources().getString(R.string.to_go)+" ...)");
        i.putExtra("setStatus", true);
        sendBroadcast(i);
		
		int count=0;

		// Values are read as ints; any that fail to read are logged and uploaded as 0.
		JSONObject myData = App.getApp().getData();
		final JSONObject uploadData = new JSONObject();

		Iterator<?> iter = myData.keys();
        while (iter.hasNext()) {
        	String key = (String)iter.next();
        	int value=0;
			try {
				value = myData.getInt(key);
			} catch (JSONException e) {
				App.Log(e);
			}
        	try {
				uploadData.put(key, value);
			} catch (JSONException e) {
				App.Log(e);
			}
        	count++;
        	// count reaches 16 before the break, so a batch holds at most 16 entries.
        	if(count>15) break;
        }
        
		byte[] data=null;
		try {
			data = uploadData.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			App.Log(e);
		}
		// NO_WRAP keeps the encoded batch on one line so it can sit in the query string.
		final String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
        
    	class MyAsyncTask extends AsyncTask<String, String, Boolean> {
			
			@Override
			protected Boolean doInBackground(String... params) {
				String	url_select = "https://user.fitwatch.example/server/?usertoken="+usertoken+"&data="+base64;
				App.Log("upload query data="+base64);
				String page = "";
				try {
					Communicator comm = new Communicator();
					page = comm.executeHttpGet(url_select);
				} catch (Exception e) {
					App.Log(e);
					return false;
				}
				
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(page);
				} catch (JSONException e) {
					App.Log(e);
					return false;
				}
				App.Log("Upload data: "+jsonObject.toString());
				
				boolean success=false;
				try {
					int res = jsonObject.getInt("result");
					// Only a result of 1 removes the sent keys from storage; otherwise they stay
					// and are sent again in a later round.
					if(res==1){
						Iterator<?> iter = uploadData.keys();
				        while (iter.hasNext()) {
				        	String key = (String)iter.next();
				        	removeData(key);
				        }
						success = true;
					}
				} catch (JSONException e) {
					App.Log(e);
				}
				
				

				return success;
			}
	        
	        @Override  
	        protected void onPostExecute(Boolean continueUploading) {
	        	// On success it loops back for the next batch; the remaining count drops each time
	        	// because the sent keys were removed.
	        	if(continueUploading){
	        		uploadData();
	        		return;
	        	}else{
                    Intent i = new Intent("net.dranovex.letsmuv.APPDATA");
                    i.putExtra("status", "Error: Internet not available");
                    i.putExtra("setStatus", true);
                    sendBroadcast(i);
					// Lets the sync end five seconds after a failure instead of leaving it open.
					if(App.isSyncing){
			        	 syncTimer.cancel();
			             syncTimer.start();
					}					
	        	}
	        }
		}
        
        MyAsyncTask task = new MyAsyncTask();
        task.execute(new String[]{""});
    }
	
	/**
	 * Restarts the one-second upload debounce; onStartCommand calls it for start commands whose
	 * data extra is 99.
	 */
	public void newDataReceived(){
		uploadTimer.cancel();
		uploadTimer.start();
	}
    
    /**
     * Fetches the current weather and a three-day daily forecast for the location in one
     * background task and sends both to the watch. The current-weather message is sent only when
     * name, main and a non-empty weather array are all present. Any read failure there ends the
     * task before the forecast is fetched. The task's result reflects only the forecast.
     */
    private void finishWeather(Location location){
    	
         class MyAsyncTask extends AsyncTask<Location, String, Boolean> {
 			
 			@Override
 			protected Boolean doInBackground(Location... locations) {
 				Location location = locations[0];
 				String	url_select = "http://api.openweathermap.org/data/2.5/weather?lat="+location.getLatitude()+"&lon="+location.getLongitude();
 				App.Log("getweather query: "+url_select);
 				String page = "";
 				try {
 					Communicator comm = new Communicator();
 					page = comm.executeHttpGet(url_select);
 				} catch (Exception e) {
 					App.Log(e);
 					return false;
 				}
 				
 				JSONObject jsonObject = null;
 				try {
 					jsonObject = new JSONObject(page);
 				} catch (JSONException e) {
 					App.Log(e);
 					return false;
 				}
 				App.Log("getweather result: "+jsonObject.toString());

                JSONArray myArray;
        		try {
        			myArray = jsonObject.getJSONArray("weather");
        		} catch (JSONException e) {
        			App.Log(e);
        			return false;
        		} 
 				if(jsonObject.has("name") && jsonObject.has("main") && jsonObject.has("weather") && myArray.length()>0){
 	 				String weather_city="";
 	 				String weather_id="";
 	 				String weather_temp="";
 	 				
 	 				try {
 	 					// NFD splits accented letters into a base letter plus a mark, and the next
 	 					// line drops the non-ASCII marks, so "Málaga" becomes "Malaga".
 	 					weather_city = Normalizer.normalize(jsonObject.getString("name"), Normalizer.Form.NFD);
 	 					weather_city = weather_city.replaceAll("[^\\p{ASCII}]", "");
 					} catch (JSONException e) {
 						App.Log(e);
 						return false;
 					} 

 	 		        try {
 						weather_id = myArray.getJSONObject(0).getString("id");
 					} catch (JSONException e) {
 						App.Log(e);
 						return false;
 					} 

 	 				try {
 	 					weather_temp = jsonObject.getJSONObject("main").getString("temp");
 	 				} catch (JSONException e) {
 	 					App.Log(e);
 	 					return false;
 	 				}
 	 				
		             App.Log(" *** Weather parsed. City: "+weather_city+" - id: "+weather_id+" - temp: "+weather_temp);
		             
		     		PebbleDictionary data = new PebbleDictionary();
		    		data.addString(RECEIVE_CITY,weather_city);
		    		data.addString(RECEIVE_WEATHER,weather_id);
		    		data.addString(RECEIVE_TEMP,weather_temp);
		    		PebbleKit.sendDataToPebble(getApplicationContext(), LETSMUV_APP_ID, data);
 				}
		        // cnt=3 asks for three days, matching the three forecast key pairs.
		        url_select = "http://api.openweathermap.org/data/2.5/forecast/daily?lat="+location.getLatitude()+"&lon="+location.getLongitude()+"&cnt=3&mode=json";
		        App.Log("getweather forecast query: "+url_select);
		        

				page = "";
				try {
					Communicator comm = new Communicator();
					page = comm.executeHttpGet(url_select);
				} catch (Exception e) {
					App.Log(e);
					return false;
				}
				
				jsonObject = null;
				try {
					jsonObject = new JSONObject(page);
				} catch (JSONException e) {
					App.Log(e);
					return false;
				}
				App.Log("getweather forecast result: "+jsonObject.toString());
		        

                JSONArray myWeather;
                try {
        			myArray = jsonObject.getJSONArray("list");
        		} catch (JSONException e) {
        			App.Log(e);
        			return false;
        		} 
                boolean success = false;
 				// At least three entries are needed, since indices 0 to 2 are read.
 				if(myArray.length()>2){
 	 				String weather_id1="";
 	 				String weather_id2="";
 	 				String weather_id3="";
 	 				String temp1="";
 	 				String temp2="";
 	 				String temp3="";	
 	 				try {
 	 					myWeather = myArray.getJSONObject(0).getJSONArray("weather");
 	 					weather_id1 = myWeather.getJSONObject(0).getString("id");
 	 					myWeather = myArray.getJSONObject(1).getJSONArray("weather");
 	 					weather_id2 = myWeather.getJSONObject(0).getString("id");
 	 					myWeather = myArray.getJSONObject(2).getJSONArray("weather");
 	 					weather_id3 = myWeather.getJSONObject(0).getString("id");

 	 					// Each day's temperature is the "day" field of its temp object, sent as
 	 					// text exactly as received.
 	 					temp1 = myArray.getJSONObject(0).getJSONObject("temp").getString("day");
 	 					temp2 = myArray.getJSONObject(1).getJSONObject("temp").getString("day");
 	 					temp3 = myArray.getJSONObject(2).getJSONObject("temp").getString("day");
						success = true;
 					} catch (JSONException e) {
 						App.Log(e);
 						return false;
 					}   
 	 				
 		             App.Log(" *** Weather forecast parsed. weather_id1:"+weather_id1+" weather_id2:"+weather_id2+" weather_id3:"+weather_id3+" temp1:"+temp1+" temp2:"+temp2+" temp3:"+temp3);
 		             
 		     		// Each day goes in its own dictionary, so there are three separate sends.
 		     		PebbleDictionary data = new PebbleDictionary();
 		    		data.addString(RECEIVE_WEATHER1,weather_id1);
 		    		data.addString(RECEIVE_TEMP1,temp1);
 		    		PebbleKit.sendDataToPebble(getApplicationContext(), LETSMUV_APP_ID, data);

 		    		PebbleDictionary data2 = new PebbleDictionary();
 		    		data2.addString(RECEIVE_WEATHER2,weather_id2);
 		    		data2.addString(RECEIVE_TEMP2,temp2);
 		    		PebbleKit.sendDataToPebble(getApplicationContext(), LETSMUV_APP_ID, data2);

 		    		PebbleDictionary data3 = new PebbleDictionary();
 		    		data3.addString(RECEIVE_WEATHER3,weather_id3);
 		    		data3.addString(RECEIVE_TEMP3,temp3);
 		    		PebbleKit.sendDataToPebble(getApplicationContext(), LETSMUV_APP_ID, data3);

 				}
 								

 				return success;
 			}
 	        
 	        @Override  
 	        protected void onPostExecute(Boolean wasOk) {
 	        } 	
         }
         
          MyAsyncTask task = new MyAsyncTask();
          task.execute(new Location[]{location});

    }
    
    /**
     * Starts a location lookup for the weather. Any earlier lookup is stopped first so that only
     * one listener is registered. The best coarse-accuracy provider is chosen from all providers,
     * enabled or not. Its last known location, if there is one, goes to finishWeather at once, and
     * updates are then requested every second until a fresh fix arrives.
     */
    private void getWeather(){
    	if(locationManager!=null){
			locationManager.removeUpdates(locationListener);
			locationListener=null;    				
			locationManager=null;
    	}
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        
        // Define a listener that responds to location updates
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {

                if(location!=null){
                	long difTime = System.currentTimeMillis()-location.getTime();
        			App.Log("location received ("+difTime+"). Lat:"+location.getLatitude()+" lon:"+location.getLongitude());
        			// Only fixes under two minutes old end the lookup: a fix taken 90 seconds ago
        			// is used, while one taken three minutes ago is ignored and updates continue.
        			if(difTime<120000){
            			App.Log("Stoping location updates");
                		// Updates stop before the weather request, so each lookup produces at most
                		// one weather request from a fresh fix.
                		locationManager.removeUpdates(locationListener);
                		locationListener=null;    				
                		locationManager=null;
                		if(location!=null){
                			finishWeather(location);
                		}
        			}
                }
            }
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            public void onProviderEnabled(String provider) {}

            public void onProviderDisabled(String provider) {}
          };
      // Register the listener with the Location Manager to receive location updates
      App.Log("Starting location");
      Criteria crit = new Criteria();
      crit.setAccuracy(Criteria.ACCURACY_COARSE);
      String best = locationManager.getBestProvider(crit, false);
      App.Log("location provider "+best);
      Location location = locationManager.getLastKnownLocation(best);
		if(location!=null){
			finishWeather(location);
		}

      locationManager.requestLocationUpdates(best, 1000, 0, locationListener);
    }
    
    
	/**
	 * The integer extra "data" selects the action: 5 starts a weather lookup and 99 restarts the
	 * upload debounce. Any other value, or a missing extra read as 0, is only logged.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		App.Log("StartCommand");
		if(intent!=null){
			App.Log("StartCommand received: "+intent.getIntExtra("data", 0));
			if(intent.getIntExtra("data", 0)==5){
		    	getWeather();
			}
			if(intent.getIntExtra("data", 0)==99){
		    	newDataReceived();
			}				
		}
		return 0;
	}

	@Override
	public void onCreate() {
		App.Log("Service Create");

  	    // Runs on the timer's own thread, so it only posts getWeather to the main thread through
  	    // handler.
  	    TimerTask weatherTask = new TimerTask() {
	        @Override
	        public void run() {
	           handler.post(new Runnable() {
	               public void run() {
	               	getWeather();
	               }
	           });
	        }
	    };
  	  
  	  // The first run comes after 100 ms, then one every hour.
  	  weatherTimer.schedule(weatherTask, 100, DateUtils.HOUR_IN_MILLIS);

		
      mDataLogReceiver = new PebbleKit.PebbleDataLogReceiver(LETSMUV_APP_ID) {
    	    @Override
    	    public void onFinishSession(Context context, UUID logUuid, Long timestamp, Long tag){
    	    	App.Log("Session finished: "+tag);
    	    }

    	    @Override
    	    public void receiveData(Context context, UUID logUuid, Long timestamp, Long tag, Long muvs){
    			// Bits 8 to 15 of the record hold a minute offset; for example, 0x0305 gives myMin
    			// 3.
    			int myMin = (muvs.intValue() & 0xFF00) >> 8;
    			App.Log("myMin: "+myMin);
    			
                // Broadcasts stopTimer for every record received.
                Intent i = new Intent("net.dranovex.letsmuv.APPDATA");
                i.putExtra("stopTimer", true);
                App.getApp().sendBroadcast(i);
    			
    			int realTimestamp = tag.intValue();
    			// The tag is shifted by myMin*60: a tag of 1000 with myMin 3 gives 1180.
    			realTimestamp+=myMin*60;
    			// The full record value, offset bits included, is stored under the adjusted
    			// timestamp.
    			App.getApp().addData(realTimestamp, muvs.intValue());
    			
    			
    			// Uploads are scheduled only during a sync or once more than 60 records are held;
    			// otherwise records wait in storage.
    			if(App.isSyncing||App.getApp().getDataAmount()>60){
    				uploadTimer.cancel();
    				uploadTimer.start();
    			}
    			
    	    	App.Log("receive something: uuid: "+logUuid.toString()+" timestamp:"+timestamp+" tag:"+tag+" realTimestamp:"+realTimestamp+" myMin: "+myMin+" data:"+muvs);
    	    }

    	};
        PebbleKit.registerDataLogReceiver(this, mDataLogReceiver);
	}

	/**
	 * Stops the hourly weather timer and any pending location lookup before the service goes away.
	 */
	@Override
	public void onDestroy() {
		weatherTimer.cancel();
		if(locationManager!=null){
			locationManager.removeUpdates(locationListener);
		}
		unregisterReceiver(mDataLogReceiver);
		super.onDestroy();
	}

	/**
	 * Returns null, so clients can't bind; the service is driven only by start commands.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		App.Log("Service Bind");
		return null;
	}

}
