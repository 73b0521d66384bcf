package com.zalnodor.syaikh.mishary.rashid;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog to its saved offset.
 */
public class ScrollRunnable implements Runnable {
	private final Podcast10291 activity;
	private final ScrollView scrollView;

	ScrollRunnable(Podcast10291 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	public void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
