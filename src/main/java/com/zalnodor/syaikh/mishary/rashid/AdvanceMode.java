package com.zalnodor.syaikh.mishary.rashid;

/**
 * Why the playlist moves on: the user asked (MANUAL), or a track ended (AUTOMATIC), which is the
 * only case the repeat mode holds.
 */
public enum AdvanceMode {
	MANUAL, AUTOMATIC
}
