/*
 * Reacts to the cache service's broadcasts on behalf of the list activity, reading and writing its
 * package-visible fields directly. The activity creates and registers it in onStart and
 * unregisters it in onStop, so it runs only while the activity is started. Status changes redraw
 * the rows, a finished or already cached download marked for autoplay starts that track in the
 * audio service, a deletion or error shows a toast, and a load of this podcast's cache file starts
 * a CacheLoadTask.
 */
package com.zalnodor.syaikh.mishary.rashid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast10291_AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The activity that registered this receiver; onReceive changes its fields and calls its
     * methods.
     */
    final Podcast10291 activity;

    public Podcast10291_AudioCacheServiceReceiver(Podcast10291 podcast) {
        super();
        activity = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // Notify the adapter so the indicators update
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // Switch to playing the downloaded track
            String uri = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                // indexOfUri gives -1 for URIs outside this activity's list, so broadcasts about
                // other lists' items are ignored.
                int selectedIndex = activity.playlist != null ? activity.playlist.indexOfUri(uri) : -1;
                if (selectedIndex != -1) {
                    // A missing AUTOPLAY extra counts as false, so the track is then only cached.
                    boolean autoplay = intent.getBooleanExtra("com.zalnodor.syaikh.mishary.rashid.extra.AUTOPLAY", false);
                    if (autoplay) {
                        if (activity.audioService != null) {
                            // A bound service gets this list and a reset first; the play intent is
                            // sent either way, and bindAudioService then binds unless already
                            // bound or binding.
                            activity.audioService.setPlaylist(activity.playlist);
                            activity.audioService.resetPlayback();
                            activity.audioService.setPlaybackRequested(true);
                        }
                        Intent playIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.audio.action.PLAY", null, activity, AudioService.class);
                        playIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.TRACK_INDEX", selectedIndex);
                        playIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.PLAYER_TYPE", 2);
                        activity.startService(playIntent);
                        activity.bindAudioService();
                    }
                }
            }
        } else if ("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.DELETED".equals(action)) {
            String uri = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                // Tell the user the file was deleted
                int selectedIndex = activity.playlist != null ? activity.playlist.indexOfUri(uri) : -1;
                if (selectedIndex != -1) {
                    Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
        } else if ("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILENAME");
            // Only a load of this podcast's own cache file starts the task and redraws the rows.
            if (filename != null && filename.equals("Podcast10291_cache.dat")) {
                // Start the cache load task
                activity.cacheLoadTask = new CacheLoadTask(activity);
                if (activity.cacheLoadTask != null) {
                    activity.cacheLoadTask.execute();
                }
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if ("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.CANCELLED".equals(action)) {
        } else if ("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.ERROR_MESSAGE");
            // Empty or missing messages are dropped without a toast.
            if (message != null && message.length() > 0) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
