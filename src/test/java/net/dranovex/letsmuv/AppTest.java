/*
 * Base for every test. Before each test it points HTTP and HTTPS at the test WebServer as a proxy,
 * registers the Pebble stub, and resets the static flags Pebble.connected and App.isSyncing. Those
 * flags would otherwise carry over from the previous test. Helpers sign in an account, cut the
 * network, advance the main looper, read the latest dialog, and pick out what the app broadcast to
 * the watch or as status.
 */
package net.dranovex.letsmuv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.Pebble;
import stubs.WebServer;

/** Starts the stand-ins for each test: the web and weather server as HTTP and HTTPS proxy, the Pebble app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final UUID WATCH_APP = UUID.fromString("4e818fcd-7daf-4d09-ba51-608a2a449811");
	// its top-level domain is longer than four letters, as many are
	static final String EMAIL = "ann@mail.studio";

	WebServer server;
	App app;

	@Before
	public void startStandIns() throws Exception {
		// The server must be acting as proxy before App.getApp runs, because the app may make
		// requests as soon as it starts.
		server = new WebServer().useAsProxy();
		Pebble.register();
		Pebble.connected = false;
		App.isSyncing = false;
		// the app's AsyncTasks run in order on the test's thread; their results arrive when the looper idles
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = App.getApp();
	}

	@After
	public void stopStandIns() {
		server.stop();
	}

	/** An account on the stand-in, signed in on the phone as loginActivity leaves it. */
	String signIn() throws Exception {
		// Registers through the same endpoint the app uses, with the MD5 of "secret" as the
		// password. Every key of the JSON answer is then copied into app data, so the token and
		// profile are stored exactly as a login would store them.
		JSONObject json = new JSONObject(new Communicator().executeHttpGet(
				"https://api.sample-app.example/server/register.php?version=release&username=" + EMAIL
						+ "&password=" + App.md5("secret")));
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			app.setData(key, json.getString(key));
		}
		return json.getString("usertoken");
	}

	/** From now on the server does not answer. */
	static void noAnswer() {
		// Port 1 has no listener, so every later proxied request fails to connect. The properties
		// are JVM-wide, so this holds for the rest of the test.
		System.setProperty("http.proxyPort", "1");
		System.setProperty("https.proxyPort", "1");
	}

	static void idle(int seconds) {
		// Advances the main looper's clock by this many seconds and runs whatever was posted or
		// delayed within that time. With 0 it only runs what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static CharSequence title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle();
	}

	/** The dictionaries the app sent to the watch app, in order. */
	List<PebbleDictionary> sentToWatch() throws Exception {
		List<PebbleDictionary> sent = new ArrayList<>();
		// Keeps only SEND intents whose "uuid" extra equals WATCH_APP, parsing each "msg_data"
		// JSON back into a dictionary.
		for (Intent intent : Pebble.sent(app, "com.getpebble.action.app.SEND")) {
			if (WATCH_APP.equals(intent.getSerializableExtra("uuid"))) {
				sent.add(PebbleDictionary.fromJson(intent.getStringExtra("msg_data")));
			}
		}
		return sent;
	}

	/** The last value the app sent to the watch under this key. */
	String sentToWatch(int key) throws Exception {
		// A later dictionary carrying the key overwrites an earlier value. The result is null if
		// the key was never sent.
		String value = null;
		for (PebbleDictionary data : sentToWatch()) {
			if (data.contains(key)) value = data.getString(key);
		}
		return value;
	}

	/** The APPDATA status lines the app broadcast, in order. */
	List<String> statuses() {
		List<String> found = new ArrayList<>();
		for (Intent intent : Pebble.sent(app, "net.dranovex.letsmuv.APPDATA")) {
			// APPDATA broadcasts without the "setStatus" flag, such as battery or refresh updates,
			// are skipped.
			if (intent.getBooleanExtra("setStatus", false)) found.add(intent.getStringExtra("status"));
		}
		return found;
	}
}
