package com.zalnodor.syaikh.mishary.rashid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the saver's replies. Every outcome, including CANCELLED and ERROR, goes on to the
 * pending load, so a switchCache never stalls on a failed save.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService s) {
        super();
        service = s;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if("com.zalnodor.syaikh.mishary.rashid.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FILENAME");
            if(filename == null || !filename.equals(service.savingFilename)) return;
            service.broadcastSaved(filename);
            service.saving = false;
            // Clearing savingFilename lets the same file be saved again.
            service.savingFilename = "";

            // switch cache if requested
            if(service.pendingFilename != null && service.pendingFilename.length() > 0) {
                service.loadCache(service.pendingFilename);
                // This also clears the pending name when loadCache returned early, for example
                // because that file is already loading or cache is null.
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
