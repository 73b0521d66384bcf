package com.zalnodor.syaikh.mishary.rashid;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Started by the list screen when its cache file has loaded. Marks each row whose file the cache
 * holds as downloaded, then redraws the list.
 */
public class CacheLoadTask extends AsyncTask<Void, Void, boolean[]> {
	private final Podcast10291 activity;
	private final Playlist playlist;

	public CacheLoadTask(Podcast10291 activity) {
		this.activity = activity;
		this.playlist = activity.playlist;
	}

	/**
	 * The files are looked for here, off the main thread.
	 */
	@Override
	protected boolean[] doInBackground(Void... params) {
		int count = playlist != null ? playlist.size() : 0;
		boolean[] available = new boolean[count];
		for (int i = 0; i < count && !isCancelled(); i++) {
			available[i] = activity.isCachedFileAvailable(playlist.getItemUri(i));
		}
		return available;
	}

	@Override
	protected void onPostExecute(boolean[] available) {
		for (int i = 0; i < available.length; i++) {
			playlist.getItem(i).setDownloaded(available[i]);
		}
		BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
