/*
 * Keeps the app's MainLogic alive as a bound and started service and routes event-bus messages
 * into it. Bound clients get that logic object through LocalBinder. A start must carry a
 * SessionData extra, which is passed to the logic before any push command is handled. While the
 * service exists it listens on the default EventBus, turning comments into chat entries during a
 * stream or into notifications otherwise; onDestroy unregisters and closes the logic.
 */
package com.solriro.simcasts.main.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solriro.simcasts.entities.AuctionListInfo;
import com.solriro.simcasts.entities.BusMessage;
import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.entities.SessionData;
import com.solriro.simcasts.entities.UserMessage;
import com.solriro.simcasts.main.data_hub.MainLogic;
import com.solriro.simcasts.main.data_hub.MainLogicImpl;
import com.solriro.simcasts.utils.NotificationUtils;
import com.solriro.simcasts.utils.U;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainService extends Service {
    private final static String CN = "MainService";
    private final static int NOTIFICATION_ID = 1234567890;

    @NonNull private final IBinder binder = new LocalBinder();
    @NonNull private final MainLogic mainLogic;

    public MainService() {
        mainLogic = MainLogicImpl.getInstance(this);
    }

    /**
     * Returned from onBind, so a client in the same process can cast the binder and call getModel
     * to reach the service's logic.
     */
    public class LocalBinder extends Binder {

        @NonNull
        public MainLogic getModel() {
            return mainLogic;
        }
    }


    @Nullable
    public SessionData getSessionData() {
        return mainLogic.getSessionData();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This registration is matched by the unregister in onDestroy; between the two,
        // onBusMessage receives posted BusMessage events.
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SessionData sessionData = (SessionData) intent.getSerializableExtra("SessionData");
        // A start without session data stops the service at once, and START_NOT_STICKY means the
        // system does not restart it afterwards.
        if(sessionData == null){
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        mainLogic.setSessionData(sessionData);
        // The stamp defaults to -1 when the push gave none; only the "check_api" command starts
        // the expiring-auction timer.
        int stampFromPush = intent.getIntExtra("stamp from push", -1);
        String commandFromPush = intent.getStringExtra("command from push");
        if(commandFromPush != null && commandFromPush.equals("check_api")){
            mainLogic.runTimerToGetExpiringAuctionData(stampFromPush);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        U.printLogFor(intent);
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops new bus events from reaching the logic while it closes.
        EventBus.getDefault().unregister(this);
        mainLogic.closeItself();
        super.onDestroy();
    }

    /**
     * Delivered on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusMessage(@NonNull BusMessage busMessage) {
        int selectedVehicleId = busMessage.getSelectedVehicleId();
        // Only positive ids replace the selection; 0 or negative ids leave the current one in
        // place.
        if(selectedVehicleId > 0){
            mainLogic.setSelectedVehicleId(selectedVehicleId);
        }

        switch (busMessage.getType()){
            case "comment":
                if(mainLogic.streamingSessionIsOn()){
                    processNewComment(busMessage);
                }else{
                    showNotification(busMessage);
                }
                break;
            case "check_api":
                mainLogic.runTimerToGetExpiringAuctionData(busMessage.getMessageStamp());
                break;
            case "update_from_api":
                mainLogic.requestCarTagsFromApi();
                break;
            case "update_from_push":
                mainLogic.takeNewDataFromPush(busMessage.getAuctionListInfoArray());
                break;
            // This type and any unknown type are accepted and ignored.
            case "make service foreground":
                break;
            case "new firebase token":
                mainLogic.sendFirebaseToken(busMessage.getFirebaseToken());
                break;
            case "restore stream after phone call":
                mainLogic.setStreamShouldAutoStart(true);
                break;
            default:
                break;
        }
    }

    /**
     * Gathers the vehicle ids in array order, so infos for vehicles 7 and 9 give {7, 9}, and looks
     * up their car data; the notification itself uses the session's list title and body.
     */
    public void showNotification(@NonNull AuctionListInfo[] auctionListInfoArray){
        SessionData sessionData = mainLogic.getSessionData();

        String listMessageTitle = sessionData.getListMessageTitle();
        String listMessageBody = sessionData.getListMessageBody();
        int [] vehicleIdArray = new int[auctionListInfoArray.length];
        for (int i = 0; i < auctionListInfoArray.length; i++) {
            vehicleIdArray[i] = auctionListInfoArray[i].getVehicleId();
        }

        List<CarData> carDataForNotification = mainLogic.getCarDataListByVehicleIdArray(vehicleIdArray);

        for (int i = 0; i < carDataForNotification.size(); i++) {
            CarData carData = carDataForNotification.get(i);
            if(carData != null){
                String carName = String.valueOf((i+1) + ") "+ U.getYearMakeModel(carData) + " - $" + carData.getStartingBid());
            }
        }

        NotificationUtils.getInstance().sendAuctionNitification(this, listMessageTitle, listMessageBody, 0);
    }

    private void processNewComment(@NonNull BusMessage busMessage) {
        String userName = busMessage.getNotificationTitle();
        String userMessage = busMessage.getNotificationBody();

        // A comment missing either its sender name or its text is dropped.
        if(userName == null || userMessage == null) {
            return;
        }

        Date date = new Date(System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance(); // creates a new calendar instance
        calendar.setTime(date);   // assigns calendar to given date
        String messageTime = "";
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        // Adding int 0 to a string prepends "0", so hour 9 becomes "09"; with minute 5 the result
        // is "09:05", in the device's default time zone.
        String hour = h < 10 ? 0 + String.valueOf(h) : String.valueOf(h);
        messageTime += hour  + ":";

        int min = calendar.get(Calendar.MINUTE);
        String minutes = min < 10 ? 0 + String.valueOf(min) : String.valueOf(min);
        messageTime += minutes;

        mainLogic.addMessageToCommentsList(new UserMessage(userName, userMessage, messageTime));

    }

    /**
     * Uses the message's title and body as given.
     */
    private void showNotification(@NonNull BusMessage busMessage){
        NotificationUtils.getInstance().sendAuctionNitification(this, busMessage.getNotificationTitle(), busMessage.getNotificationBody(), 0);

    }
}
