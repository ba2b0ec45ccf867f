package com.solriro.simcasts;

import com.solriro.simcasts.main.screens.launch.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): Robolectric hosts the real application, opens the launcher,
 * LaunchActivity, hands on what the app starts, and prints the screen it reaches.
 * Run with `mvn -q test -Dtest=AppHost`; not one of the tests (its name is not a test's name).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() {
        Host host = new Host();
        host.open(LaunchActivity.class, null);
        host.runUntil(30000, () -> !host.isOnTop(LaunchActivity.class));
        host.runFor(3000);
        System.out.println("=== " + host.screen().replace("\n", "\n    "));
    }
}
