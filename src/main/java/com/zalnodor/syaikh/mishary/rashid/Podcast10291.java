/*
 * Shows a podcast's episodes in a list and drives playback, downloads, ringtone requests, sharing
 * and a track-info dialog through a bound audio service and a bound cache service. onCreate either
 * asks the playlist manager service to load a saved playlist or builds one from a bundled path.
 * Later results arrive as broadcasts whose receivers replace the playlist field and call
 * updateListAdapter. onStart binds both services and registers four receivers; onStop saves the
 * playlist, unbinds, unregisters and drops cached views. Context menu entries carry the action as
 * group id and the list row as item id, and listOffset turns a row into a playlist index.
 */
package com.zalnodor.syaikh.mishary.rashid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

public class Podcast10291 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Static, so the setting is shared by every instance; when false, onCreateContextMenu leaves
	 * out the two Download entries but still offers Cancel, Stream, Play and the other entries.
	 */
	private static boolean downloadEnabled = true; // True to allow episodes to be downloaded

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and set back to null in onStop, so every start/stop cycle registers it once.
	 */
	private Podcast10291_AudioServiceReceiver audioServiceReceiver;
	private Podcast10291_AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast10291_SetRingtoneReceiver ringtoneReceiver;
	private Podcast10291_PlaylistManagerReceiver playlistManagerReceiver;
	
	private static ThemeHelper themeHelper = new ThemeHelper();

	// Playlist
	Playlist playlist;
	/**
	 * Starts as STREAM and is overwritten from PodcastPreferences in every onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM; // The current play mode
	/**
	 * True when a saved playlist existed at creation, or as restored from the saved state; it
	 * decides whether onRestart reloads or re-expands the list and whether onStop saves it.
	 */
	private boolean playlistExpandable; // True if this list is expandable
	/**
	 * Remembers a refresh spinner request made while refreshMenuItem was still null;
	 * onCreateOptionsMenu starts the spinner once the item exists, and the flag survives
	 * recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the Refresh item, leaving refreshMenuItem null.
	 */
	private boolean needRefreshAction; // False if no Refresh action in the ActionBar
	/**
	 * Added to a list row position to get the playlist index, in the click handler and both
	 * context menu methods; at 0, row 3 is playlist index 3.
	 */
	private int listOffset; // Offset from list position to playlist index
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
	 * and cleared.
	 */
	private Parcelable listState;
	/**
	 * Created once and reused by setRepeatMode, so quick repeated taps replace the shown text
	 * instead of queueing separate toasts.
	 */
	private Toast toast = null;
	
	// Variables shared with audio services
	AudioService audioService;
	boolean serviceBound = false;
	/**
	 * Set before bindService is called and cleared in onStop; together with serviceBound it keeps
	 * bindAudioService from issuing a second bind while one is pending.
	 */
	private boolean serviceBinding = false;
	AudioCacheService audioCacheService;
	boolean audioCacheBound;
	/**
	 * Set when onStart requests the cache bind so a later onStart does not bind again before
	 * audioCacheBound is set; onStop clears both after unbinding.
	 */
	private boolean audioCacheBindRequested;
	
	// Context menu options
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	/**
	 * shareEnabled adds Share to every valid row's context menu and enables its handler;
	 * shareProviderEnabled keeps the Share action bar item with its provider, otherwise that item
	 * is removed.
	 */
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = false;
	boolean optionalFeatureEnabled = false;
	
	/**
	 * Holds the Refresh action bar item while it is shown; null before the menu exists or when
	 * needRefreshAction is false, in which case the spinner methods only record a flag.
	 */
	private MenuItem refreshMenuItem;
	
	// Progress bar, background image, status text, current time, track info item
	SeekBar progressBar;
	private ImageView backgroundImage;
	/**
	 * Saved and restored with the instance state, and written back to the title view on creation,
	 * so the status line survives a configuration change.
	 */
	private String statusText;
	TextView currentTimeView;
	/**
	 * Item whose details are being fetched for dialog 3; saved under GettingTrackInfo only while
	 * non-null, and on restore its presence counts as restoring track info.
	 */
	AudioItem trackInfoItem;
	
	// Action bar style
	int themeStyle = -1;
	
	// Adapter listener
	CacheStore adapterListener;
	/**
	 * Started by the cache receiver when this podcast's cache file has loaded, and cancelled and
	 * cleared in onStop.
	 */
	CacheLoadTask cacheLoadTask;
		
	// Now playing (single line of text)
	private TextView trackTitleView;
	
	// Handler on main thread
	private final Handler mainHandler = new Handler();
	
	// Track info
	boolean showingTrackInfo;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	private View trackInfoView;
	/**
	 * Track details shown by dialog 2, copied into its views by onPrepareDialog; all six are saved
	 * and restored with the instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	AudioLoadTask trackInfoTask;
	/**
	 * Scroll offset of the track-info description, captured in onSaveInstanceState while the
	 * dialog shows and read back in onCreate.
	 */
	int trackInfoScrollY;

	// Refresh required?
	boolean needsListRefresh;

	/**
	 * The same connection instances must be passed to unbindService in onStop as were passed to
	 * bindService.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

	private ServiceConnection audioCacheConnection = new AudioCacheServiceConnection(this);
	
	// The update runnable
	private ProgressTimer progressTimer = new ProgressTimer(new PlaybackListener(this));
	Runnable updateRunnable = new ProgressUpdateRunnable(this);

	/**
	 * Activity's OnListItemClick handler (opens the episode)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative indexes, possible only with a negative listOffset, open nothing; the row click
		// still reaches the superclass.
		int expandedIndex = position + listOffset;
		if (expandedIndex >= 0) {
			Intent intent = new Intent(this, Podcast10291_Episode.class);
			// CLEAR_TOP closes any activities above an existing episode screen in this task before
			// the intent is delivered, rather than stacking another copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", expandedIndex);
			// The playlist is not put in the intent; it is published through the playlist
			// manager's static setter before the episode screen starts, and the intent carries
			// only the index.
			Podcast10291_PlaylistManager.setPlaylist(playlist);
			// The start goes through the lifecycle helper as a deferred runnable instead of
			// calling startActivity here.
			ActivityLifecycleHelper.runDeferred(this, new StartIntentRunnable(this, intent));
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Create the activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		// Only read when still unset, so the style value is fetched once per instance and then
		// reused.
		if (themeStyle == -1) {
			themeStyle = ActionBarHelper.getStyle(this);
		}		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, themeHelper.getResourceId(this, "list"));
			ActionBarHelper.applyActionBarStyle(this, actionBar, themeStyle);
		}

		// Register the list view's context menu
		ListView lv = getListView();
		// Long presses on rows now call onCreateContextMenu.
		registerForContextMenu(lv);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			// The background drawable is released again in onDestroy.
			ImageHelper.setImageFromResource(backgroundImage, getResources(), R.drawable.podcast10291_background_image);
		}

		// Restore state
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as being restored if the dialog was showing or a fetch was in
			// progress when state was saved; this suppresses the one-day age check below.
			restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			// Defaults to the top (0) when no offset was saved, since the scroll is only stored
			// while the dialog is visible.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Writes the restored text to the title view straight away; a null value leaves the
			// view as laid out.
			if (statusText != null) {
				setStatusText(statusText);
			}
			// The menu flags come back too, so onCreateOptionsMenu rebuilds the same Refresh state
			// and pending spinner.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		needsListRefresh = false;

		// If the playlist manager is already loading or expanding, no new request is sent; its
		// result will arrive as a broadcast, and only the flags are set here.
		if (!Podcast10291_PlaylistManager.isLoadingOrExpanding(this)) {
			// A saved copy exists, so it is loaded through the manager service instead of being
			// rebuilt; a PLAYLIST_NOT_LOADED reply makes the receiver start a full expansion.
			playlistExpandable = Playlist.hasSavedPlaylist(this);
			if (playlistExpandable) {
				// Keeps the Refresh item in the options menu for lists that have a saved copy.
				needRefreshAction = true;
				// The maximum age is one day. While track info is showing or
				// being restored, 0 is passed as the maximum age instead.
				boolean needsRefresh = !showingTrackInfo && !restoringTrackInfo;
				loadPlaylist(needsRefresh ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// No saved copy: a playlist skeleton is built synchronously from the bundled path
				// with manual expansion, the current shuffle mode and repeat off, and shown at
				// once without a Refresh action.
				playlist = new PlaylistExpander(this).setPath("Podcast10291/podcast_playlist_417133_245788_10291").setContext(this).setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setItemClass("com.zalnodor.syaikh.mishary.rashid.Podcast10291_Episode").build();
				updateListAdapter(lv);
			}
		} else {
			// On a fresh start the flags are computed here; after recreation they were already
			// restored from the bundle above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasSavedPlaylist(this);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast10291_PlaylistManager.isExpanding(this)) {
				// refreshMenuItem is still null during onCreate, so this only sets
				// startProgressWhenReady and the spinner appears when onCreateOptionsMenu runs.
				showRefreshProgress();
			}
		}
		
		// Set the media volume controls to work with the player
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Attach the content layout to the lifecycle helper
		LinearLayout listLayout = (LinearLayout)findViewById(R.id.contentLayout);
		// The lifecycle helper is given the content layout and is told of each lifecycle step by
		// the callbacks below.
		ActivityLifecycleHelper.attachLayout(this, listLayout);
		
		// Register the activity with Tracker
		Tracker.register(this);

		// Remember the display rotation
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// displayRotation keeps its initial -1 when no default display is returned.
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Rotation constant recorded in onCreate, or -1 when no display was available.
	 */
	private int displayRotation = -1;

	/**
	 * Return a description for the current item
	 * @param currentItem The current item
	 * @return A text string describing the specified item
	 */
	private String describeItem(AudioItem currentItem) {
		// Builds "Title (album, artist, date) uri", keeping only the non-empty parts inside the
		// brackets and leaving the brackets out when all three are empty; an item with no title
		// contributes just its URI. The result always goes through the listening_to format, so
		// even a null item yields that template with empty text. Example: title Ep 1, no album,
		// artist A and a date give Ep 1 (A, short date), a space, then the URI.
		String nowPlayingText = "";
		if (currentItem != null) {
			String title = currentItem.getTitle();
			if (title != null && title.length() > 0) {
				String album = currentItem.getAlbum();
				String artist = currentItem.getArtist();
				String date = currentItem.getDate();
				boolean hasAlbumName = album != null && album.length() > 0;
				boolean hasArtistName = artist != null && artist.length() > 0;
				boolean hasReleaseDate = date != null && date.length() > 0;
				if (hasAlbumName || hasArtistName || hasReleaseDate) {
					title += " (";
					if (hasAlbumName) {
						title += album;
						if (hasArtistName) {
							title += ", " + artist;
						}
						if (hasReleaseDate) {
							// The stored date string is parsed by DateParser and shown as an
							// abbreviated date with no time.
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtistName) {
						title += artist;
						if (hasReleaseDate) {
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasReleaseDate) {
						title += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				if (title.length() > 0) {
					nowPlayingText = title + " ";
				}
				nowPlayingText += currentItem.getUri();
			} else {
				String uri = currentItem.getUri();
				if (uri != null && uri.length() > 0) {
					nowPlayingText = currentItem.getUri();
				}
			}
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * Set a song as a ringtone
	 * @param position The position of the song in the playlist
	 * @param type The type of ringtone to set
	 */
	private void setAsRingtone(int position, int type) {
		// Checks run in order: external storage mounted, a playlist present, a valid index, a
		// non-live source, and for the ringtone type only, a phone radio; each failure shows its
		// own toast. Passing all of them hands the item, the playlist folder and the type to
		// SetRingtoneService, whose reply broadcasts go to Podcast10291_SetRingtoneReceiver.
		boolean userCanSetRingtone = true;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					AudioSource source = item.getSource();
					if (source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						userCanSetRingtone = false;
					} else {
						TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as valid; only a manager reporting
						// PHONE_TYPE_NONE blocks, and then only the ringtone type, so notification
						// and alarm sounds can still be set.
						boolean validPhoneSettings = !(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!validPhoneSettings) {
							// Phone has no mobile network connection.
							if (type == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
								userCanSetRingtone = false;
							}
						}
						if (userCanSetRingtone) {
							// Pass this work to the background
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							ringtoneIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.SetRingtoneService.RINGTONE_TYPE", type);
							// The work runs in the service, not in this activity.
							this.startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Load the playlist using PlaylistManager
	 * @param maxAgeMillisecs Maximum age of the saved playlist in milliseconds
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		// Starts the playlist manager with a LOAD request naming the saved file and the maximum
		// age; this returns at once and the outcome comes back through the broadcasts the playlist
		// manager receiver listens for.
		Intent pmIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.action.LOAD", null, this, Podcast10291_PlaylistManager.class);
		pmIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.FILENAME", "Podcast10291_playlist.json");
		pmIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(pmIntent);
	}
	
	/**
	 * Activity's on-click listener
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		// Play, Pause and Stop act only while the audio service is bound. Previous and Next send
		// the service action when it plays this list, and otherwise move the playlist's own
		// current index and redraw the rows without playing anything.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and resets it before sending the
					// play action for the playlist's current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.resetPlayback();
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.PLAYER_TYPE", 2);
					this.startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistActive()) {
					this.startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistActive()) {
					this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				ShuffleMode shuffleMode = getShuffleMode() == ShuffleMode.SEQUENTIAL ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
			} else if (id == R.id.indicator_repeat_box) {
				// Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
				// for the new mode.
				RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (repeatMode) {
					case ONE_TRACK:
						// Change the repeat mode to ALL_TRACKS
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						// Change the repeat mode to OFF
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						// Change the repeat mode to ONE_TRACK
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Handle context menu selections
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// onCreateContextMenu puts the action in each entry's group id and the row position in its
		// item id, so the row is recovered here and converted with listOffset. An item id of -1 or
		// an unknown group goes to the superclass.
		boolean handled = false;
		int rowPosition = item.getItemId();
		if (rowPosition != -1) {
			handled = true;
			int expandedIndex = rowPosition + listOffset;
			switch (item.getGroupId()) {
				case 1:
					// Groups 1 to 3 run only when the matching allowed flag is set; otherwise they
					// are still reported as handled.
					if (ringtoneAllowed) {
						setAsRingtone(expandedIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (notificationSoundAllowed) {
						setAsRingtone(expandedIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (alarmSoundAllowed) {
						setAsRingtone(expandedIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4: {
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(expandedIndex);
							if (currentItem != null) {
								String nowPlayingText = describeItem(currentItem);
								// Falls back to the style name when the description comes back
								// empty.
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getStyleName(this, themeStyle));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 6: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(expandedIndex);
						if (selectedItem != null) {
							selectedItem.getSource().isLive();
							// Dialog 3's preparation reads trackInfoItem to start the fetch, so it
							// must be set before showDialog.
							trackInfoItem = selectedItem;
							// Show the "getting track info" dialog
							showDialog(3);
						}
					}
					break;
				}
				case 11: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(expandedIndex);
						if (selectedItem != null && selectedItem.isDownloadable()) {
							// Start downloading the song
							AudioSource source = selectedItem.getSource();
							if (!source.isLive()) {
								// Group 11 starts a download meant to play when finished: the
								// bound call gets true as its last argument where group 12 passes
								// false, and the unbound fallback sends the same choice as the
								// AUTOPLAY extra, which the cache receiver reads on DOWNLOADED.
								if (audioCacheService != null) {
									audioCacheService.download(selectedItem.getUri(), false, true);
								} else {
									// Without a bound cache service the request is sent as a
									// DOWNLOAD intent through the application context.
									Intent downloadIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI", selectedItem.getUri());
									downloadIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(expandedIndex);
						if (selectedItem != null && selectedItem.isDownloadable()) {
							// Start downloading the song
							AudioSource source = selectedItem.getSource();
							if (!source.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.download(selectedItem.getUri(), false, false);
								} else {
									Intent downloadIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI", selectedItem.getUri());
									downloadIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				}
				case 13: {
					// Cancel the download of a song
					if (playlist != null) {
						// Cancelling needs the bound cache service; without it the selection does
						// nothing.
						if (audioCacheService != null) {
							AudioItem cancelItem = playlist.getItem(expandedIndex);
							if (cancelItem != null) {
								audioCacheService.cancelDownload(cancelItem.getUri());
							}
						}
					}
					break;
				}
				// Groups 14 (Stream) and 15 (Play) both go through playTrack.
				case 14:
					// Stream the song
					playTrack(expandedIndex);
					break;
				case 15:
					// Play the song
					playTrack(expandedIndex);
					break;
				case 16: {
					// Pause
					boolean forCurrentList = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(expandedIndex);
					if (audioService != null && forCurrentList) {
						audioService.resetPlayback();
						audioService.setPlaybackRequested(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17: {
					// Stop
					boolean forCurrentList = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(expandedIndex);
					if (audioService != null && forCurrentList) {
						audioService.resetPlayback();
						audioService.setPlaybackRequested(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 18: {
					// Rewind to start
					if (audioService != null && playlist != null) {
						boolean updated = false;
						// For the playing list the service seeks to 0 and the stored resume
						// position is cleared; for any other list only the stored position is
						// cleared, which playTrack would otherwise pass as SEEK_TO.
						boolean forCurrentList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(expandedIndex);
						if (forCurrentList) {
							audioService.resetPlayback();
							audioService.setPlaybackRequested(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemPosition(playlist.getItemUri(expandedIndex), 0);
							}
							updated = true;
						} else {
							// This track has not been played by the current service.
							if (audioCacheService != null) {
								audioCacheService.setItemPosition(playlist.getItemUri(expandedIndex), 0);
								updated = true;
							}
						}
						if (updated) {
							// Redraw so the rows reflect the reset position.
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					// Delete downloaded file
					if (playlist != null) {
						AudioItem deleteItem = playlist.getItem(expandedIndex);
						if (deleteItem != null) {
							if (audioCacheService != null) {
								// Deletion goes to the bound service directly or, when unbound, as
								// a DELETE intent; the cache receiver shows a toast on the DELETED
								// broadcast.
								audioCacheService.deleteCachedFile(deleteItem.getUri());
							} else {
								Intent deleteIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI", deleteItem.getUri());
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Build the context menu for a list item
	 * @see android.app.Activity#onCreateContextMenu(ContextMenu, View, ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Entries are added only for a valid playlist index, and all but Share need the bound
		// cache service. The first branch covers items that can be downloaded but are neither
		// downloaded nor saved; the else branch covers everything else, offering Play, Pause,
		// Stop, Rewind and Delete. Every entry uses the row position as its item id so
		// onContextItemSelected can find the row.
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int selectedIndex = contextMenuInfo.position;
		int expandedIndex = selectedIndex + listOffset;
		if (playlist != null && playlist.isValidIndex(expandedIndex)) {
			AudioItem selectedItem = playlist.getItem(expandedIndex);
			
			// Set menu heading
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
	
			if (audioCacheService != null) {
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.isDownloaded() && !audioCacheService.isSaved(selectedItem.getUri())) {
					if (downloadEnabled) {
						if (audioCacheService != null) {
							CacheStatus cacheStatus = audioCacheService.getStatus(selectedItem.getUri());
							// Download entries are offered only when the item is not queued,
							// downloading, downloaded or playing, and Download then play is
							// dropped while it is streaming.
							if (cacheStatus != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING) {
								// Add the "Download then play" entry
								CacheStatus status = audioCacheService.getStatus(selectedItem.getUri());
								if (status != CacheStatus.STREAMING) {
									menu.add(11, contextMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_download_and_play);
								}
								// Add the "Download" entry
								menu.add(12, contextMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_download);
							}
						}
					}

					// Add the "Cancel download" entry if there's a download so we can cancel it
					if (audioCacheService != null && audioCacheService.getStatus(selectedItem.getUri()) == CacheStatus.DOWNLOADING) {
						// Cancel appears only during an active download.
						menu.add(13, contextMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_cancel_download);
					}
					
					// Add the "Stream" entry
					if (audioCacheService != null) {
						// Stream is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						CacheStatus cacheStatus = audioCacheService.getStatus(selectedItem.getUri());
						if (cacheStatus != CacheStatus.STREAMING && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING) {
							menu.add(14, contextMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_stream);
						}
					}
					
					// Check the audio service's state to allow the best options to be added
					boolean forCurrentList = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(expandedIndex);
					// Pause needs the service to be playing this list; Stop and Rewind also show
					// while it is preparing, with Rewind only past position 0. For other lists
					// Rewind depends on the resume position stored in the cache service.
					if (forCurrentList && audioService.isPlaying()) {
						menu.add(16, contextMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_pause);
					}
					if (forCurrentList && (audioService.isPlaying() || audioService.isPreparing())) {
						menu.add(17, contextMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null) {
							// Only show the "Rewind" option if not at the start of the current track
							if (audioService.getPosition() > 0) {
								menu.add(18, contextMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_rewind);
							}
						}
					} else {
						if (audioCacheService.getItemPosition(selectedItem.getUri()) > 0) {
							menu.add(18, contextMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					// Song has been downloaded so we need Play, Pause, Stop etc
					boolean forCurrentList = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(expandedIndex);
					// This branch uses the playlist's own player state rather than asking the
					// service.
					PlayerState playerState = playlist.getPlayerState();
					boolean isPlaying = forCurrentList && playerState == PlayerState.Playing;
					// Play is offered unless this list is the service's list and its state is
					// Playing.
					if (!isPlaying) {
						// Add the "Play" option if the track is not playing
						menu.add(15, contextMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_play);
					}
					if (forCurrentList) {
						// Song is in the current list
						if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
							menu.add(16, contextMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_pause);
						}
						// Stop appears in every state except Stopped.
						if (playerState != PlayerState.Stopped) {
							menu.add(17, contextMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_stop);
						}
						if (audioService != null) {
							// Only show the "Rewind" option if not at the start of the current track
							if (audioService.getPosition() > 0) {
								menu.add(18, contextMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_rewind);
							}
						}
					} else {
						if (audioCacheService.getItemPosition(selectedItem.getUri()) > 0) {
							menu.add(18, contextMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					// Delete is offered only when the cache service reports a saved copy.
					if (selectedItem != null && audioCacheService.isSaved(selectedItem.getUri())) {
						// Add the "Delete downloaded file" entry
						menu.add(19, contextMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}
	
			// Share is added for any valid row, even without the cache service.
			if (shareEnabled) {
				menu.add(4, contextMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handle the creation of dialogs
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 0 is an error dialog, 2 the track info view and 3 an indeterminate progress dialog;
		// managed dialogs are created here once per id and onPrepareDialog runs before every show,
		// so the content is filled in there.
		Dialog dialog = null;
		switch (id) {
			case 0:
				// Error dialog
				dialog = DialogFactory.createDialog(this);
				break;
			case 2: {
				// Track info
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the labels
				// and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this))
					.create();
				break;
			}
			case 3: {
				// Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new ProgressCancelListener(this));
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Create the menu
	 * @see com.actionbarsherlock.app.SherlockListActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is kept only when the share provider is enabled, and Refresh only when
		// needRefreshAction is set; a spinner requested before the menu existed is started here.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareProviderEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();		
				actionProvider.a("share_history.xml");
				actionProvider.a(buildShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.inflateCommonItems(inflater, menu, true);
		if (needRefreshAction) {
			// Stored so the refresh spinner can replace this item's view later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handler for the back button
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// The lifecycle helper hears of the back press before the default handling runs.
		ActivityLifecycleHelper.onActivityBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handler for destroy
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Tell the lifecycle helper
		ActivityLifecycleHelper.onActivityDestroyed(this);
		// The lifecycle helper is told first; then any running info loader is cancelled and the
		// service and item references dropped.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		
		// Remove any image bindings
		if (backgroundImage != null) {
			// Both drawable slots are cleared so the image view no longer holds the background.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Handle selection from the options menu
	 * @see com.actionbarsherlock.app.SherlockListActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Opens the episode screen at the current index only when the service holds this
			// playlist and there is a current track (not -1); otherwise a toast says there is
			// none.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean forCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (forCurrentList && currentIndex != -1) {
						Intent intent = new Intent(this, Podcast10291_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast10291_PlaylistManager.setPlaylist(playlist);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.refresh:
				// Saving the scroll position first lets updateListAdapter return to it when the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.share:
				startActivity(buildShareIntent());
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					// Menu choices set the repeat mode with no toast.
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off: {
				break;
			}
			case R.id.shuffle_mode_on: {
				break;
			}
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
		}
		// Unhandled items, including the two shuffle items, fall to ActionBarHelper and then the
		// superclass.
		handled = handled || ActionBarHelper.handleOptionsItem(this, item);
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Handler for pause
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onActivityPaused(this);
		super.onPause();
		// Scroll position, player state and current track are written to preferences on every
		// pause.
		saveListPosition();
		// Clears the flag set by onRetainNonConfigurationInstance.
		retainingInstance = false;
	}

	/**
	 * Prepare dialog for display
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled only while showingTrackInfo is true; for artist, album, year,
		// shoutcast and description the heading, rule and text are shown together when the value
		// is non-empty and hidden together otherwise.
		if (id == 2) {
    		if (showingTrackInfo && trackInfoView != null) {
    			// Set the title text
    			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
    			if (textView != null) {
    				// A missing or empty title shows the track_has_no_title string instead of
    				// hiding the field.
    				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
    					textView.setText(trackInfoTitle);
    				} else {
    					textView.setText(getString(R.string.track_has_no_title));
    				}
    			}
    			
    			// Set the artist details
    			View heading = trackInfoView.findViewById(R.id.artist_heading);
    			View line = trackInfoView.findViewById(R.id.artist_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				if (heading != null) heading.setVisibility(View.VISIBLE);
    				if (line != null) line.setVisibility(View.VISIBLE);
    				if (textView != null) {
    					textView.setText(trackInfoArtist);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (heading != null) heading.setVisibility(View.GONE);
    				if (line != null) line.setVisibility(View.GONE);
    				if (textView != null) textView.setVisibility(View.GONE);
    			}

    			// Set the album details
    			heading = trackInfoView.findViewById(R.id.album_heading);
    			line = trackInfoView.findViewById(R.id.album_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    				if (heading != null) heading.setVisibility(View.VISIBLE);
    				if (line != null) line.setVisibility(View.VISIBLE);
    				if (textView != null) {
    					textView.setText(trackInfoAlbum);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (heading != null) heading.setVisibility(View.GONE);
    				if (line != null) line.setVisibility(View.GONE);
    				if (textView != null) textView.setVisibility(View.GONE);
    			}
    			
    			// Set the year details
    			heading = trackInfoView.findViewById(R.id.year_heading);
    			line = trackInfoView.findViewById(R.id.year_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (heading != null) heading.setVisibility(View.VISIBLE);
    				if (line != null) line.setVisibility(View.VISIBLE);
    				if (textView != null) {
    					textView.setText(trackInfoYear);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (heading != null) heading.setVisibility(View.GONE);
    				if (line != null) line.setVisibility(View.GONE);
    				if (textView != null) textView.setVisibility(View.GONE);
    			}
    			
    			// Set the shoutcast title details
    			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			line = trackInfoView.findViewById(R.id.shoutcast_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    				if (heading != null) heading.setVisibility(View.VISIBLE);
    				if (line != null) line.setVisibility(View.VISIBLE);
    				if (textView != null) {
    					textView.setText(trackInfoShoutcast);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (heading != null) heading.setVisibility(View.GONE);
    				if (line != null) line.setVisibility(View.GONE);
    				if (textView != null) textView.setVisibility(View.GONE);
    			}
    			
    			// Set the description
    			heading = trackInfoView.findViewById(R.id.description_heading);
    			line = trackInfoView.findViewById(R.id.description_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    				if (heading != null) heading.setVisibility(View.VISIBLE);
    				if (line != null) line.setVisibility(View.VISIBLE);
    				if (textView != null) {
    					textView.setText(trackInfoDescription);
    					textView.setVisibility(View.VISIBLE);
    					// Restore the scroll position
    					ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    					if (scrollView != null) {
    						// The runnable is posted to the scroll view's queue, so it runs only
    						// after this method returns.
    						scrollView.post(new ScrollRunnable(this, scrollView));
    					}
    				}
    			} else {
    				if (heading != null) heading.setVisibility(View.GONE);
    				if (line != null) line.setVisibility(View.GONE);
    				if (textView != null) textView.setVisibility(View.GONE);
    			}
    		}
    	} else if (id == 3) {
			// Dialog 3 starts the fetch for trackInfoItem: live sources use TrackInfoLoader on the
			// URI, local files AssetTrackLoader on an asset descriptor, and others
			// StreamTrackLoader on the URI. The task is kept in trackInfoTask so onDestroy can
			// cancel it.
			AudioItem currentItem = trackInfoItem;
			if (currentItem != null) {
				if (currentItem.getSource().isLive()) {
					TrackInfoCallback callback = new TrackInfoCallback(this, currentItem);
					TrackInfoLoader task = new TrackInfoLoader(callback);
					trackInfoTask = task;
					task.execute(currentItem.getUri());
				} else {
					TrackLoadCallback callback = new TrackLoadCallback(this, currentItem);					
					if (currentItem.isLocalFile()) {
						AssetTrackLoader task = new AssetTrackLoader(callback);
						trackInfoTask = task;
						try {
							String uri = currentItem.getUri();
							String folder = playlist.getFolder();
							// The playlist folder is prefixed when set: folder Podcast10291 and
							// uri ep1.mp3 give Podcast10291/ep1.mp3; a null or empty folder leaves
							// the uri as is.
							if (folder != null && !"".equals(folder)) {
								uri = folder + '/' + uri;
							}
							task.execute(getAssets().openFd(uri));
						} catch (IOException e) {
							// If the asset cannot be opened the task and item are cleared and the
							// error is reported through the main handler after this method
							// returns.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							
							// Report the error on the UI thread
							if (mainHandler != null) {
								mainHandler.post(new ErrorRunnable(this, currentItem));
							}
						}
					} else {
						StreamTrackLoader task = new StreamTrackLoader(callback);
						trackInfoTask = task;
						task.execute(currentItem.getUri());
					}
				}
			} else {
				// Report the missing track on the UI thread
				if (mainHandler != null) {
					// Without an item, a no-track report is posted to the main thread.
					mainHandler.post(new NoTrackRunnable(this));
				}
			}
		}
	}

	/**
	 * Handler for prepare for options menu display
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show/hide the Go To Current Track item depending on whether there is a current track
		MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
		// Go To Current Track is visible only when the service holds this playlist and it has a
		// current index.
		if (currentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean forCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				currentTrackItem.setVisible(forCurrentList && currentIndex != -1);
			} else {
				currentTrackItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handler for restart
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists react: an EXPANDED status re-expands, a SAVED status reloads with
		// a one-day maximum age, and other statuses leave the list as it is.
		if (playlistExpandable) {
			ActivityLifecycleHelper.onActivityRestarted();
			PlaylistStatus state = Podcast10291_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Handler for restoring state
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The list state is stored for onResume rather than applied here.
		super.onRestoreInstanceState(savedInstanceState);
		
		// Restore list position
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Handler for the resume activity event
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Applied once, then cleared so a later resume without fresh state keeps the current
		// scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHelper.onActivityResumed(this);
	}

	/**
	 * Note that the instance is being retained across a configuration change
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Save state
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Key names here must match those read in onCreate and onRestoreInstanceState.
		super.onSaveInstanceState(savedInstanceState);

		// Save list position
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		
		if (trackInfoItem != null) {
			// Written only while a fetch is pending, so a restored null means none was.
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The description scroll offset is read and saved only while the dialog shows.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// The menu flags and status text are saved so a recreated activity shows the same Refresh
		// action and title line.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Handler for the start activity event
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Tell the lifecycle helper
		ActivityLifecycleHelper.onActivityStarted(this);

		// Re-style the actionbar with the standard color and style
		ActionBarHelper.restyleActionBar(getSupportActionBar(), themeStyle);

		// Get the play mode from the preferences file
		playMode = PodcastPreferences.getPlayMode(this);
		
		// Binding is skipped when already bound or pending; the play mode above is re-read from
		// preferences on every start.
		bindAudioService();
		
		// Bind to AudioCacheService
		if (!audioCacheBound && !audioCacheBindRequested) {
			// The flag is set before bindService so a repeated onStart does not bind twice.
			audioCacheBindRequested = true;
			Intent audioCacheIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(audioCacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register the broadcast receivers
		if (audioCacheReceiver == null) {
			// All seven cache actions go to one receiver, which tells them apart by action string.
			IntentFilter cacheIntentFilter = new IntentFilter("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast10291_AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, cacheIntentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			// Playback state, text, position, track and error broadcasts go to
			// Podcast10291_AudioServiceReceiver.
			IntentFilter audioIntentFilter = new IntentFilter("com.zalnodor.syaikh.mishary.rashid.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.zalnodor.syaikh.mishary.rashid.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.zalnodor.syaikh.mishary.rashid.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.zalnodor.syaikh.mishary.rashid.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.zalnodor.syaikh.mishary.rashid.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast10291_AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.zalnodor.syaikh.mishary.rashid.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.zalnodor.syaikh.mishary.rashid.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast10291_SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			// Playlist manager results, including the replies to the LOAD, EXPAND and SAVE
			// requests this activity sends.
			IntentFilter playlistFilter = new IntentFilter("com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Podcast10291_PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
	}

	/**
	 * Handler for the stop activity event
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		// Teardown mirrors onStart: the playlist is saved, the cache load task cancelled, both
		// services unbound, the adapter's cache store cleared and all four receivers unregistered.
		super.onStop();

		// Save the playlist unless it isn't expandable or the playlist manager is busy with it
		if (playlistExpandable && !Podcast10291_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Cancel any cache load task
		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}

		// Unbind the audio service
		if (serviceBound) {
			unbindService(audioServiceConnection);
			// Both flags are cleared so the next onStart binds again.
			serviceBound = false;
			serviceBinding = false;
		}
		
		// Remove any adapter listener
		PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
		// The adapter keeps its playlist but loses its cache store while the service is unbound.
		if (adapter != null) {
			adapter.setCacheStore(null);
		}
		
		// Unbind to the AudioCacheService
		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			// Clearing the request flag lets the next onStart rebind.
			audioCacheBound = audioCacheBindRequested = false;
		}
		
		// Unregister the broadcast receivers
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are dropped and found again on demand by setStatusText; the refresh spinner
		// is then removed and the pending-spinner flag cleared.
		trackTitleView = null;
		progressBar = null;

		// Get rid of the refresh progress in case it's running
		hideRefreshProgress();
		
		// Tell the lifecycle helper
		ActivityLifecycleHelper.onActivityStopped(this);
	}

	/**
	 * Handler for the user leaving the activity
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Build a share intent describing what we're currently playing
	 * @return An Intent for the share action
	 */
	private Intent buildShareIntent() {
		// With an active service the text is the listening_to line for the service's now-playing
		// text, skipped when empty or equal to no_track, followed by the current URI; otherwise
		// the playlist's current item is described. If both give nothing, the style name fills the
		// template.
		String nowPlayingText = "";
		if (this.audioService != null && this.audioService.isActive()) {
			String nowPlaying = this.audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				nowPlayingText = getString(R.string.listening_to, nowPlaying);
			}
			
			// Add the track URI
			AudioItem currentItem = this.audioService.getCurrentItem();
			if (currentItem != null) {
				if (nowPlayingText.length() > 0) {
					// A space separates text from the URI only when there is text before it.
					nowPlayingText += " ";
				}
				nowPlayingText += currentItem.getUri();
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = describeItem(playlist.getCurrentItem());
			}
		}
		if (nowPlayingText.length() == 0) {
			nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getStyleName(this, themeStyle));
		}

		// Set up the Share intent
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		return shareIntent;
	}

	/**
	 * Expand the playlist
	 */
	final void expandPlaylist() {
		// Builds a fresh playlist skeleton, publishes it through the playlist manager, and sends
		// an EXPAND request with the track resource arrays and the save file name, asking for a
		// save afterwards. The spinner runs until the receiver sees PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		Intent pmIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast10291_PlaylistManager.class);

		// Create the playlist skeleton
		PlaylistExpander expander = new PlaylistExpander(this)
			.setPath("Podcast10291/podcast_playlist_417133_245788_10291")
			.setExpandMode(ExpandMode.MANUAL)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(RepeatMode.OFF)
			.setItemClass("com.zalnodor.syaikh.mishary.rashid.Podcast10291_Episode");
		Playlist expandingPlaylist = expander.build();
		if (expandingPlaylist != null) {
			Podcast10291_PlaylistManager.setPlaylist(expandingPlaylist);
			pmIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast10291_track_files);
			pmIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast10291_track_titles);
			pmIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast10291_track_descriptions);
			pmIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast10291_track_types);
			pmIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.FILENAME", "Podcast10291_playlist.json");
			pmIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(pmIntent);
			showRefreshProgress();
		} else {
			// If the skeleton cannot be built, the current playlist, possibly null, is shown
			// again.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * Return the playlist's shuffle mode
	 * @return The playlist's shuffle mode
	 */
	final ShuffleMode getShuffleMode() {
		// Precedence is the playlist's mode, then the bound service's, then SEQUENTIAL when
		// neither exists.
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Update the ListView with items from the playlist
	 * @param lv The ListView
	 */
	void updateListAdapter(ListView lv) {
		if (lv != null) {
			// Set up the adapter
			if (getListAdapter() == null) {
				// The adapter is created once; later calls swap in the new playlist and attach the
				// cache service only once it is bound.
				setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCacheService(audioCacheService);
					}
				}
			}
			
			// Restore list position
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// Returns to the row and offset saved by saveListPosition; with nothing saved both
				// are 0, the top of the list.
				int index = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			
			if (needsListRefresh && playlist != null && audioService != null) {
				// Play the first track if the service is starting, or is preparing another list
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||: track 0 starts when the service is starting, or when
				// it is preparing a different list; a service preparing this same list is left
				// alone.
				if (audioService.isStarting() || audioService.isPreparing() && !sameList) {
					// Play the track
					playTrack(0);
				}
				
				needsListRefresh = false;
			}
		}
	}
	
	/**
	 * Start the media player
	 * @param position The index of the track to play
	 */
	final void playTrack(int position) {
		// Make the selected track current
		if (playlist != null) {
			// The index is made current first so the playlist handed to the service already points
			// at it; the row is then read from the adapter at the same position, so rows and
			// playlist indexes must line up.
			playlist.setCurrentIndex(position);
		}
		
		// Get the selected item
		AudioItem selectedItem = (AudioItem)getListAdapter().getItem(position);

		// Start the media player
		if (selectedItem != null && audioService != null) {
			// Nothing starts without a bound service; the playlist is handed over, playback reset
			// and marked requested before the play intent is sent.
			audioService.setPlaylist(playlist);
			audioService.resetPlayback();
			audioService.setPlaybackRequested(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				// Set the seek position from the cache position
				int seekPosition = audioCacheService.getItemPosition(selectedItem.getUri());
				// A stored resume position of 0 or more is sent as SEEK_TO, so 0 starts from the
				// beginning and a negative value sends nothing.
				if (seekPosition >= 0) {
					intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.SEEK_TO", seekPosition);
				}
			}
			this.startService(intent);
			// Forces setStatusText to look the title view up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// Binding reuses the play intent when no bind has completed.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Save the playlist to internal storage
	 */
	final void savePlaylist() {
		// Save the playlist in a background task
		Intent pmIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.Podcast10291.PlaylistManager.action.SAVE", null, this, Podcast10291_PlaylistManager.class);
		// The playlist goes through the manager's static setter because the SAVE intent carries
		// only the file name; the PLAYLIST_SAVED reply is ignored by the receiver.
		pmIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.PlaylistManager.extra.FILENAME", "Podcast10291_playlist.json");
		Podcast10291_PlaylistManager.setPlaylist(playlist);
		this.startService(pmIntent);
	}
	
	/**
	 * Return a string describing the specified RingtoneManager type
	 * @param type The RingtoneManager type
	 * @return Description
	 */
	private String getRingtoneTypeName(int type) {
		// Any type other than ringtone, notification or alarm throws IllegalArgumentException; the
		// callers here pass only those three.
		String typeName = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	
	/**
	 * Records the first visible row and its top offset, which is negative when the row is partly
	 * scrolled off: row 5 cut off by 20 pixels is stored as 5 and -20, and restored by
	 * setSelectionFromTop. The player state and current track are stored too when a playlist
	 * exists.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		int listTop = firstChild == null ? 0 : firstChild.getTop();

		// Save list position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				
				// Save the track index
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					// The player state is stored as its enum constant name.
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}

	/**
	 * Sets the repeat mode
	 * @param repeatMode The new repeat mode
	 * @param message If not empty, shown to the user
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// Set the audio service's repeat mode
		if (audioService != null) {
			// Service and playlist both get the new mode so playback and the list agree, then the
			// mode name is stored under REPEAT_MODE in a named preferences file.
			audioService.setRepeatMode(repeatMode);
		}
		
		// Set the playlist's repeat mode
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		// Store the repeat mode in persistent storage
		SharedPreferences preferences = getSharedPreferences("com.zalnodor.syaikh.mishary.rashid.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putString("REPEAT_MODE", repeatMode.name());
					editor.commit();
				}
		}

		// If required, display the repeat mode to the user
		if (message != null && message.length() > 0) {
			// A null or empty message changes the mode with no toast.
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}	

	/**
	 * Set the status text (which is not the track title)
	 * @param text The status text
	 */
	void setStatusText(String text) {
		// The text is stored even when no title view exists, so it can still be saved with the
		// instance state.
		statusText = text;
		// Set the status text
		if (trackTitleView == null) {
			// Found lazily and cached; playTrack and onStop clear the cache.
			trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Set the current playback time text
	 * @param text The formatted time
	 */
	void setCurrentTimeText(String text) {
		// Same lazy lookup as setStatusText; without the view in the layout this does nothing.
		if (currentTimeView == null) {
			currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Is there a cached file for the specified URI?
	 * @param uri The item URI
	 * @return True if the cached file exists
	 */
	boolean isCachedFileAvailable(String uri) {
		// False when the cache service is unbound or the URI is null or empty; otherwise the
		// service maps the URI to a path and the file's existence decides.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * Synchronise the audio service's playlist with the specified playlist
	 * @param activity The activity owning the audio service
	 * @param newPlaylist The playlist to synchronise to
	 */
	static void syncAudioService(Podcast10291 activity, Playlist newPlaylist) {
		// Hands newPlaylist to the service and resets its playback, keeping the service's current
		// track where possible. If the service's list differs from the activity's and is not the
		// same playlist as newPlaylist, it returns without touching the service. Otherwise the
		// service's index is kept if it still names the service's current item, else that item is
		// searched in newPlaylist as an item and then by URI, and applied only if valid.
		if (activity.audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = activity.audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.initialize();
				if (!audioServicePlaylist.isSameAs(activity.playlist)) {
					// If the new list doesn't refer to the same URLs, stop now!
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					// If index 4 still names the service's current item, 4 is applied to
					// newPlaylist; if not, the item is looked up and, found at say 7, index 7 is
					// applied.
					if (currentIndex == -1 || !AudioItem.isSameItem(audioServicePlaylist.getItem(currentIndex), activity.audioService.getCurrentItem())) {
						AudioItem serviceItem = activity.audioService.getCurrentItem();
						if (serviceItem != null) {
							currentIndex = newPlaylist.indexOfItem(serviceItem);
							if (currentIndex == -1) {
								// Look the song up by its URI instead
								currentIndex = newPlaylist.indexOfUri(serviceItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The repeat mode follows the service, overriding whatever the caller set on
				// newPlaylist.
				newPlaylist.setRepeatMode(activity.audioService.getRepeatMode());
			}
			// Reached both when the lists matched and when the service had no list; only the early
			// return above skips it.
			activity.audioService.setPlaylist(newPlaylist);
			
			// Tell the audio service to reset its playback
			activity.audioService.resetPlayback();
		}
	}

	/**
	 * Is the audio service playing the same list as this view?
	 * @return True only if the audio service's playlist is the same as the current list
	 */
	final boolean isCurrentPlaylistActive() {
		// True only when the service is bound and holds the same playlist as this screen; onClick
		// uses it to route Previous and Next.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
    /**
     * Bind to the media player service
     */
	 final void bindAudioService() {
    	// serviceBinding is set before bindService so a call during a pending bind does nothing;
    	// onStart and the cache receiver both call this.
    	if (!this.serviceBound && !this.serviceBinding) {
    		serviceBinding = true;
    		Intent serviceIntent = new Intent("com.zalnodor.syaikh.mishary.rashid.audio.action.START", null, this, AudioService.class);
    		serviceIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.PLAYER_TYPE", 2);
    		// BIND_AUTO_CREATE creates the service if it is not already running.
    		bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	}
	 }

	/**
	 * Start the animated indeterminate progress bar on the action bar
	 */
	private void showRefreshProgress() {
		// With the Refresh item present its view becomes the spinner layout; otherwise the request
		// is recorded and onCreateOptionsMenu fulfils it.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stop the animated indeterminate progress bar on the action bar
	 */
	final void hideRefreshProgress() {
		// Also cancels a pending spinner request, so a later menu creation does not start one.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
