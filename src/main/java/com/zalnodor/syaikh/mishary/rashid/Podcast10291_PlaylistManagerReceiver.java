/*
 * Installs the playlists produced by the playlist manager service into the list activity. Loaded
 * and expanded lists take the same path: decide whether the audio service should receive the list,
 * replace the activity's playlist, reset repeat to OFF and keep the previous shuffle mode, sync
 * with the service, refresh the adapter and rebuild the options menu. A loaded list is also saved
 * again, a failed load falls back to expansion, and the end of an expansion or an expansion error
 * removes the refresh spinner.
 */
package com.zalnodor.syaikh.mishary.rashid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast10291_PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast10291 activity;

    public Podcast10291_PlaylistManagerReceiver(Podcast10291 podcast) {
        super();
        activity = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean handListToService = false;
        String intentAction = intent.getAction();
        if ("com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
            // Only hand the list to the audio service if it has no list or the same list
            if (activity.audioService != null) {
                if (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                    handListToService = true;
                }
            }

            // Replace the Playlist instance with the tracks
            RepeatMode repeatMode = RepeatMode.OFF;
            // Read before the replacement, so getShuffleMode still sees the old list, or else the
            // service or SEQUENTIAL, and the new list keeps that mode.
            ShuffleMode shuffleMode = activity.getShuffleMode();
            Playlist loadedPlaylist = Podcast10291_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null) {
                // Set shuffle/repeat mode on the loaded list
                activity.playlist = loadedPlaylist;
                // Repeat is set to OFF here, but syncAudioService then copies the service's repeat
                // mode whenever the service already holds a playlist.
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                // activity.playlist already is the new list, so the sync's comparison with the
                // activity's list is made against the new list.
                Podcast10291.syncAudioService(activity, activity.playlist);
                activity.updateListAdapter(activity.getListView());
                // The loaded list is written back to the saved file.
                activity.savePlaylist();
                if (handListToService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.resetPlayback();
                }
                
                // Update the action bar
                activity.invalidateOptionsMenu();
            }
        } else if ("com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
            // No usable saved copy: fall back to a full expansion, which also shows the refresh
            // spinner.
            activity.expandPlaylist();
        } else if ("com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
            // Only hand the list to the audio service if it has no list or the same list
            if (activity.audioService != null) {
                if (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                    handListToService = true;
                }
            }
            
            // Replace the Playlist instance with the tracks
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = activity.getShuffleMode();
            Playlist expandedPlaylist = Podcast10291_PlaylistManager.getPlaylist();
            if (expandedPlaylist != null) {
                // Set shuffle/repeat mode on the expanded list
                activity.playlist = expandedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                Podcast10291.syncAudioService(activity, activity.playlist);
                activity.updateListAdapter(activity.getListView());

                if (handListToService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.resetPlayback();
                }
                
                // Update the action bar
                activity.invalidateOptionsMenu();
            }
            // The spinner is removed even when the manager returned no playlist.
            activity.hideRefreshProgress();
        } else if ("com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            // Got saved playlist message
        } else if ("com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
            String status = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws IllegalArgumentException for a status name that matches no
                // PlaylistStatus constant; only ERROR_EXPANDING changes anything.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                    case ERROR_EXPANDING: {
                        activity.hideRefreshProgress();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
