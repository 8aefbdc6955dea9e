/*
 * Plain stand-in for the Pebble phone app and the watch, which can't run here.
 * As a ContentProvider it answers PebbleKit's state query (content://com.getpebble.android.provider/state);
 * its static helpers build the broadcasts the Pebble app sends for the watch, and read what the app
 * sent to the watch (com.getpebble.action.app.SEND, START, ACK).
 */
package stubs;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class Pebble extends ContentProvider {

	public static boolean connected;

	/** Registers the provider where PebbleKit looks for it. */
	public static void register() {
		Robolectric.setupContentProvider(Pebble.class, "com.getpebble.android.provider");
	}

	/** A message from the watch app, as the Pebble app broadcasts it. */
	public static Intent message(UUID app, int transactionId, PebbleDictionary data) {
		return new Intent("com.getpebble.action.app.RECEIVE").putExtra("uuid", app)
				.putExtra("transaction_id", transactionId).putExtra("msg_data", data.toJsonString());
	}

	/** One unsigned data-log record of the watch app. */
	public static Intent dataLog(UUID app, int dataId, long tag, long value) {
		return new Intent("com.getpebble.action.dl.RECEIVE_DATA_NEW").putExtra("uuid", app)
				.putExtra("data_log_uuid", UUID.randomUUID()).putExtra("data_log_timestamp", 0L)
				.putExtra("data_log_tag", tag).putExtra("pbl_data_id", dataId)
				.putExtra("pbl_data_type", (byte) 2).putExtra("pbl_data_object", value);
	}

	/** What the app broadcast to the Pebble app with this action, in order. */
	public static List<Intent> sent(Application app, String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : Shadows.shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) found.add(intent);
		}
		return found;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] {
				"connected", "supports_app_messages", "supports_data_logging",
				"fw_major", "fw_minor", "fw_point", "fw_tag"});
		// Every query gets one row with fixed firmware and both features marked supported,
		// whatever the uri, projection or selection; only connected follows the static flag. The
		// real Pebble app fills these from the paired watch.
		cursor.addRow(new Object[] {connected ? 1 : 0, 1, 1, 2, 9, 0, "v2.9"});
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
