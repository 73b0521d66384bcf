/*
 * Shows one episode of a playlist and drives its playback and offline caching through two bound
 * services: an audio service that plays tracks and a cache service that downloads files, keeps
 * each item's status and remembers playback positions. onStart loads the track, binds both
 * services and registers three broadcast receivers. onStop saves the cache file, unbinds and
 * unregisters them, so the service references and receivers are live only between those two calls.
 * Buttons and menus call playWithMode, pausePlayback or the cache service directly. The services
 * answer with broadcasts that the receivers match against the current track's URI before they
 * update the seek bar, time labels, status text and menu items.
 */
package com.zalnodor.syaikh.mishary.rashid;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

public class Podcast10291_Episode extends SherlockActivity {
	/**
	 * -1 means the title resource has not been looked up yet. onCreate fills it through
	 * ActionBarHelper, and a negative result there makes the action bar fall back to the app name.
	 */
	int titleId = -1;
	Playlist playlist;
	/**
	 * Index into playlist of the episode on screen, or -1 until loadTrack accepts an index. It can
	 * differ from the playlist's own current index, which is the track the audio service is on,
	 * and several checks compare the two.
	 */
	int currentTrack = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of filling in its share
	 * intent.
	 */
	private boolean shareMenuEnabled = false;

	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	ProgressBar downloadProgress;
	/**
	 * Read again from preferences on every onStart. It decides whether a remote item that is not
	 * yet cached is streamed or downloaded first.
	 */
	PlayMode playMode = PlayMode.STREAM;

