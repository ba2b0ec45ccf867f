package com.solriro.simcasts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.main.screens.inventory.InventoryActivity;
import com.solriro.simcasts.main.screens.inventory.for_ui.InventoryRVAdapter;
import com.solriro.simcasts.main.screens.launch.LaunchActivity;
import com.solriro.simcasts.main.screens.login.LoginActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Steps the sign-in and inventory tests share: the network, the API server stand-in's test hooks, signing in. */
final class Steps {
    static final String DOMAIN = "dealer.test:8443";

    private Steps() {
    }

    /** Calls a test hook of the API server stand-in (ApiServer.handleAdmin) and returns its answer. */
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

    /** The cars the inventory lists, in order. */
    static CarData[] listed(Activity inventory) {
        return ((InventoryRVAdapter) ((RecyclerView) inventory.findViewById(R.id.rvInventory)).getAdapter()).getCarDataArray();
    }

    /** Wi-Fi (fast), or no network with null. */
    static void network(Host host, boolean wifi) {
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(!wifi ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
    }

    static SharedPreferences loginPrefs(Host host) {
        return host.app.getSharedPreferences("com.solriro.simcasts.PREFERENCES.LOGIN", 0);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts a view shows, a line each. */
    static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** Opens the app from its launcher and waits for the sign-in form. */
    static LoginActivity loginForm(Host host) {
        host.open(LaunchActivity.class, null);
        host.runUntil(10000, () -> host.isOnTop(LoginActivity.class));
        return (LoginActivity) host.top();
    }

    static void signIn(Activity form, String domain, String login, String password) {
        ((TextView) form.findViewById(R.id.atvDomain)).setText(domain);
        ((TextView) form.findViewById(R.id.atvLogin)).setText(login);
        ((TextView) form.findViewById(R.id.edPassword)).setText(password);
        form.findViewById(R.id.btnLogin).performClick();
    }

    /** Waits for the inventory to show the given title, e.g. "115 found". */
    static InventoryActivity inventory(Host host, String title) {
        host.runUntil(30000, () -> host.isOnTop(InventoryActivity.class) && text(host.top(), R.id.tvTitle).equals(title));
        return (InventoryActivity) host.top();
    }

    /** Anna signed in on a freshly reset server, online with the camera allowed, her whole list shown. */
    static InventoryActivity signedIn(Host host) {
        admin("reset");
        return signedInAsIs(host);
    }

    /** Anna signed in on the server as it is, online with the camera allowed, her whole list shown. */
    static InventoryActivity signedInAsIs(Host host) {
        network(host, true);
        shadowOf(host.app).grantPermissions(android.Manifest.permission.CAMERA);
        signIn(loginForm(host), DOMAIN, "anna", "anna123");
        return inventory(host, "115 found");
    }
}
