/*
 * Drives DLReceiver with broadcasts from the Pebble stub and checks the results: acknowledgements,
 * stored minutes, started services, watch replies and screen updates. fromWatch sends each
 * dictionary under WATCH_APP with transaction id 5 and idles the looper so the receiver runs
 * before any assertion. block builds the little-endian byte layout for a sync message, which the
 * receiver splits into one stored entry per minute plus the markers.
 */
package net.dranovex.letsmuv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.Pebble;

/** The watch's messages, broadcast as the Pebble app does, reach DLReceiver through the manifest. */
public class DLReceiverTest extends AppTest {

	private void fromWatch(PebbleDictionary data) {
		// Transaction id 5 is what the acknowledgement test expects echoed back.
		app.sendBroadcast(Pebble.message(WATCH_APP, 5, data));
		idle(0);
	}

	private static PebbleDictionary with(int key, String value) {
		PebbleDictionary data = new PebbleDictionary();
		data.addString(key, value);
		return data;
	}

	/** DataStore's layout: little-endian timestamp, 45 minutes and two markers, position, minutes. */
	private static byte[] block(int timestamp, int[] minutes, int marker1, int marker2, int position) {
		// 4 bytes of timestamp, 45 minute ints plus two marker ints (47 × 4 = 188), and two single
		// bytes: 194 bytes in all.
		ByteBuffer buf = ByteBuffer.allocate(4 + 47 * 4 + 2).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(timestamp);
		// Slots past the given minutes are padded with zeros to keep the 45-slot length fixed.
		for (int i = 0; i < 45; i++) buf.putInt(i < minutes.length ? minutes[i] : 0);
		// The last byte is the index of the last minute, so three minutes write 2.
		buf.putInt(marker1).putInt(marker2).put((byte) position).put((byte) (minutes.length - 1));
		return buf.array();
	}

