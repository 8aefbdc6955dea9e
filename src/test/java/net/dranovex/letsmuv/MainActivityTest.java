/*
 * Checks MainActivity, launched with the package's launcher intent. Without a token it hands over
 * to login. Signed in, it shows the server's totals, starts DLService with data 5 and starts the
 * watch app. It also handles the pro and settings menu, and its sync button asks a connected watch
 * for data. APPDATA broadcasts update status, battery and totals and start or stop a timer that
 * clears App.isSyncing.
 */
package net.dranovex.letsmuv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.Pebble;

public class MainActivityTest extends AppTest {

	private ActivityController<MainActivity> controller;

	private MainActivity start() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The controller is kept so a test can pause and resume the same activity later.
		controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		idle(0);
		return controller.get();
	}

	private String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void withoutUserTokenTheLauncherHandsOverToLogin() {
		MainActivity main = start();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(loginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		loginActivity login = Robolectric.buildActivity(loginActivity.class, next).setup().get();
		assertNotNull(login.findViewById(R.id.userName));
		assertNotNull(login.findViewById(R.id.password));
	}

	@Test
	public void signedInItShowsTheServersTotalsAndStartsTheWatchApp() throws Exception {
		signIn();
		app.addData(1000, 0x0105);
		app.addData(1060, 0x0203);
		// Uploading first puts both minutes on the server, where the screen reads its totals from.
		Robolectric.buildService(DLService.class, new Intent().putExtra("data", 99)).create().startCommand(0, 1);
		idle(1);
		MainActivity main = start();
		Intent service = shadowOf(main).getNextStartedService();
		assertEquals(DLService.class.getName(), service.getComponent().getClassName());
		assertEquals(5, service.getIntExtra("data", 0));
		// The low bytes 5 and 3 of the two stored values add up to 8. At 70 kg, 8 × 70 × 0.0005 =
		// 0.28 calories shows as 0.
		assertEquals("8", text(main, R.id.muvsTextView));
		assertEquals("8", text(main, R.id.stepsTextView));
		assertEquals("0", text(main, R.id.calorieTextView));
		// 170 cm x 0.414 x 8 steps = 563 cm
		assertEquals("0.01 km", text(main, R.id.distanceTextView));
		assertEquals(1, Pebble.sent(app, "com.getpebble.action.app.START").size());
		assertEquals(WATCH_APP, Pebble.sent(app, "com.getpebble.action.app.START").get(0).getSerializableExtra("uuid"));
		assertNull(sentToWatch(0x270F));
		idle(2);
		// This key is sent only after a two-second delay, not at start.
		assertEquals("0", sentToWatch(0x270F));
	}

	@Test
	public void distanceIsInMilesOutsideTheMetricSystem() throws Exception {
		signIn();
		server.account(EMAIL).profile.put("metricsystem", "0");
		// 100 minutes of 230 steps each make 23000 steps.
		for (long minute = 0; minute < 100; minute++) server.account(EMAIL).minutes.put(minute * 60, 230);
		MainActivity main = start();
		// 170 cm x 0.414 x 23000 steps = 16.19 km = 10.06 mi
		assertEquals("10.06 mi", text(main, R.id.distanceTextView));
		assertEquals("23000", text(main, R.id.stepsTextView));
	}

	@Test
	public void withoutAnswerItShowsNoInternet() throws Exception {
		signIn();
		noAnswer();
		start();
		assertEquals(app.getString(R.string.no_internet), title(dialog()));
	}

	private Menu menuOf(MainActivity main) {
		// A fresh menu from a PopupMenu, so onPrepareOptionsMenu's own items can be inspected.
		Menu menu = new PopupMenu(main, main.findViewById(R.id.syncButton)).getMenu();
		main.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void proShowsOnlyWhileTheAccountIsUnpaidAndOpensUpgrade() throws Exception {
		String token = signIn();
		MainActivity main = start();
		// The account is unpaid, so the server's profile sets "expire" to yes.
		assertEquals("yes", app.getData("expire"));
		Menu menu = menuOf(main);
		assertTrue(menu.findItem(R.id.action_pro).isVisible());
		// invalidateOptionsMenu prepares the same menu again: settings and pro stay single
		main.onPrepareOptionsMenu(menu);
		assertEquals(2, menu.size());

		shadowOf(main).clickMenuItem(R.id.action_pro);
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://user.stepsync.example/upgrade.php?hidebar=true&usertoken=" + token, browser.getDataString());
		shadowOf(main).clickMenuItem(R.id.action_settings);
		assertEquals(settingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		server.markPaid(EMAIL);
		// Pausing and resuming reloads the profile, which now marks the account paid and hides
		// pro.
		controller.pause().resume();
		idle(0);
		assertEquals("no", app.getData("expire"));
		assertFalse(menuOf(main).findItem(R.id.action_pro).isVisible());
	}

	@Test
	public void syncWithoutWatchShowsTheError() throws Exception {
		signIn();
		MainActivity main = start();
		main.findViewById(R.id.syncButton).performClick();
		AlertDialog error = dialog();
		assertEquals(app.getString(R.string.pebble_not_connected), shadowOf(error).getMessage());
		assertEquals(app.getString(R.string.pebble_not_connected), text(main, R.id.statusTextView));
		// Without a watch the sync never begins, so the flag stays false.
		assertFalse(App.isSyncing);
	}

	@Test
	public void syncWithTheWatchAsksItForData() throws Exception {
		signIn();
		MainActivity main = start();
		Pebble.connected = true;
		main.findViewById(R.id.syncButton).performClick();
		assertTrue(App.isSyncing);
		assertEquals(View.VISIBLE, main.findViewById(R.id.syncingWheel).getVisibility());
		assertEquals(app.getString(R.string.requesting_muvs), text(main, R.id.statusTextView));
		// The request to the watch waits two seconds.
		assertNull(sentToWatch(0xfeb0));
		idle(2);
		assertEquals("1", sentToWatch(0xfeb0));
	}

	private void status(String extra, Intent intent) {
		app.sendBroadcast(intent.setAction("net.dranovex.letsmuv.APPDATA").putExtra(extra, true));
		idle(0);
	}

	@Test
	public void statusBroadcastsUpdateTheScreen() throws Exception {
		signIn();
		MainActivity main = start();
		status("setStatus", new Intent().putExtra("status", "Uploading"));
		assertEquals("Uploading", text(main, R.id.statusTextView));
		status("setBattery", new Intent().putExtra("battery", 45));
		assertEquals("45%", text(main, R.id.batteryCapacity));

		server.account(EMAIL).minutes.put(60L, 9);
		status("refreshData", new Intent());
		assertEquals("9", text(main, R.id.stepsTextView));
		// refreshData reloads the totals from the server and shows in sync. Three seconds later
		// the status changes to tap to sync.
		assertEquals(app.getString(R.string.in_sync), text(main, R.id.statusTextView));
		idle(3);
		assertEquals(app.getString(R.string.tap_to_sync), text(main, R.id.statusTextView));

		App.isSyncing = true;
		status("startTimer", new Intent());
		idle(5);
		// After five seconds the timer gives up the sync and shows in sync.
		assertFalse(App.isSyncing);
		assertEquals(app.getString(R.string.in_sync), text(main, R.id.statusTextView));

		App.isSyncing = true;
		status("startTimer", new Intent());
		// stopTimer cancels the pending timeout, so the flag survives the same five seconds.
		status("stopTimer", new Intent());
		idle(5);
		assertTrue(App.isSyncing);
	}

	@Test
	public void batteryIconFollowsTheLevel() throws Exception {
		signIn();
		MainActivity main = start();
		// Each level is paired with the icon it must show: 19 gives bat10, 20 gives bat20, 31
		// gives bat30, 61 gives bat60 and 71 gives bat100.
		int[][] levels = {{19, R.drawable.ic_stat_bat10}, {20, R.drawable.ic_stat_bat20}, {31, R.drawable.ic_stat_bat30},
				{61, R.drawable.ic_stat_bat60}, {71, R.drawable.ic_stat_bat100}};
		for (int[] level : levels) {
			main.setBattery(level[0]);
			assertEquals(level[1], shadowOf(((ImageView) main.findViewById(R.id.batteryView)).getDrawable()).getCreatedFromResId());
		}
	}
}
