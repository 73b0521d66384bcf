package com.zalnodor.syaikh.mishary.rashid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

/**
 * The list screen's connection to AudioService. Once connected the service is given the screen's
 * list (keeping its current track) and the list and menus are redrawn to show its state.
 */
public class AudioServiceConnection implements ServiceConnection {
	private final Podcast10291 activity;

	AudioServiceConnection(Podcast10291 activity) {
		this.activity = activity;
	}

	public void onServiceConnected(ComponentName className, IBinder service) {
		activity.audioService = ((AudioService.AudioServiceBinder)service).getService();
		activity.serviceBound = true;
		Podcast10291.syncAudioService(activity, activity.playlist);
		BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		activity.invalidateOptionsMenu();
	}

	public void onServiceDisconnected(ComponentName className) {
		activity.serviceBound = false;
		activity.audioService = null;
	}
}
