package com.zalnodor.syaikh.mishary.rashid;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the details of a remote track from its URI.
 */
public class StreamTrackLoader extends AudioLoadTask<String> {

	StreamTrackLoader(TrackLoadCallback callback) {
		super(callback);
	}

	@Override
	protected String[] doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readMetadata(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// Nothing more to free
			}
		}
	}
}
