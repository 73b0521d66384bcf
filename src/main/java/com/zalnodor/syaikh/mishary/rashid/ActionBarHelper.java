package com.zalnodor.syaikh.mishary.rashid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar calls shared by the screens: titles, display options, the menu and item hooks and
 * the style calls. The manifest's theme already styles the bar, so the style calls add nothing.
 */
public class ActionBarHelper {

	/**
	 * Shows or hides the title and the home-as-up arrow.
	 */
	public static void setDisplayOptions(ActionBar actionBar, boolean showTitle, boolean homeAsUp) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	/**
	 * Shows home, as Up when asked, with the given icon if it is not 0.
	 */
	public static void setDisplayHome(ActionBar actionBar, boolean homeAsUp, int iconId) {
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		actionBar.setHomeButtonEnabled(homeAsUp);
		if (iconId != 0) {
			actionBar.setIcon(iconId);
		}
	}

	/**
	 * Sets up the list screen's bar; the same as {@link #setDisplayHome}.
	 */
	public static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int iconId) {
		setDisplayHome(actionBar, homeAsUp, iconId);
	}

	public static void setTitle(ActionBar actionBar, CharSequence title) {
		actionBar.setTitle(title);
	}

	/**
	 * @return The label resource of the named activity in the manifest, or -1 if there is none
	 */
	public static int getTitleId(Context context, String className) {
		try {
			int labelRes = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).labelRes;
			return labelRes != 0 ? labelRes : -1;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	public static String getTitle(Context context, int titleId) {
		return context.getString(titleId);
	}

	/**
	 * @return The theme resource the application runs with
	 */
	public static int getStyle(Context context) {
		return context.getApplicationInfo().theme;
	}

	/**
	 * @return The name shown for a style: the app's name
	 */
	public static String getStyleName(Context context, int style) {
		return context.getString(R.string.app_name);
	}

	/**
	 * Nothing to add: the manifest's theme styles the bar.
	 */
	public static void applyActionBarStyle(Context context, ActionBar actionBar, int style) {
	}

	/**
	 * Nothing to add: the manifest's theme styles the bar.
	 */
	public static void restyleActionBar(ActionBar actionBar, int style) {
	}

	/**
	 * Adds the items common to every screen. No menu resource names any, so it adds nothing.
	 */
	public static void inflateCommonItems(MenuInflater inflater, Menu menu, boolean showItems) {
	}

	/**
	 * Takes Up (the home item) back to the episode list.
	 *
	 * @return True if the item was handled
	 */
	public static boolean handleOptionsItem(Activity activity, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(activity, Podcast10291.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.finish();
			return true;
		}
		return false;
	}
}
