package com.zalnodor.syaikh.mishary.rashid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for the download cache.
 */
public class NetworkUtils {

	// The application context, given by AudioCacheService.onCreate; isOnline() needs it
	private static Context context;

	static void setContext(Context c) {
		context = c.getApplicationContext();
	}

	/**
	 * @return True if the active network is connected; false without one, or before
	 *   AudioCacheService has given the context
	 */
	static boolean isOnline() {
		ConnectivityManager cm = context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * @return True if external storage, where the cache folder lies, is mounted for writing
	 */
	static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
