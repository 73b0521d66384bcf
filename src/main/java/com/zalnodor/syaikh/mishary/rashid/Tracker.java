package com.zalnodor.syaikh.mishary.rashid;

import android.app.Activity;

/**
 * Stand-in for an analytics hook. It serves no job in this app, so it records nothing.
 */
public class Tracker {

	public static void register(Activity activity) {
	}
}
