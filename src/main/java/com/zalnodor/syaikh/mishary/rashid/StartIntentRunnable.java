/*
 * Holds an activity and an intent and starts that intent when run, so the launch can be handed
 * anywhere a Runnable is accepted.
 */
package com.zalnodor.syaikh.mishary.rashid;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity intent when run.
 */
public class StartIntentRunnable implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public StartIntentRunnable(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	public void run() {
		activity.startActivity(intent);
	}
}
