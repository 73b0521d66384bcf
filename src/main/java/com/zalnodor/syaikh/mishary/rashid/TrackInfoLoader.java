/*
 * Asks a stream server for its in-band ICY metadata and returns the station name, the title now
 * playing and the description, in the order TrackInfoCallback.fill reads them. Returns null when
 * the connection, a read or the interval header fails.
 */
package com.zalnodor.syaikh.mishary.rashid;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's details from its Shoutcast (ICY) headers and first metadata block: the
 * station name, the title now playing and the station description.
 */
public class TrackInfoLoader extends AudioLoadTask<String> {

	TrackInfoLoader(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected String[] doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uris[0]).openConnection();
			// This header and both timeouts must be set before the first getHeaderField call,
			// because that call opens the connection and sends the request.
			connection.setRequestProperty("Icy-MetaData", "1");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			String name = connection.getHeaderField("icy-name");
			String description = connection.getHeaderField("icy-description");
			String nowPlaying = null;
			String metaInt = connection.getHeaderField("icy-metaint");
			if (metaInt != null) {
				DataInputStream in = new DataInputStream(connection.getInputStream());
				// After icy-metaint bytes of audio comes one length byte, and 16 times its value
				// is the block size: 2 gives 32 bytes, while 0 gives an empty block and no title.
				in.skipBytes(Integer.parseInt(metaInt.trim()));
				byte[] block = new byte[in.readUnsignedByte() * 16];
				in.readFully(block);
				String metadata = new String(block, "UTF-8");
				int start = metadata.indexOf("StreamTitle='");
				if (start != -1) {
					start += "StreamTitle='".length();
					// If the closing quote and semicolon are missing, the title runs to the end of
					// the block.
					int end = metadata.indexOf("';", start);
					nowPlaying = metadata.substring(start, end != -1 ? end : metadata.length()).trim();
				}
			}
			return new String[] { name, nowPlaying, description };
		} catch (IOException e) {
			return null;
		} catch (NumberFormatException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
