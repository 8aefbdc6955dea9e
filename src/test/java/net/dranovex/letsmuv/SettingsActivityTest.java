/*
 * Drives settingsActivity under Robolectric for a signed-in account and checks several things:
 * what the screen shows from the profile that server holds, what its pickers store locally
 * (app.getData) and send back, and where its buttons, menu and back key lead. Tests preset or read
 * the account's profile map through server.account(EMAIL) before or after opening the screen.
 * open() builds a fresh activity and runs idle(0), after which values held by the server are
 * expected on screen. Clicks that send something are followed by idle(0) before the profile map is
 * checked.
 */
package net.dranovex.letsmuv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends AppTest {

	/**
	 * Each call builds a new activity, so a test that changes app data, such as firstLaunch, opens
	 * again to get a screen that sees it.
	 */
	private settingsActivity open() {
		settingsActivity settings = Robolectric.buildActivity(settingsActivity.class).setup().get();
		idle(0);
		return settings;
	}

	private static String text(settingsActivity settings, int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	/**
	 * Presses the positive button of the dialog on show, then idles so that storing and sending
	 * the choice have run before anything is asserted.
	 */
	private static void pick(AlertDialog picker) {
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	@Test
	public void showsTheProfileRefreshedFromTheServer() throws Exception {
		signIn();
		// Only weight and borndate are preset, so the 170 cm, metric and male checked below come
		// from the profile the account starts with.
		server.account(EMAIL).profile.put("weight", "80");
		// born 70 years ago less three days: 69 until the birthday, whatever the leap days since
		Calendar born = Calendar.getInstance();
		born.add(Calendar.YEAR, -70);
		born.add(Calendar.DAY_OF_MONTH, 3);
		// Seconds since the epoch as a string; the integer division drops the milliseconds.
		server.account(EMAIL).profile.put("borndate", "" + born.getTimeInMillis() / 1000);
		settingsActivity settings = open();
		assertEquals(EMAIL, text(settings, R.id.emailTextView));
		assertEquals("80 kg", text(settings, R.id.weightEditText));
		assertEquals("170 cm", text(settings, R.id.heightEditText));
		assertEquals("69", text(settings, R.id.ageEditText));
		assertTrue(((CheckBox) settings.findViewById(R.id.metricSystem)).isChecked());
		assertTrue(((RadioButton) settings.findViewById(R.id.maleRadioButton)).isChecked());
	}

	@Test
	public void withoutAnswerTheDialogClosesTheScreen() throws Exception {
		signIn();
		noAnswer();
		settingsActivity settings = open();
		// With no answer from the server a dialog titled no_internet shows, and confirming it
		// finishes the screen.
		assertEquals(app.getString(R.string.no_internet), title(dialog()));
		pick(dialog());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void weightAndHeightInImperialAndUnder101Centimetres() throws Exception {
		signIn();
		Map<String, String> profile = server.account(EMAIL).profile;
		// Weight stays at the starting 70 kg; only the units change, and height is set under the
		// lowest mark.
		profile.put("metricsystem", "0");
		profile.put("height", "100");
		settingsActivity settings = open();
		// 70 kg is about 154.3 lb, shown as 154. The lowest height shown is 3' 3.76'' (39.76 in ×
		// 2.54 ≈ 101 cm), so 100 cm reads as below it, and as <101 cm once metric is back.
		assertEquals("154 lb", text(settings, R.id.weightEditText));
		assertEquals("< 3' 3.76''", text(settings, R.id.heightEditText));
		settings.findViewById(R.id.metricSystem).performClick();
		assertEquals("70 kg", text(settings, R.id.weightEditText));
		assertEquals("<101 cm", text(settings, R.id.heightEditText));
	}

	@Test
	public void choicesAreStoredAndSentToTheServer() throws Exception {
		signIn();
		Map<String, String> profile = server.account(EMAIL).profile;
		settingsActivity settings = open();
		// The account starts metric, so this click turns it off and sends metricsystem=0; 170 cm
		// is 66.93 in, that is 5 feet and 6.93 inches.
		settings.findViewById(R.id.metricSystem).performClick();
		idle(0);
		assertEquals("0", profile.get("metricsystem"));
		assertEquals("5' 6.93''", text(settings, R.id.heightEditText));

		// Female sends female=1 and unchecks male; male again sends 0.
		settings.findViewById(R.id.femaleRadioButton).performClick();
		idle(0);
		assertFalse(((RadioButton) settings.findViewById(R.id.maleRadioButton)).isChecked());
		assertEquals("1", profile.get("female"));
		settings.findViewById(R.id.maleRadioButton).performClick();
		idle(0);
		assertEquals("0", profile.get("female"));

		// The picker value 80 is stored and sent as 80 unchanged, while the imperial screen shows
		// it as 80 × 2.2046 ≈ 176 lb.
		settings.findViewById(R.id.weightEditText).performClick();
		((NumberPicker) shadowOf(dialog()).getView()).setValue(80);
		pick(dialog());
		assertEquals("80", app.getData("weight"));
		assertEquals("80", profile.get("weight"));
		assertEquals("176 lb", text(settings, R.id.weightEditText));

		settings.findViewById(R.id.heightEditText).performClick();
		((NumberPicker) shadowOf(dialog()).getView()).setValue(185);
		pick(dialog());
		assertEquals("185", profile.get("height"));

		// The chosen date comes back as borndate in seconds; read with the local calendar it must
		// still give the year and day, and the same string is stored locally.
		settings.findViewById(R.id.ageEditText).performClick();
		((DatePicker) shadowOf(dialog()).getView()).updateDate(2000, Calendar.MARCH, 15);
		pick(dialog());
		Calendar born = Calendar.getInstance();
		born.setTimeInMillis(Long.parseLong(profile.get("borndate")) * 1000);
		assertEquals(2000, born.get(Calendar.YEAR));
		assertEquals(15, born.get(Calendar.DAY_OF_MONTH));
		assertEquals(profile.get("borndate"), app.getData("borndate"));
	}

	@Test
	public void pagesOpenInTheBrowserAndBackAfterFirstLaunchGoesToMain() throws Exception {
		String token = signIn();
		settingsActivity settings = open();
		// Both pages carry the token that signIn returned as usertoken, and each opens as a
		// started activity whose data is the page address.
		settings.findViewById(R.id.imageButton2).performClick();
		assertEquals("https://user.tracker-app.example/install.php?usertoken=" + token,
				shadowOf(settings).getNextStartedActivity().getDataString());
		settings.showGraphs(null);
		assertEquals("https://user.tracker-app.example/access_graphs.php?usertoken=" + token,
				shadowOf(settings).getNextStartedActivity().getDataString());

		// With firstLaunch set, back starts MainActivity and clears the flag to an empty string; a
		// screen opened after that starts nothing on back and just finishes.
		app.setData("firstLaunch", "yes");
		settings = open();
		settings.onBackPressed();
		assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", app.getData("firstLaunch"));
		settings = open();
		settings.onBackPressed();
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void helpAsksHowYouFeelAndOpensFeedback() throws Exception {
		signIn();
		settingsActivity settings = open();
		// Answering no to how_feel leaves App.isInLove false and opens feedbackActivity; answering
		// yes sets App.isInLove to true.
		shadowOf(settings).clickMenuItem(R.id.action_help);
		assertEquals(app.getString(R.string.how_feel), title(dialog()));
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(App.isInLove);
		Intent feedback = shadowOf(settings).getNextStartedActivity();
		assertEquals(feedbackActivity.class.getName(), feedback.getComponent().getClassName());
		shadowOf(settings).clickMenuItem(R.id.action_help);
		pick(dialog());
		assertTrue(App.isInLove);
	}
}
