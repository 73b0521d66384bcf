/*
 * Runs an Android service that keeps an in-memory map of cached audio entries, keyed by source
 * URI, and turns start commands into downloads, deletions, and saves or loads of that map to
 * files. The real work is handed to other services (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader) through startService. Their results come back as broadcasts, caught by three
 * nested receivers registered in onCreate, which update the map and re-broadcast AudioCache events
 * to the app. The saving and loading flags and filenames block duplicate requests, cacheFilename
 * records which file the map came from, and pendingFilename holds a cache switch until the current
 * save reports back.
 */
package com.zalnodor.syaikh.mishary.rashid;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

	/**
	 * The live map that every CacheStore method delegates to. A LOADED broadcast replaces it
	 * wholesale and onDestroy sets it to null, which is why each delegate checks for null first.
	 */
	CacheStore cache;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler = new Handler();
	CacheListener mCacheListener;

	/**
	 * Set when a save or load is started and cleared by the matching receiver; the filenames let
	 * saveCache and loadCache ignore a repeat request for a file already in flight, and let
	 * receivers drop results for other files.
	 */
	boolean saving;
	boolean loading;
	String savingFilename;
	String loadingFilename;

	String cacheFilename = ""; // name of currently loaded cache or empty string if not loaded
	String pendingFilename = ""; // cache requested while the current one is being saved; it is loaded after saving has finished.

	/**
	 * Creating the map here lets delegate calls work even before onCreate runs.
	 */
	public AudioCacheService() {
		super();
		cache = new AudioCacheMap();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
	    // Bound clients get a LocalBinder built around this instance, so they can call its public
	    // methods directly instead of sending intents.
	    return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// return true so that onRebind is called on later binds
		return true;
	}

	@Override
	public void onCreate() {
		// A null or shared EMPTY map is replaced so that the listener set below is attached to a
		// map this service owns.
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();

		cache.setListener(new ServiceCacheListener(this));
		// NetworkUtils needs a context before download and deleteCachedFile call isOnline.
		NetworkUtils.setContext(this);

		// Each receiver is registered only once. Its filter lists every result action its helper
		// service broadcasts, with the default category that the helpers' broadcasts carry.
		if(downloaderReceiver == null) {
			IntentFilter f = new IntentFilter("com.zalnodor.syaikh.mishary.rashid.FileDownloader.broadcast.DOWNLOADED");
			f.addAction("com.zalnodor.syaikh.mishary.rashid.FileDownloader.broadcast.DOWNLOADING");
			f.addAction("com.zalnodor.syaikh.mishary.rashid.FileDownloader.broadcast.CANCELLED");
			f.addAction("com.zalnodor.syaikh.mishary.rashid.FileDownloader.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if(downloaderReceiver != null) registerAppReceiver(downloaderReceiver, f);
		}

		if(saverReceiver == null) {
			IntentFilter f = new IntentFilter("com.zalnodor.syaikh.mishary.rashid.AudioCacheSaver.broadcast.SAVED");
			f.addAction("com.zalnodor.syaikh.mishary.rashid.AudioCacheSaver.broadcast.CANCELLED");
			f.addAction("com.zalnodor.syaikh.mishary.rashid.AudioCacheSaver.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if(saverReceiver != null) {
				registerAppReceiver(saverReceiver, f);
				saving = false;
				savingFilename = "";
			}
		}

		if(loaderReceiver == null) {
			IntentFilter f = new IntentFilter("com.zalnodor.syaikh.mishary.rashid.AudioCacheLoader.broadcast.LOADED");
			f.addAction("com.zalnodor.syaikh.mishary.rashid.AudioCacheLoader.broadcast.CANCELLED");
			f.addAction("com.zalnodor.syaikh.mishary.rashid.AudioCacheLoader.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if(loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, f);
				loading = false;
				loadingFilename = "";
			}
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 a runtime receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Older versions use
		// the two-argument form.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first so that late results cannot change state while the
		// service shuts down.
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}
		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}

		// This must run before cache is set to null, because saveCache returns early on a null
		// map. savingFilename has just been reset, so the duplicate check cannot skip it; if no
		// cache was ever loaded, the empty cacheFilename makes this a no-op.
		saveCache(cacheFilename);

		if(cache != null) cache.setListener(null);
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to a default
		// filename when the extra is missing or empty. START and SET_ITEM only make sure the
		// service is running.
		String action = intent.getAction();

		if(action.equals("com.zalnodor.syaikh.mishary.rashid.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.zalnodor.syaikh.mishary.rashid.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILENAME");
			if(filename == null || filename.length() == 0) filename = "com.zalnodor.syaikh.mishary.rashid_cache.dat";
			saveCache(filename);

		} else if (action.equals("com.zalnodor.syaikh.mishary.rashid.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILENAME");
			if(filename == null || filename.length() == 0) filename = "com.zalnodor.syaikh.mishary.rashid_cache.dat";
			loadCache(filename);

		} else if (action.equals("com.zalnodor.syaikh.mishary.rashid.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.zalnodor.syaikh.mishary.rashid.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.zalnodor.syaikh.mishary.rashid.extra.OVERWRITE", false);
			boolean startClip = intent.getBooleanExtra("com.zalnodor.syaikh.mishary.rashid.extra.AUTOPLAY", false);
			download(uri, overwrite, startClip);

		} else if (action.equals("com.zalnodor.syaikh.mishary.rashid.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI");
			deleteCachedFile(uri);

		}

		// START_NOT_STICKY means the system will not recreate the service after killing it unless
		// new start intents are pending.
		return START_NOT_STICKY;
		
	}

	@Override
	public CacheItem getItem(String uri) {
		// Read delegates return neutral values (empty item, "", false, -1, NONE) when cache is
		// null, as it is after onDestroy.
		return (cache != null ? cache.getItem(uri) : CacheItem.empty());
	}

	@Override
	public String getCacheFolder() {
		return (cache != null ? cache.getCacheFolder() : "");
	}

	@Override
	public void setListener(CacheListener listener) {
		mCacheListener = listener;
	}

	public void cancelDownload(String fromUri) {
		// A cancel request is sent only while the item is DOWNLOADING. QUEUED and every other
		// status return without doing anything.
		if(cache == null || fromUri == null || fromUri.length() <= 0 ) return;

		CacheStatus status = cache.getStatus(fromUri);
		if(status == CacheStatus.QUEUED) return;
		if(status != CacheStatus.DOWNLOADING) return;

		// The cancel goes to FileDownloader as a start command with the CANCEL action and the
		// source URI.
		Intent intent = new Intent("com.zalnodor.syaikh.mishary.rashid.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI", fromUri);
		startService(intent);
	}

	public boolean download(String fromUri, boolean overwrite, boolean startClip) {
		// Returns true if the request was handled, either from the cache or by queueing a
		// download. It returns false for a null map or an empty URI, and when offline.
		if(cache == null || fromUri == null || fromUri.length() <= 0) return false;

		// Shortcut path: an entry marked saved whose file still exists is set to READY and
		// announced as ALREADY_IN_CACHE, with no network use. If the entry is marked saved but its
		// file is gone, control falls through to a fresh download.
		if(!overwrite && cache.isSaved(fromUri)) {
			String path = cache.getPath(fromUri);
			if(new File(path).exists()) {
				cache.setStatus(fromUri, CacheStatus.READY);
				Intent intent = new Intent();
				intent.setAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI", fromUri);
				intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.TO_PATH", path);
				intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.AUTOPLAY", startClip);
				sendBroadcast(intent);
				return true;
			}
		}

		if(NetworkUtils.isOnline()) {
			// The status becomes QUEUED here. FileDownloaderReceiver moves it on to DOWNLOADING,
			// DOWNLOADED, CANCELLED or ERROR as the downloader reports.
			cache.setStatus(fromUri, CacheStatus.QUEUED);
			new File(cache.getCacheFolder()).mkdirs();
			// A new path is assigned before the intent is built, so TO_PATH below reads the path
			// that was just created.
			cache.setPath(fromUri, cache.createFilePath(fromUri));
			Intent downloaderIntent = new Intent(this, FileDownloader.class);
			downloaderIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI", fromUri);
			downloaderIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.TO_PATH", cache.getPath(fromUri));
			downloaderIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.ACCEPT_HEADER", "audio/*");
			downloaderIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.AUTOPLAY", startClip);
			// The downloader is always told OVERWRITE false; the overwrite argument only affects
			// the shortcut above.
			downloaderIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.OVERWRITE", false);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			downloaderIntent.putStringArrayListExtra("com.zalnodor.syaikh.mishary.rashid.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

			startService(downloaderIntent);
			return true;
		}

		return false;

	}

	public boolean deleteCachedFile(String fromUri) {
		// the file itself is deleted asynchronously

		if(cache == null || fromUri == null || fromUri.length() <= 0) return false;
		// Returns false when offline, even though only a local file is touched.
		if(!NetworkUtils.isOnline()) return false;
		if(!cache.isSaved(fromUri)) return false;

		String path = cache.getPath(fromUri);
		// An entry with no path counts as handled and is left unchanged.
		if(path == null || path.length() <= 0) return true;

		// When the file exists, the deletion runs in a FileDeleteTask, and the callback receives
		// the URI and path to finish the bookkeeping. When the file is already gone, the entry is
		// cleared at once. In both cases true only means the request was accepted.
		if(new File(path).exists()) {
			FileDeleteCallback cb = new FileDeleteCallback(this, fromUri, path);
			new FileDeleteTask(cb).execute(path);
		} else {
			cache.setSaved(fromUri, false);
			cache.setStatus(fromUri, CacheStatus.READY);
		}

		return true;
	}

	void saveCache(final String filename) {
		// A save of a file whose save is still in flight is ignored until the saver receiver
		// clears savingFilename.
		if(filename == null || filename.length() <= 0 || cache == null) return;

		if(filename.equals(savingFilename)) return;

		Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		// The cast assumes cache is an AudioCacheMap, which holds both for maps created by this
		// service and for maps taken from a LOADED broadcast.
		saverIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		saverIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILENAME", filename);
		// The flags are set before the saver starts, so a result can never arrive while
		// savingFilename still names another file.
		saving = true;
		savingFilename = filename;
		startService(saverIntent);

	}

	void loadCache(String filename) {
		if(filename == null || filename.length() <= 0 || cache == null) return;

		// A repeat load of the file being loaded is ignored until the loader receiver clears
		// loadingFilename.
		if(filename.equals(loadingFilename)) return;

		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILENAME", filename);
		loading = true;
		loadingFilename = filename;
		startService(loaderIntent);

		// Clearing the pending name here stops the same switch from being started again after a
		// later save.
		if(filename.equals(pendingFilename)) pendingFilename = "";

	}

	/**
	 * Switches the service to another cache file, saving the current one first. Example: with
	 * cacheFilename "a.dat", switchCache("b.dat") sets pendingFilename to "b.dat" and saves
	 * "a.dat"; when the saver reports SAVED, CANCELLED or ERROR for "a.dat", the receiver loads
	 * "b.dat".
	 */
	public void switchCache(final String to) {
		if(to == null || to.length() <= 0) return;

		// With nothing loaded yet, there is nothing to save, so the new file is loaded
		// immediately.
		if(cacheFilename == null || cacheFilename.length() == 0) {
			loadCache(to);
		} else {
			if(!to.equals(cacheFilename)) {
				pendingFilename = to;
				// If a save of cacheFilename is already running, this call is ignored, but the
				// pending name is still picked up when that save finishes.
				saveCache(cacheFilename);
			} else {
				// Switching to the file already loaded cancels any earlier pending switch.
				pendingFilename = "";
			}
		}

	}

	@Override
	public void setItemState(String uri, int position, CacheStatus status) {
		if(cache != null) cache.setItemState(uri, position, status);

	}

	@Override
	public void setItemPosition(String uri, int position) {
		if(cache != null) cache.setItemPosition(uri, position);

	}

	@Override
	public void setSaved(String uri, boolean saved) {
		if(cache != null) cache.setSaved(uri, saved);

	}

	/**
	 * Each broadcast helper sends an AudioCache action with the default category, so it matches
	 * filters built the same way as those in onCreate.
	 */
	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILENAME", filename);

		sendBroadcast(intent);

	}

	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILENAME", filename);

		sendBroadcast(intent);

	}

	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILENAME", filename);

		sendBroadcast(intent);

	}

	/**
	 * This is called to broadcast an error that is not tied to a file
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The FILE extra is set to an empty string rather than left out, so receivers always find
		// a FILE value.
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILE", "");

		sendBroadcast(intent);

	}

	/**
	 * This is called to broadcast an error caused by file
	 */
	void broadcastFileError(String file) {
		Intent intent = new Intent();
		intent.setAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILE", file);

		sendBroadcast(intent);

	}

	void broadcastErrorMessage(String file, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILE", file);

		sendBroadcast(intent);

	}

	void broadcastStatusChange(String file, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent by enum name, so receivers get a plain string that maps back with
		// CacheStatus.valueOf.
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.STATUS", status.name());
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILE", file);

		sendBroadcast(intent);

	}

	void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI", fromUri);
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.TO_PATH", toPath);

		sendBroadcast(intent);

	}

	void broadcastDownloaded(String fromUri, String toPath, boolean startClip) {
		Intent intent = new Intent();
		intent.setAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI", fromUri);
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.TO_PATH", toPath);
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.AUTOPLAY", startClip);

		sendBroadcast(intent);

	}

	void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.zalnodor.syaikh.mishary.rashid.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI", fromUri);
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.TO_PATH", toPath);

		sendBroadcast(intent);

	}

	@Override
	public boolean hasItem(String uri) {
		return (cache != null && cache.hasItem(uri));
	}

	@Override
	public String getItemSource(String uri) {
		return (cache != null ? cache.getItemSource(uri) : "");
	}

	@Override
	public boolean isSaved(String uri) {
		return cache != null && cache.isSaved(uri);
	}

	@Override
	public int getItemPosition(String uri) {
		return (cache != null ? cache.getItemPosition(uri) : -1);
	}

	@Override
	public CacheStatus getStatus(String uri) {
		return (cache != null ? cache.getStatus(uri) : CacheStatus.NONE);
	}

	@Override
	public void setStatus(String uri, CacheStatus status) {
		if(cache != null) cache.setStatus(uri, status);
	}

	@Override
	public String getPath(String uri) {
		return (cache != null ? cache.getPath(uri) : "");
	}

	@Override
	public void setPath(String uri, String path) {
		if(cache != null) cache.setPath(uri, path);
	}

	@Override
	public String createFilePath(String uri) {
		return (cache != null ? cache.createFilePath(uri) : "");
	}

	/**
	 * Maps FileDownloader results onto the status of the matching cache entry and re-broadcasts
	 * the download events. Results for URIs the map does not hold are dropped.
	 */
	static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		FileDownloaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.zalnodor.syaikh.mishary.rashid.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0 || !service.cache.hasItem(fromUri)) return;
				String toPath = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.TO_PATH");
				// The entry moves from QUEUED to DOWNLOADING only when the downloader reports that
				// transfer has begun.
				service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(fromUri, toPath);
			}

			if("com.zalnodor.syaikh.mishary.rashid.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0 || !service.cache.hasItem(fromUri)) return;
				String toPath = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.TO_PATH");
				// This mark is cleared again by deleteCachedFile when the file turns out to be
				// missing.
				service.cache.setSaved(fromUri, true);
				// The entry is marked saved before the broadcast goes out, so listeners that react
				// to DOWNLOADED see it as saved.
				service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
				boolean startClip = intent.getBooleanExtra("com.zalnodor.syaikh.mishary.rashid.extra.AUTOPLAY", false);

				service.broadcastDownloaded(fromUri, toPath, startClip);
			} else if("com.zalnodor.syaikh.mishary.rashid.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0 || !service.cache.hasItem(fromUri)) return;
				// A cancelled download only changes the status; no AudioCache broadcast is sent
				// for it.
				service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
			} else if("com.zalnodor.syaikh.mishary.rashid.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0 || !service.cache.hasItem(fromUri)) return;
				service.cache.setStatus(fromUri, CacheStatus.ERROR);

				String message = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.ERROR_MESSAGE");
				// With no message a generic error is broadcast; otherwise the message is passed to
				// broadcastFileError and arrives in the FILE extra.
				if(message == null || message.length() <= 0) {
					service.broadcastError();
				} else {
					service.broadcastFileError(message);
				}
			}
		}

	}

	/**
	 * Handles AudioCacheSaver results. Each of SAVED, CANCELLED and ERROR clears the saving state
	 * and then starts any pending cache switch, so a failed save still goes on to load the
	 * requested file.
	 */
	static class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		AudioCacheSaverReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.zalnodor.syaikh.mishary.rashid.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILENAME");
				// Results for any file other than the one being saved are treated as stale and
				// ignored.
				if(filename == null || !filename.equals(service.savingFilename)) return;
				service.broadcastSaved(filename);
				// The saving state is cleared before loadCache runs, so the service is no longer
				// marked as saving when the switch starts.
				service.saving = false;
				service.savingFilename = "";

				// switch cache if requested
				if(service.pendingFilename != null && service.pendingFilename.length() > 0) {
					service.loadCache(service.pendingFilename);
					service.pendingFilename = "";
				}

			} else if("com.zalnodor.syaikh.mishary.rashid.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILENAME");
				if(filename == null || !filename.equals(service.savingFilename)) return;
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFilename = "";

				// switch cache if requested
				if(service.pendingFilename != null && service.pendingFilename.length() > 0) {
					service.loadCache(service.pendingFilename);
					service.pendingFilename = "";
				}

			} else if("com.zalnodor.syaikh.mishary.rashid.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILENAME");
				if(filename == null || !filename.equals(service.savingFilename)) return;
				service.broadcastError();
				service.saving = false;
				service.savingFilename = "";

				// switch cache if requested
				if(service.pendingFilename != null && service.pendingFilename.length() > 0) {
					service.loadCache(service.pendingFilename);
					service.pendingFilename = "";
				}

			}

		}

	}

	/**
	 * Handles AudioCacheLoader results. Only LOADED changes the map; CANCELLED and ERROR leave the
	 * current map and cacheFilename as they were and only clear the loading state.
	 */
	static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		AudioCacheLoaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.zalnodor.syaikh.mishary.rashid.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILENAME");
				// Results for any file other than the one being loaded are ignored.
				if(filename == null || !filename.equals(service.loadingFilename)) return;
				service.cacheFilename = filename;
				// The map delivered in the broadcast replaces the service's map outright, and the
				// old one is dropped. Entries added since the last save that are not in the loaded
				// file are lost unless that save completed.
				service.cache = (AudioCacheMap) intent.getParcelableExtra("com.zalnodor.syaikh.mishary.rashid.extra.AUDIO_CACHE");
				if(filename.equals(service.pendingFilename)) service.pendingFilename = "";
				// The listener goes onto the new map because the one attached in onCreate stayed
				// with the replaced map.
				service.cache.setListener(new LoaderCacheListener(this));

				service.broadcastLoaded(filename);

				service.loading = false;
				service.loadingFilename = "";

			} else if("com.zalnodor.syaikh.mishary.rashid.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILENAME");
				if (filename == null || !filename.equals(service.loadingFilename)) return;
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFilename = "";

			} else if ("com.zalnodor.syaikh.mishary.rashid.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILENAME");
				if (filename == null || !filename.equals(service.loadingFilename)) return;
				service.broadcastError();
				service.loading = false;
				service.loadingFilename = "";

			}

		}

	}

}
