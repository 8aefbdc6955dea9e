/*
 * Runs DLService against the test server. Data-log records from the watch become per-minute
 * entries. While App.isSyncing is set, or when the service is started with data 99, stored minutes
 * are uploaded in batches under the user token. A minute leaves the store only when the server
 * took it. Starting with data 5 fetches the weather for the phone's location, and destroying the
 * service stops location updates, the weather timer and the data-log receiver.
 */
package net.dranovex.letsmuv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.Pebble;

public class DLServiceTest extends AppTest {

	private void start(int data) {
		// Creates and starts a fresh service with the given "data" extra, then idles one second so
		// its background work and timers can finish.
		Robolectric.buildService(DLService.class, new Intent().putExtra("data", data)).create().startCommand(0, 1);
		idle(1);
	}

	private void storeMinutes(int count) {
		// Stores count minutes from 1700000000, one per 60 seconds, with values 1, 2, 3 and so on.
		// Twenty minutes therefore total 210.
		for (int i = 0; i < count; i++) app.addData(1700000000 + i * 60, i + 1);
	}

	@Test
	public void dataLogRecordsAreStoredAtTheirMinuteAndUploadedWhileSyncing() throws Exception {
		signIn();
		Robolectric.buildService(DLService.class).create();
		// The record's high byte picks the minute offset: 0x0305 is stored whole at 1700000000 + 3
		// × 60.
		app.sendBroadcast(Pebble.dataLog(WATCH_APP, 1, 1700000000L, 0x0305));
		idle(1);
		assertEquals(0x0305, app.getData().getInt("" + (1700000000 + 3 * 60)));
		// Without syncing, the record is only stored, not uploaded.
		assertTrue(server.account(EMAIL).minutes.isEmpty());

		App.isSyncing = true;
		// Now syncing, 0x0407 lands on the server at +240 seconds. The server ends up with both
		// minutes and the local store is emptied.
		app.sendBroadcast(Pebble.dataLog(WATCH_APP, 2, 1700000000L, 0x0407));
		idle(1);
		assertEquals(Integer.valueOf(0x0407), server.account(EMAIL).minutes.get(1700000000L + 4 * 60));
		assertEquals(2, server.account(EMAIL).minutes.size());
		assertEquals(0, app.getDataAmount());
	}

	@Test
	public void uploadSendsBatchesOf16ThenFinishesAndRefreshesTheWatch() throws Exception {
		signIn();
		app.setData("clientversion", "7");
		storeMinutes(20);
		start(99);
		assertEquals(20, server.account(EMAIL).minutes.size());
		assertEquals(0, app.getDataAmount());
		// 20 minutes go as a batch of 16 and then the remaining 4, each batch announcing how many
		// are still to go, and then the finish message.
		assertEquals(Arrays.asList("Uploading (20 to go ...)", "Uploading (4 to go ...)", app.getString(R.string.uploading_finish)),
				statuses());
		// The stored client version is sent along with the upload.
		assertEquals("7", server.account(EMAIL).version);
		// 210 steps x 70 kg x 0.0005
		assertEquals("7.4", sentToWatch(65402));
		assertEquals("21000", sentToWatch(65403));
		assertEquals("70", sentToWatch(65400));
	}

	@Test
	public void minutesStayUnlessTheServerTookThem() throws Exception {
		signIn();
		app.setData("usertoken", "unknown");
		storeMinutes(3);
		start(99);
		// The server refuses the unknown token, so all three minutes stay.
		assertEquals(3, app.getDataAmount());
		assertEquals("Error: Internet not available", statuses().get(1));

		noAnswer();
		start(99);
		assertEquals(3, app.getDataAmount());
		// Statuses accumulate across both runs, so the second run's error sits at index 3.
		assertEquals("Error: Internet not available", statuses().get(3));
	}

	@Test
	public void destroyedServiceStopsTheWeatherAndTheWatchData() throws Exception {
		signIn();
		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		ServiceController<DLService> service = Robolectric.buildService(DLService.class, new Intent().putExtra("data", 5))
				.create().startCommand(0, 1);
		idle(1);
		assertEquals(1, locations.getLocationUpdateListeners().size());
		service.destroy();
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		// The weather Timer was cancelled on destroy, so scheduling on it throws
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> service.get().weatherTimer.schedule(new java.util.TimerTask() {
			public void run() {}
		}, 1));
		// The receiver was unregistered on destroy, so this record is not stored.
		app.sendBroadcast(Pebble.dataLog(WATCH_APP, 1, 1700000000L, 0x0305));
		idle(1);
		assertEquals(0, app.getDataAmount());
	}

	@Test
	public void nothingIsUploadedWithoutUserToken() {
		storeMinutes(3);
		start(99);
		assertEquals(3, app.getDataAmount());
		// Without a user token nothing is attempted and no status is broadcast.
		assertTrue(statuses().isEmpty());
	}

	private Location at(double lat, double lon) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void weatherOfTheLocationGoesToTheWatchWithoutAccents() throws Exception {
		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		List<String> providers = Arrays.asList("gps", "network", "passive");
		// Every provider reports the same last known position, so the result does not depend on
		// which one the service asks.
		for (String provider : providers) locations.setLastKnownLocation(provider, at(47.4, 8.5));
		start(5);
		// The server's city name is sent to the watch with the accent removed.
		assertEquals("Zurich", sentToWatch(0xfde9));
		JSONObject weather = new JSONObject(new Communicator().executeHttpGet(
				"http://api.openweathermap.org/data/2.5/weather?lat=47.4&lon=8.5"));
		assertEquals(weather.getJSONObject("main").getString("temp"), sentToWatch(0xfdeb));
		assertEquals(weather.getJSONArray("weather").getJSONObject(0).getString("id"), sentToWatch(0xfdea));
		List<Integer> forecast = Arrays.asList(0xfdf4, 0xfdf5, 0xfdfe, 0xfdff, 0xfe08, 0xfe09);
		for (int key : forecast) assertNotNull(sentToWatch(key));

		// With no last known location the service must wait for an update. The simulated position
		// then brings a second city, again without accents.
		for (String provider : providers) locations.setLastKnownLocation(provider, null);
		start(5);
		for (String provider : providers) locations.simulateLocation(provider, at(-23.5, -46.6));
		idle(0);
		assertEquals("Sao Paulo", sentToWatch(0xfde9));
	}
}
