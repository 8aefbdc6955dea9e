/*
 * Parses a fixed little-endian binary record into a timestamp, an array of 47 integer values and
 * two single-byte fields, curPos and totMin. The constructor is private, so instances come only
 * from createFromBytes.
 */
package net.dranovex.letsmuv;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataStore
{

	/**
	 * Evaluates to 45; the value array holds MAX_DATA+2, that is 47 entries.
	 */
	private static final int MAX_DATA = 60 - 15;

    public Integer timestamp;
    public Integer[] data;
    
    public int curPos;
    public int totMin;

	private DataStore (
	) {
	}

	/**
	 * Expects at least 4 + 47*4 + 2 = 194 bytes: the timestamp, 47 four-byte values, then curPos
	 * and totMin as one byte each. Shorter input makes ByteBuffer throw BufferUnderflowException
	 * rather than the declared IOException, and extra bytes are ignored.
	 */
	public static DataStore createFromBytes (byte[] bytes) throws IOException {
		DataStore dataStore = new DataStore();
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		buf.order(ByteOrder.LITTLE_ENDIAN);
	
		dataStore.timestamp = buf.getInt();
		dataStore.data = new Integer [MAX_DATA+2];
		for (int i=0; i<MAX_DATA+2; i++) {
			App.Log("create3!"+i);
			dataStore.data[i] = buf.getInt();
			App.Log("value:"+dataStore.data[i]);
		}
	
		// get() returns a signed byte, so stored values above 127 come out negative; for example,
		// 0xC8 reads as -56.
		dataStore.curPos = buf.get();
		dataStore.totMin = buf.get();

		return dataStore;
	}
}
