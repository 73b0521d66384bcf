package com.zalnodor.syaikh.mishary.rashid;

import android.content.DialogInterface;

/**
 * OK on the track info dialog: it closes and is no longer restored.
 */
public class TrackInfoOkListener implements DialogInterface.OnClickListener {
	private final Podcast10291 activity;

	TrackInfoOkListener(Podcast10291 activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
