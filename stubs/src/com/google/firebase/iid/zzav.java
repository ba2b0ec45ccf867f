/*
 * Stand-in for the push service's pending-message queue (obfuscated name zzav), written from this
 * app's calls (MyFirebaseMessagingService.zzb returns zzav.zzai().zzaj()): one queue per process of
 * push intents that reached the messaging service and are waiting to be handled. zzai() is the
 * queue, zzaj() takes the oldest waiting intent (null when none waits). The zzb service base puts
 * each delivered intent in it.
 */
package com.google.firebase.iid;

import android.content.Intent;

import java.util.ArrayDeque;
import java.util.Queue;

public class zzav {
    private static final zzav QUEUE = new zzav();

    private final Queue<Intent> waiting = new ArrayDeque<>();

    private zzav() {
    }

    public static zzav zzai() {
        return QUEUE;
    }

    public synchronized Intent zzaj() {
        return waiting.poll();
    }

    synchronized void add(Intent intent) {
        waiting.add(intent);
    }
}
