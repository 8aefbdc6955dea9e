/*
 * Checks findPhone. It switches the ringer to normal, raises music to full volume and loops a
 * sound until the phone is found, either by the button or by back. Both ways must stop the player
 * and restore the ringer mode and volume that were set before.
 */
package net.dranovex.letsmuv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

public class FindPhoneTest extends AppTest {

	private AudioManager audio;
	/**
	 * A one-element array, so the create listener's lambda can store the player the activity
	 * makes.
	 */
	private final MediaPlayer[] player = new MediaPlayer[1];

	private findPhone ring() {
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Silent ringer and music volume 2 are set first, so the restore can be seen as going back
		// to exactly these values.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		// Robolectric's player needs media info before it can prepare. A 1000 ms clip is enough to
		// start it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
		return Robolectric.buildActivity(findPhone.class,
				new Intent(app, findPhone.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
	}

	private void assertQuietAgain(findPhone find) {
		// END means the player was released, not just stopped.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(find.isFinishing());
	}

	@Test
	public void ringsLoudUntilFoundThenRestoresTheRinger() {
		findPhone find = ring();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
		assertTrue(player[0].isLooping());

		find.findViewById(R.id.button1).performClick();
		assertQuietAgain(find);
	}

	@Test
	public void backStopsTheRingingToo() {
		findPhone find = ring();
		find.onBackPressed();
		assertQuietAgain(find);
	}
}
