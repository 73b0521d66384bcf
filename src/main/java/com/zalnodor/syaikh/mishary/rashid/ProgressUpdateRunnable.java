package com.zalnodor.syaikh.mishary.rashid;

/**
 * Shows the player's position on the list screen's progress bar and time text, while the
 * service plays the screen's list
 */
public class ProgressUpdateRunnable implements Runnable {
	private final Podcast10291 activity;

	ProgressUpdateRunnable(Podcast10291 activity) {
		this.activity = activity;
	}

	public void run() {
		AudioService service = activity.audioService;
		if (service != null && activity.isCurrentPlaylistActive() && service.isPrepared()) {
			int position = service.getPosition();
			if (activity.progressBar != null) {
				activity.progressBar.setMax(service.getDuration());
				activity.progressBar.setProgress(position);
			}
			activity.setCurrentTimeText(TimeFormatter.formatMillis(position));
		}
	}
}
