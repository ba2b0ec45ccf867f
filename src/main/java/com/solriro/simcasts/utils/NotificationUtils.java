/*
 * Posts auction notifications from a process-wide singleton, and tapping one opens the login
 * screen. initNotificationManager must run first: it stores the NotificationManager that the send
 * and cancel methods use without a null check, and on Android 8+ creates the CAR_LIST_ID channel,
 * without which posts to that channel are not shown. Each send runs prepareData, which fills the
 * title, text, icon, id and PendingIntent fields that the builders then read, and then posts
 * either a group summary plus a child (Android 7+) or a single ungrouped notification.
 */
package com.solriro.simcasts.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.solriro.simcasts.R;
import com.solriro.simcasts.main.screens.login.LoginActivity;

public class NotificationUtils {

    /**
     * Used as both the channel id and the group key.
     */
    public final String CAR_LIST_ID = "CAR_LIST_ID";

    private static final NotificationUtils ourInstance = new NotificationUtils();
    private NotificationManager notificationManager;
    private CharSequence title = null;
    /**
     * These fields carry prepareData's output to the builder within the same send call; they start
     * empty and afterwards keep the last notification's values.
     */
    private int smalIcon = 0;
    private CharSequence text = null;
    private int call_group;
    private PendingIntent contentIntent;
    /**
     * Id for the next grouped child, counting up from 0 within a process; it is also the
     * PendingIntent request code.
     */
    private int notify;

    private NotificationUtils() {
    }

    public static NotificationUtils getInstance() {
        return ourInstance;
    }


    public void initNotificationManager(Context context){
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel name is the one users see in system settings; creating a channel whose
            // id already exists keeps the user's settings for it.
            NotificationChannel mNewChannel = new NotificationChannel(CAR_LIST_ID,"Ended auctions", NotificationManager.IMPORTANCE_DEFAULT);

            if (notificationManager != null)
                notificationManager.createNotificationChannel(mNewChannel);
        }
    }

    public void sendAuctionNitification(Context context, String vehicleStatus, String message , int stamp){
        Log.e("sendAuctionNitification",vehicleStatus+"      "+message);

        // support API 24+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sendCarGroup(context, vehicleStatus, CAR_LIST_ID, message, stamp);
        } else {
            sendCarNoGroup(context, vehicleStatus, CAR_LIST_ID, message, stamp);
        }
    }

    private void sendCarNoGroup(Context context, String title, String group, String message, int stamp) {
        prepareData(context, title, message, stamp);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, group)
                // Set Icon
                .setSmallIcon(smalIcon)
                // Set ContentIntent
                .setContentIntent(contentIntent)
                // Set Title
                .setContentTitle(this.title)
                // Set Text
                .setContentText(this.text)
                // Set Big Icon
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_sc))
                // Dismiss Notification
                .setAutoCancel(true)
                // Set Small Icon
                .setSmallIcon(smalIcon)
                // Set Sound
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setGroup(group);

        // The id is always 11111, so each ungrouped notification replaces the one before it.
        notificationManager.notify(call_group, builder.build());
    }

    /**
     * Builds a summary marked with setGroupSummary and a child in the same group; the summary is
     * posted under the fixed id 11111 each time, replacing the previous summary, and then the
     * child is posted under its own id.
     */
    private void sendCarGroup(Context context, String title, String group, String message, int stamp){
        prepareData(context, title, message, stamp);

        // Notification Builder for GroupSummary
        Notification summaryNotification
                = new NotificationCompat.Builder(context, group)
                // Set Title
                .setContentTitle(this.title)
                // Set Text
                .setContentText(this.text)
                // Set Icon
                .setSmallIcon(smalIcon)
                // Set Big Icon
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_sc))
                // Set PendingIntent into Notification
                .setContentIntent(contentIntent)
                // Dismiss Notification
                .setAutoCancel(true)
                // Set Group
                .setGroup(group)
                // Set this notification as Group Summary
                .setGroupSummary(true)
                .build();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, group)
                // Set Icon
                .setSmallIcon(smalIcon)
                // Set ContentIntent
                .setContentIntent(contentIntent)
                // Set Title
                .setContentTitle(this.title)
                // Set Text
                .setContentText(this.text)
                // Dismiss Notification
                .setAutoCancel(true)
                // Set Sound
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                // Set Big Icon
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), smalIcon))
                .setGroup(group);

        // Notify Group Summary Notification
        notificationManager.notify(call_group, summaryNotification);

        notificationManager.notify(notify, builder.build());
        // Ids run 0, 1, 2 and so on, so children stack rather than replacing each other, until the
        // count restarts with the process.
        notify += 1;
    }

    private void prepareData(Context context, String title, String message, int stamp) {

            // NEW_TASK is needed to start an activity from a context that is not an activity, such
            // as a service.
            Intent intent = new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A stamp of 0 adds no extra; the key text is the same as C.Prefs.KEY_STAMP_INTENT.
            if (stamp != 0) {
                intent.putExtra("key_stamp_intent", stamp);
            }

            this.title = title;
            this.text = message;
            this.smalIcon = R.drawable.logo_sc;
            this.call_group = 11111;
            // Extras don't distinguish PendingIntents, so each notification gets its own request
            // code (its child id), and a code reused after a restart takes the new extras.
            this.contentIntent = PendingIntent.getActivity(context, notify, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * This also removes the group summary, and the child counter is not reset, so new ids continue
     * from where they were.
     */
    public void cancelAllNitify(){
        notificationManager.cancelAll();
    }
}
