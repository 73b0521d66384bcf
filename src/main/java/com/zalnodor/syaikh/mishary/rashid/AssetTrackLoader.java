/*
 * Reads a bundled asset's title, album, artist and year on the background thread, yielding null
 * when the retriever rejects the file; the retriever and descriptor are freed either way.
 */
package com.zalnodor.syaikh.mishary.rashid;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the details of a track bundled in the assets.
 */
public class AssetTrackLoader extends AudioLoadTask<AssetFileDescriptor> {

	AssetTrackLoader(TrackLoadCallback callback) {
		super(callback);
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			AssetFileDescriptor fd = files[0];
			// Offset and length select this asset's bytes within the descriptor it may share with
			// the package file.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readMetadata(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				files[0].close();
			} catch (Exception e) {
				// Nothing more to free
			}
		}
	}
}
