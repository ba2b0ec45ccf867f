/*
 * Checks the fingerprint offer made during sign-in when the device reports fingerprint hardware.
 * Turning it on and passing the biometric prompt stores the "current user finger" flag. Skipping
 * leaves the flag false. Both paths go on to the inventory of 115 cars.
 */
package com.solriro.simcasts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.solriro.simcasts.main.screens.fingerActivity.FingerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** The fingerprint offer, made on sign-in where the device has fingerprint hardware. */
@RunWith(RobolectricTestRunner.class)
public class FingerTest {
    private final Host host = new Host();

    @Before
    public void signIn() {
        Steps.admin("reset");
        // The fingerprint feature is set before signing in, so sign-in stops at FingerActivity.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        Steps.submitSignIn(host);
        host.runUntil(20000, () -> host.isOnTop(FingerActivity.class));
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void turnedOnAndConfirmedStoresTheFlagAndSignInContinues() {
        host.top().findViewById(R.id.btnTurn_on).performClick();
        host.runUntil(5000, () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // Passes the prompt as a successful fingerprint, which lets sign-in continue.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Steps.inventory(host, 115);
        assertTrue(Steps.loginPrefs(host).getBoolean("current user finger", false));
    }

    @Test
    public void skippedSignInContinuesWithoutTheFlag() {
        // Clicking tvThree declines the offer without any prompt.
        host.top().findViewById(R.id.tvThree).performClick();
        Steps.inventory(host, 115);
        assertFalse(Steps.loginPrefs(host).getBoolean("current user finger", false));
    }
}
