package com.zalnodor.syaikh.mishary.rashid;

/**
 * Called by a ProgressTimer on each tick
 */
public interface IProgressTimerCallback {
	void onTimer();
}
