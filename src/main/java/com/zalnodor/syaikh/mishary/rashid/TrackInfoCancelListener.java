package com.zalnodor.syaikh.mishary.rashid;

import android.content.DialogInterface;

/**
 * Back on the track info dialog: it closes and is no longer restored.
 */
public class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	private final Podcast10291 activity;

	TrackInfoCancelListener(Podcast10291 activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
