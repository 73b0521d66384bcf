package com.zalnodor.syaikh.mishary.rashid;

import android.widget.Toast;

/**
 * Closes the "getting track info" dialog and says there is no track to describe.
 */
public class NoTrackRunnable implements Runnable {
	private final Podcast10291 activity;

	NoTrackRunnable(Podcast10291 activity) {
		this.activity = activity;
	}

	public void run() {
		activity.dismissDialog(3);
		Toast.makeText(activity, R.string.no_track, Toast.LENGTH_LONG).show();
	}
}
