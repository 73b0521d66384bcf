package com.zalnodor.syaikh.mishary.rashid;

/**
 * Finishes a delete that AudioCacheService.deleteCachedFile started: resets the item (saved mark off,
 * status READY) and broadcasts DELETED, or broadcasts a file error if the file stayed.
 */
public class FileDeleteCallback {
	private final AudioCacheService service;
	private final String uri;
	private final String path;

	public FileDeleteCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			service.setSaved(uri, false);
			service.setStatus(uri, CacheStatus.READY);
			service.broadcastDeleted(uri, path);
		} else {
			service.broadcastFileError(path);
		}
	}
}
