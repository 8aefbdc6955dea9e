/*
 * Relays broadcasts to the main screen: each boolean extra selects one MainActivity call, and
 * several flags in one intent all run, in the order checked.
 */
package net.dranovex.letsmuv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver extends BroadcastReceiver {

MainActivity main=null;
void setMainActivityHandler( MainActivity inputMain){
	main=inputMain;
	}


   @Override
   public void onReceive( Context context, Intent intent )
   {

	   // main must be set through setMainActivityHandler before registration; a missing battery
	   // extra reads as 0.
	   if(intent.getBooleanExtra("syncFinish", false)){
		   main.syncFinish();
	   }
	   if(intent.getBooleanExtra("setStatus", false)) {
		   main.setStatus(intent.getStringExtra("status"));
	   }
	   if(intent.getBooleanExtra("refreshData", false)){
		   main.refreshData();
	   }
	   if(intent.getBooleanExtra("setBattery", false)){
		   main.setBattery(intent.getIntExtra("battery", 0));
	   }
	   if(intent.getBooleanExtra("startTimer", false)){
		   main.startTimer();
	   }
	   if(intent.getBooleanExtra("stopTimer", false)){
		   main.stopTimer();
	   }
   }

}
