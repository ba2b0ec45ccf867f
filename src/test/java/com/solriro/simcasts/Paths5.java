package com.solriro.simcasts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.firebase.MyFirebaseMessagingService;
import com.solriro.simcasts.main.screens.inventory.InventoryActivity;
import com.solriro.simcasts.main.screens.inventory.for_ui.InventoryRVAdapter;
import com.solriro.simcasts.main.screens.launch.LaunchActivity;
import com.solriro.simcasts.main.screens.login.LoginActivity;
import com.solriro.simcasts.main.screens.streaming.StreamingActivity;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Paths the push, launch and network tests share: the server's test hooks, sign-in, pushes. */
class Paths5 {
    /** Calls a test hook of the API server stand-in, e.g. "reset" or "set?vehicle=1001&field=..". */
    static String admin(String hook) {
        try (InputStream in = new URL("https://www.dealer.test:8443/admin/" + hook).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** From the launcher to the sign-in form, filled in for anna and sent. */
    static void submitSignIn(Host host) {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        host.open(LaunchActivity.class, null);
        host.runUntil(10000, () -> host.isOnTop(LoginActivity.class));
        Activity login = host.top();
        ((TextView) login.findViewById(R.id.atvDomain)).setText("dealer.test:8443");
        ((TextView) login.findViewById(R.id.atvLogin)).setText("anna");
        ((TextView) login.findViewById(R.id.edPassword)).setText("anna123");
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** Signs in through the form and waits for the loaded inventory. */
    static void signIn(Host host) {
        submitSignIn(host);
        waitForInventory(host);
    }

    static void waitForInventory(Host host) {
        host.runUntil(20000, () -> host.isOnTop(InventoryActivity.class) && list(host).length == 115);
    }

    static SharedPreferences prefs(Host host) {
        return host.app.getSharedPreferences("com.solriro.simcasts.PREFERENCES.LOGIN", Context.MODE_PRIVATE);
    }

    /** A connected network of this type (Wi-Fi counts as fast, mobile of unknown kind as slow) or none (null), broadcast as the system does. */
    static void network(Host host, Integer type) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.step();
    }

    /** Taps the first row of the inventory list on a fast network, with the streaming permissions granted. */
    static void openStreaming(Host host) {
        network(host, ConnectivityManager.TYPE_WIFI);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        RecyclerView rv = host.top().findViewById(R.id.rvInventory);
        View row = rv.getChildAt(0);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.runUntil(10000, () -> host.isOnTop(StreamingActivity.class));
    }

    /** The cars the inventory list shows. */
    static CarData[] list(Host host) {
        RecyclerView rv = host.top().findViewById(R.id.rvInventory);
        return ((InventoryRVAdapter) rv.getAdapter()).getCarDataArray();
    }

    static CarData car(Host host, int vehicleId) {
        for (CarData car : list(host)) if (car.getVehicleId() == vehicleId) return car;
        return null;
    }

    /** The notifications the app has posted, each as "title: text". */
    static List<String> notifications(Host host) {
        List<String> out = new ArrayList<>();
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            out.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return out;
    }

    /** How often the app has made this API call since the last reset. */
    static int calls(String call) {
        return admin("log?call=" + call).split("\"call\"").length - 1;
    }

    /** Delivers a push as the push service does: starts the messaging service with the data as extras. */
    static void push(Host host, String... keysAndValues) {
        Intent intent = new Intent(host.app, MyFirebaseMessagingService.class);
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        host.app.startService(intent);
        host.step();
    }
}
