/*
 * Rings the device loudly until the user reacts. onCreate forces the normal ringer mode and the
 * maximum media volume, then loops a bundled sound; foundClicked stops the sound and restores both
 * saved settings. The saved ringer mode, the saved volume and the player are fields shared by
 * these two methods. The player is released in foundClicked, so that method must run only once per
 * screen.
 */
package net.dranovex.letsmuv;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;

public class findPhone extends Activity{
	
	private int currentRinger;
	private MediaPlayer mp;
	private int originalVolume;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// These flags let the screen wake the device and show over the lock screen while it keeps
		// ringing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
	            			 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
	            			 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
	            			 WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);		

		setContentView(R.layout.findphone);
		   
	    AudioManager aManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		currentRinger=aManager.getRingerMode();	
		if (currentRinger!=AudioManager.RINGER_MODE_NORMAL) aManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			
		originalVolume = aManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Flags of 0 change the volume without showing the volume panel or playing a sound.
		aManager.setStreamVolume(AudioManager.STREAM_MUSIC, aManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
				
	    AssetFileDescriptor afd = null;
		try {
			afd = getAssets().openFd("findPhone.mp3");
		} catch (IOException e1) {
			App.Log(e1);
		} // try {
	   	 
	   	// play the bundled sound in a loop at full volume
        mp=new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
        	mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        	afd.close();
		} catch (IllegalArgumentException e) {
			App.Log(e);
		} catch (IllegalStateException e) {
			App.Log(e);
		} catch (IOException e) {
			App.Log(e);
		}
        // Looping keeps the sound going until foundClicked stops it.
        mp.setLooping(true);
        try {
   			mp.prepare();
   		} catch (IllegalStateException e) {
   			App.Log(e);
   		} catch (IOException e) {
   			App.Log(e);
   		} // try {
        mp.start();
	        
	} // protected void onCreate(Bundle savedInstanceState) {
	
	public void foundClicked(View myView)
	{
		mp.stop();
		mp.release();
        AudioManager aManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        aManager.setRingerMode(currentRinger);
    	aManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
    	finish();
	}

	@Override
	public void onBackPressed()
	{
		// Back goes through the same cleanup, so ringer mode and volume are restored; null is
		// passed because the View is not used.
		foundClicked(null);
	}
	
	
	
}
