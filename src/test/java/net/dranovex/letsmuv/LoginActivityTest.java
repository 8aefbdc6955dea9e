/*
 * Checks loginActivity. Email and password are validated before any request, so invalid input
 * creates no account. A known account with the right password stores the token and profile and
 * opens MainActivity. A wrong password shows a message and keeps the activity open. An unknown
 * account must repeat the password, and a match registers it and opens settings. No answer from
 * the server shows the no-internet dialog.
 */
package net.dranovex.letsmuv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTest {

	private loginActivity login(String email, String password) {
		loginActivity login = Robolectric.buildActivity(loginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.userName)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		// Calls the click handler directly, then idles so the background request's result is
		// delivered.
		login.login(null);
		idle(0);
		return login;
	}

	private String startedClass(loginActivity login) {
		return shadowOf(login).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void emailAndPasswordAreCheckedBeforeAsking() {
		// An address without a dot after the @ and a three-letter password are refused, and the
		// server never sees either.
		login("ann@mail", "secret");
		assertEquals(app.getString(R.string.email_invalid), title(dialog()));
		login(EMAIL, "abc");
		assertEquals(app.getString(R.string.password_invalid), title(dialog()));
		assertNull(server.account(EMAIL));
	}

	@Test
	public void rightPasswordStoresTokenAndProfileAndOpensMain() throws Exception {
		String token = signIn();
		// signIn created the account. Clearing the token and weight proves this login restores
		// them from the server.
		app.removeData("usertoken");
		app.removeData("weight");
		loginActivity login = login(EMAIL, "secret");
		assertEquals(token, app.userToken());
		assertEquals("70", app.getData("weight"));
		assertEquals(MainActivity.class.getName(), startedClass(login));
		assertTrue(login.isFinishing());
	}

	@Test
	public void wrongPasswordAsksToCheckIt() throws Exception {
		signIn();
		app.removeData("usertoken");
		loginActivity login = login(EMAIL, "wrong");
		assertEquals(app.getString(R.string.check_email_pass), shadowOf(dialog()).getMessage());
		assertEquals("", app.userToken());
		assertFalse(login.isFinishing());
	}

	@Test
	public void withoutAnswerItShowsNoInternet() {
		noAnswer();
		login(EMAIL, "secret");
		assertEquals(app.getString(R.string.no_internet), title(dialog()));
	}

	private void repeat(AlertDialog repeat, String password) {
		((EditText) shadowOf(repeat).getView()).setText(password);
		repeat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	@Test
	public void unknownAccountIsRegisteredOnceThePasswordIsRepeated() {
		loginActivity login = login(EMAIL, "secret");
		AlertDialog repeat = dialog();
		assertEquals(app.getString(R.string.repeat_password), title(repeat));
		// A different repeat is rejected and registers nothing, and the same dialog stays usable
		// for another try.
		repeat(repeat, "other");
		assertEquals(app.getString(R.string.password_invalid), shadowOf(dialog()).getMessage());
		assertNull(server.account(EMAIL));

		repeat(repeat, "secret");
		// A matching repeat registers the MD5 of the password, stores the new token and marks a
		// first launch.
		assertEquals(App.md5("secret"), server.account(EMAIL).md5);
		assertEquals(server.account(EMAIL).token, app.userToken());
		assertEquals("yes", app.getData("firstLaunch"));
		assertEquals(settingsActivity.class.getName(), startedClass(login));
	}

	@Test
	public void forgotPasswordOpensTheRecoverPage() {
		loginActivity login = Robolectric.buildActivity(loginActivity.class).setup().get();
		login.forget_password(null);
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.sample-app.example/?recoverpassword=true", browser.getDataString());
	}
}
