package com.zalnodor.syaikh.mishary.rashid;

import android.widget.Toast;

/**
 * Closes the "getting track info" dialog and says the track's details could not be read.
 */
public class ErrorRunnable implements Runnable {
	private final Podcast10291 activity;
	private final AudioItem item;

	ErrorRunnable(Podcast10291 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public void run() {
		activity.dismissDialog(3);
		Toast.makeText(activity, activity.getString(R.string.error_message, item.getTitle()), Toast.LENGTH_LONG).show();
	}
}
