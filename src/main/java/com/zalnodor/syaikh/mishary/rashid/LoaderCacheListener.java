package com.zalnodor.syaikh.mishary.rashid;

/**
 * Set on a map that the loader has just read. Broadcasts each status change through the service
 * that the loader receiver belongs to.
 */
public class LoaderCacheListener implements CacheListener {
	private final AudioCacheService.AudioCacheLoaderReceiver receiver;

	public LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status) {
		receiver.service.broadcastStatusChange(uri, status);
	}
}
