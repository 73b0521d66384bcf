package com.zalnodor.syaikh.mishary.rashid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The list screen's connection to AudioCacheService. On connect it makes this podcast's cache file
 * the loaded one, as the episode screen's connection does, and hands the service to the list adapter.
 */
public class AudioCacheServiceConnection implements ServiceConnection {
	private final Podcast10291 activity;

	public AudioCacheServiceConnection(Podcast10291 activity) {
		this.activity = activity;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onServiceConnected(ComponentName className, IBinder service) {
		activity.audioCacheService = ((LocalBinder<AudioCacheService>) service).getService();
		activity.audioCacheBound = true;

		// Loads the cache file unless it is loaded already (switchCache keeps a loaded cache, with
		// what changed since its last save). Its LOADED broadcast starts the CacheLoadTask.
		activity.audioCacheService.switchCache("Podcast10291_cache.dat");

		PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
		if (adapter != null) {
			adapter.setCacheService(activity.audioCacheService);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		activity.audioCacheService = null;
		activity.audioCacheBound = false;
	}
}
