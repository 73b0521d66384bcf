package com.zalnodor.syaikh.mishary.rashid;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in the AUDIO_CACHE extra to the private file named in FILENAME, and
 * broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	// Set by onDestroy(). A save that has begun is finished; one that has not is cancelled.
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.zalnodor.syaikh.mishary.rashid.extra.AUDIO_CACHE");
		if (cancelled) {
			broadcast("CANCELLED", filename);
			return;
		}
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
			try {
				cache.write(out);
			} finally {
				out.close();
			}
			broadcast("SAVED", filename);
		} catch (IOException e) {
			e.printStackTrace();
			broadcast("ERROR", filename);
		}
	}

	private void broadcast(String name, String filename) {
		Intent intent = new Intent("com.zalnodor.syaikh.mishary.rashid.AudioCacheSaver.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
}
