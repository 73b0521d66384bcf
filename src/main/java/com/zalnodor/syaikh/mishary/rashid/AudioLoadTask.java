package com.zalnodor.syaikh.mishary.rashid;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's details in the background for the track info dialog and hands them to its
 * callback on the main thread: null if they could not be read.
 */
public abstract class AudioLoadTask<P> extends AsyncTask<P, Void, String[]> {
	private final TrackLoadCallback callback;

	AudioLoadTask(TrackLoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(String[] info) {
		callback.onLoaded(info);
	}

	/**
	 * @return The title, album, artist and year the retriever found (each may be null)
	 */
	static String[] readMetadata(MediaMetadataRetriever retriever) {
		return new String[] {
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
		};
	}
}
