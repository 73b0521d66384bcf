package com.zalnodor.syaikh.mishary.rashid;

/**
 * Set by AudioCacheService.onCreate on its cache. Broadcasts each status change through the
 * service.
 */
public class ServiceCacheListener implements CacheListener {
	private final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status) {
		service.broadcastStatusChange(uri, status);
	}
}
