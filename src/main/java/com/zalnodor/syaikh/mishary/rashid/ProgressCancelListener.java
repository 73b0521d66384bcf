package com.zalnodor.syaikh.mishary.rashid;

import android.content.DialogInterface;

/**
 * Back on the "getting track info" dialog: the fetch is cancelled and forgotten.
 */
public class ProgressCancelListener implements DialogInterface.OnCancelListener {
	private final Podcast10291 activity;

	ProgressCancelListener(Podcast10291 activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.trackInfoTask = null;
		}
		activity.trackInfoItem = null;
	}
}
