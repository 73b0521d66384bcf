package com.zalnodor.syaikh.mishary.rashid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps downloader broadcasts onto item status. Uris the current cache does not hold are ignored,
 * for example after a switch to another cache.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService s) {
        super();
        service = s;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if("com.zalnodor.syaikh.mishary.rashid.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI");
            if(fromUri == null || fromUri.length() <= 0 || !service.cache.hasItem(fromUri)) return;
            String toPath = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.TO_PATH");
            service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
            service.broadcastDownloading(fromUri, toPath);
        }

        if("com.zalnodor.syaikh.mishary.rashid.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI");
            if(fromUri == null || fromUri.length() <= 0 || !service.cache.hasItem(fromUri)) return;
            String toPath = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.TO_PATH");
            // This flag is cleared again by deleteCachedFile when the file turns out to be
            // missing.
            service.cache.setItemFlag(fromUri, true);
            service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
            boolean startClip = intent.getBooleanExtra("com.zalnodor.syaikh.mishary.rashid.extra.AUTOPLAY", false);

            service.broadcastDownloaded(fromUri, toPath, startClip);
        } else if("com.zalnodor.syaikh.mishary.rashid.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI");
            if(fromUri == null || fromUri.length() <= 0 || !service.cache.hasItem(fromUri)) return;
            // CANCELLED and ERROR change only the status. The stored path stays in place.
            service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
        } else if("com.zalnodor.syaikh.mishary.rashid.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI");
            if(fromUri == null || fromUri.length() <= 0 || !service.cache.hasItem(fromUri)) return;
            service.cache.setStatus(fromUri, CacheStatus.ERROR);

            String message = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.ERROR_MESSAGE");
            // Without a message a plain error is sent. Otherwise the message is sent in the FILE
            // extra, not in ERROR_MESSAGE.
            if(message == null || message.length() <= 0) {
                service.broadcastError();
            } else {
                service.broadcastFileError(message);
            }
        }
    }

}
