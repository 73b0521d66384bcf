package com.zalnodor.syaikh.mishary.rashid;

/**
 * State of a playlist read, write or expansion.
 */
public enum TaskState {
	PENDING, RUNNING, DONE, CANCELLED, ERROR
}
