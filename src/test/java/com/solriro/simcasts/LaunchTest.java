package com.solriro.simcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.solriro.simcasts.main.screens.launch.LaunchActivity;
import com.solriro.simcasts.main.screens.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void onlineWithNothingStoredLeadsToTheLoginForm() {
        Host host = new Host();
        host.open(LaunchActivity.class, null);
        host.runUntil(10000, () -> host.isOnTop(LoginActivity.class));
        View form = host.top().findViewById(R.id.loginRootView);
        assertEquals(View.VISIBLE, form.getVisibility());
        assertTrue(host.top().findViewById(R.id.btnLogin).isShown());
        assertTrue(host.services.isEmpty());
    }
}
