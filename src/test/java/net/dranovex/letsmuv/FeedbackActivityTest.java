/*
 * Checks feedbackActivity, whose layout depends on the static App.isInLove, read when the activity
 * is built. A happy user sees the review and share buttons, which open their pages. Anyone else
 * sees support, which mails the zipped logs through a chooser and finishes the activity.
 */
package net.dranovex.letsmuv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FeedbackActivityTest extends AppTest {

	private feedbackActivity open(boolean happy) {
		// Must be set before the activity is built, because the layout choice is made during
		// setup.
		App.isInLove = happy;
		return Robolectric.buildActivity(feedbackActivity.class).setup().get();
	}

	private int visibility(feedbackActivity feedback, int id) {
		return feedback.findViewById(id).getVisibility();
	}

	@Test
	public void happyShowsReviewAndShareOtherwiseSupport() {
		feedbackActivity happy = open(true);
		assertEquals(View.INVISIBLE, visibility(happy, R.id.layout_support));
		assertEquals(View.VISIBLE, visibility(happy, R.id.layout_review));
		assertEquals(View.VISIBLE, visibility(happy, R.id.layout_twitter));
		feedbackActivity unhappy = open(false);
		assertEquals(View.VISIBLE, visibility(unhappy, R.id.layout_support));
		assertEquals(View.INVISIBLE, visibility(unhappy, R.id.layout_review));
		assertEquals(View.INVISIBLE, visibility(unhappy, R.id.layout_twitter));
	}

	@Test
	public void contactSupportMailsTheZippedLogs() throws Exception {
		feedbackActivity feedback = open(false);
		feedback.findViewById(R.id.imageButton1).performClick();
		Intent chooser = shadowOf(feedback).getNextStartedActivity();
		// The started intent is a chooser, and the mail itself travels inside it as EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(app.getString(R.string.letsmuv_feedback), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The attached stream points at a zip file on disk whose entries include the compressed
		// logs.
		File zip = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		try (ZipFile logs = new ZipFile(zip)) {
			assertTrue(logs.stream().anyMatch(entry -> entry.getName().endsWith(".log.gz")));
		}
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void reviewAndShareOpenTheirPages() {
		feedbackActivity feedback = open(true);
		feedback.findViewById(R.id.ImageButton04).performClick();
		assertEquals("market://details?id=net.dranovex.letsmuv", shadowOf(feedback).getNextStartedActivity().getDataString());
		feedback.findViewById(R.id.ImageButton02).performClick();
		assertEquals("http://api.sample-app.example/share/twitter.php", shadowOf(feedback).getNextStartedActivity().getDataString());
		feedback.findViewById(R.id.ImageButton01).performClick();
		assertEquals("http://api.sample-app.example/share/facebook.php", shadowOf(feedback).getNextStartedActivity().getDataString());
	}
}
