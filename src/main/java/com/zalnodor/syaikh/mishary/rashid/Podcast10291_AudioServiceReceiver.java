/*
 * Updates the list screen from the audio service's broadcasts. A state change redraws the list
 * rows, a position change moves the progress bar and the elapsed time text, and an error message
 * is shown in the status text.
 */
package com.zalnodor.syaikh.mishary.rashid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Every broadcast is ignored unless the service is playing this activity's list.
 */
public class Podcast10291_AudioServiceReceiver extends BroadcastReceiver {
    final Podcast10291 activity;

    public Podcast10291_AudioServiceReceiver(Podcast10291 podcast) {
        super();
        activity = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Checked on every broadcast, so a screen whose list is not playing shows nothing from
        // another list.
        if (activity.isCurrentPlaylistActive()) {
            if ("com.zalnodor.syaikh.mishary.rashid.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.STATE");
                intent.getIntExtra("com.zalnodor.syaikh.mishary.rashid.extra.PLAYER_TYPE", 0);
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    // Redrawing lets the rows pick up the service's new playback state.
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalnodor.syaikh.mishary.rashid.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress bar and the current time
                if (activity.progressBar != null) {
                    // Position in ms; a missing extra gives 0, which puts the bar and time back at
                    // the start.
                    int seekPosition = intent.getIntExtra("com.zalnodor.syaikh.mishary.rashid.extra.SEEK_POSITION", 0);
                    activity.progressBar.setProgress(seekPosition);
                    activity.setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
            } else if ("com.zalnodor.syaikh.mishary.rashid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.zalnodor.syaikh.mishary.rashid.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zalnodor.syaikh.mishary.rashid.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.ERROR_MESSAGE");
                // A null message leaves the status text unchanged.
                if (message != null) {
                    activity.setStatusText(message);
                }
            }
        }
    }
}
