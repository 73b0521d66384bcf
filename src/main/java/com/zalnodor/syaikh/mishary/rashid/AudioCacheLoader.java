package com.zalnodor.syaikh.mishary.rashid;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the private file named in FILENAME, and broadcasts LOADED (with the
 * map as AUDIO_CACHE), CANCELLED or ERROR with FILENAME. A missing file, as on the first run, is
 * an empty cache.
 */
public class AudioCacheLoader extends IntentService {

	// Set by onDestroy(). A load that is cancelled while it reads is discarded.
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILENAME");
		AudioCacheMap cache;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
			try {
				cache = AudioCacheMap.read(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// This must come before the IOException catch because FileNotFoundException is a
			// subclass of it.
			cache = new AudioCacheMap();
		} catch (IOException e) {
			e.printStackTrace();
			sendBroadcast(newBroadcast("ERROR", filename));
			return;
		}
		if (cancelled) {
			sendBroadcast(newBroadcast("CANCELLED", filename));
			return;
		}
		Intent loaded = newBroadcast("LOADED", filename);
		loaded.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.AUDIO_CACHE", cache);
		sendBroadcast(loaded);
	}

	private Intent newBroadcast(String name, String filename) {
		Intent intent = new Intent("com.zalnodor.syaikh.mishary.rashid.AudioCacheLoader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILENAME", filename);
		return intent;
	}
}
