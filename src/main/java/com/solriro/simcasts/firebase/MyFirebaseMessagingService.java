/*
 * Turns an incoming push Intent into EventBus messages. zzd reads the title, body, type and stamp
 * extras, drops a repeated check_api push by comparing its stamp with the one kept in the login
 * SharedPreferences, then posts a BusMessage chosen by type. Update payloads become
 * AuctionListInfo arrays through PSPU.parseAuctionListInfoArray, and check_api pushes also raise a
 * notification.
 */
package com.solriro.simcasts.firebase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solriro.simcasts.entities.AuctionListInfo;
import com.solriro.simcasts.entities.BusMessage;
import com.solriro.simcasts.main.data_hub.PSPU;
import com.solriro.simcasts.utils.NotificationUtils;
import com.google.firebase.iid.zzav;
import com.google.firebase.iid.zzb;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

public class MyFirebaseMessagingService extends zzb {

    @Override
    public void zzd(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) return;
        final String title = bundle.getString("gcm.notification.title");
        final String body = bundle.getString("gcm.notification.body");
        String data = bundle.getString("type");
        // A missing stamp reads as 0; a present one must be a decimal integer string for parseInt
        // to accept it.
        int stamp = Integer.parseInt(bundle.getString("stamp", "0"));

        // A push with no type is dropped before the stored stamp is touched.
        if (data == null) return;

        // a "check_api" push carrying the last stored stamp is skipped
        SharedPreferences prefs = getSharedPreferences("com.solriro.simcasts.PREFERENCES.LOGIN",
                Context.MODE_PRIVATE);
        int storedStamp = prefs.getInt("key_stamp", 0);
        if (data.equals("check_api") && storedStamp == stamp) return;
        // The stamp is saved for every typed push, not only check_api, so a check_api that repeats
        // the stamp of any earlier push is skipped; a push without a stamp saves 0.
        prefs.edit().putInt("key_stamp", stamp).apply();

        switch (data) {

            case "update_from_api":
                EventBus.getDefault().post(new BusMessage("update_from_api", stamp));
                break;


            case "check_api":
                EventBus.getDefault().post(new BusMessage("check_api", stamp));

                // Only this case shows a notification, and it does so after the bus message is
                // posted.
                sendToBus(title, body, stamp);

                break;


            case "comment":
                BusMessage message = new BusMessage(data);
                message.setNotificationTitle(title);
                message.setNotificationBody(body);
                EventBus.getDefault().post(message);
                break;


            case "update_from_push":
                String updateString = bundle.getString("update");
                // A missing update extra and the literal text null both fall back to a full API
                // update carrying the stamp.
                if (updateString == null || updateString.equals("null")) {
                    EventBus.getDefault().post(new BusMessage("update_from_api", stamp));
                    break;
                }
                AuctionListInfo[] update = parseJsonArray(updateString);
                // An array with no valid entries is still posted, as an empty array; only a
                // payload that is not a JSON array posts nothing.
                if (update != null) {
                    EventBus.getDefault().post(new BusMessage("update_from_push", update));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Shows a notification through NotificationUtils; nothing is posted to EventBus here.
     */
    private void sendToBus(String title, String body, int stamp) {
        NotificationUtils.getInstance().sendAuctionNitification(this, title, body, stamp);
    }

    @Nullable
    @Override
    protected Intent zzb(Intent intent) {
        return zzav.zzai().zzaj();
    }

    /**
     * Returns null only when the string is not a JSON array. Missing optional fields read as 0. A
     * bad entry is left out.
     */
    @Nullable
    private AuctionListInfo[] parseJsonArray(@NonNull String jsonString) {
        JSONArray jsonArray;

        try {
            jsonArray = new JSONArray(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return PSPU.parseAuctionListInfoArray(jsonArray);
    }

}
