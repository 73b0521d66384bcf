package com.zalnodor.syaikh.mishary.rashid;

/**
 * Order in which a playlist is played.
 */
public enum ShuffleMode {
	SEQUENTIAL, SHUFFLE
}
