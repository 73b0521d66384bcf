package com.zalnodor.syaikh.mishary.rashid;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the result to its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
