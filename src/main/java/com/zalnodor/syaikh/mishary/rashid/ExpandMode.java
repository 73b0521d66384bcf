package com.zalnodor.syaikh.mishary.rashid;

/**
 * How a playlist is expanded: MANUAL lists are filled by the playlist manager's EXPAND.
 */
public enum ExpandMode {
	MANUAL
}
