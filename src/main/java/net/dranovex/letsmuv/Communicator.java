/*
 * Fetches a page over HTTP. A status other than 200 is thrown as an IOException naming the code
 * and URL. A 200 body is read in 1 KB chunks into memory and decoded as UTF-8. The connection is
 * disconnected in the finally block, whether the read succeeds or throws.
 */
package net.dranovex.letsmuv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Communicator
{
	/**
	 * GET the page at url.
	 *
	 * @return the body, read as UTF-8
	 * @throws Exception when there is no answer or the status is not 200
	 */
	public String executeHttpGet(String url) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int size;
			while ((size = in.read(buffer)) > 0) {
				out.write(buffer, 0, size);
			}
			in.close();
			// Decoding happens only after every chunk is collected, so a multi-byte UTF-8
			// character split across two 1024-byte reads still decodes whole.
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