	/**
	 * Created with the activity on the main thread. It runs progressUpdater and the delayed
	 * ClearStatusTask.
	 */
	final Handler handler = new Handler();
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Static, so it applies to every instance. It gates the download entries of the context menu
	 * and the download items in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * serviceBound is true only between onServiceConnected and the next disconnect or onStop.
	 * serviceBinding marks a bindService call still waiting for its callback, so onStart does not
	 * bind a second time meanwhile.
	 */
	boolean serviceBound;
	private boolean serviceBinding;
	AudioService audioService;
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	AudioCacheService audioCacheService;
	private ServiceConnection audioConnection = new AudioServiceConnection();
	private ServiceConnection cacheConnection = new CacheServiceConnection();
	private static ThemeHelper theme = new ThemeHelper();
	/**
	 * startProgressTimer and stopProgressTimer work on this timer's handler, task, interval and
	 * running fields directly. Its callback stops the timer and posts progressUpdater once.
	 */
	private ProgressTimer progressTimer = new ProgressTimer(new ProgressTimerCallback());
	Runnable progressUpdater = new ProgressUpdater();
	/**
	 * Each receiver field is null while unregistered. onStart creates and registers a receiver
	 * only when its field is null, and onStop unregisters it and sets the field back to null, so
	 * no receiver is registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Starts playback of the current track
	 */
	class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Reads the playMode field at click time, so the preference loaded in the latest
			// onStart applies.
			playWithMode(playMode);
		}
	}

	/**
	 * Pauses playback of the current track
	 */
	class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Pausing happens only when the service is on this playlist and on the shown track.
			// Pressing pause while the service plays a different track does nothing.
			if (isServiceOnTrack()) {
				pausePlayback();
			}
		}
	}

	/**
	 * Tracks the connection to the audio service
	 */
	class AudioServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast assumes the binder comes from the audio service. Any other binder would
			// throw ClassCastException here.
			AudioService.AudioServiceBinder binder = (AudioService.AudioServiceBinder) service;
			audioService = binder.getService();
			serviceBound = true;
			serviceBinding = false;

			// updateProgress does nothing without audioService, so the seek bar is first drawn
			// from the real playback position at this point.
			updateProgress();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
	}

	/**
	 * Tracks the connection to the audio cache service
	 */
	class CacheServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Unchecked generic cast: the binder is taken as the cache service's LocalBinder.
			LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) service;
			audioCacheService = binder.getService();
			cacheServiceBound = true;
			cacheServiceBinding = false;

			// Uses the same cache file name that onStop saves to and that the LOADED broadcast is
			// matched against. A cache already loaded is kept, with what changed since its last save.
			audioCacheService.switchCache("Podcast10291_cache.dat");

			// loadTrack ran in onStart before the cache was bound: its status and saved position
			// are shown now, and again on LOADED when the cache file is still being read.
			refreshCacheStatus(getCurrentUri());
			restoreCachedPosition(getCurrentUri());
			updateMenuItems();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing the bound flag lets the next onStart bind again.
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}
	}

	/**
	 * Starts the service, and binds to it if not already bound;
	 * otherwise refreshes the progress display.
	 */
	private void startAndBindService(Intent svcIntent) {
		// The service is started before it is bound. A started service keeps running after onStop
		// unbinds from it, so playback continues when the screen goes away.
		startService(svcIntent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(svcIntent, audioConnection, BIND_AUTO_CREATE);
		}
		else {
			// When already bound, no connection callback will come, so the display is refreshed
			// here. Otherwise onServiceConnected calls updateProgress once the bind completes.
			updateProgress();
		}
	}

	/**
	 * Listens for broadcasts from the audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalnodor.syaikh.mishary.rashid.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.STATE");
				// Every PLAY and START intent sent from here carries player type 2. Any other
				// value, or the default 0 when the extra is missing, makes the else branch reset
				// the controls.
				int playerType = intent.getIntExtra("com.zalnodor.syaikh.mishary.rashid.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.zalnodor.syaikh.mishary.rashid.extra.CURRENT_ITEM");
				// Only apply the state if it belongs to the current track, otherwise reset the controls
				if (playerType == 2
				    && playlist != null && currentItem != null && playlist.getCurrentIndex() == currentTrack
				        && currentItem.isSameItem(playlist.getCurrentItem())) {
					// PlayerState.valueOf throws IllegalArgumentException for a name that is not a
					// PlayerState and NullPointerException when the STATE extra is missing.
					updatePlayButtons(PlayerState.valueOf(stateName) == PlayerState.Playing);
					if (PlayerState.valueOf(stateName) == PlayerState.Playing) {
						updateProgress();
						// While playing, updateProgress reposts itself every second, so the
						// ProgressTimer is stopped to avoid a second refresh loop.
						stopProgressTimer();
						// The cache's own status, such as STREAMING, wins. PLAYING is shown only
						// when the cache reports NONE for this URI or the cache service is not
						// bound.
						showStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
					}
					else if (PlayerState.valueOf(stateName) == PlayerState.Paused) {
						// In the paused state updateProgress does not repost itself. The timer
						// gives a single refresh after its interval: onTimer stops the timer and
						// posts progressUpdater.
						startProgressTimer();
						showStatus(CacheStatus.PAUSED);
					}
					else if (PlayerState.valueOf(stateName) == PlayerState.Stopped) {
						resetProgress();
						stopProgressTimer();
						showStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
					}
					else if (PlayerState.valueOf(stateName) == PlayerState.Preparing) {
						stopProgressTimer();
						if (playlist != null) {
							AudioItem item = playlist.getItem(currentTrack);
							// Buffering is shown only for remote items without a saved copy. A
							// cached file is read from storage, and with the cache unbound the
							// item counts as not saved.
							if ((item != null && item.isRemote())
							    && (audioCacheService == null || !audioCacheService.isSaved(item.getUri()))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
					if (PlayerState.valueOf(stateName) == PlayerState.Playing) {
						// A new Playing state can mean the playlist's current index moved, which
						// changes whether the go-to-current-track item should be visible.
						updateGotoMenu();
					}
				}
				else {
					resetProgress();
					updatePlayButtons(false);
					stopProgressTimer();
				}
			}
			else if ("com.zalnodor.syaikh.mishary.rashid.broadcast.POSITION_CHANGED".equals(action)) {
				String intentFilename = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILE");
				// Positions for other files, or any position while no track is shown (empty URI),
				// are ignored.
				if (isCurrentFile(intentFilename)) {
					int intentSeekPos = intent.getIntExtra("com.zalnodor.syaikh.mishary.rashid.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						// getSeekBar fills the seekBar field, so the null check also makes the
						// field safe to use directly.
						seekBar.setProgress(intentSeekPos);
						setCurrentTimeText(TimeFormatter.formatMillis(intentSeekPos));
					}
					if (audioCacheService != null) {
						// Storing each reported position lets restoreCachedPosition put the bar
						// back when the episode is opened again.
						audioCacheService.setItemPosition(intentFilename, intentSeekPos);
					}
				}
			}
			else if ("com.zalnodor.syaikh.mishary.rashid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			}
			else if ("com.zalnodor.syaikh.mishary.rashid.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.zalnodor.syaikh.mishary.rashid.extra.TRACK_INDEX", -1);
				// Reloading only on a different index avoids redrawing every view for the track
				// already shown. If the extra is missing, -1 is passed on to loadTrack.
				if (trackIndex != currentTrack) {
					loadTrack(trackIndex);
				}
			}
			else if ("com.zalnodor.syaikh.mishary.rashid.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					// The error status is shown only while the audio service is bound.
					showStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Listens for broadcasts from the file downloader
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalnodor.syaikh.mishary.rashid.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI");
				// Download broadcasts for other URIs, and any broadcast while no track is shown,
				// are ignored.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					long progressBytes = intent.getLongExtra("com.zalnodor.syaikh.mishary.rashid.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.zalnodor.syaikh.mishary.rashid.extra.TOTAL_BYTES", 0);
					// A positive total means the size is known, so both progress and total are
					// shown along with the bar. Otherwise only the byte count so far is shown.
					if (totalBytes > 0) {
						setStatusText(TimeFormatter.formatProgress(context,
						                                           progressBytes,
						                                           totalBytes,
						                                           context.getString(R.string.downloading_x_of_y_bytesize)));
						if (downloadProgress == null) {
							// The bar is looked up lazily because this field is not set in
							// onCreate.
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							// Max and progress both go through scaleBytes so they share one unit.
							// The bar is hidden once the scaled progress is no longer below the
							// scaled total, which is on the final progress broadcast.
							downloadProgress.setMax(TimeFormatter.scaleBytes(totalBytes));
							downloadProgress.setProgress(TimeFormatter.scaleBytes(progressBytes));
							downloadProgress.setVisibility(TimeFormatter.scaleBytes(progressBytes) < TimeFormatter.scaleBytes(totalBytes) ? View.VISIBLE : View.GONE);
						}
					}
					else {
						setStatusText(TimeFormatter.formatBytes(context,
						                                        progressBytes,
						                                        context.getString(R.string.downloading_x_bytesize)));
					}
					// Refreshes the menu so that the cancel-download item can appear while bytes
					// are arriving.
					updateMenuItems();
				}
			}
			else if ("com.zalnodor.syaikh.mishary.rashid.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// The download bar is hidden on cancel, as it is on error below. The status
					// text keeps the cancel or error message until the next status update.
					showStatus(CacheStatus.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
				}
			}
			else if ("com.zalnodor.syaikh.mishary.rashid.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showStatus(CacheStatus.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Listens for broadcasts from the audio cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.LOADED".equals(action)) {
				String intentFilename = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILENAME");
				// Only loads of this activity's own cache file name count. The same LOADED
				// broadcast is also sent for other file names.
				if (intentFilename != null && intentFilename.equals("Podcast10291_cache.dat")) {
					refreshCacheStatus(getCurrentUri());
					restoreCachedPosition(getCurrentUri());
					updateMenuItems();
				}
			}
			else if ("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String intentUri = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI");
				if (intentUri != null && intentUri.length() > 0 && intentUri.equals(getCurrentUri())) {
					// updateMenuItems shows cancel-download as soon as the cache reports
					// DOWNLOADING for the shown item.
					updateMenuItems();
				}
			}
			else if ("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String intentUri = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI");
				if (intentUri != null && intentUri.length() > 0 && intentUri.equals(getCurrentUri())) {
					// DOWNLOADED and ALREADY_IN_CACHE are handled the same way: either way a saved
					// copy now exists for the shown item.
					hideDownloadProgress();
					updateMenuItems();
					// If we should autoplay, do so now
					boolean autoPlay = intent.getBooleanExtra("com.zalnodor.syaikh.mishary.rashid.extra.AUTOPLAY", false);
					// Autoplay is true for the download-and-play requests: context item 11 sends
					// it in the DOWNLOAD intent when the cache is unbound, and playWithMode's
					// download path passes true as the last download argument.
					if (autoPlay) {
						Intent svcIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.audio.action.PLAY", null, Podcast10291_Episode.this.getApplicationContext(), AudioService.class);
						showStatus(CacheStatus.PLAYING);
						if (audioCacheService != null && playlist != null) {
							// -1 stands for "no audio service bound". In that case only the status
							// is written and the stored position is left as it was.
							int position = (audioService != null) ? audioService.getPosition() : -1;
							if (position != -1) {
								audioCacheService.setItemState(intentUri, position, CacheStatus.PLAYING);
							}
							else {
								audioCacheService.setStatus(intentUri, CacheStatus.PLAYING);
							}
						}
						// Unlike playWithMode, this PLAY intent carries no SEEK_TO extra.
						svcIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.TRACK_INDEX", currentTrack);
						svcIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.PLAYER_TYPE", 2);
						startAndBindService(svcIntent);
					}
					else {
						showStatus(CacheStatus.DOWNLOADED);
						if (audioCacheService != null && playlist != null) {
							int position = (audioService != null) ? audioService.getPosition() : -1;
							if (position != -1) {
								audioCacheService.setItemState(intentUri, position, CacheStatus.DOWNLOADED);
							}
							else {
								audioCacheService.setStatus(intentUri, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.DELETED".equals(action)) {
				String intentUri = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI");
				if (intentUri != null && intentUri.length() > 0 && intentUri.equals(getCurrentUri())) {
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						// After 4.5 seconds ClearStatusTask replaces the "deleted" text with
						// whatever status the cache then reports for the shown track.
						handler.postDelayed(new ClearStatusTask(), 4500L);
					}
					Toast.makeText(Podcast10291_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.CANCELLED".equals(action)) {
				String intentUri = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI");
				if (intentUri != null && intentUri.length() > 0 && intentUri.equals(getCurrentUri())) {
					showStatus(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.ERROR".equals(action)) {
				String intentUri = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI");
				if (intentUri != null && intentUri.length() > 0 && intentUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showStatus(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String intentFilename = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILE");
				// This broadcast names the item with the FILE extra, not FROM_URI, but it is
				// compared with the same current URI.
				if (intentFilename != null && intentFilename.length() > 0 && intentFilename.equals(getCurrentUri())) {
					String status = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.STATUS");
					if (status != null) {
						// CacheStatus.valueOf throws IllegalArgumentException if the STATUS extra
						// is not a CacheStatus name.
						showStatus(CacheStatus.valueOf(status));
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Replaces a temporary status message with the cached status
	 */
	class ClearStatusTask implements Runnable {
		public void run() {
			// Reads the URI at run time, so if the user moved to another track during the delay,
			// that track's status is shown. Nothing changes while the cache service is unbound.
			refreshCacheStatus(getCurrentUri());
		}
	}

	/**
	 * Plays the current track, locally, streamed or after a download,
	 * depending on the item, its cache state and the play mode
	 */
	private void playWithMode(PlayMode playMode) {
		// Nothing happens without a playlist or when currentTrack is not one of its items.
		if (playlist != null && playlist.hasItem(currentTrack)) {
			// First load our playlist into the player
			if (audioService != null) {
				// The playlist goes to the service before the PLAY intent is sent, so that
				// intent's TRACK_INDEX refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.resetPlayback();
				audioService.setManualControl(true);
			}
			// Now play the selected track
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				// Local files and bundled items go to the final else branch and play at once. Only
				// remote items that are not live streams are checked against the cache.
				if (!item.isLocalFile() && !item.isBundled()) {
					if (!item.isLiveStream() && item.isRemote()) {
						// We've been asked to play a remote podcast, so check status
						if (audioCacheService != null) {
							if (audioCacheService.isSaved(item.getUri())) {
								// Play the cached copy
								Intent svcIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								svcIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.TRACK_INDEX", currentTrack);
								svcIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.PLAYER_TYPE", 2);
								// Playback starts from wherever the bar shows, for example a
								// position restored from the cache. That value is also written
								// back to the cache so it is kept if playback is stopped.
								int position = getSeekProgress();
								svcIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.SEEK_TO", position);
								audioCacheService.setItemPosition(item.getUri(), position);
								// If the service is still streaming this file, show STREAMING rather than PLAYING
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
									showStatus(CacheStatus.STREAMING);
								}
								else {
									showStatus(CacheStatus.PLAYING);
								}
								startAndBindService(svcIntent);
							}
							else {
								// Stream?
								if (playMode == PlayMode.STREAM) {
									// Stream with our custom player
									Intent svcIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									svcIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.TRACK_INDEX", currentTrack);
									svcIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.PLAYER_TYPE", 2);
									int position = getSeekProgress();
									svcIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.SEEK_TO", position);
									audioCacheService.setItemPosition(item.getUri(), position);
									// If the service is already playing this file locally, show PLAYING rather than STREAMING
									if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocal()) {
										showStatus(CacheStatus.PLAYING);
									}
									else {
										showStatus(CacheStatus.STREAMING);
									}
									startAndBindService(svcIntent);
								}
								else {
									// Download
									if (!canDownload(item.getUri())) {
										return;
									}
									String fromFile = item.getUri();
									if (fromFile == null || fromFile.length() <= 0) {
										return;
									}
									// Downloads need external storage. Without it, a toast is
									// shown and nothing is queued.
									if (NetworkUtils.isExternalStorageAvailable()) {
										// Start the download
										audioCacheService.setItemPosition(item.getUri(), getSeekProgress());
										// On success nothing more happens here. The audio cache
										// receiver starts playback when the download finishes and
										// autoplay is set.
										if (!audioCacheService.download(fromFile, false, true)) {
											Toast.makeText(Podcast10291_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											return;
										}
									}
									else {
										Toast.makeText(Podcast10291_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										return;
									}
								}
							}
						}
						else {
							// Without the cache service, a remote item can be neither checked nor
							// downloaded, so only a toast is shown.
							Toast.makeText(Podcast10291_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					// Play locally
					Intent svcIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					svcIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.TRACK_INDEX", currentTrack);
					svcIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.PLAYER_TYPE", 2);
					int position = getSeekProgress();
					svcIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.SEEK_TO", position);
					// Local playback does not need the cache service. The position is only
					// recorded when it is bound.
					if (audioCacheService != null) {
						audioCacheService.setItemPosition(item.getUri(), position);
					}
					showStatus(CacheStatus.PLAYING);
					startAndBindService(svcIntent);
				}
			}
		}
	}

	final SeekBar getSeekBar() {
		// Lazy lookup. onStop sets seekBar back to null, so the next call finds the view again.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private int getSeekProgress() {
		// Returns 0 when no seek bar exists, so playback then starts from the beginning.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Returns an empty string when there is no playlist or no current track. Every broadcast match
	 * also requires a non-empty URI, so no broadcast is then treated as the current track.
	 */
	final String getCurrentUri() {
		String result = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				result = item.getUri();
			}
		}
		return result;
	}

	final boolean isCurrentFile(String fileOrUrl) {
		// Null or empty input never matches. The current URI is read on every call, so a track
		// change is seen at once.
		return fileOrUrl != null && fileOrUrl.length() > 0 && fileOrUrl.equals(getCurrentUri());
	}

	final void refreshCacheStatus(String fileOrUrl) {
		if (audioCacheService != null) {
			showStatus(audioCacheService.getStatus(fileOrUrl));
		}
	}

	final CacheStatus resolveCacheStatus(String fileOrUrl, CacheStatus defaultStatus) {
		// Example: if the cache has NONE for the URI, or is unbound, the default such as PLAYING
		// is returned. If the cache has STREAMING, STREAMING is returned.
		CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(fileOrUrl) : CacheStatus.NONE;
		return status != CacheStatus.NONE ? status : defaultStatus;
	}

	/**
	 * Restores the saved position from the cache service
	 */
	final void restoreCachedPosition(String fileOrUrl) {
		if (audioCacheService != null) {
			int position = audioCacheService.getItemPosition(fileOrUrl);
			// A position of 0 or less leaves the bar untouched, so a track with no saved position
			// does not jump back.
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatMillis(position));
			}
		}
	}

	/**
	 * Load the specified track and populate the TextViews
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// An index with no item changes nothing, and currentTrack keeps its old value.
			if (item != null) {
				currentTrack = trackIndex;
				String title = item.getTitle();
				String description = item.getDescription();
				String date = "";
				if (item.getDate() != null && item.getDate().length() > 0) {
					// A parseable date is shown relative to now with minute resolution and
					// abbreviated units and months. An unparseable one is shown as its raw string.
					Date d = DateParser.parse(item.getDate());
					Date now = new Date();
					if (d != null) {
						date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						                                           DateUtils.FORMAT_ABBREV_RELATIVE
						                                           | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						date = item.getDate();
					}
				}
				// Now modify the views to reflect the playlist item
				TextView text = (TextView) findViewById(R.id.title_text);
				if (text != null) {
					text.setText(title);
				}
				text = (TextView) findViewById(R.id.track_text);
				if (currentTrack != -1 && playlist != null) {
					// The display is 1-based. Example: currentTrack 0 in a playlist of 5 passes 1
					// and 5 to the x_of_y string.
					String trackNumber = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
					if (text != null) {
						text.setText(trackNumber);
						text.setVisibility(TextView.VISIBLE);
					}
				}
				else if (text != null) {
					text.setVisibility(TextView.GONE);
				}
				text = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (text != null) {
						text.setText(date);
						text.setVisibility(TextView.VISIBLE);
					}
				}
				else if (text != null) {
					text.setVisibility(TextView.GONE);
				}
				text = (TextView) findViewById(R.id.description_text);
				if (text != null) {
					if (description != null) {
						text.setText(description);
					}
					else {
						text.setText(getString(R.string.no_description));
					}
				}
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistDivider = findViewById(R.id.artist_line);
				text = (TextView) findViewById(R.id.artist_text);
				if (("").length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText("");
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				// These do something only when the cache is bound. When it is not,
				// CacheServiceConnection repeats both calls on connect.
				refreshCacheStatus(item.getUri());
				restoreCachedPosition(item.getUri());
				// The item's duration is in seconds while the seek bar works in milliseconds.
				// Example: 1800 seconds gives a max of 1,800,000. updateProgress later replaces
				// this max with the player's duration once the player is prepared on this track.
				if (item.getDuration() > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.getDuration()));
					// In the event that we have no hit on the cache, set the maximum so they can pick a position
					if (getSeekBar() != null) {
						seekBar.setMax(item.getDuration() * 1000);
					}
				}

				updateGotoMenu();
				updateMenuItems();

				// The same state handling as the STATE_CHANGED broadcast, but taken from the
				// service's current state, because a new track may be loaded long after the last
				// broadcast.
				if (audioService != null) {
					updatePlayButtons(audioService.isPlaying());
					PlayerState state = audioService.getState();
					if (state == PlayerState.Playing) {
						updateProgress();
						stopProgressTimer();
						showStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
					}
					else if (state == PlayerState.Paused) {
						startProgressTimer();
						showStatus(CacheStatus.PAUSED);
					}
					else if (state == PlayerState.Stopped) {
						resetProgress();
						stopProgressTimer();
						showStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
					}
					else if (state == PlayerState.Preparing) {
						stopProgressTimer();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(currentTrack);
							if ((currentItem != null && currentItem.isRemote())
							    && (audioCacheService == null || !audioCacheService.isSaved(currentItem.getUri()))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}

				String reportingTitle = String.format("Podcast (%s)", ActionBarHelper.getTitle(Podcast10291_Episode.this, titleId));
			}
		}
	}

	private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
			// Only user drags update the label here. Code that calls setProgress sets the label
			// itself.
			if (fromUser) {
				setCurrentTimeText(TimeFormatter.formatMillis(progress));
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seek to the new position
			if (isServiceOnTrack()) {
				// Negative progress is clamped to 0 before seeking. The same clamp applies to the
				// cache path below.
				audioService.seekTo((seekBar.getProgress() >= 0) ? seekBar.getProgress() : 0);
			}
			else {
				AudioItem item = (playlist != null) ? playlist.getItem(currentTrack) : null;
				if (audioCacheService != null && item != null) {
					audioCacheService.setItemPosition(item.getUri(), (seekBar.getProgress() >= 0) ? seekBar.getProgress() : 0);
				}
			}
		}
	}

	class ProgressUpdater implements Runnable {
		public void run() {
			Podcast10291_Episode.this.updateProgress();
		}
	}

	final void updateProgress() {
		// Unlike getSeekBar, this looks the view up on every call.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isServiceOnTrack = playlist != null
			                           && playlist.isSamePlaylist(audioService.getPlaylist())
			                           && audioService.getTrackIndex() == currentTrack;
			// Duration and position are used only from a prepared player on this exact track. Any
			// other state falls back to the cached position.
			if (audioService.isPrepared() && isServiceOnTrack) {
				seekBar.setMax(audioService.getDuration());
				int progress = audioService.getPosition();
				// If no progress value is set, just display the beginning position
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTimeText(TimeFormatter.formatMillis(duration));
				}
				else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// Reposts itself every second while playing. The loop ends on the first run
					// after playback stops or the service is unbound.
					seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
			else {
				// We may have a cached value of our playback position, so use it if available
				AudioItem item = (playlist != null) ? playlist.getItem(currentTrack) : null;
				// The cached position applies whenever the service is elsewhere, not prepared or
				// idle. With the cache unbound, only the bar is reset and the label is left as it
				// was.
				if (audioCacheService != null && item != null) {
					int position = audioCacheService.getItemPosition(item.getUri());
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}

			// Setup listener so user can move the seek position
			seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
			// The pause button shows only when the service is playing this playlist's shown track.
			updatePlayButtons(audioService.isPlaying() && isServiceOnTrack);
		}
	}

	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	final void startProgressTimer() {
		if (progressTimer != null) {
			ProgressTimer timer = progressTimer;
			// The running flag keeps at most one timer callback pending, so a second start does
			// nothing.
			if (!timer.running) {
				timer.handler.postDelayed(timer.task, timer.interval);
				timer.running = true;
			}
		}
	}

	final void stopProgressTimer() {
		// Does nothing until currentTimeText has been looked up by setCurrentTimeText. When it
		// does run, it also forces the label visible.
		if (progressTimer != null && currentTimeText != null) {
			ProgressTimer timer = progressTimer;
			timer.handler.removeCallbacks(timer.task);
			timer.running = false;
			currentTimeText.setVisibility(TextView.VISIBLE);
		}
	}

	private void setTotalTimeText(String value) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(value);
		}
	}

	final void setCurrentTimeText(String value) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(value);
		}
	}

	private class ProgressTimerCallback implements IProgressTimerCallback {
		public void onTimer() {
			// One-shot: the timer stops itself and then queues a single updateProgress.
			stopProgressTimer();
			handler.post(progressUpdater);
		}
	}

	final void pausePlayback() {
		// The same on-track check as isServiceOnTrack.
		if (audioService != null && playlist != null
		    && playlist.isSamePlaylist(audioService.getPlaylist())
		    && audioService.getTrackIndex() == currentTrack) {
			// Set status to paused
			if (audioCacheService != null) {
				// The PAUSED status is written to the cache before the PAUSE intent is sent, so it
				// is stored even if the service's own broadcast never reaches this activity.
				audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			}
			Intent svcIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(svcIntent);
		}
	}

	/**
	 * Translates a cache status to text and displays it
	 *
	 * @param status See {@link CacheStatus}
	 */
	private void showStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the text. Every other status shows its label.
			if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
				statusText.setText(status.getLabel(this));
			}
			else {
				statusText.setText("");
			}
		}
	}

	private boolean isServiceOnTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack;
	}

	private void updatePlayButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			// The container's click follows the visible button, so a tap anywhere on it pauses
			// while playing and plays otherwise.
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	final void setStatusText(String value) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(value);
		}
	}

	@Override
	public void onBackPressed() {
		// finish is called directly instead of the default back handling.
		ActivityLifecycleHelper.onActivityBackPressed(this);
		this.finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Ids 11 to 19 match the entries added in onCreateContextMenu. Case 11 is download and
		// play; case 12 is download only.
		case 11:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, true);
			}
			else {
				// Without a bound cache, the request goes as a DOWNLOAD intent that starts the
				// cache service, and the AUTOPLAY extra carries the choice.
				Intent svcIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				svcIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI", getCurrentUri());
				svcIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.AUTOPLAY", true);
				startService(svcIntent);
			}
			break;

		case 12:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, false);
			}
			else {
				Intent svcIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				svcIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI", getCurrentUri());
				svcIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.AUTOPLAY", false);
				startService(svcIntent);
			}
			break;

		case 13:
			if (audioCacheService != null) {
				// Cancelling needs the bound cache. When it is not bound, the entry does nothing.
				audioCacheService.cancelDownload(getCurrentUri());
			}
			break;

		case 14:
			playWithMode(PlayMode.STREAM);
			break;

		case 15:
			playWithMode(playMode);
			break;

		case 16:
			if (isServiceOnTrack()) {
				pausePlayback();
			}
			break;

		case 17:
			if (isServiceOnPlaylist()) {
				// Stop needs only the same playlist, not the same track, so it also stops another
				// track of this playlist.
				Intent intent = new Intent("com.zalnodor.syaikh.mishary.rashid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;

		case 18:
			if (isServiceOnPlaylist()) {
				// Rewind clears the saved position of the playlist's current item, which is the
				// playing one and not necessarily the shown one. The bar resets only when the
				// shown track is the playing one.
				audioService.seekTo(0); // This just restarts
				if (audioCacheService != null && playlist != null) {
					AudioItem playingItem = playlist.getCurrentItem();
					if (playingItem != null) {
						audioCacheService.setItemPosition(playingItem.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isServiceOnTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;

		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
			}
			else {
				Intent svcIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				svcIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI", getCurrentUri());
				startService(svcIntent);
			}
			break;

		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Primarily to enable/disable Goto Current Track, but also used by broadcast receiver
	 */
	final void updateGotoMenu() {
		if (gotoTrackItem != null) {
			boolean itemShown = gotoTrackItem.isVisible();
			// Visible when the service plays this playlist but the playlist's current index
			// differs from the shown track, so the user can jump to it.
			boolean showItem = audioService != null && currentTrack != -1
			                   && isServiceOnPlaylist()
			                   && !(playlist != null && playlist.getCurrentIndex() == currentTrack);
			// The menu is invalidated only on a real change, since these updates also run for
			// every progress broadcast.
			if (itemShown != showItem) {
				gotoTrackItem.setVisible(showItem);
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Updates the menu items during download or event receipt
	 * but only if there is a change of state
	 */
	final void updateMenuItems() {
		boolean invalidate = false;
		if (audioCacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			boolean isFromPodcast = item != null && item.isRemote();
			// Only remote items can be cached, so a local item is never treated as saved.
			boolean knownOnCache = isFromPodcast && audioCacheService.isSaved(currentUri);
			if (downloadItem != null) {
				boolean itemShown = downloadItem.isVisible();
				boolean showItem = isFromPodcast && !knownOnCache && canDownload(currentUri);
				if (itemShown != showItem) {
					downloadItem.setVisible(showItem);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean itemShown = cancelDownloadItem.isVisible();
				// Here cancel shows only while DOWNLOADING, while onPrepareOptionsMenu also shows
				// it for QUEUED items.
				boolean showItem = isFromPodcast && !knownOnCache
				                   && audioCacheService.getStatus(currentUri) == CacheStatus.DOWNLOADING;
				if (itemShown != showItem) {
					cancelDownloadItem.setVisible(showItem);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean itemShown = deleteItem.isVisible();
				boolean showItem = isFromPodcast && audioCacheService.isSaved(getCurrentUri());
				if (itemShown != showItem) {
					deleteItem.setVisible(showItem);
					invalidate = true;
				}
			}
		}
		else {
			// Without a cache service or a playlist, all three cache items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		if (invalidate) {
			// invalidateOptionsMenu leads to onPrepareOptionsMenu, which recomputes these items
			// itself.
			invalidateOptionsMenu();
		}
	}

	private boolean isServiceOnPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canDownload(String fromUri) {
		boolean result = false;
		if (audioCacheService != null) {
			// With the cache unbound, downloading is never offered.
			CacheStatus status = audioCacheService.getStatus(fromUri);
			result = status != CacheStatus.QUEUED
			         && status != CacheStatus.DOWNLOADING
			         && status != CacheStatus.DOWNLOADED
			         && status != CacheStatus.PLAYING;
		}
		return result;
	}

	private boolean isQueuedOrDownloading(String fromUri) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(fromUri);
			// With the cache unbound, this is false, so no cancel entry is offered.
			result = status == CacheStatus.QUEUED
			         || status == CacheStatus.DOWNLOADING;
		}
		return result;
	}

	final void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		// Looking the id up first keeps an entry from being added twice to the same menu.
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, stringId);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast10291);

		// Change the color of the status text, expanding short #RGB/#ARGB codes first
		TextView textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			// A bad color string makes Color.parseColor throw IllegalArgumentException, which is
			// ignored, so the text keeps its layout color.
			try {
				String color;
				if ("#bebebe".charAt(0) == '#') {
					switch ("#bebebe".length()) {
					case 4:
					case 5:
						color = "#";
						// Each digit is doubled. Example: "#abc" becomes "#aabbcc", and "#8abc"
						// becomes "#88aabbcc".
						for (int i = 1; i < "#bebebe".length(); i++) {
							char digit = "#bebebe".charAt(i);
							color = color + digit + digit;
						}
						break;
					default:
						color = "#bebebe";
						break;
					}
				}
				else {
					color = "#bebebe";
				}
				textView.setTextColor(Color.parseColor(color));
			} catch (IllegalArgumentException ex) { /* NOOP */ }
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long presses on the play button, the pause button and their container all open the
			// context menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (titleId == -1) {
			titleId = ActionBarHelper.getTitleId(this, "com.zalnodor.syaikh.mishary.rashid.Podcast10291");
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setDisplayHome(actionBar, true, theme.getResourceId(this, "list"));
			if (titleId >= 0) {
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, titleId));
			}
			else {
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageHelper.setImageFromResource(backgroundImage, getResources(), R.drawable.podcast10291_background_image);
		}

		// Initialize the UI for the current track
		if (savedInstanceState != null) {
			// Restores the index saved under "Track" by onSaveInstanceState. onStart also reloads
			// any index other than -1.
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1) {
				loadTrack(currentTrack);
			}
		}

		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				// The playlist comes from Podcast10291_PlaylistManager, the same source that
				// onStart and onNewIntent use.
				playlist = Podcast10291_PlaylistManager.getPlaylist();
				loadTrack(trackIndex);
			}
		}
		ActivityLifecycleHelper.onActivityCreated(this);
		// Makes the volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	
		// Reference the specific options to enable/disable
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
	
		// Share action provider
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				provider.a("share_history.xml");
				String nowPlaying = "";
				String windowTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(currentTrack);
					if (audioItem != null) {
						String title = audioItem.getTitle();
						String artist = audioItem.getArtist();
						String album = audioItem.getAlbum();
						String date = audioItem.getDate();
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						// Example: title "Ep", artist "A", album "B" and a parseable date give "Ep
						// (A, B, <short date>)". Album "B" alone gives "Ep (B)". A date that
						// cannot be parsed is left out.
						if (hasArtist || hasAlbum || hasDate) {
							String extra = title + " (";
							if (hasArtist) {
								extra = extra + artist;
								if (hasAlbum) {
									extra = extra + ", " + album;
								}
								if (hasDate) {
									Date dateObj = DateParser.parse(date);
									if (dateObj != null) {
										extra = extra + ", "
										        + DateUtils.formatDateTime(this, dateObj.getTime(),
										                                   DateUtils.FORMAT_SHOW_DATE
										                                   | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum) {
								extra = extra + album;
								if (hasDate) {
									Date dateObj = DateParser.parse(date);
									if (dateObj != null) {
										extra = extra + ", "
										        + DateUtils.formatDateTime(this, dateObj.getTime(),
										                                   DateUtils.FORMAT_SHOW_DATE
										                                   | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate) {
								Date dateObj = DateParser.parse(date);
								if (dateObj != null) {
									extra = extra
									        + DateUtils.formatDateTime(this, dateObj.getTime(),
									                                   DateUtils.FORMAT_SHOW_DATE
									                                   | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title = extra + ")";
						}
						// The item's URI follows the title after one space. With a playlist but no
						// item at currentTrack, the text stays empty.
						nowPlaying = title + " " + audioItem.getUri();
					}
				}
				else {
					nowPlaying = windowTitle;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The share text is built when the menu is created, so it describes the track
				// shown at that moment.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, nowPlaying));
				provider.a(shareIntent);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.inflateCommonItems(inflater, menu, true);
		// The share item is removed before the common items are added, so it never appears while
		// sharing is off.
		return super.onCreateOptionsMenu(menu);
	}

	/* context menu */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Without both the cache service and a playlist, the menu has only its header.
			if (audioCacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(currentTrack);
				boolean isFromPodcast = item != null && item.isRemote();
				// A remote item without a saved copy gets download, cancel and stream choices.
				// Anything else, including local items, gets plain play, pause and stop.
				if (isFromPodcast && !audioCacheService.isSaved(getCurrentUri())) {
					// Download?
					if (downloadsEnabled && canDownload(getCurrentUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					// Cancel download?
					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					// How about streaming?
					String fromUri = getCurrentUri();
					boolean canStream = false;
					if (audioCacheService != null) {
						CacheStatus itemStatus = audioCacheService.getStatus(fromUri);
						// Streaming is offered only when the cache has no streaming, downloading,
						// downloaded, playing or paused status for the item.
						canStream = itemStatus != CacheStatus.STREAMING
						            && itemStatus != CacheStatus.DOWNLOADING
						            && itemStatus != CacheStatus.DOWNLOADED
						            && itemStatus != CacheStatus.PLAYING
						            && itemStatus != CacheStatus.PAUSED;
					}
					if (canStream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					// Pause?
					if (isServiceOnTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					// Stop?
					if (isServiceOnTrack() && (audioService.isPlaying() || (audioService.isPaused()))) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else {
					if (audioService != null) {
						// Play is offered unless this exact track is already playing.
						if (!isServiceOnTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						// Pause?
						if (isServiceOnTrack() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						// Stop?
						if (isServiceOnTrack() && (audioService.isPlaying() || (audioService.isPaused()))) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
					else {
						// With no bound audio service, isServiceOnTrack is false. Play is
						// therefore always offered and isPlaying is never reached.
						if (!isServiceOnTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				// Rewind?
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				// Delete?
				if (audioCacheService.isSaved(getCurrentUri())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			// Id 0 is built by DialogFactory. Any other id goes to the default handling.
			dialog = DialogFactory.createDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onActivityDestroyed(this);
		super.onDestroy();
	
		if (backgroundImage != null) {
			// Clears the drawables so the background bitmap is not held through this view after
			// destruction.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// When we receive a new intent we're being reused, so change the item shown
		if (intent != null) {
			// setIntent makes later getIntent calls, such as the one in onStart, see this intent's
			// TRACK_INDEX.
			setIntent(intent);
			// Repopulate the playlist
			Playlist pl = Podcast10291_PlaylistManager.getPlaylist();
			// A null playlist from the manager keeps the one already in use.
			if (pl != null) {
				playlist = pl;
			}
			// Reload the selected track from the new playlist
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// A missing index, -1, keeps the track that is already shown.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (isServiceOnPlaylist()) {
				Intent intent = new Intent("com.zalnodor.syaikh.mishary.rashid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;

		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;

		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, false);
			}
			else {
				Intent svcIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				svcIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI", getCurrentUri());
				svcIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.AUTOPLAY", false);
				startService(svcIntent);
			}
			break;

		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			break;

		case R.id.goto_current_track:
			if (playlist != null) {
				// This local variable hides the field. loadTrack sets the field once it accepts
				// the index.
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					loadTrack(currentTrack);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.rewind:
			if (isServiceOnPlaylist()) {
				audioService.seekTo(0); // This just restarts
				if (audioCacheService != null && playlist != null) {
					AudioItem playingItem = playlist.getCurrentItem();
					if (playingItem != null) {
						audioCacheService.setItemPosition(playingItem.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isServiceOnTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;

		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
			}
			else {
				Intent svcIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				svcIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI", getCurrentUri());
				startService(svcIntent);
			}
			break;

		default:
			// Items not handled here go first to ActionBarHelper and then to the default handling.
			result = ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onActivityPaused(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isOnPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int activeTrack = playlist.getCurrentIndex();
				// Visible only for a playlist the service is on whose current index is set and
				// differs from the shown track.
				gotoTrackItem.setVisible(isOnPlaylist && activeTrack != -1 && activeTrack != currentTrack);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}
		// downloadsEnabled gates these items here, and updateMenuItems does not check it, so the
		// next prepare pass can undo its result.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			boolean isFromPodcast = item != null && item.isRemote();
			boolean knownOnCache = isFromPodcast && audioCacheService.isSaved(currentUri);
			if (downloadItem != null) {
				downloadItem.setVisible(isFromPodcast && !knownOnCache && canDownload(currentUri));
			}
			if (cancelDownloadItem != null) {
				// Unlike updateMenuItems, cancel is also shown while the item is only QUEUED.
				cancelDownloadItem.setVisible(isFromPodcast && !knownOnCache && isQueuedOrDownloading(currentUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(isFromPodcast && audioCacheService.isSaved(getCurrentUri()));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityLifecycleHelper.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that a recreated activity shows the same episode.
		outState.putInt("Track", currentTrack);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onActivityStarted(this);

		// The playlist may need to be repopulated
		if (playlist == null) {
			// The playlist is fetched from the manager only if none is held, for example on the
			// first start.
			playlist = Podcast10291_PlaylistManager.getPlaylist();
		}

		// Reset the current selection when started
		if (playlist != null) {
			// A known track is reloaded on each start to refresh its views. Otherwise the intent's
			// TRACK_INDEX is used, and a missing index (-1) loads nothing.
			if (currentTrack != -1) {
				loadTrack(currentTrack);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		// Retrieve the current play mode
		playMode = PodcastPreferences.getPlayMode(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent svcIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.audio.action.START", null, getApplicationContext(), AudioService.class);
			svcIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.PLAYER_TYPE", 2);
			bindService(svcIntent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service connection switches to this activity's cache file once it connects.
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent svcIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(svcIntent, cacheConnection, BIND_AUTO_CREATE);
		}

		// Receive events from the audio service
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.syaikh.mishary.rashid.broadcast.STATE_CHANGED");
			filter.addAction("com.zalnodor.syaikh.mishary.rashid.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalnodor.syaikh.mishary.rashid.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalnodor.syaikh.mishary.rashid.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalnodor.syaikh.mishary.rashid.broadcast.ERROR");
			// The default category is added to every filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.syaikh.mishary.rashid.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.zalnodor.syaikh.mishary.rashid.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.zalnodor.syaikh.mishary.rashid.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.zalnodor.syaikh.mishary.rashid.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.LOADED");
			filter.addAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.DELETED");
			filter.addAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Usually a no-op here, because the audio service is not yet bound; it does work when the
		// service is already bound.
		updateProgress();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The cache is saved under the same file name that onServiceConnected switches to. When
		// unbound, a SAVE_CACHE intent starts the cache service so it still writes the file.
		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast10291_cache.dat");
		}
		else {
			// Ask the cache service to write its state
			Intent svcIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			svcIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILENAME", "Podcast10291_cache.dat");
			startService(svcIntent);
		}

		// Unbind from the services
		if (serviceBound) {
			// The service reference is cleared at once because onServiceDisconnected is not called
			// for an unbind requested by the activity.
			this.unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound) {
			this.unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		// Unregister for broadcasts
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Clearing these view references makes the lazy getters look the views up again after the
		// next start.
		this.statusText = null;
		this.seekBar = null;

		ActivityLifecycleHelper.onActivityStopped(this);
	}
}
