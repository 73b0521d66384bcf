/*
 * Listens for the ringtone service's success and error broadcasts for the list activity, matching
 * both actions but taking no action on either.
 */
package com.zalnodor.syaikh.mishary.rashid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast10291_SetRingtoneReceiver extends BroadcastReceiver {
    final Podcast10291 activity;

    public Podcast10291_SetRingtoneReceiver(Podcast10291 podcast) {
        super();
        activity = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.zalnodor.syaikh.mishary.rashid.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.zalnodor.syaikh.mishary.rashid.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
