package com.solriro.simcasts;

import static com.solriro.simcasts.Paths5.admin;
import static com.solriro.simcasts.Paths5.network;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.solriro.simcasts.main.screens.launch.LaunchActivity;
import com.solriro.simcasts.main.screens.login.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Network changes, as the system broadcasts them, reported on the screen that is open. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {
    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    private void says(String message) {
        host.runUntil(3000, () -> host.screen().contains(message));
    }

    @Test
    public void onTheLoginForm() {
        host.open(LaunchActivity.class, null);
        host.runUntil(10000, () -> host.isOnTop(LoginActivity.class));
        network(host, null);
        says("Internet connection is off");
        network(host, ConnectivityManager.TYPE_MOBILE);
        says("Internet connection is on");
        network(host, ConnectivityManager.TYPE_WIFI);
        says("Fast internet connection is on");
    }

    @Test
    public void onTheInventory() {
        admin("reset");
        Paths5.signIn(host);
        network(host, null);
        says("Internet connection is off");
        network(host, ConnectivityManager.TYPE_WIFI);
        says("Fast internet connection is on");
    }

    @Test
    public void whileStreaming() {
        admin("reset");
        Paths5.signIn(host);
        Paths5.openStreaming(host);
        network(host, null);
        says("Internet connection is off");
        network(host, ConnectivityManager.TYPE_WIFI);
        says("Fast internet connection is on");
    }
}
