package com.solriro.simcasts;

import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Network changes, as the system broadcasts them, reported on the screen that is open. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {
    /**
     * Each test gets a new host, which close() shuts down after the test.
     */
    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    /**
     * Waits until the given text appears anywhere on the current screen.
     */
    private void says(String message) {
        host.runUntil(10000, () -> host.screen().contains(message));
    }

    @Test
    public void onTheLoginForm() {
        Steps.loginForm(host);
        Steps.switchNetwork(host, null);
        says("Internet connection is off");
        // Mobile and Wi-Fi give different messages, so both are checked.
        Steps.switchNetwork(host, ConnectivityManager.TYPE_MOBILE);
        says("Internet connection is on");
        Steps.switchNetwork(host, ConnectivityManager.TYPE_WIFI);
        says("Fast internet connection is on");
    }

    @Test
    public void onTheInventory() {
        Steps.signedIn(host);
        Steps.switchNetwork(host, null);
        says("Internet connection is off");
        Steps.switchNetwork(host, ConnectivityManager.TYPE_WIFI);
        says("Fast internet connection is on");
    }

    @Test
    public void whileStreaming() {
        Steps.signedIn(host);
        Steps.openStreaming(host, 0);
        Steps.switchNetwork(host, null);
        says("Internet connection is off");
        Steps.switchNetwork(host, ConnectivityManager.TYPE_WIFI);
        says("Fast internet connection is on");
    }
}
