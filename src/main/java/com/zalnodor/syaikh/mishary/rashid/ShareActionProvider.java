package com.zalnodor.syaikh.mishary.rashid;

import android.content.Context;
import android.content.Intent;

/**
 * The share menu item's action provider. Its one-letter methods keep the names the screens call
 * and hand over to the library's provider.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {

	public ShareActionProvider(Context context) {
		super(context);
	}

	public void a(String historyFileName) {
		setShareHistoryFileName(historyFileName);
	}

	public void a(Intent shareIntent) {
		setShareIntent(shareIntent);
	}
}
