package com.zalnodor.syaikh.mishary.rashid;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * The app's audio player, built on MediaPlayer. It is driven by the PLAY, PAUSE, STOP, PREV and
 * NEXT intents and by the screens that bind to it, and it reports through the STATE_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts. The playlist it
 * is given is kept in step: its current index is the track being played and its player state is
 * the service's state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String ACTION_PLAY = "com.zalnodor.syaikh.mishary.rashid.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.zalnodor.syaikh.mishary.rashid.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.zalnodor.syaikh.mishary.rashid.audio.action.STOP";
	private static final String ACTION_PREV = "com.zalnodor.syaikh.mishary.rashid.audio.action.PREV";
	private static final String ACTION_NEXT = "com.zalnodor.syaikh.mishary.rashid.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.zalnodor.syaikh.mishary.rashid.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.zalnodor.syaikh.mishary.rashid.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_TO = "com.zalnodor.syaikh.mishary.rashid.extra.SEEK_TO";

	/**
	 * Position broadcasts are sent once a second while playing.
	 */
	private static final long POSITION_INTERVAL = 1000L;

	private final AudioServiceBinder binder = new AudioServiceBinder(this);
	private final Handler handler = new Handler();
	private final Runnable positionTicker = new PositionTicker();
	private final ServiceConnection cacheConnection = new CacheConnection();
	private CacheStore cacheService;
	private boolean cacheBound;

	private MediaPlayer player;
	private Playlist playlist;
	private PlayerState state = PlayerState.Stopped;
	private boolean prepared;
	private int trackIndex = -1;
	private AudioItem currentItem;
	private int pendingSeek;
	private int playerType = 2;
	private boolean streaming;
	private boolean playingLocal;
	private boolean playbackRequested;
	private boolean manualControl;
	private RepeatMode repeatMode = RepeatMode.OFF; // Used only while there is no playlist

	/**
	 * The binder handed to the screens, which reach the service through getService()
	 */
	public static class AudioServiceBinder extends Binder {
		private final AudioService service;

		AudioServiceBinder(AudioService service) {
			this.service = service;
		}

		public AudioService getService() {
			return service;
		}
	}

	/**
	 * Holds the cache service, which knows which remote items have been downloaded
	 */
	private class CacheConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (CacheStore)((LocalBinder<?>)service).getService();
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	}

	/**
	 * Broadcasts the position and runs again a second later, for as long as the player plays
	 */
	private class PositionTicker implements Runnable {
		public void run() {
			if (state == PlayerState.Playing && prepared) {
				broadcastPosition(player.getCurrentPosition());
				handler.postDelayed(this, POSITION_INTERVAL);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Remote items that the cache holds are played from their files
		Intent cacheIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.AudioCache.action.START", null, this, AudioCacheService.class);
		cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 2);
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), intent.getIntExtra(EXTRA_SEEK_TO, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action)) {
			if (playlist != null) {
				playlist.moveToPrevious();
				moveTo(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.advance(AdvanceMode.MANUAL);
				moveTo(playlist.getCurrentIndex());
			}
		}
		// START only binds, which has already happened
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (player != null) {
			player.release();
			player = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		super.onDestroy();
	}

	/**
	 * Plays a track of the playlist. PLAY for the track that is already prepared resumes it (at
	 * the given position, if one is given); any other track is loaded and prepared, and starts at
	 * the given position once prepared.
	 * @param index The track index; -1 (no current track) plays the first track
	 * @param seekTo The position in ms, or -1 for none
	 */
	private void play(int index, int seekTo) {
		playbackRequested = true;
		if (playlist == null) {
			// No list was handed over: play from the playlist manager's list
			playlist = Podcast10291_PlaylistManager.getPlaylist();
		}
		if (playlist == null) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (index == -1) {
			index = 0;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			broadcastError(getString(R.string.error_could_not_get_selected_item));
		} else if (index == trackIndex && item.isSameItem(currentItem) && state != PlayerState.Stopped && prepared) {
			if (seekTo >= 0 && seekTo != player.getCurrentPosition()) {
				player.seekTo(seekTo);
			}
			if (state != PlayerState.Playing) {
				player.start();
				setState(PlayerState.Playing);
				handler.post(positionTicker);
			}
		} else if (index == trackIndex && item.isSameItem(currentItem) && state == PlayerState.Preparing) {
			if (seekTo >= 0) {
				pendingSeek = seekTo;
			}
		} else {
			load(index, seekTo > 0 ? seekTo : 0);
		}
	}

	/**
	 * Loads a track into the player and prepares it asynchronously. Bundled and local items are
	 * read from the assets under the playlist's folder, a remote item the cache holds is read
	 * from its file, and any other item is streamed from its URL.
	 */
	private void load(int index, int seekTo) {
		AudioItem item = playlist.getItem(index);
		releasePlayer();
		trackIndex = index;
		currentItem = item;
		playlist.setCurrentIndex(index);
		pendingSeek = seekTo;
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		broadcast(new Intent("com.zalnodor.syaikh.mishary.rashid.broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
		broadcast(new Intent("com.zalnodor.syaikh.mishary.rashid.broadcast.NOW_PLAYING_TEXT_CHANGED"));
		try {
			if (item.isBundled() || item.isLocalFile()) {
				String folder = playlist.getFolder();
				String path = folder != null && folder.length() > 0 ? folder + '/' + item.getUri() : item.getUri();
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				String path = getCachedFile(item.getUri());
				if (path != null) {
					player.setDataSource(path);
					playingLocal = true;
				} else {
					player.setDataSource(item.getUri());
					streaming = true;
				}
			}
			setState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (IOException e) {
			failed(e.getMessage() != null ? e.getMessage() : item.getUri());
		}
	}

	/**
	 * @return The path of the cached file for the URI, or null if the cache holds no such file
	 */
	private String getCachedFile(String uri) {
		if (cacheService != null && cacheService.isSaved(uri)) {
			String path = cacheService.getPath(uri);
			if (path != null && path.length() > 0 && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	/**
	 * Pauses playback. A track still being prepared stays paused once it is prepared.
	 */
	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			handler.removeCallbacks(positionTicker);
			broadcastPosition(player.getCurrentPosition());
			setState(PlayerState.Paused);
		} else if (state == PlayerState.Preparing) {
			setState(PlayerState.Paused);
		}
	}

	/**
	 * Stops playback and sends the track back to its start. The current track is kept.
	 */
	private void stop() {
		releasePlayer();
		playbackRequested = false;
		if (currentItem != null) {
			broadcastPosition(0);
		}
		setState(PlayerState.Stopped);
	}

	/**
	 * Makes the track at the index current after PREV or NEXT: an active player plays it from
	 * its start, a stopped one only moves to it. Without a track (NEXT past the last one with
	 * repeat off) the player stops.
	 */
	private void moveTo(int index) {
		if (index == -1) {
			trackIndex = -1;
			stop();
		} else if (state != PlayerState.Stopped) {
			load(index, 0);
		} else {
			trackIndex = index;
			currentItem = playlist.getItem(index);
			broadcast(new Intent("com.zalnodor.syaikh.mishary.rashid.broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
			broadcast(new Intent("com.zalnodor.syaikh.mishary.rashid.broadcast.NOW_PLAYING_TEXT_CHANGED"));
		}
	}

	/**
	 * Resets the player to idle, keeping the current track
	 */
	private void releasePlayer() {
		handler.removeCallbacks(positionTicker);
		if (player != null) {
			player.reset();
		}
		prepared = false;
		streaming = false;
		playingLocal = false;
	}

	private void failed(String detail) {
		releasePlayer();
		setState(PlayerState.Stopped);
		broadcastError(getString(R.string.error_message, detail));
	}

	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (pendingSeek > 0) {
			player.seekTo(pendingSeek);
		}
		pendingSeek = 0;
		// A PAUSE that came while preparing leaves the track paused
		if (state == PlayerState.Preparing) {
			player.start();
			setState(PlayerState.Playing);
			handler.post(positionTicker);
		}
	}

	/**
	 * At the end of a track the playlist moves on by its repeat mode: OFF stops after the last
	 * track, ONE_TRACK plays the same track again and ALL_TRACKS wraps around.
	 */
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(AdvanceMode.AUTOMATIC)) {
			// The finished track starts from its beginning when it is played again
			broadcastPosition(0);
			load(playlist.getCurrentIndex(), 0);
		} else {
			trackIndex = -1;
			stop();
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		failed("MediaPlayer error " + what + " (" + extra + ")");
		return true;
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.setPlayerState(newState);
		}
		Intent intent = new Intent("com.zalnodor.syaikh.mishary.rashid.broadcast.STATE_CHANGED");
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.CURRENT_ITEM", currentItem);
		broadcast(intent);
	}

	private void broadcastPosition(int position) {
		Intent intent = new Intent("com.zalnodor.syaikh.mishary.rashid.broadcast.POSITION_CHANGED");
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILE", currentItem != null ? currentItem.getUri() : null);
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.SEEK_POSITION", position);
		broadcast(intent);
	}

	private void broadcastError(String message) {
		broadcast(new Intent("com.zalnodor.syaikh.mishary.rashid.broadcast.ERROR").putExtra("com.zalnodor.syaikh.mishary.rashid.extra.ERROR_MESSAGE", message));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	/**
	 * Hands the service a playlist. TRACK_INDEX in the next PLAY refers to this list.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Brings the playlist the service was just handed into step with the player, without
	 * touching playback: the track being played is looked up in the list (at its index, else by
	 * item, else by URI) and made current, and the list takes the player's state.
	 */
	public void resetPlayback() {
		if (playlist != null) {
			if (currentItem != null && trackIndex != -1) {
				int index = trackIndex;
				if (!currentItem.isSameItem(playlist.getItem(index))) {
					index = playlist.indexOfItem(currentItem);
					if (index == -1) {
						index = playlist.indexOfUri(currentItem.getUri());
					}
				}
				trackIndex = index;
				if (index != -1) {
					playlist.setCurrentIndex(index);
				}
			}
			playlist.setPlayerState(state);
		}
	}

	/**
	 * @param requested True when a screen asks for playback
	 */
	public void setPlaybackRequested(boolean requested) {
		playbackRequested = requested;
	}

	/**
	 * @param manual True when the user drives the player by hand from the episode screen
	 */
	public void setManualControl(boolean manual) {
		manualControl = manual;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isPreparing() {
		return state == PlayerState.Preparing;
	}

	/**
	 * @return True once the current track is prepared, so its position and duration are known
	 */
	public boolean isPrepared() {
		return prepared;
	}

	/**
	 * @return True while the service has started and nothing has been played or asked of it
	 */
	public boolean isStarting() {
		return state == PlayerState.Stopped && currentItem == null && !playbackRequested && !manualControl;
	}

	/**
	 * @return True while a track is preparing, playing or paused
	 */
	public boolean isActive() {
		return state != PlayerState.Stopped;
	}

	public PlayerState getState() {
		return state;
	}

	/**
	 * @return The position in ms, 0 when no track is prepared
	 */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : 0;
	}

	/**
	 * @return The duration in ms, 0 when no track is prepared
	 */
	public int getDuration() {
		return prepared ? player.getDuration() : 0;
	}

	/**
	 * Moves the prepared track to the position (otherwise the position waits for the next start)
	 * and broadcasts it
	 * @param position The position in ms
	 */
	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
		} else if (state == PlayerState.Preparing) {
			pendingSeek = position;
		}
		if (currentItem != null) {
			broadcastPosition(position);
		}
	}

	/**
	 * @return The index of the track in the player, or -1
	 */
	public int getTrackIndex() {
		return trackIndex;
	}

	/**
	 * @return The item in the player, or an empty item before anything has been played
	 */
	public AudioItem getCurrentItem() {
		return currentItem != null ? currentItem : new AudioItem("", "", "", AudioSource.REMOTE);
	}

	/**
	 * @return The current item's title (or URI), or the "no track" text
	 */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		String title = currentItem.getTitle();
		return title != null && title.length() > 0 ? title : currentItem.getUri();
	}

	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	public ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
	}

	/**
	 * @return True if the current track is streamed from its URL
	 */
	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * @return True if the current remote track is played from the cache's file
	 */
	public boolean isPlayingLocal() {
		return playingLocal;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
