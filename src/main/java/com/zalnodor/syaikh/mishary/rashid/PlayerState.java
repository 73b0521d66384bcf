package com.zalnodor.syaikh.mishary.rashid;

/**
 * The audio player's state. The names are sent in the STATE extra of STATE_CHANGED broadcasts.
 */
public enum PlayerState {
	Stopped, Preparing, Playing, Paused
}
