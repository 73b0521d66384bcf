package com.zalnodor.syaikh.mishary.rashid;

/**
 * The download cache: per URI, the item's status, the path of its downloaded file, its resume
 * position, its source and whether its file has been saved. AudioCacheMap keeps it in memory, and
 * AudioCacheService forwards each call to its current map.
 */
public interface CacheStore {

	/**
	 * @return The item for the URI, or an empty item if the cache has none
	 */
	CacheItem getItem(String uri);

	/**
	 * Named getCacheFolder, not getCacheDir, because Context.getCacheDir() returns a File.
	 * @return The folder in external storage that holds the downloaded files
	 */
	String getCacheFolder();

	/**
	 * @param listener Told of every status change, or null for none
	 */
	void setListener(CacheListener listener);

	void setItemState(String uri, int position, CacheStatus status);

	void setItemPosition(String uri, int position);

	/**
	 * @param saved True once the item's file has been downloaded and saved
	 */
	void setSaved(String uri, boolean saved);

	boolean hasItem(String uri);

	String getItemSource(String uri);

	boolean isSaved(String uri);

	/**
	 * @return The resume position in ms, or -1 if none is stored
	 */
	int getItemPosition(String uri);

	/**
	 * @return The item's status, or NONE if the cache has no item for the URI
	 */
	CacheStatus getStatus(String uri);

	void setStatus(String uri, CacheStatus status);

	/**
	 * @return The path of the item's file, or an empty string if it has none
	 */
	String getPath(String uri);

	void setPath(String uri, String path);

	/**
	 * @return A path in the cache folder for the URI's file
	 */
	String createFilePath(String uri);
}
