package com.zalnodor.syaikh.mishary.rashid;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file per intent over HTTP, on the service's worker thread, and reports each step
 * by broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI.
 * A cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.zalnodor.syaikh.mishary.rashid.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.zalnodor.syaikh.mishary.rashid.FileDownloader.broadcast.";
	private static final String EXTRA = "com.zalnodor.syaikh.mishary.rashid.extra.";

	// The URI of the download that runs now, or null
	private volatile String currentUri;

	// Set by onStartCommand() when a cancel for the current URI arrives
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand() runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy with the download.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (fromUri != null && fromUri.equals(currentUri)) {
				cancelled = true;
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;

		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
		boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
		boolean overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
		ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

		cancelled = false;
		currentUri = fromUri;
		File file = new File(toPath);
		try {
			// Without OVERWRITE a file already at the path is kept as the download.
			if (!overwrite && file.exists()) {
				broadcastDownloaded(fromUri, toPath, autoplay);
				return;
			}
			Intent downloading = newBroadcast("DOWNLOADING", fromUri);
			downloading.putExtra(EXTRA + "TO_PATH", toPath);
			sendBroadcast(downloading);
			download(fromUri, file, accept, unacceptable);
			if (cancelled) {
				file.delete();
				sendBroadcast(newBroadcast("CANCELLED", fromUri));
			} else {
				broadcastDownloaded(fromUri, toPath, autoplay);
			}
		} catch (IOException e) {
			file.delete();
			Intent error = newBroadcast("ERROR", fromUri);
			error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
			sendBroadcast(error);
		} finally {
			currentUri = null;
		}
	}

	/**
	 * Copies the response body to the file until it ends or the download is cancelled. PROGRESS
	 * goes out at most twice a second, and once more at the end.
	 * @throws IOException on a failed connection, a status other than 200 or an unacceptable type
	 */
	private void download(String fromUri, File file, String accept, ArrayList<String> unacceptable) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException(code + " " + connection.getResponseMessage());
			}
			// The type is compared without its parameters: "text/html; charset=utf-8" is text/html.
			String type = connection.getContentType();
			type = type != null ? type.split(";")[0].trim().toLowerCase() : "";
			if (unacceptable != null && unacceptable.contains(type)) {
				throw new IOException("Unacceptable content type " + type);
			}
			long total = Math.max(connection.getContentLength(), 0); // 0 if unknown
			long done = 0;
			long lastProgress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					done += count;
					long now = System.currentTimeMillis();
					if (now - lastProgress >= 500) {
						lastProgress = now;
						broadcastProgress(fromUri, done, total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (!cancelled) {
				broadcastProgress(fromUri, done, total);
			}
		} finally {
			connection.disconnect();
		}
	}

	private Intent newBroadcast(String name, String fromUri) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", fromUri);
		return intent;
	}

	private void broadcastProgress(String fromUri, long done, long total) {
		Intent intent = newBroadcast("PROGRESS", fromUri);
		intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
		intent.putExtra(EXTRA + "TOTAL_BYTES", total);
		sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = newBroadcast("DOWNLOADED", fromUri);
		intent.putExtra(EXTRA + "TO_PATH", toPath);
		intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
}
