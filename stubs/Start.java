/*
 * The start: does the host's part and no more. Starts the web and weather stand-in and makes it the
 * JVM's HTTP proxy, registers the Pebble stand-in, lets Robolectric create App from the manifest,
 * starts the activity the launcher intent resolves to and prints the screen the app lands on.
 * Run: mvn -q test -Dtest=Start
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		new WebServer().useAsProxy();
		Pebble.register();
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = launch(intent);
		// an activity that hands over and finishes: follow it to the next screen
		while (activity.isFinishing() && (intent = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
			activity = launch(intent);
		}
		StringBuilder screen = new StringBuilder("Screen: " + activity.getClass().getName() + "\n");
		texts(activity.getWindow().getDecorView(), screen);
		System.out.print(screen);
	}

	private static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) out.append("  ").append(shown).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
