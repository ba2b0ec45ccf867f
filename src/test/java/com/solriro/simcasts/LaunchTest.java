/*
 * Starts the app at LaunchActivity under different stored states and network conditions and checks
 * where it goes. With nothing stored it shows the login form. With a stored password it signs in
 * directly to the inventory. With the fingerprint flag the biometric prompt comes first, and
 * cancelling it clears the password and the flag. With no network it shows a toast and closes.
 */
package com.solriro.simcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.solriro.simcasts.main.screens.inventory.InventoryActivity;
import com.solriro.simcasts.main.screens.launch.LaunchActivity;
import com.solriro.simcasts.main.screens.login.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Not final because one test replaces the host to imitate a fresh start.
     */
    private Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void onlineWithNothingStoredLeadsToTheLoginForm() {
        // From Android 10 the phone's ids are refused to apps even with the phone-state permission.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission is granted, but the telephony shadow still refuses phone-state reads.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        Steps.loginForm(host);
        View form = host.top().findViewById(R.id.loginRootView);
        assertEquals(View.VISIBLE, form.getVisibility());
        assertTrue(host.top().findViewById(R.id.btnLogin).isShown());
        // No service runs while only the login form is showing.
        assertTrue(host.services.isEmpty());
    }

    @Test
    public void withAStoredPasswordSignInGoesOn() {
        Steps.signedIn(host);
        // A new host starts the app again with the stored sign-in left in place.
        host.close();
        host = new Host();
        host.open(LaunchActivity.class, null);
        Steps.inventory(host, 115);
        // The test server records one signin call.
        assertEquals(1, Steps.calls("signin").size());
    }

    @Test
    public void withTheFingerprintFlagThePromptComesFirstAndItsCancelWipesThePassword() {
        // commit() writes at once, so the values are in place before the launch screen reads them.
        Steps.loginPrefs(host).edit().putString("current user password", "anna123").putBoolean("automatic login enabled", true)
                .putBoolean("current user finger", true).commit();
        host.open(LaunchActivity.class, null);
        host.runUntil(10000, () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // While the prompt is up, the launch screen is still on top.
        assertTrue(host.isOnTop(LaunchActivity.class));
        // Ends the prompt with a user cancel, which is the path that clears the stored sign-in.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        host.runUntil(10000, () -> host.isOnTop(LoginActivity.class));
        assertTrue(host.top().findViewById(R.id.btnLogin).isShown());
        assertEquals("", Steps.loginPrefs(host).getString("current user password", null));
        // True as the default makes this check fail if the flag was removed instead of set to
        // false.
        assertFalse(Steps.loginPrefs(host).getBoolean("current user finger", true));
    }

    @Test
    public void offlineTheScreenSaysSoAndCloses() {
        Steps.switchNetwork(host, null);
        host.open(LaunchActivity.class, null);
        // Runs the main looper two seconds ahead so delayed launch work fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        host.step();
        assertEquals("Please check internet connection and try again", ShadowToast.getTextOfLatestToast());
        // The launch screen finished itself and nothing else was opened.
        assertTrue(host.stack.isEmpty());
    }
}
