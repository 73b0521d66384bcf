package com.zalnodor.syaikh.mishary.rashid;

/**
 * What the cache keeps for one URI. AudioCacheMap reads and changes the fields.
 */
public class CacheItem {
	String source; // the URI the item was made for
	String path = ""; // the downloaded file, empty if none was given
	int position = -1; // resume position in ms, -1 if none is stored
	CacheStatus status = CacheStatus.NONE;
	boolean saved; // true once the file has been downloaded

	CacheItem(String source) {
		this.source = source;
	}

	/**
	 * @return A new item for no URI, holding the neutral values
	 */
	static CacheItem empty() {
		return new CacheItem("");
	}
}
