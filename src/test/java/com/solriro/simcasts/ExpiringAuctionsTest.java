/*
 * Drives the signed-in app under Robolectric through the Host, sends pushes with Steps.push and
 * steers the test server with admin calls. It then checks the dialog of expiring cars, the
 * notifications, the setmessagestatus acknowledgements and the car store. Each test starts signed
 * in, and its Host is closed afterwards so that its services and model timers end before the next
 * test.
 */
package com.solriro.simcasts;

import static com.solriro.simcasts.Steps.admin;
import static com.solriro.simcasts.Steps.calls;
import static com.solriro.simcasts.Steps.car;
import static com.solriro.simcasts.Steps.notifications;
import static com.solriro.simcasts.Steps.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.main.screens.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Auctions ending within 10 minutes (the server's expiring list) and auctions that end. */
@RunWith(RobolectricTestRunner.class)
public class ExpiringAuctionsTest {
    /**
     * A new Host drops the model singleton and the default EventBus an earlier test left, so each
     * test starts as a fresh process.
     */
    private Host host = new Host();

    @Before
    public void signIn() {
        Steps.signedIn(host);
    }

    @After
    public void close() {
        host.close();
    }

    /** The dialog of expiring cars once it shows: its title and the number of cars. */
    private String urgentDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null until the latest dialog is showing and holds the expiring-cars list, since the
        // latest dialog may already be dismissed or be another dialog.
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.rvUrgentCars) == null) return null;
        RecyclerView rv = dialog.findViewById(R.id.rvUrgentCars);
        // The title joined with the adapter's row count, e.g. "Auctions ending soon: 3".
        return ((TextView) dialog.findViewById(R.id.tvListDialogTitle)).getText() + ": " + rv.getAdapter().getItemCount();
    }

    @Test
    public void checkApiPushShowsTheExpiringCarsAcknowledgesAndUpdatesThem() {
        // The bid is changed on the server before the push, so the last assertion shows the store
        // took the server's new value.
        admin("set?vehicle=1003&field=current_bid&value=12000");
        push(host, "type", "check_api", "stamp", "77", "gcm.notification.title", "Auctions", "gcm.notification.body", "Ending soon");
        host.runUntil(15000, () -> urgentDialog() != null);
        assertEquals("Auctions ending soon: 3", urgentDialog());
        // The push is acknowledged by exactly one setmessagestatus call. The session then holds
        // this device's Firebase token and the push's stamp 77.
        host.runUntil(15000, () -> calls("setmessagestatus").size() == 1);
        String session = admin("sessions");
        assertTrue(session, session.contains("\"firebase_token\":\"" + FirebaseInstanceId.getInstance().getToken() + "\""));
        assertTrue(session, session.contains("\"stamp\":77"));
        assertEquals(12000, car(host, 1003).getCurrentBid());
    }

    @Test
    public void checkApiPushWhileTheAppIsClosedLeadsFromItsNotificationToTheExpiringCars() {
        // Ends the signed-in process and starts a Host with no activity open, so both pushes
        // arrive while the app is closed.
        host.close();
        host = new Host();
        push(host, "type", "check_api", "stamp", "89", "gcm.notification.title", "Auctions", "gcm.notification.body", "Ending soon");
        push(host, "type", "check_api", "stamp", "90", "gcm.notification.title", "Auctions", "gcm.notification.body", "Ending soon");
        assertTrue(notifications(host).contains("Auctions: Ending soon"));
        // Each notification opens the app with its own stamp: the newest with 90.
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = null;
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            // Keeps the notification whose content intent carries stamp 90 in "key_stamp_intent".
            if (opens.getIntExtra("key_stamp_intent", 0) == 90) tap = opens;
        }
        // Opening LoginActivity with the saved intent is what tapping that notification does.
        host.open(LoginActivity.class, tap);
        host.runUntil(20000, () -> urgentDialog() != null);
        assertEquals("Auctions ending soon: 3", urgentDialog());
        // The server records the tapped notification's stamp 90, not 89.
        host.runUntil(15000, () -> admin("sessions").contains("\"stamp\":90"));
    }

    @Test
    public void emulatedPushFromTheDebugDialogShowsTheExpiringCarsEachTimeWithoutAcknowledging() {
        for (int i = 0; i < 2; i++) {
            // Opens the debug options of the top screen and clicks the emulate-push button, once
            // per round.
            Steps.menu(host.top(), R.id.actionShowDebugOptions).findViewById(R.id.bEmulateIncomingPush).performClick();
            host.runUntil(15000, () -> urgentDialog() != null);
            assertEquals("Auctions ending soon: 3", urgentDialog());
            // OK closes the dialog, so the next round waits for a new one.
            ShadowDialog.getLatestDialog().findViewById(R.id.tvOk).performClick();
        }
        host.runFor(1000);
        // A further second passes with no setmessagestatus call: emulated pushes are never
        // acknowledged.
        assertEquals(0, calls("setmessagestatus").size());
    }

    @Test
    public void expiringCarsBecomeANotificationWhileTheInventoryIsNotOpen() {
        // With the streaming screen on top, the expiring cars come as a notification instead of
        // the dialog. The push is still acknowledged.
        Steps.openStreaming(host, 0);
        push(host, "type", "check_api", "stamp", "78", "gcm.notification.title", "Auctions", "gcm.notification.body", "Ending soon");
        host.runUntil(15000, () -> notifications(host).contains("Auctions ending soon: Some auctions end within 10 minutes"));
        host.runUntil(15000, () -> calls("setmessagestatus").size() == 1);
    }

    @Test
    public void anEndedAuctionLeavesTheStoreAndTheList() {
        // The finish time before the server change, to detect the reload.
        int finish = car(host, 1003).getAuctionFinishTime();
        // Time enough for the reload to bring the new finish time before the auction ends.
        admin("set?vehicle=1003&field=finish_in&value=10");
        push(host, "type", "update_from_api", "stamp", "5");
        // First waits for the reload's earlier finish time, then for the car to leave the store
        // once its auction ends.
        host.runUntil(10000, () -> car(host, 1003) != null && car(host, 1003).getAuctionFinishTime() < finish);
        host.runUntil(20000, () -> car(host, 1003) == null);
        assertNull(Steps.model(host).getCarDataByVehicleId(1003));
        // The listed cars drop to 114 after the ended one is removed.
        assertEquals(114, Steps.listed(host.top()).length);
    }

    @Test
    public void theListRefreshesTenMinutesBeforeTheFirstAuctionEnds() {
        // 1003 ends in 620 s, the others in 3600 s. A refresh 10 minutes (600 s) ahead falls about
        // 20 s after the reload.
        admin("set?vehicle=1003&field=finish_in&value=620");
        admin("set?vehicle=1017&field=finish_in&value=3600");
        admin("set?vehicle=1042&field=finish_in&value=3600");
        push(host, "type", "update_from_api", "stamp", "5");
        // Waits until the store holds the new finish times, 1042 ending over 2000 later than 1003.
        host.runUntil(15000, () -> car(host, 1042).getAuctionFinishTime() - car(host, 1003).getAuctionFinishTime() > 2000);
        CarData[] shown = Steps.listed(host.top());
        // After 10 s of looper time, short of the ~20 s mark, the same array is still listed.
        // After 12 s more, 22 s in all, a new array is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertSame(shown, Steps.listed(host.top()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertNotSame(shown, Steps.listed(host.top()));
    }
}
