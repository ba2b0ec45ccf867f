/*
 * Streams a car picked from the inventory, checking the screen, the app's model and the requests
 * the server logged while the test flips channels, auction fields, permissions and the network
 * through Steps.admin and Steps. Each test resets the server, signs anna in through
 * streamFromInventory or Steps.signedInAsIs, and then waits with host.runUntil until the screen
 * and the log agree. The isStreaming, image and shows helpers read the streaming state from views:
 * the stopped strip, the drawable each button was built from, and snackbar texts found anywhere in
 * the window. The called and any helpers match logged requests by parameter values.
 */
package com.solriro.simcasts;

import static com.solriro.simcasts.Steps.admin;
import static com.solriro.simcasts.Steps.calls;
import static com.solriro.simcasts.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.main.screens.inventory.InventoryActivity;
import com.solriro.simcasts.main.screens.streaming.StreamingActivity;
import com.solriro.simcasts.utils.C;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Streaming a car tapped in the inventory, against the API server and the RTSP camera stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    /**
     * True when the server logged at least one request of this kind carrying all the given
     * parameter values.
     */
    static boolean called(String call, String... keysAndValues) {
        return any(calls(call), keysAndValues);
    }

    /** Whether one of the entries has all the given parameter values. */
    static boolean any(List<JSONObject> entries, String... keysAndValues) {
        // Keys and values alternate, so an odd count runs off the end of the array; with no pairs
        // the first entry matches, and with no entries the result is false.
        for (JSONObject entry : entries) {
            boolean all = true;
            for (int i = 0; i < keysAndValues.length; i += 2) {
                // optString turns a number into its text and a missing key into "", so "1003"
                // matches a numeric vehicle_id of 1003, and a missing key matches only an expected
                // "".
                all &= keysAndValues[i + 1].equals(entry.optString(keysAndValues[i]));
            }
            if (all) return true;
        }
        return false;
    }

    /** Signed in as anna on Wi-Fi, streams the car in the row (-1: the last) of her inventory. */
    private StreamingActivity streamFromInventory(int row) {
        // The server is not reset here; each caller resets it and shapes it first.
        Steps.signedInAsIs(host);
        StreamingActivity screen = Steps.openStreaming(host, row);
        host.runUntil(15000, () -> isStreaming(screen));
        return screen;
    }

    private static boolean isStreaming(Activity screen) {
        // Streaming means the stopped strip is gone and the stream button shows the pause icon.
        return screen.findViewById(R.id.flStoppedStrip).getVisibility() == View.GONE
                && image(screen, R.id.ivStream) == R.drawable.ic_pause_white_24dp;
    }

    private static int image(Activity screen, int id) {
        // Compares resource ids rather than drawable objects, so the check does not depend on
        // which Drawable instance the view holds.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Whether a snackbar in the activity's window has the message (it may be closing with the activity). */
    private static boolean shows(Activity activity, int stringId) {
        return shows(activity.getWindow().getDecorView(), activity.getString(stringId));
    }

    private static boolean shows(View view, String text) {
        // Walks the whole view tree depth first and stops at the first snackbar text equal to the
        // message.
        if (view.getId() == com.google.android.material.R.id.snackbar_text
                && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void startAsksForAFreeChannelSendsTheParamsAndStreamsTheCar() {
        admin("reset");
        // Every channel is busy, so the first start must fail with the no-free-channel message.
        admin("channel?id=all&busy=1");
        Activity inventory = Steps.signedInAsIs(host);
        // The permissions are asked for; denied, the screen tells why they are needed.
        Steps.tapRow(host, 0);
        host.runUntil(5000, () -> shadowOf(inventory).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(inventory).getLastRequestedPermission();
        // The inventory asks with request code 1000 for the three permissions in this order.
        assertEquals(1000, request.requestCode);
        assertEquals(Arrays.asList(Steps.STREAMING_PERMISSIONS), Arrays.asList(request.requestedPermissions));
        int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
        // Only RECORD_AUDIO, the second permission, is denied, which is enough to block streaming.
        inventory.onRequestPermissionsResult(1000, request.requestedPermissions, new int[]{granted, denied, granted});
        host.runUntil(5000, () -> shows(inventory, R.string.absentPermissionRationaleForInventory));
        assertTrue(host.isOnTop(InventoryActivity.class));
        // Tapped again a while later (at once, it would count as a double tap), they are granted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Steps.tapRow(host, 0);
        // A new request is a different object, so a reference comparison shows the second tap
        // asked again.
        host.runUntil(5000, () -> shadowOf(inventory).getLastRequestedPermission() != request);
        // The shadow is granted before the result is delivered, so the app's own permission checks
        // also pass.
        shadowOf(host.app).grantPermissions(Steps.STREAMING_PERMISSIONS);
        inventory.onRequestPermissionsResult(1000, Steps.STREAMING_PERMISSIONS, new int[]{granted, granted, granted});
        host.runUntil(10000, () -> host.isOnTop(StreamingActivity.class));
        StreamingActivity screen = (StreamingActivity) host.top();
        host.runUntil(15000, () -> shows(screen, R.string.noFreeChannel));
        // Row 0 of the inventory is vehicle 1003, whose details fill the header.
        assertEquals("2015 Honda Accord", text(screen, R.id.tvYearMakeModel));
        assertEquals("1HGR137NXF4RSU138", text(screen, R.id.tvCarVIN));
        assertEquals("S3003", text(screen, R.id.tvStockNumber));
        assertEquals("$15,500", text(screen, R.id.tvReservePrice));
        assertEquals("$11,250", text(screen, R.id.tvCurrentBid));
        assertTrue(called("getfreechannels", "vehicle_id", "1003"));
        assertFalse(isStreaming(screen));

        // Freeing channel 2 alone means the retry gets stream id 2.
        admin("channel?id=2&busy=0");
        screen.findViewById(R.id.ivStream).performClick();
        host.runUntil(15000, () -> isStreaming(screen));
        // The presenter sent is the sales name stored at sign-in.
        assertTrue(called("setparams", "vehicle_id", "1003", "stream_id", "2", "presenter", "Anna Lee"));
        assertEquals("stream id = 2", text(screen, R.id.tvParamsStreamId));
        assertTrue(text(screen, R.id.tvParamsPresenter).endsWith("Anna Lee"));
        assertEquals("Connection success", ShadowToast.getTextOfLatestToast());
        // The RTSP address is put together from the two string resources.
        assertEquals("rtsp://127.0.0.1:8554/live/", "rtsp://" + screen.getString(R.string.wowzaIP) + screen.getString(R.string.wowzaRoom));
        assertTrue(screen.findViewById(R.id.ivMic).isEnabled());
        assertTrue(screen.findViewById(R.id.tvNext).isEnabled());
        assertEquals(screen.getString(R.string.nextVehicle), text(screen, R.id.tvNext));
    }

    @Test
    public void auctionSyncShowsBidWatchersStatusAndCountdownAndSavesThem() {
        admin("reset");
        // The watcher count is set on the server before sign-in, so the first auction data already
        // carries it.
        admin("set?vehicle=1003&field=watchers&value=7");
        StreamingActivity screen = streamFromInventory(0);
        host.runUntil(15000, () -> text(screen, R.id.tvWatchersCount).equals("7")
                && text(screen, R.id.tvTimeLeft).matches("04m [0-5]\\ds"));

        // Indexed by auction status; index 0 is never used because no step has status 0.
        String[] texts = {null, "Vehicle is on lane", "Vehicle is on approval", "Auction has been closed",
                "Vehicle has been sold", "Auction has been cancelled", "Vehicle has not been sold"};
        int[] icons = {0, R.drawable.ic_circle_green, R.drawable.ic_circle_amber, R.drawable.ic_circle_dark_red,
                R.drawable.ic_circle_red, R.drawable.ic_circle_dark_red, R.drawable.ic_circle_blue};
        // status and seconds left; the first step raises the bid, which replaces the shown one with the wave
        int[][] steps = {{1, 90090}, {1, 8}, {2, 300}, {3, 300}, {4, 300}, {5, 300}, {6, 300}, {1, 300}};
        // The bid is raised once, before the loop, so only the first step sees a change of bid.
        admin("set?vehicle=1003&field=current_bid&value=12500");
        for (int[] step : steps) {
            admin("set?vehicle=1003&field=auction_status&value=" + step[0]);
            admin("set?vehicle=1003&field=finish_in&value=" + step[1]);
            // The wave of an earlier step ends (it runs for a second of the main looper's clock).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View wave = screen.findViewById(R.id.cvWave);
            shadowOf(wave).clearWasInvalidated();
            // A pause and resume asks for the auction data at once instead of after 10 s.
            screen.findViewById(R.id.ivStream).performClick();
            screen.findViewById(R.id.ivStream).performClick();
            // For 90090 seconds the countdown is 1 day, 1 hour, 1 minute and 30 seconds; the
            // pattern allows 0 to 39 seconds to cover time that passes while waiting. At 8 seconds
            // it shows "00m 0Xs", a closing status shows the sale-ended text, and status 1 with
            // 300 seconds accepts any text.
            String left = step == steps[0] ? "1d 1h 01m [0-3]\\ds" : step == steps[1] ? "00m 0\\ds" : step[0] > 1
                    ? screen.getString(R.string.saleEnded) : ".*";
            host.runUntil(15000, () -> isStreaming(screen) && text(screen, R.id.tvAuctionStatus).equals(texts[step[0]])
                    && text(screen, R.id.tvCurrentBid).equals("$12,500") && text(screen, R.id.tvTimeLeft).matches(left));
            assertEquals(icons[step[0]], image(screen, R.id.ivAuctionStatus));
            // The wave is redrawn only on the step where the bid changes from the stored value to
            // 12500.
            assertEquals(step == steps[0], shadowOf(wave).wasInvalidated());
            CarData saved = Steps.model(host).getCarDataByVehicleId(1003);
            if (step == steps[0]) {
                assertEquals(12500, saved.getCurrentBid());
            } else if (step == steps[1]) {
                // Time up: the countdown ends in "sale ended".
                host.runUntil(15000, () -> text(screen, R.id.tvTimeLeft).equals(screen.getString(R.string.saleEnded)));
            } else if (step == steps[2]) {
                // The saved car keeps the new status 2 while it is still in the store.
                assertEquals(2, saved.getAuctionStatus());
            } else {
                // A final status takes the car out of the store.
                assertEquals(null, saved);
            }
        }
    }

    @Test
    public void controlsPauseMuteShowQrCodeToggleInfoAndGoToTheNextCar() throws Exception {
        admin("reset");
        // Vehicle 1017, the car after 1003, gets no reserve and no bid for the price checks at the
        // end.
        admin("set?vehicle=1017&field=reserve_price&value=0");
        admin("set?vehicle=1017&field=current_bid&value=0");
        StreamingActivity screen = streamFromInventory(0);
        screen.findViewById(R.id.ivMic).performClick();
        assertEquals(R.drawable.ic_mic_off_white_24dp, image(screen, R.id.ivMic));
        // Paused, the channel is kept; resumed, the stream goes on there, the mic still muted.
        screen.findViewById(R.id.ivStream).performClick();
        // Pausing reports stream status 1 for vehicle 1003 on channel 0.
        host.runUntil(15000, () -> called("setstatus", "vehicle_id", "1003", "stream_id", "0", "stream_status", "1"));
        assertFalse(isStreaming(screen));
        // The channel stays busy while paused, so resuming does not need a free one.
        assertTrue(admin("channels").contains("\"stream_id\":0,\"busy\":true"));
        screen.findViewById(R.id.ivStream).performClick();
        host.runUntil(15000, () -> isStreaming(screen));
        assertEquals("stream id = 0", text(screen, R.id.tvParamsStreamId));
        // Resuming on the kept channel sends no second setparams.
        assertEquals(1, calls("setparams").size());
        assertTrue(admin("channels").contains("\"stream_status\":2"));
        assertEquals(R.drawable.ic_mic_off_white_24dp, image(screen, R.id.ivMic));
        screen.findViewById(R.id.ivMic).performClick();
        assertEquals(R.drawable.ic_mic_white_24dp, image(screen, R.id.ivMic));

        screen.findViewById(R.id.ivShowQrCode).performClick();
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr.isShowing());
        assertEquals(R.drawable.ic_qr_on, image(screen, R.id.ivShowQrCode));
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.ivQrCode)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        assertEquals("https://www.dealer.test:8443/vehicle/1003", new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());
        screen.findViewById(R.id.ivShowQrCode).performClick();
        host.runUntil(10000, () -> !qr.isShowing() && image(screen, R.id.ivShowQrCode) == R.drawable.ic_qr_off);

        screen.findViewById(R.id.ivShowInfo).performClick();
        // One click on the info button hides both the stock-and-VIN row and the status row.
        assertEquals(View.GONE, screen.findViewById(R.id.llStockAndVin).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.llStatus).getVisibility());
        screen.findViewById(R.id.ivShowInfo).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llStockAndVin).getVisibility());

        screen.findViewById(R.id.tvNext).performClick();
        host.runUntil(15000, () -> text(screen, R.id.tvYearMakeModel).equals("2021 Nissan Rogue") && isStreaming(screen));
        // New settings keep the prices of this car, which has no reserve and no bids.
        assertEquals(screen.getString(R.string.absent), text(screen, R.id.tvReservePrice));
        // Counts the settings requests so far, so the wait below needs a fresh one.
        int settings = calls("getparams").size();
        Steps.model(host).getParamsFromApi();
        host.runUntil(15000, () -> calls("getparams").size() > settings);
        host.settle();
        // After the new settings arrive, the missing reserve and bid show as C.NO_PRICE instead of
        // the absent text.
        assertEquals(C.NO_PRICE, text(screen, R.id.tvReservePrice));
        assertEquals(C.NO_PRICE, text(screen, R.id.tvCurrentBid));
        // The old car's stop is sent before the next car's requests, on a connection of its own.
        host.runUntil(15000, () -> called("setstatus", "vehicle_id", "1003", "stream_id", "0", "stream_status", "0"));
        // The next car, 1017, gets its own setparams request.
        assertTrue(called("setparams", "vehicle_id", "1017"));
    }

    @Test
    public void nextWithNoCarLeftTellsSoAndClosesTheScreen() {
        admin("reset");
        // Row -1 is the last car, so there is no next car to go to.
        StreamingActivity screen = streamFromInventory(-1);
        assertEquals("2018 Jeep Cherokee", text(screen, R.id.tvYearMakeModel));
        screen.findViewById(R.id.tvNext).performClick();
        // The message shows while the screen closes (its snackbar goes with the window).
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled first so the snackbar is in the window before the closing screen
        // takes it away.
        assertTrue(shows(screen, R.string.noNextVehicleInList));
        host.runUntil(10000, () -> host.isOnTop(InventoryActivity.class));
    }

    @Test
    public void losingTheNetworkOrPressingBackStopsTheStreamAndTheStatusServiceReportsTheEnd() {
        admin("reset");
        StreamingActivity screen = streamFromInventory(0);
        Steps.switchNetwork(host, null);
        // switchNetwork broadcasts the loss, so the app stops the stream without any tap.
        host.runUntil(10000, () -> !isStreaming(screen) && shows(screen, R.string.inetOff));
        host.runUntil(15000, () -> called("setstatus", "vehicle_id", "1003", "stream_id", "0", "stream_status", "0"));
        // After the stop the model holds stream id -1.
        assertEquals(-1, Steps.model(host).getStreamId());

        // On a slow network the stream does not start again; on Wi-Fi it does.
        Steps.network(host, ConnectivityManager.TYPE_MOBILE);
        // The mobile network is EDGE, which the app counts as too slow, so starting is refused.
        screen.findViewById(R.id.ivStream).performClick();
        host.runUntil(10000, () -> shows(screen, R.string.fastInetOff));
        // The mic stays disabled while nothing streams.
        assertFalse(screen.findViewById(R.id.ivMic).isEnabled());
        // Wi-Fi is set without a broadcast; the next tap reads it when it starts.
        Steps.network(host, ConnectivityManager.TYPE_WIFI);
        screen.findViewById(R.id.ivStream).performClick();
        host.runUntil(15000, () -> isStreaming(screen));
        // Taken from the model because the channel the restart got is not fixed by the test.
        String streamId = String.valueOf(Steps.model(host).getStreamId());
        int before = calls("setstatus").size();
        screen.onBackPressed();
        host.runUntil(15000, () -> host.isOnTop(InventoryActivity.class) && calls("setstatus").size() >= before + 2);
        // Exactly the two reports after the back press are checked, in either order.
        List<JSONObject> sent = calls("setstatus").subList(before, before + 2);
        assertTrue(any(sent, "vehicle_id", "1003", "stream_id", streamId, "stream_status", "0"));
        // One report carries stream id -1 and status -1 for vehicle 1003, sent beside the stop on
        // the channel.
        assertTrue(any(sent, "vehicle_id", "1003", "stream_id", "-1", "stream_status", "-1"));
        // Leaving the screen also clears the model's stream id.
        assertEquals(-1, Steps.model(host).getStreamId());
    }
}
