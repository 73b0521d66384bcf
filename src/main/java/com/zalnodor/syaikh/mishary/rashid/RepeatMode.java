package com.zalnodor.syaikh.mishary.rashid;

/**
 * What follows the end of a track: nothing after the last one, the same track, or the list again.
 */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
