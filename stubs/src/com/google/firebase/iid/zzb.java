/*
 * Stand-in for the push service's messaging service base (obfuscated name zzb), written from this
 * app's calls (MyFirebaseMessagingService extends it and overrides zzd and zzb): an Android
 * service that the push host starts with an Intent whose extras are the push data. Each delivered
 * intent is put in the pending queue (zzav); then zzb(intent) is asked for the next intent to handle
 * until it returns null, and each one is handed to zzd.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class zzb extends Service {

    /** Handles one push intent. */
    public abstract void zzd(Intent intent);

    /** The next intent to handle, or null when none is waiting. */
    protected Intent zzb(Intent intent) {
        return zzav.zzai().zzaj();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            zzav.zzai().add(intent);
        }
        Intent next;
        while ((next = zzb(intent)) != null) {
            zzd(next);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
