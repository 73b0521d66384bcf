package com.zalnodor.syaikh.mishary.rashid;

/**
 * Told by a CacheStore when an item's status changes.
 */
public interface CacheListener {
	void onStatusChanged(String uri, CacheStatus status);
}
