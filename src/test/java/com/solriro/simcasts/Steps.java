package com.solriro.simcasts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.firebase.MyFirebaseMessagingService;
import com.solriro.simcasts.main.data_hub.MainLogic;
import com.solriro.simcasts.main.screens.inventory.InventoryActivity;
import com.solriro.simcasts.main.screens.inventory.for_ui.InventoryRVAdapter;
import com.solriro.simcasts.main.screens.launch.LaunchActivity;
import com.solriro.simcasts.main.screens.login.LoginActivity;
import com.solriro.simcasts.main.screens.streaming.StreamingActivity;
import com.solriro.simcasts.main.service.MainService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Steps the tests share: the network, the API server stand-in's test hooks, signing in, the inventory, pushes. */
final class Steps {
    static final String DOMAIN = "dealer.test:8443";
    /** What the inventory asks for before it opens the streaming screen. */
    static final String[] STREAMING_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    private Steps() {
    }

    /** Calls a test hook of the API server stand-in (ApiServer.handleAdmin), e.g. "reset" or "set?vehicle=1001&field=..", and returns its answer. */
    static String admin(String hook) {
        try (InputStream in = new URL("https://www." + DOMAIN + "/admin/" + hook).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The requests of one kind the server got since its last reset, oldest first. */
    static List<JSONObject> calls(String call) {
        return objects(admin("log?call=" + call));
    }

    static List<JSONObject> objects(String jsonArray) {
        try {
            JSONArray array = new JSONArray(jsonArray);
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
            return list;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The ids a readbatch call asked for. */
    static Set<Integer> ids(JSONObject readBatch) throws JSONException {
        Set<Integer> ids = new TreeSet<>();
        for (String id : readBatch.getString("vehicle_ids").split(",")) ids.add(Integer.valueOf(id.trim()));
        return ids;
    }

    /** The server's cars whose auction status is 1 or 2 (listed), or is not (dropped). */
    static List<JSONObject> cars(boolean listed) throws JSONException {
        List<JSONObject> cars = new ArrayList<>();
        for (JSONObject car : objects(admin("cars"))) {
            int status = car.getInt("auction_status");
            if ((status == 1 || status == 2) == listed) cars.add(car);
        }
        return cars;
    }

    static Set<Integer> ids(List<JSONObject> cars) throws JSONException {
        Set<Integer> ids = new TreeSet<>();
        for (JSONObject car : cars) ids.add(car.getInt("vehicle_id"));
        return ids;
    }

    /** Waits until the server got a subscription status and returns it. */
    static String subscription(Host host) throws JSONException {
        host.runUntil(15000, () -> calls("setsubscriptionstatus").size() == 1);
        return calls("setsubscriptionstatus").get(0).getString("subscription_status");
    }

    /** The cars the inventory lists, in order. */
    static CarData[] listed(Activity inventory) {
        return ((InventoryRVAdapter) ((RecyclerView) inventory.findViewById(R.id.rvInventory)).getAdapter()).getCarDataArray();
    }

    /** The car the inventory on top lists with this id, or null. */
    static CarData car(Host host, int vehicleId) {
        for (CarData car : listed(host.top())) if (car.getVehicleId() == vehicleId) return car;
        return null;
    }

    /** The model the app's main service holds. */
    static MainLogic model(Host host) {
        return ((MainService.LocalBinder) host.services.get(MainService.class).onBind(null)).getModel();
    }

    /**
     * A connected network of this type (Wi-Fi counts as fast, mobile is EDGE, slow) or none (null),
     * as the system answers when asked; nothing is broadcast.
     */
    static void network(Host host, Integer type) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, type == ConnectivityManager.TYPE_MOBILE ? TelephonyManager.NETWORK_TYPE_EDGE : 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The network changes to this type or none (null) and the change is broadcast as the system does. */
    static void switchNetwork(Host host, Integer type) {
        network(host, type);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.step();
    }

    static SharedPreferences loginPrefs(Host host) {
        return host.app.getSharedPreferences("com.solriro.simcasts.PREFERENCES.LOGIN", Context.MODE_PRIVATE);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks a menu item and returns the dialog it opens. */
    static Dialog menu(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Opens the app from its launcher and waits for the sign-in form. */
    static LoginActivity loginForm(Host host) {
        host.open(LaunchActivity.class, null);
        host.runUntil(15000, () -> host.isOnTop(LoginActivity.class));
        return (LoginActivity) host.top();
    }

    static void signIn(Activity form, String domain, String login, String password) {
        ((TextView) form.findViewById(R.id.atvDomain)).setText(domain);
        ((TextView) form.findViewById(R.id.atvLogin)).setText(login);
        ((TextView) form.findViewById(R.id.edPassword)).setText(password);
        form.findViewById(R.id.btnLogin).performClick();
    }

    /** From the launcher to the sign-in form, filled in for anna and sent, with the camera allowed. */
    static void submitSignIn(Host host) {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        signIn(loginForm(host), DOMAIN, "anna", "anna123");
    }

    /** Waits for the inventory to list this many cars and say so in its title, e.g. "115 found". */
    static InventoryActivity inventory(Host host, int cars) {
        host.runUntil(30000, () -> host.isOnTop(InventoryActivity.class) && text(host.top(), R.id.tvTitle).equals(cars + " found")
                && listed(host.top()).length == cars);
        return (InventoryActivity) host.top();
    }

    /** Anna signed in on a freshly reset server, online with the camera allowed, her whole list shown. */
    static InventoryActivity signedIn(Host host) {
        admin("reset");
        return signedInAsIs(host);
    }

    /** Anna signed in on the server as it is, online with the camera allowed, her whole list shown and the app settled. */
    static InventoryActivity signedInAsIs(Host host) {
        network(host, ConnectivityManager.TYPE_WIFI);
        submitSignIn(host);
        InventoryActivity inventory = inventory(host, 115);
        // The server's settings (getparams: titles, price format, server time) may come after the list.
        host.settle();
        return inventory;
    }

    /** A finger's tap on the view, delivered through the window like a real touch. */
    static void tap(View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        float x = xy[0] + view.getWidth() / 2f, y = xy[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** On the inventory on top: closes the filters drawer it opens with, scrolls the list to the row (-1: the last) and taps the car there. */
    static void tapRow(Host host, int row) {
        ((DrawerLayout) host.top().findViewById(R.id.drawerLayout)).closeDrawer(GravityCompat.START, false);
        RecyclerView rv = host.top().findViewById(R.id.rvInventory);
        int position = row >= 0 ? row : rv.getAdapter().getItemCount() - 1;
        rv.scrollToPosition(position);
        host.runUntil(5000, () -> rv.findViewHolderForAdapterPosition(position) != null);
        tap(rv.findViewHolderForAdapterPosition(position).itemView);
    }

    /** Taps the car in the row (-1: the last) of the inventory list on a fast network, with the streaming permissions granted. */
    static StreamingActivity openStreaming(Host host, int row) {
        switchNetwork(host, ConnectivityManager.TYPE_WIFI);
        shadowOf(host.app).grantPermissions(STREAMING_PERMISSIONS);
        tapRow(host, row);
        host.runUntil(10000, () -> host.isOnTop(StreamingActivity.class));
        return (StreamingActivity) host.top();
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

    /** Delivers a push as the push service does: starts the messaging service with the data as extras. */
    static void push(Host host, String... keysAndValues) {
        Intent intent = new Intent(host.app, MyFirebaseMessagingService.class);
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        host.app.startService(intent);
        host.step();
    }
}
