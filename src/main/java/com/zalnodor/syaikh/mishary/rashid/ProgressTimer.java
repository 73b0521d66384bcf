package com.zalnodor.syaikh.mishary.rashid;

import android.os.Handler;
import android.text.format.DateUtils;

/**
 * A repeating timer on the main thread. Its owner starts it by posting task on handler after
 * interval ms and setting running, and stops it by removing task and clearing running. Each
 * tick calls the callback and, while the timer is still running, posts the next tick.
 */
public class ProgressTimer {
	boolean running;
	final Handler handler = new Handler();
	final Runnable task;
	long interval = DateUtils.SECOND_IN_MILLIS;

	ProgressTimer(IProgressTimerCallback callback) {
		task = new Tick(callback);
	}

	private class Tick implements Runnable {
		private final IProgressTimerCallback callback;

		Tick(IProgressTimerCallback callback) {
			this.callback = callback;
		}

		public void run() {
			callback.onTimer();
			if (running) {
				handler.postDelayed(this, interval);
			}
		}
	}
}
