package com.zalnodor.syaikh.mishary.rashid;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load, expand and save playlists in a background service. The status is
 * stored in the app's private SharedPreferences area and the current
 * playlist in a static field, so that other components can read this info
 * quickly and easily via the static methods <code>getPlaylist()</code> and
 * <code>readStatus()</code>.
 *
 * @see Playlist
 * @see PlaylistExpander
 * @see PlaylistStore
 */
public class Podcast10291_PlaylistManager extends IntentService {
  
  // Reads and writes the playlist file
  private volatile PlaylistStore playlistStore; 
  
  // Used to expand the playlist
  private volatile PlaylistExpander expander;
  
  // Set by onStartCommand() when a cancellation request is received
  private volatile boolean cancelled;
  
  // The manager's current status
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Returns the last loaded or expanded playlist, or null if the service
   * hasn't yet been invoked to load or expand such a list.
   *
   * @return the last loaded playlist, and null if there isn't one
   */
  static Playlist getPlaylist() {
    return Podcast10291_PlaylistManager.currentPlaylist;
  }
  
  /**
   * Holds the last loaded or expanded playlist for all components. Being static, it outlives this
   * service instance for as long as the process lives.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Loads a saved playlist if one exists and if it's not too old. Otherwise
   * returns null.
   *
   * @param filename The filename (excluding the path) of the playlist
   *   to load
   * @param ageInMillisecsBeforeStale If the playlist is older than this,
   *   it will be considered stale instead of loadable. Has no effect if
   *   <code>ageInMillisecsBeforeStale</code>is zero or negative.
   * @return the playlist if it exists and is still fresh, and null otherwise
   */
  private Playlist loadPlaylist(String filename,
    long ageInMillisecsBeforeStale) {
    Playlist playlist = null;
    // A new store is made for each load, so a cancel from onStartCommand() marks the store of the
    // read now in progress.
    playlistStore = new PlaylistStore();
      if (playlistStore != null) {
        try {
          // The time is taken before the read, so the time spent reading does not count toward the
          // playlist's age.
          long now = System.currentTimeMillis();
          playlistStore.read(this, filename);
          // On cancellation no status is set here, so the caller's LOADING status stands and null
          // is returned. A file that is not a saved list is ERROR_LOADING.
          if (!playlistStore.isCancelled() &&
              playlistStore.state != TaskState.ERROR) {
            // A negative age means the saved timestamp is later than now, which is treated as
            // stale. Example: with a limit of 86400000 ms, a list saved 90000000 ms ago is stale.
            long age = now - playlistStore.timestamp;
            if (ageInMillisecsBeforeStale > 0 &&
              (age < 0 || age > ageInMillisecsBeforeStale)) {
              setStatus(PlaylistStatus.STALE);
            } else {
              playlist = new Playlist(playlistStore, this, (byte) 0);
              setStatus(PlaylistStatus.FRESH);
            }
          } else if (playlistStore.state == TaskState.ERROR) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } catch (FileNotFoundException fnfe) {
          // This must come before the IOException catch because FileNotFoundException is a
          // subclass of it.
          setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
    return playlist;
  }
  
  /**
   * Returns the status of the last attempted read, expand or save operation,
   * or initial status (unknown) if none have yet been attempted or the
   * app is starting up for the first time and has never run the service.
   *
   * @param context
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // This file name and the "STATUS" key must match those written in setStatus().
    SharedPreferences sp = context.getSharedPreferences(
      "com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager",
      Context.MODE_PRIVATE);
    if (sp != null && sp.contains("STATUS")) {
      // The stored string must be a PlaylistStatus constant name. If a constant is renamed,
      // valueOf throws for values saved under the old name.
      status = PlaylistStatus.valueOf(sp.getString(
        "STATUS", 
        PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static void setPlaylist(Playlist playlist) {
    Podcast10291_PlaylistManager.currentPlaylist = playlist;
  }
  
  /**
   * Writes the playlist to a file in the app's private storage and
   * broadcasts the result.
   *
   * @param playlist
   * @param filename
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    
    // SAVING is set before the write starts, so onDestroy() leaves this save's store uncancelled.
    setStatus(PlaylistStatus.SAVING);
    
    playlistStore = new PlaylistStore(playlist);
    if (playlistStore != null) {
      playlistStore.state = TaskState.RUNNING;
      DataOutputStream out = null;
      try {
        // The inner try marks the store ERROR and rethrows, so the outer catch reports the
        // failure. Its finally flushes and closes the stream even then, and a flush or close
        // failure also reaches the outer catch.
        try {
          out = new DataOutputStream(new BufferedOutputStream(
            openFileOutput(filename, Context.MODE_PRIVATE)));
          playlistStore.write(out);
          playlistStore.state = TaskState.DONE;
        } catch (IOException e) {
          playlistStore.state = TaskState.ERROR;
          throw e;
        } finally {
          if (out != null) {
            try {
              out.flush();
            } finally {
              out.close();
            }
          }
        }
        
        // SAVED is set only after the stream has been closed without error.
        setStatus(PlaylistStatus.SAVED);
        
        Intent intent = new Intent();
        intent.setAction(
          "com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
        
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }
  
  /**
   * Persists the status of the last attempted operation to read, expand
   * or save a playlist to a private SharedPreferences file.
   *
   * @param status
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sp = getSharedPreferences(
      "com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager",
      Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString("STATUS",
          status.name());
        // commit() writes synchronously, so readStatus() sees the new value as soon as this
        // returns.
        editor.commit();
      }
    }
  }
  
  /**                                                                   
   * Sends a message to broadcast receivers indicating that an error
   * or cancellation occurred.
   *                                                                      
   * @param filename The name of the list that was not loaded or saved,
   *   or null if the playlist was expanded.
   * @param id If the playlist was expanded, the id of the playlist that
   *   wasn't expanded. Null if the playlist was loaded or saved instead.
   */
  private void broadcastError(String filename, String id) {
    Intent intent = new Intent();
    intent.setAction("com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status sent is whichever one was set just before this call.
    intent.putExtra("com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.FILENAME", filename);
    }
    if (id != null) {
      intent.putExtra("com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.PLAYLIST_ID", id);
    }
    sendBroadcast(intent);
  }
  
  /**
   * Whether the manager is currently expanding a playlist.
   *
   * @param context
   * @return true if the manager is in the process of expanding the
   *   current playlist, and false otherwise
   */
  static boolean isExpanding(ContextWrapper context) {
    // These checks read the persisted status, so they need no running service instance.
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Whether the manager is currently loading or expanding a playlist.
   *
   * @param context
   * @return true if the manager is in the process of loading or
   *   expanding a playlist, and false otherwise
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
           status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Whether the manager is currently saving or expanding a playlist.
   *
   * @param context
   * @return true if the manager is in the process of saving or
   *   expanding the current playlist, and false otherwise
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
           status == PlaylistStatus.EXPANDING;
  }
  
  
  
  /** Constructor */
  public Podcast10291_PlaylistManager() {
    // The name is used for the worker thread that runs onHandleIntent().
    super("Podcast10291_PlaylistManager");
  }

  
  
  // Lifecycle methods.
  
  @Override
  public void onCreate() {
    super.onCreate();
  }
  
  @Override
  public void onDestroy() {
    // A save in progress is never marked cancelled here. Loads and expansions that are still
    // pending or running are.
    if (status != PlaylistStatus.SAVING) {
      if (playlistStore != null &&
        (playlistStore.state == TaskState.PENDING ||
         playlistStore.state == TaskState.RUNNING)) {
        playlistStore.state = TaskState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent workIntent) {
    if (workIntent != null) {
      String action = workIntent.getAction();
      if ("com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = workIntent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.FILENAME");
        // The default maximum age is one day.
        long maxAge = workIntent.getLongExtra(
          "com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.MAX_AGE_MILLISECS",
          DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked even when the load succeeded. It wins, and the loaded playlist
          // is discarded.
          if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
            (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              if (playlist != null) {
                Intent intent = new Intent();
                intent.setAction(
                  "com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is published before the broadcast, so receivers calling
                // getPlaylist() see it.
                setPlaylist(playlist);
                intent.putExtra("com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
              }
            } else {
              Intent intent = new Intent();
              intent.setAction("com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status here is NOT_FOUND, STALE or ERROR_LOADING.
              intent.putExtra("com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.STATUS", status.name());
              intent.putExtra("com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(intent);
            }
          }
        }
        
      } else if ("com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on the shared playlist, so a LOAD or EXPAND must have set it earlier.
        // Intents are handled one at a time in order, so a LOAD followed by an EXPAND works.
        Playlist playlist = getPlaylist();
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          // Get the files and their associated titles and descriptions.
          String playlistId = playlist.getId();
          // All four resource ids must be supplied. The default of 0 is not a valid resource id,
          // and getStringArray() throws for it.
          int filesResId = workIntent.getIntExtra(
            "com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = workIntent.getIntExtra(
            "com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = workIntent.getIntExtra(
            "com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = workIntent.getIntExtra(
            "com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = workIntent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.FILENAME");
          // A null filename passes this check. savePlaylist() then rejects it with ERROR_SAVING.
          boolean save = !"".equals(filename) &&
            workIntent.getBooleanExtra(
            "com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist expandedPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.getId());
          } else {
            if (playlist != null) {
              Resources resources = getResources();
              if (resources != null) {
                expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                if (expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(
                    descriptionsResId);
                  String[] trackTypes = resources.getStringArray(
                    trackTypesResId);
                  expandedPlaylist = expander.
                    withDescription(playlist.getDescription()).
                    with(playlist.getCreationTime()).
                    with(playlist.getCurrentTrack()).
                    with(playlist.getTracks()).
                    withTracks(files, titles, descriptions, trackTypes).
                    build();
                }
              }
            }
          }
          // Broadcast the results.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              Intent intent = new Intent();
              intent.setAction(
                "com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the shared one before the broadcast is sent.
              setPlaylist(expandedPlaylist);
              intent.putExtra("com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.PLAYLIST_ID",
                expandedPlaylist.getId());
              sendBroadcast(intent);
            }
            // The save runs after the EXPANDED broadcast, so the status then moves on to SAVING
            // and SAVED, or to ERROR_SAVING.
            if (save) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
        }
        
      } else if ("com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = workIntent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.FILENAME");
        // SAVE writes the shared playlist. If none has been set, the result is ERROR_SAVING.
        savePlaylist(getPlaylist(), filename);
        
      } else if ("com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand().
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand() runs on the main thread before the intent is queued, so a cancel takes
    // effect while the worker is still busy with an earlier request.
    if (intent != null && "com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.action.CANCEL".equals(
      intent.getAction())) {
      cancelled = true;
      if (playlistStore != null) {
        playlistStore.state = TaskState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf() leads to onDestroy(), which also cancels any pending or running store or
      // expander.
      stopSelf();
    }
    // The CANCEL intent is still queued by super, and onHandleIntent() ignores it.
    return super.onStartCommand(intent, flags, startId);
  } 
}
