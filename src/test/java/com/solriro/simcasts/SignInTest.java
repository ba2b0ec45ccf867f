/*
 * Drives the sign-in flow end to end through Steps and Host, against a server reached over HTTPS
 * whose request log and state the tests read and set through Steps.admin. Each test resets or
 * shapes that server first, sets the network the app sees, opens the sign-in form, and then waits
 * on the screen, the login preferences, the running services or the server log. One test closes
 * the host and starts a new one to play a later app start that reuses the session stored by the
 * first.
 */
package com.solriro.simcasts;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solriro.simcasts.entities.SessionData;
import com.solriro.simcasts.main.screens.inventory.InventoryActivity;
import com.solriro.simcasts.main.screens.launch.LaunchActivity;
import com.solriro.simcasts.main.screens.login.LoginActivity;
import com.solriro.simcasts.main.service.MainService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Not final because the stored-session test replaces it with a new Host, so that close() shuts
     * whichever host is current.
     */
    private Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void signInStoresTheSessionAsksForTheCameraAndOpensTheInventory() throws Exception {
        Steps.admin("reset");
        Steps.network(host, ConnectivityManager.TYPE_WIFI);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        LoginActivity form = Steps.loginForm(host);
        Steps.signIn(form, " https://www.Dealer.test:8443/ ", "anna", "anna123");
        host.runUntil(20000, () -> shadowOf(form).getLastRequestedPermission() != null);
        assertEquals(CAMERA, shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(CAMERA);
        // The permission result is handed to the form directly, with request code 111, since the
        // test grants the permission itself.
        form.onRequestPermissionsResult(111, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Steps.inventory(host, 115);

        SharedPreferences prefs = Steps.loginPrefs(host);
        JSONObject session = null;
        for (JSONObject each : Steps.objects(Steps.admin("sessions"))) {
            if (each.getString("uuid").equals(prefs.getString("unique(?) user id", ""))) session = each;
        }
        assertEquals("anna", session.getString("login"));
        // The preference named "api name" must hold the same token the server issued for this
        // session.
        assertEquals(session.getString("token"), prefs.getString("api name", ""));
        assertEquals("Anna Lee", prefs.getString("sales name", ""));
        assertEquals(11, prefs.getInt("user id", 0));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), session.getString("firebase_token"));
        SessionData data = ((MainService) host.services.get(MainService.class)).getSessionData();
        assertEquals(Steps.DOMAIN, data.getDomain());
        // the camera's sizes went to the server, which chose the largest within the dealer's 1280x720
        host.runUntil(15000, () -> data.getVideoWidth() == 640 && data.getVideoHeight() == 480);
    }

    @Test
    public void aLaterStartSignsInWithTheStoredSession() throws Exception {
        Steps.signedIn(host);
        // The token saved by the first run, compared later with the token a fresh process sends.
        String token = Steps.loginPrefs(host).getString("api name", "");
        // the process ends
        host.close();

        host = new Host();
        host.open(LaunchActivity.class, null);
        // A one-element array so the lambda below can record a result across polls.
        boolean[] formShown = {false};
        host.runUntil(30000, () -> {
            formShown[0] |= host.top() != null && host.top().findViewById(R.id.loginRootView) != null;
            return host.isOnTop(InventoryActivity.class) && Steps.text(host.top(), R.id.tvTitle).equals("115 found");
        });
        assertFalse(formShown[0]);
        // The server log counts from the reset inside signedIn, so one signin call means the
        // second start never signed in again.
        assertEquals(1, Steps.calls("signin").size());
        // the stored cars may show before the reload has fetched the cars the store dropped
        host.runUntil(15000, () -> Steps.calls("readbatch").size() >= 3);
        List<JSONObject> tagReads = Steps.calls("readetag");
        // The newest readetag call carries the token stored by the first run.
        assertEquals(token, tagReads.get(tagReads.size() - 1).getString("token"));
        // the stored cars are not fetched again, only those the store dropped
        List<JSONObject> batchReads = Steps.calls("readbatch");
        assertEquals(3, batchReads.size());
        // The third batch read asks for exactly the ids of the cars whose auction status is
        // neither 1 nor 2.
        assertEquals(Steps.ids(Steps.cars(false)), Steps.ids(batchReads.get(2)));
    }

    @Test
    public void anEmptyFieldOrNoNetworkStopsTheSignInWithAMessage() {
        Steps.network(host, ConnectivityManager.TYPE_WIFI);
        LoginActivity form = Steps.loginForm(host);
        // An empty password is caught on the device before anything is sent.
        Steps.signIn(form, Steps.DOMAIN, "anna", "");
        host.runUntil(5000, () -> host.screen().contains("Please fill in all fields"));
        // Setting no active network, without a broadcast, is enough for the next attempt to be
        // refused.
        Steps.network(host, null);
        Steps.signIn(form, Steps.DOMAIN, "anna", "anna123");
        host.runUntil(5000, () -> host.screen().contains("Internet connection is off"));
        // Runs on for a second so that a late navigation away from the form would still be caught.
        host.runFor(1000);
        assertTrue(host.isOnTop(LoginActivity.class));
        assertTrue(form.findViewById(R.id.atvLogin).isEnabled());
    }

    @Test
    public void aWrongPasswordOrNoAnswerShowsTheReasonAndKeepsTheForm() {
        Steps.admin("reset");
        Steps.network(host, ConnectivityManager.TYPE_WIFI);
        LoginActivity form = Steps.loginForm(host);
        // "bob456" is not anna's password, so the server refuses the sign-in.
        Steps.signIn(form, Steps.DOMAIN, "anna", "bob456");
        host.runUntil(15000, () -> host.screen().contains("Wrong login or password"));
        assertTrue(form.findViewById(R.id.edPassword).isEnabled());
        // A refused push token stops the sign-in the same way.
        Steps.admin("fail?call=setfirebasetoken");
        Steps.signIn(form, Steps.DOMAIN, "anna", "anna123");
        host.runUntil(15000, () -> host.screen().contains("Server error, try again later"));
        assertTrue(form.findViewById(R.id.edPassword).isEnabled());
        // nothing listens on port 9 of this machine
        Steps.signIn(form, "dealer.test:9", "anna", "anna123");
        host.runUntil(30000, () -> host.screen().contains("No answer from the server"));
        assertTrue(host.isOnTop(LoginActivity.class));
        assertTrue(form.findViewById(R.id.edPassword).isEnabled());
        // No service has started, since none of the three attempts completed.
        assertTrue(host.services.isEmpty());
        // Only the wrong-password and push-token attempts reached the server; the attempt on port
        // 9 never got there.
        assertEquals(2, Steps.calls("signin").size());
    }

    @Test
    public void aDeniedCameraLeadsToTheAppSettings() {
        Steps.admin("reset");
        Steps.network(host, ConnectivityManager.TYPE_WIFI);
        LoginActivity form = Steps.loginForm(host);
        Steps.signIn(form, Steps.DOMAIN, "anna", "anna123");
        host.runUntil(20000, () -> shadowOf(form).getLastRequestedPermission() != null);
        // Denying the camera keeps the app on the form and shows the rationale instead of moving
        // on.
        form.onRequestPermissionsResult(111, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        String rationale = form.getString(R.string.absentPermissionRationaleForLoginActive);
        host.runUntil(5000, () -> host.screen().contains(rationale));
        assertTrue(host.isOnTop(LoginActivity.class));
        assertTrue(host.services.isEmpty());
        form.findViewById(com.google.android.material.R.id.snackbar_text).performClick();
        host.step();
        // The newest intent in host.outside is the one the snackbar click sent out of the app.
        Intent settings = host.outside.get(host.outside.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package, as a "package:" URI.
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
    }
}
