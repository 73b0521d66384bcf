package com.zalnodor.syaikh.mishary.rashid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the loader's replies. A reply for any file other than loadingFilename is dropped, so
 * results from a superseded load are ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService s) {
        super();
        service = s;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if("com.zalnodor.syaikh.mishary.rashid.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILENAME");
            if(filename == null || !filename.equals(service.loadingFilename)) return;
            service.cacheFilename = filename;
            // The loaded map replaces the whole in-memory cache. Changes made while the load was
            // running are not merged into it.
            service.cache = (AudioCacheMap) intent.getParcelableExtra("com.zalnodor.syaikh.mishary.rashid.extra.AUDIO_CACHE");
            if(filename.equals(service.pendingFilename)) service.pendingFilename = "";
            // The new map gets a LoaderCacheListener, not the ServiceCacheListener that onCreate
            // attaches.
            service.cache.setListener(new LoaderCacheListener(this));

            // LOADED is broadcast before the loading state is cleared.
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
            // The error is broadcast without the filename.
            service.broadcastError();
            service.loading = false;
            service.loadingFilename = "";

        }

    }

}
