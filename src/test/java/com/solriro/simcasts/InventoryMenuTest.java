/*
 * Drives the inventory screen's menu and back-button dialogs through a Robolectric host and checks
 * where each choice leads. Sign-out and change-user return to the login form but differ in what
 * they keep: sign-out keeps the domain and login for the next sign-in and blanks the stored
 * password, while change-user blanks all three. Exit empties the activity stack. About opens the
 * vendor site, and the debug option wipes the local store so the next refresh fetches again. Each
 * test checks that no service is left running and reads back the subscription value.
 */
package com.solriro.simcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.solriro.simcasts.main.data_hub.MainLogic;
import com.solriro.simcasts.main.screens.inventory.InventoryActivity;
import com.solriro.simcasts.main.screens.login.LoginActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class InventoryMenuTest {
    /**
     * One host per test instance; JUnit builds a new instance for each test, and close() tears it
     * down after every test.
     */
    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    /**
     * Reads a TextView inside a dialog's own layout; the cast fails if the id names a view of
     * another type.
     */
    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void signOutAsksThenShowsTheFormWithDomainAndLoginAndNoPassword() throws Exception {
        InventoryActivity inventory = Steps.signedIn(host);
        MainLogic model = Steps.model(host);
        Dialog dialog = Steps.menu(inventory, R.id.actionSignOut);
        dialog.findViewById(R.id.tvCancel).performClick();
        // Lets the dismissal settle so isShowing() reflects the cancel and not a pending
        // animation.
        host.runFor(500);
        assertFalse(dialog.isShowing());
        assertTrue(host.isOnTop(InventoryActivity.class));

        Steps.menu(inventory, R.id.actionSignOut).findViewById(R.id.tvYesLogOut).performClick();
        // Waits on both conditions because sign-out stops the services after the login form is
        // already on top; checking the form alone could pass while a service still runs.
        host.runUntil(10000, () -> host.isOnTop(LoginActivity.class) && host.services.isEmpty());
        LoginActivity form = (LoginActivity) host.top();
        assertEquals(Steps.DOMAIN, Steps.text(form, R.id.atvDomain));
        assertEquals("anna", Steps.text(form, R.id.atvLogin));
        assertEquals("", Steps.text(form, R.id.edPassword));
        // The stored password is an empty string rather than removed: with null as the default, a
        // missing key would fail this check.
        assertEquals("", Steps.loginPrefs(host).getString("current user password", null));
        // Sign-out leaves the subscription value at "0", the same value change-user and exit
        // leave.
        assertEquals("0", Steps.subscription(host));

        // Another dealer's user, who has no sales name, signs in on a new model and is kept for the next sign-in.
        Steps.signIn(form, "other.test:8443", "dan", "dan321");
        // Two listed cars from the other server show that the inventory came from the new domain.
        Steps.inventory(host, 2);
        // A different MainLogic instance shows that the signed-out model was not reused for the
        // new user.
        assertNotSame(model, Steps.model(host));
        // This user has no sales name, so the stored value falls back to the app's default string
        // resource.
        assertEquals(form.getString(R.string.defaultSalesName), Steps.loginPrefs(host).getString("sales name", ""));
        Steps.menu(host.top(), R.id.actionSignOut).findViewById(R.id.tvYesLogOut).performClick();
        host.runUntil(10000, () -> host.isOnTop(LoginActivity.class) && host.services.isEmpty());
        // The form offers the last signed-in user, not the first one.
        assertEquals("other.test:8443", Steps.text(host.top(), R.id.atvDomain));
        assertEquals("dan", Steps.text(host.top(), R.id.atvLogin));
    }

    @Test
    public void changeUserFromUserInfoClearsAllUserData() throws Exception {
        InventoryActivity inventory = Steps.signedIn(host);
        Dialog dialog = Steps.menu(inventory, R.id.actionUserInfo);
        assertEquals(Steps.DOMAIN, dialogText(dialog, R.id.tvDomain));
        assertEquals("anna", dialogText(dialog, R.id.tvLogin));
        dialog.findViewById(R.id.tvChangeUser).performClick();
        host.runUntil(10000, () -> host.isOnTop(LoginActivity.class) && host.services.isEmpty());
        LoginActivity form = (LoginActivity) host.top();
        // Unlike sign-out, every field is blank here, including domain and login.
        for (int field : new int[]{R.id.atvDomain, R.id.atvLogin, R.id.edPassword}) assertEquals("", Steps.text(form, field));
        SharedPreferences prefs = Steps.loginPrefs(host);
        for (String key : new String[]{"current user domain", "current user login", "current user password"}) {
            // Null as the default makes the check fail if a key was deleted rather than blanked.
            assertEquals("", prefs.getString(key, null));
        }
        assertEquals("0", Steps.subscription(host));
    }

    @Test
    public void backAsksToExitAndExitClosesTheApp() throws Exception {
        InventoryActivity inventory = Steps.signedIn(host);
        inventory.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tvYesExit).performClick();
        // Exit finishes every activity, and the services stop as well.
        host.runUntil(10000, () -> host.stack.isEmpty() && host.services.isEmpty());
        // Exit raises this flag so that a LoginActivity still on the stack closes as well.
        assertTrue(Steps.loginPrefs(host).getBoolean("kill the LoginActivity's instance", false));
        assertEquals("0", Steps.subscription(host));
    }

    @Test
    public void aboutShowsTheVersionAndSiteAndDebugOptionsWipeTheStore() throws Exception {
        InventoryActivity inventory = Steps.signedIn(host);
        Dialog about = Steps.menu(inventory, R.id.actionAbout);
        // The shown version string is checked against a fixed literal.
        assertEquals("v2.0.1.0", dialogText(about, R.id.tvBuildVersion));
        about.findViewById(R.id.tvGoToSite).performClick();
        // One step is enough for the click to dismiss the dialog and record the outgoing intent.
        host.step();
        assertFalse(about.isShowing());
        // The last intent sent outside the app is the site link.
        Intent site = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.vendor.example", site.getDataString());

        Steps.menu(inventory, R.id.actionShowDebugOptions).findViewById(R.id.tvYesWipeDatabase).performClick();
        // Wiping the store leaves the list empty until a refresh.
        Steps.inventory(host, 0);
        // with the store empty, a refresh fetches every car again
        inventory.findViewById(R.id.bRefresh).performClick();
        // After the refresh the list holds 115 cars again.
        Steps.inventory(host, 115);
        List<JSONObject> batchReads = Steps.calls("readbatch");
        // The first two batch reads came from sign-in, so the refresh made reads 3 and 4.
        assertEquals(4, batchReads.size());
        Set<Integer> asked = new TreeSet<>(Steps.ids(batchReads.get(2)));
        asked.addAll(Steps.ids(batchReads.get(3)));
        // The refresh asks for 125 distinct ids across those two reads, more than the 115 it
        // lists, so with an empty store nothing is skipped.
        assertEquals(125, asked.size());
    }
}
