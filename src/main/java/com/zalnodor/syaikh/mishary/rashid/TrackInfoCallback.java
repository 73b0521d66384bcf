package com.zalnodor.syaikh.mishary.rashid;

/**
 * Takes a live stream's details from {@link TrackInfoLoader} for the track info dialog.
 */
public class TrackInfoCallback extends TrackLoadCallback {

	TrackInfoCallback(Podcast10291 activity, AudioItem item) {
		super(activity, item);
	}

	/**
	 * @param info Station name, title now playing and station description, or null if the
	 *             stream could not be read
	 */
	@Override
	void onLoaded(String[] info) {
		if (info == null) {
			finish();
			new ErrorRunnable(activity, item).run();
			return;
		}
		activity.trackInfoTitle = info[0] != null ? info[0] : item.getTitle();
		activity.trackInfoAlbum = null;
		activity.trackInfoArtist = null;
		activity.trackInfoYear = null;
		activity.trackInfoShoutcast = info[1];
		activity.trackInfoDescription = info[2] != null ? info[2] : item.getDescription();
		show();
	}
}