	private Intent startedService() {
		// Each call takes the next queued started service, so a second call returns a later one.
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void onlyTheWatchAppsMessagesAreTakenAndEachIsAcknowledged() {
		// A message under a random UUID must produce no ACK at all, even though it uses a key this
		// receiver handles.
		app.sendBroadcast(Pebble.message(UUID.randomUUID(), 7, with(0x18A8A, "1")));
		idle(0);
		assertTrue(Pebble.sent(app, "com.getpebble.action.app.ACK").isEmpty());
		fromWatch(with(0x1234, "1"));
		// A key the receiver does not handle is still acknowledged with the sender's transaction
		// id.
		assertEquals(5, Pebble.sent(app, "com.getpebble.action.app.ACK").get(0).getIntExtra("transaction_id", -1));
	}

	@Test
	public void syncBlockIsStoredPerMinuteWithItsMarkersAndUploadStarts() throws Exception {
		PebbleDictionary data = new PebbleDictionary();
		// Three minutes starting at 1700000000 are expected at +0, +60 and +120 seconds. The two
		// markers are expected at their own timestamps, so five entries are stored in total.
		data.addBytes(0x182B8, block(1700000000, new int[] {0x0105, 7, 9}, 1700003000, 1700003600, 12));
		fromWatch(data);
		JSONObject stored = app.getData();
		assertEquals(5, app.getDataAmount());
		assertEquals(0x0105, stored.getInt("1700000000"));
		assertEquals(7, stored.getInt("1700000060"));
		assertEquals(9, stored.getInt("1700000120"));
		// The first marker is kept as 65536 and the second as 131072, so the two stay distinct at
		// their timestamps.
		assertEquals(65536, stored.getInt("1700003000"));
		assertEquals(131072, stored.getInt("1700003600"));
		assertEquals(99, startedService().getIntExtra("data", 0));
		// The position byte, 12, goes back to the watch as a string.
		assertEquals("12", sentToWatch(0x182B9));
	}

	@Test
	public void emptyMarkersAreNotStored() {
		PebbleDictionary data = new PebbleDictionary();
		// Zero markers add nothing, so only the single minute counts.
		data.addBytes(0x182B8, block(1700000000, new int[] {4}, 0, 0, 1));
		fromWatch(data);
		assertEquals(1, app.getDataAmount());
	}

	@Test
	public void confirmUpdateShowsWaitingAndBatteryAndAsksForDataLogs() throws Exception {
		signIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(0);
		PebbleDictionary data = new PebbleDictionary();
		data.addInt32(0x18A89, 55);
		fromWatch(data);
		assertEquals(app.getString(R.string.waiting_data), ((TextView) main.findViewById(R.id.statusTextView)).getText().toString());
		assertEquals("55%", ((TextView) main.findViewById(R.id.batteryCapacity)).getText().toString());
		// Index 1 is checked, so an earlier REQUEST_DATA must already have been sent before this
		// message.
		Intent request = Pebble.sent(app, "com.getpebble.action.dl.REQUEST_DATA").get(1);
		assertEquals(WATCH_APP, request.getSerializableExtra("uuid"));
		// After five more seconds the status must have changed from waiting to in sync without any
		// further message.
		idle(5);
		assertEquals(app.getString(R.string.in_sync), ((TextView) main.findViewById(R.id.statusTextView)).getText().toString());
	}

	@Test
	public void requestedUrlsAndCommandsAreAnsweredToTheWatch() throws Exception {
		signIn();
		// The account holds 12 steps in one minute, which is what the command below must answer.
		server.account(EMAIL).minutes.put(60L, 12);
		fromWatch(with(0x18A8C, "http://api.openweathermap.org/data/2.5/weather?lat=47.4&lon=8.5"));
		// The requested URL's body is relayed to the watch as-is, so the JSON still carries the
		// accented city name.
		assertEquals("Zürich", new JSONObject(sentToWatch(0xFDEC)).getString("name"));
		fromWatch(with(0x18A8D, "cmd=steps"));
		assertEquals("12", sentToWatch(0xFDEC));
	}

	@Test
	public void watchVersionIsStored() {
		PebbleDictionary data = new PebbleDictionary();
		data.addInt32(0x18A8A, 7);
		fromWatch(data);
		assertEquals("7", app.getData("clientversion"));
	}

	@Test
	public void findNowOpensFindPhone() {
		fromWatch(with(0xFEB1, "1"));
		Intent find = shadowOf(app).getNextStartedActivity();
		assertEquals(findPhone.class.getName(), find.getComponent().getClassName());
		// NEW_TASK is required because the activity is started from a receiver's context, not from
		// an activity.
		assertTrue((find.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void requestDataSendsTheServersNumbersAndStartsTheWeather() throws Exception {
		signIn();
		server.account(EMAIL).minutes.put(60L, 20);
		fromWatch(with(0xFFFF, "1"));
		// 70 is the stored weight, and 0.7 is 20 × 70 × 0.0005 for the account's 20 steps.
		assertEquals("70", sentToWatch(65400));
		assertEquals("170", sentToWatch(65401));
		assertEquals("0.7", sentToWatch(65402));
		assertEquals("2000", sentToWatch(65403));
		assertEquals("0", sentToWatch(65405));
		assertNotNull(sentToWatch(65404));
		// This message also starts DLService with data 5, which starts the weather.
		assertEquals(5, startedService().getIntExtra("data", 0));
	}

	@Test
	public void sessionFinishedAsksForDataLogsAndNewDataStartsTheService() {
		fromWatch(with(0xFF14, "1"));
		assertEquals(WATCH_APP, Pebble.sent(app, "com.getpebble.action.dl.REQUEST_DATA").get(0).getSerializableExtra("uuid"));
		// Once the session has finished, a data-log record from the watch app must start
		// DLService.
		app.sendBroadcast(Pebble.dataLog(WATCH_APP, 1, 1700000000L, 5));
		idle(0);
		assertEquals(DLService.class.getName(), startedService().getComponent().getClassName());
	}
}
