/*
 * Sends pushes to the signed-in app and checks what each type does. update_from_api reloads.
 * update_from_push edits stored cars in place, or reloads when it has no payload. check_api
 * notifies once per stamp and queries expiring auctions. comment goes to the stream's comment list
 * or becomes a notification. A @Before method signs in first, so every test starts on the
 * inventory with 115 cars.
 */
package com.solriro.simcasts;

import static com.solriro.simcasts.Steps.admin;
import static com.solriro.simcasts.Steps.calls;
import static com.solriro.simcasts.Steps.car;
import static com.solriro.simcasts.Steps.notifications;
import static com.solriro.simcasts.Steps.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.main.screens.launch.LaunchActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pushes delivered to the app's messaging service while the inventory is open. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Not final because one test restarts the app with a new host.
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

    @Test
    public void updateFromApiReloadsTheInventory() {
        admin("set?vehicle=1001&field=auction_status&value=4");
        push(host, "type", "update_from_api", "stamp", "3");
        // A car whose status becomes 4 drops out of the store on reload.
        host.runUntil(15000, () -> car(host, 1001) == null);
        assertEquals(114, Steps.listed(host.top()).length);
    }

    @Test
    public void updateFromPushUpdatesTheStoredCarAndTheList() throws Exception {
        CarData car = car(host, 1003);
        // An entry without a vehicle id is left out; the entries after it still count.
        String update = "[{\"current_bid\":1},{\"vehicle_id\":1003,\"e_tag_vehicle\":" + (car.getETagVehicle() + 1) + ",\"auction_status\":1,"
                + "\"auction_finish_time\":" + car.getAuctionFinishTime() + ",\"starting_bid\":7000,\"current_bid\":12750}]";
        // Counting tag reads before and after shows the in-place update caused no reload.
        int reloads = calls("readetag").size();
        push(host, "type", "update_from_push", "stamp", "4", "update", update);
        // The list redraws with the pushed bid in the displayed price format.
        host.runUntil(5000, () -> host.screen().contains("12,750"));
        assertEquals(12750, car(host, 1003).getCurrentBid());
        assertEquals(reloads, calls("readetag").size());

        // The car keeps one tag, with the pushed eTag: a reload fetches what differs, not everything.
        int batches = calls("readbatch").size();
        push(host, "type", "update_from_api", "stamp", "5");
        host.runUntil(15000, () -> calls("readbatch").size() > batches);
        host.settle();
        // A single extra batch read shows the reload fetched only what differed.
        assertEquals(batches + 1, calls("readbatch").size());
        // Its pushed eTag (the server's plus one) no longer matches, so car 1003 is fetched again.
        assertTrue(Steps.ids(calls("readbatch").get(batches)).contains(1003));

        // A push with the server's own eTag is stored for good: a later start lists it as pushed.
        admin("set?vehicle=1003&field=current_bid&value=13000");
        long eTag = 0;
        // Reads the server's current eTag for car 1003 so the push matches it exactly.
        for (JSONObject each : Steps.cars(true)) if (each.getInt("vehicle_id") == 1003) eTag = each.getLong("e_tag_vehicle");
        push(host, "type", "update_from_push", "stamp", "6", "update", "[{\"vehicle_id\":1003,\"e_tag_vehicle\":" + eTag
                + ",\"auction_status\":1,\"auction_finish_time\":" + car.getAuctionFinishTime() + ",\"starting_bid\":7000,\"current_bid\":13000}]");
        host.runUntil(5000, () -> car(host, 1003).getCurrentBid() == 13000);
        // Restarting with a new host shows the pushed values outlive the session.
        host.close();
        host = new Host();
        host.open(LaunchActivity.class, null);
        Steps.inventory(host, 115);
        host.settle();
        // The bid stays at 13000 after a full start, since the matching eTag means nothing is
        // fetched again.
        assertEquals(13000, car(host, 1003).getCurrentBid());
    }

    @Test
    public void updateFromPushNamingACarNotStoredChangesNoCar() {
        push(host, "type", "update_from_push", "stamp", "4", "update",
                "[{\"vehicle_id\":1003,\"current_bid\":12750},{\"vehicle_id\":999}]");
        host.runFor(500);
        // Car 1003 keeps its bid of 11250, even though the first entry names it.
        assertEquals(11250, car(host, 1003).getCurrentBid());
    }

    @Test
    public void updateFromPushWithoutPayloadReloads() {
        int reloads = calls("readetag").size();
        // A "null" payload and a missing one (below) each cause one reload.
        push(host, "type", "update_from_push", "stamp", "5", "update", "null");
        host.runUntil(15000, () -> calls("readetag").size() == reloads + 1);
        push(host, "type", "update_from_push", "stamp", "6");
        host.runUntil(15000, () -> calls("readetag").size() == reloads + 2);
    }

    @Test
    public void checkApiWithANewStampChecksExpiringAuctionsAndNotifies() {
        push(host, "type", "check_api", "stamp", "41", "gcm.notification.title", "Auctions", "gcm.notification.body", "Ending soon");
        // Checked with no wait, so the notification is posted while the push is handled.
        assertTrue(notifications(host).contains("Auctions: Ending soon"));
        host.runUntil(15000, () -> calls("getexpiringauctionlist").size() == 1);
        int posted = notifications(host).size();
        // The same stamp again posts no notification and makes no new expiring-auctions call.
        push(host, "type", "check_api", "stamp", "41", "gcm.notification.title", "Auctions", "gcm.notification.body", "Ending soon");
        host.runFor(1000);
        assertEquals(posted, notifications(host).size());
        assertEquals(1, calls("getexpiringauctionlist").size());
    }

    @Test
    public void commentJoinsTheCommentListWhileStreaming() {
        Steps.openStreaming(host, 0);
        push(host, "type", "comment", "gcm.notification.title", "Tom", "gcm.notification.body", "Is it still for sale?");
        // The sender's name is followed by a newline, then the message text.
        host.runUntil(5000, () -> host.screen().contains("Tom\n") && host.screen().contains("Is it still for sale?"));
        // While streaming, a comment joins the list instead of becoming a notification.
        assertTrue(notifications(host).isEmpty());
    }

    @Test
    public void commentBecomesANotificationOutsideStreaming() {
        push(host, "type", "comment", "gcm.notification.title", "Tom", "gcm.notification.body", "Is it still for sale?");
        assertTrue(notifications(host).contains("Tom: Is it still for sale?"));
    }
}
