/*
 * Checks what App does when it starts and what its key/value store keeps. Each test seeds dated
 * log files in the app's private "logs" directory, sets the last-report time, and calls onCreate
 * again. It then checks which logs stay plain, which become .gz, and which are deleted. The last
 * test covers per-minute entries, plain string keys, the user token and the MD5 helper.
 */
package net.dranovex.letsmuv;

import static org.junit.Assert.*;

import android.text.format.DateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

public class AppStartTest extends AppTest {

	private File logsDir() {
		return app.getDir("logs", 0);
	}

	/**
	 * Names a log as the yyyy-MM-dd date, daysAgo days before now, plus the suffix. For example,
	 * log(1, ".log") is yesterday's plain log and log(10, ".log.gz") is a compressed one.
	 */
	private File log(int daysAgo, String suffix) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return new File(logsDir(), DateFormat.format("yyyy-MM-dd", day) + suffix);
	}

	/**
	 * Overwrites the file with the UTF-8 text and returns it, so one call both creates a log and
	 * names it.
	 */
	private File write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void startIsLoggedWithTheVersionInTodaysLog() throws Exception {
		// No setup writes this file, so the start that AppTest's App.getApp performs must already
		// have created today's log.
		String today = new String(Files.readAllBytes(log(0, ".log").toPath()), StandardCharsets.UTF_8);
		assertTrue(today.contains("*** Starting APP ***"));
		assertTrue(today.contains("*** VERSION 1.0 - 1 ***"));
	}

	@Test
	public void startGzipsEarlierLogsAndDropsThoseOlderThanFourDays() throws Exception {
		write(log(1, ".log"), "yesterday");
		write(log(3, ".log"), "three days ago");
		write(log(5, ".log"), "five days ago");
		write(log(10, ".log.gz"), "ten days ago");
		// Setting the last report two days back makes rotation due on the following onCreate.
		app.setLastCheckReport(System.currentTimeMillis() - 2 * 86400000L);
		app.onCreate();
		assertTrue(log(0, ".log").exists());
		// Yesterday's plain log must be gone and replaced by a gzip that decompresses to the same
		// text.
		assertFalse(log(1, ".log").exists());
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(log(1, ".log.gz")))) {
			assertEquals("yesterday", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertTrue(log(3, ".log.gz").exists());
		// Logs five and ten days old are removed in either form, while the three-day-old one is
		// kept but compressed.
		assertFalse(log(5, ".log").exists());
		assertFalse(log(5, ".log.gz").exists());
		assertFalse(log(10, ".log.gz").exists());
	}

	@Test
	public void rotationRunsOnAFirstStartAndThenOnceADay() throws Exception {
		// Without "lastReport" the start counts as a first start, so rotation runs even though no
		// time has passed.
		app.removeData("lastReport");
		write(log(1, ".log"), "yesterday");
		app.onCreate();
		assertTrue(log(1, ".log.gz").exists());
		assertTrue(app.getLastCheckReport() > 0);
		// The second onCreate falls on the same day as the first rotation, so this older log must
		// stay uncompressed.
		write(log(2, ".log"), "two days ago");
		app.onCreate();
		assertTrue(log(2, ".log").exists());
	}

	@Test
	public void storeKeepsMinutesKeysTokenAndPasswordHashes() throws Exception {
		assertNull(app.getData());
		// Entries are keyed by their minute timestamp. The third call reuses the first key, so the
		// count stays 2 and the later value 7 replaces 5.
		app.addData(1700000000, 5);
		app.addData(1700000060, 6);
		app.addData(1700000000, 7);
		assertEquals(2, app.getDataAmount());
		assertEquals(7, app.getData().getInt("1700000000"));
		app.setData("steps", "12");
		assertEquals("12", app.getData("steps"));
		app.removeData("steps");
		// A key that is missing or removed reads as an empty string, not null.
		assertEquals("", app.getData("steps"));
		assertEquals("", app.userToken());
		app.setData(app.getString(R.string.usertoken), "abc");
		assertEquals("abc", app.userToken());
		// App.md5 must return the 32-digit lowercase hex digest, the same form signIn sends as the
		// password.
		assertEquals("5eb65d433a752f20d1da4eb86c784c8a", App.md5("secret"));
	}
}
