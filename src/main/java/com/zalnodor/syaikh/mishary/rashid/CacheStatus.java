package com.zalnodor.syaikh.mishary.rashid;

import android.content.Context;

/**
 * The state of one cache item, as the screens show it. The names travel as strings in the
 * STATUS_CHANGE broadcast and in the cache file, so they must not be renamed.
 */
public enum CacheStatus {
	NONE(R.string.status_none),
	READY(R.string.status_ready),
	QUEUED(R.string.status_queued),
	DOWNLOADING(R.string.status_downloading),
	DOWNLOADED(R.string.status_downloaded),
	STREAMING(R.string.status_streaming),
	PLAYING(R.string.status_playing),
	PAUSED(R.string.status_paused),
	STOPPED(R.string.status_stopped),
	CANCELLED(R.string.status_cancelled),
	ERROR(R.string.status_error);

	private final int labelId;

	CacheStatus(int labelId) {
		this.labelId = labelId;
	}

	/**
	 * @return The text shown for this status
	 */
	public String getLabel(Context context) {
		return context.getString(labelId);
	}
}
