package com.zalnodor.syaikh.mishary.rashid;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

/**
 * Lifecycle hooks the screens call. Only runDeferred does work (the list's row tap opens an
 * episode through it); the other calls serve no job in this app and are plain no-ops.
 */
public class ActivityLifecycleHelper {

	/**
	 * Runs the task on the main thread once the current event has been handled.
	 */
	public static void runDeferred(Activity activity, Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	public static void attachLayout(Activity activity, LinearLayout layout) {
	}

	public static void onActivityCreated(Activity activity) {
	}

	public static void onActivityStarted(Activity activity) {
	}

	public static void onActivityRestarted() {
	}

	public static void onActivityResumed(Activity activity) {
	}

	public static void onActivityPaused(Activity activity) {
	}

	public static void onActivityStopped(Activity activity) {
	}

	public static void onActivityDestroyed(Activity activity) {
	}

	public static void onActivityBackPressed(Activity activity) {
	}
}
