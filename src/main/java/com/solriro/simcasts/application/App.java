/*
 * Application start-up hook: when the process starts it hands the application context to the
 * notification helper, then initialises Realm.
 */
package com.solriro.simcasts.application;

import androidx.multidex.MultiDexApplication;

import com.solriro.simcasts.utils.NotificationUtils;

import io.realm.Realm;

public class App extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        NotificationUtils.getInstance().initNotificationManager(this.getApplicationContext());

        Realm.init(this);
    }
}
