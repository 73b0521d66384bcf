package com.zalnodor.syaikh.mishary.rashid;

import android.content.Context;

/**
 * Looks up the app's named theme resources.
 */
public class ThemeHelper {

	/**
	 * @return The id of the app's drawable of that name, or 0 if the app has none
	 */
	public int getResourceId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
