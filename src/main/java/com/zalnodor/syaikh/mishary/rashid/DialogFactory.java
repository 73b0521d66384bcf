/*
 * Makes an alert titled with the error status label; its OK button has no listener, so it only
 * closes the dialog.
 */
package com.zalnodor.syaikh.mishary.rashid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds the screens' error dialog (dialog 0).
 */
public class DialogFactory {

	/**
	 * Each call returns a new dialog that uses the activity as its context, with no message set.
	 */
	public static Dialog createDialog(Activity activity) {
		return new AlertDialog.Builder(activity)
			.setTitle(R.string.status_error)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}
