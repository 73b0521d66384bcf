package com.zalnodor.syaikh.mishary.rashid;

/**
 * The default play mode of an episode that is not downloaded: stream it, or download it and then
 * play the file. The preference values are these names.
 */
public enum PlayMode {
	STREAM, DOWNLOAD
}
