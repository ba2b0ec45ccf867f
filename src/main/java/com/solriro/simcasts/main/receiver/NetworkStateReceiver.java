/*
 * Relays connectivity broadcasts to a single listener. One lazily created receiver is shared
 * across the process, a screen installs itself as the ComponentLink, and each broadcast is turned
 * into two booleans from U and forwarded to it. Setting a new link replaces the old one, and
 * broadcasts that arrive before any link is set are dropped.
 */
package com.solriro.simcasts.main.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.solriro.simcasts.utils.U;

public class NetworkStateReceiver extends BroadcastReceiver {

    private static final String CN = "NetworkStateReceiver";

    @NonNull
    public static NetworkStateReceiver getNSRSingleton() {
        // The volatile field is read once into a local and checked again under the class lock, so
        // concurrent first calls still create just one instance.
        NetworkStateReceiver nsrSingleton = NetworkStateReceiver.nsrSingleton;
        if (nsrSingleton == null) {
            synchronized (NetworkStateReceiver.class) {
                nsrSingleton = NetworkStateReceiver.nsrSingleton;
                if (nsrSingleton == null) {
                    NetworkStateReceiver.nsrSingleton = nsrSingleton = new NetworkStateReceiver();
                }
            }
        }
        return nsrSingleton;
    }

    private static volatile NetworkStateReceiver nsrSingleton;
    private ComponentLink componentLink;

    public void setComponentLink(@NonNull ComponentLink componentLink) {
        this.componentLink = componentLink;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (componentLink == null) return;
        boolean isInetEnabled = U.isInetEnabled(context);
        boolean isInetFast = U.isInetFast(context);
        componentLink.onInetStateChanged(isInetEnabled, isInetFast);
    }

    public interface ComponentLink {
        void onInetStateChanged(boolean isInetEnabled, boolean isInetFast);
    }
}
