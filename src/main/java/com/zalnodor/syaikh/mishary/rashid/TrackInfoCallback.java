package com.zalnodor.syaikh.mishary.rashid;

/**
 * Takes a live stream's details from {@link TrackInfoLoader} for the track info dialog.
 */
public class TrackInfoCallback extends TrackLoadCallback {

	TrackInfoCallback(Podcast10291 activity, AudioItem item) {
		super(activity, item);
	}

	/**
	 * @param info Station name, title now playing and station description
	 */
	@Override
	void fill(String[] info) {
		activity.trackInfoTitle = info[0] != null ? info[0] : item.getTitle();
		activity.trackInfoAlbum = null;
		activity.trackInfoArtist = null;
		activity.trackInfoYear = null;
		activity.trackInfoShoutcast = info[1];
		activity.trackInfoDescription = info[2] != null ? info[2] : item.getDescription();
	}
}
