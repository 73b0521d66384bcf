package com.zalnodor.syaikh.mishary.rashid;

/**
 * Takes a track's details from its loader, fills the list screen's track info fields and swaps
 * the "getting track info" dialog (3) for the track info dialog (2).
 */
public class TrackLoadCallback {
	final Podcast10291 activity;
	final AudioItem item;

	TrackLoadCallback(Podcast10291 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * @param info Title, album, artist and year, or null if the track could not be read
	 */
	final void onLoaded(String[] info) {
		if (info == null) {
			finish();
			new ErrorRunnable(activity, item).run();
			return;
		}
		fill(info);
		show();
	}

	/**
	 * Fills the track info fields from the details read
	 */
	void fill(String[] info) {
		activity.trackInfoTitle = info[0] != null ? info[0] : item.getTitle();
		activity.trackInfoAlbum = info[1];
		activity.trackInfoArtist = info[2];
		activity.trackInfoYear = info[3];
		activity.trackInfoShoutcast = null;
		activity.trackInfoDescription = item.getDescription();
	}

	/**
	 * Drops the finished fetch, so a later save records none in progress.
	 */
	final void finish() {
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
	}

	final void show() {
		finish();
		activity.dismissDialog(3);
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	}
}
