package com.zalnodor.syaikh.mishary.rashid;

/**
 * The list screen's timer callback: each tick refreshes the screen's playback progress
 */
public class PlaybackListener implements IProgressTimerCallback {
	private final Podcast10291 activity;

	PlaybackListener(Podcast10291 activity) {
		this.activity = activity;
	}

	public void onTimer() {
		activity.updateRunnable.run();
	}
}
