/*
 * Keeps an Android service's auction and streaming state in step with a web API, local storage and
 * two optional screens (inventory and streaming). Car tags from the API are compared with the
 * stored tags. Stored cars that are no longer listed are dropped, and missing cars are fetched in
 * batches of at most 100, saved, and shown on the inventory screen. Push payloads and
 * expiring-auction polls update the same stored cars. Daemon Timers drive 10 s polling, a 1 s
 * countdown and a one-shot removal of the car whose auction ends first; every task only posts to
 * mainHandler, so state and client calls run on that Handler's thread. The streaming path gets a
 * free channel, sends params, then launches the stream, and closeItself stops everything and
 * clears the shared instance.
 */
package com.solriro.simcasts.main.data_hub;

import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solriro.simcasts.entities.AuctionListInfo;
import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.entities.CarTag;
import com.solriro.simcasts.entities.SessionData;
import com.solriro.simcasts.entities.UserMessage;
import com.solriro.simcasts.main.data_hub.storage_agent.RealmStorageAgent;
import com.solriro.simcasts.main.data_hub.storage_agent.StorageAgent;
import com.solriro.simcasts.main.internet_agent.AbsInetAgent;
import com.solriro.simcasts.main.internet_agent.AbsInetStringResult;
import com.solriro.simcasts.main.internet_agent.AsyncHttpAgent;
import com.solriro.simcasts.main.service.MainService;
import com.solriro.simcasts.main.service.ScreenClient;
import com.solriro.simcasts.utils.C;
import com.solriro.simcasts.utils.U;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * One instance at a time, created by getInstance and released by closeItself; clients attach and
 * detach through the setters and removeInventoryClient.
 */
public class MainLogicImpl implements MainLogic {

    private static final String CN = "MainLogicImpl";
    /**
     * Shared period of the three polling timers: auction sync, expiring auctions and the
     * received-message notice.
     */
    private static final int API_POLLING_DELAY_10 = 10_000; // ms
    /**
     * Upper bound on how many car tags go into one batch request in prepareBatchFor.
     */
    private static final int DEFAULT_BATCH_SIZE = 100;

    /**
     * Volatile so the double-checked locking in getInstance never sees a half-built instance; set
     * back to null by closeItself.
     */
    @Nullable private static volatile MainLogic mainLogicSingleton;

    private final AbsInetAgent absInetAgent;

    /**
     * Holds both the car data and the car tag sets that checkDataFromNetwork compares with the
     * API.
     */
    private final @NonNull StorageAgent storageAgent = new RealmStorageAgent();

    private final @NonNull MainService mainService;
    /**
     * Either client may be null at any time, so every use below checks for null first and
     * otherwise skips the screen update.
     */
    @Nullable private ScreenClient.Inventory inventoryClient;
    @Nullable private ScreenClient.Streaming streamingClient;

    /**
     * Replaced by setSessionData and by a parsed config in processGetParamsFromApiResponse; each
     * replacement is also passed to absInetAgent.
     */
    private @NonNull SessionData sessionData;

    /*
        Messages shown in the streaming comments list
     */
    private final @NonNull List<UserMessage> userMessageList = new LinkedList<>();

    /**
     * Size of the tag set from the latest tag response; it is 0 until the first response is
     * processed.
     */
    private int apiCarTagsAmount;

    /**
     * Starts at C.WRONG_STREAM_ID and is changed only by setStreamId or to an accepted value from
     * 0 to 3 in processApiGetStreamIdResponse.
     */
    private int streamId = C.WRONG_STREAM_ID;
    /**
     * Vehicle whose stored record the auction sync updates and whose id is sent with the stream
     * calls.
     */
    private int selectedVehicleId;

    /**
     * Only stored and read back through the getters here; no logic in this class branches on it.
     */
    private boolean streamingSessionIsOn;

    /**
     * Like streamingSessionIsOn, only stored here for callers to read back.
     */
    private boolean streamShouldAutoStart;

    /**
     * A Handler made without a Looper binds to the creating thread's Looper; every timer task
     * posts here so work leaves the Timer thread.
     */
    private final @NonNull Handler mainHandler = new Handler();

    /**
     * Each field is null while its timer is not running; every run method cancels the old Timer
     * first, because a cancelled Timer cannot be reused.
     */
    private @Nullable Timer
            timerForSeconds,
            timerToSyncAuctionData,
            timerToGetExpiringAuctionData,
            timerToNotifyApiAboutNewMessage,
            timerToDeleteShortestCar;

    /**
     * currentBid, currentAuctionFinishTime and currentAuctionStatus cache the last synced values
     * so unchanged polls skip the storage write; auctionFinishTime feeds the countdown;
     * messageStampInActiveTimer is the stamp being polled for.
     */
    private int
            currentBid,
            auctionFinishTime,
            currentAuctionFinishTime,
            currentAuctionStatus,
            messageStampInActiveTimer;

    /**
     * When true, getParamsFromApi sends nothing.
     */
    private boolean justRotatedScreen;

    //*********************************************************************
    // CONSTRUCTORS
    //*********************************************************************

    private MainLogicImpl(@NonNull final MainService mainService) {
        // Private, so instances come only from getInstance.
        this.mainService = mainService;
        absInetAgent = new AsyncHttpAgent(sessionData);
    }

    //*********************************************************************
    // OVERRIDES OF MainLogic
    //*********************************************************************

    @NonNull
    @Override
    public SessionData getSessionData() {
        return sessionData;
    }

    @Override
    public void setSessionData(@NonNull final SessionData sessionData) {
        this.sessionData = sessionData;
        // The agent keeps its own reference, so it must be updated whenever the session changes or
        // later requests use the old one.
        absInetAgent.setSessionData(this.sessionData);
    }

    @Override
    public @NonNull TreeSet<CarData> getRamCarDataTreeSetFromDB() {
        return storageAgent.getRamCarDataTreeSet();
    }

    @Override
    public @NonNull List<CarData> getCarDataListByVehicleIdArray(@NonNull final int[] idArray) {
        return storageAgent.getCarDataListByVehicleIdArray(idArray);
    }

    @Override
    public @Nullable CarData getCarDataByVehicleId(final int vehicleId) {
        return storageAgent.getCarDataByVehicleId(vehicleId);
    }

    @Nullable
    @Override
    public CarData getCarDataNextTo(final int currentId) {
        return storageAgent.getCarDataNextTo(currentId);
    }

    @Override
    public @NonNull List<UserMessage> getUserMessageList() {
        // Returns the live list rather than a copy, so the caller sees later adds and clears.
        return userMessageList;
    }

    @Override
    public int getApiCarTagsAmount() {
        return apiCarTagsAmount;
    }

    @Override
    public int getStreamId() {
        return streamId;
    }

    @Override
    public void setStreamId(final int streamId) {
        this.streamId = streamId;
    }

    @Override
    public int getSelectedVehicleId() {
        return selectedVehicleId;
    }

    @Override
    public void setSelectedVehicleId(final int selectedVehicleId) {
        this.selectedVehicleId = selectedVehicleId;
    }

    @Override
    public boolean streamingSessionIsOn() {
        return streamingSessionIsOn;
    }

    @Override
    public boolean shouldStreamAutoStart() {
        return streamShouldAutoStart;
    }

    @Override
    public void setStreamingSessionIsOn(final boolean streamingSessionIsOn) {
        this.streamingSessionIsOn = streamingSessionIsOn;
    }

    @Override
    public void setJustRotatedScreen(final boolean justRotatedScreen) {
        this.justRotatedScreen = justRotatedScreen;
    }

    //*********************************************************************
    // HANDLING CLIENTS
    //*********************************************************************

    @Override
    public void setInventoryClient(@NonNull final ScreenClient.Inventory inventory) {
        inventoryClient = inventory;
    }

    @Override
    public void setStreamingClient(@NonNull final ScreenClient.Streaming streaming) {
        streamingClient = streaming;
    }

    //*********************************************************************
    // TIMERS FOR INVENTORY ACTIVITY
    //*********************************************************************

    @Override
    public void runTimerToSyncAuctionData(final int auctionId) {
        // Stopping first guarantees at most one sync timer, even when the auction id changes.
        stopTimerToSyncAuctionData();
        // A daemon thread, so this Timer does not keep the JVM alive by itself.
        timerToSyncAuctionData = new Timer("TimerToSyncAuctionData", true);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The Timer thread only posts; syncAuctionData then runs on mainHandler's thread,
                // the same thread as the other state changes.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        syncAuctionData(auctionId);
                    }
                });
            }
        };
        // Initial delay 0 runs the first sync at once; later runs follow every 10,000 ms with
        // fixed delay.
        timerToSyncAuctionData.schedule(timerTask, 0, API_POLLING_DELAY_10);
    }

    @Override
    public void stopTimerToSyncAuctionData() {
        // Safe to call when nothing runs, which closeItself relies on.
        if (timerToSyncAuctionData == null) return;

        timerToSyncAuctionData.cancel();
        timerToSyncAuctionData = null;
    }

    //*********************************************************************
    // DEAL WITH PUSHES
    //*********************************************************************

    @Override
    public void takeNewDataFromPush(@Nullable final AuctionListInfo[] infoArray) {
        // A null payload changes nothing and triggers no refresh.
        if (infoArray == null) return;

        // Every vehicle is looked up before any record changes, so the update is all or nothing.
        final CarData[] openedCarDataArray = new CarData[infoArray.length];

        for (int i = 0; i < infoArray.length; i++) {
            openedCarDataArray[i] = storageAgent.getCarDataByVehicleId(infoArray[i].getVehicleId());

            // One vehicle that is not stored aborts the whole payload, and none of the found
            // records are changed.
            if (openedCarDataArray[i] == null) return;
        }

        // Copies the auction fields of entry i onto the stored record of the same vehicle, whose
        // index matches after the lookup loop.
        for (int i = 0; i < infoArray.length; i++) {
            openedCarDataArray[i].setETagVehicle(infoArray[i].getETagVehicle());
            openedCarDataArray[i].setAuctionStatus(infoArray[i].getAuctionStatus());
            openedCarDataArray[i].setAuctionFinishTime(infoArray[i].getAuctionFinishTime());
            openedCarDataArray[i].setStartingBid(infoArray[i].getStartingBid());
            openedCarDataArray[i].setCurrentBid(infoArray[i].getCurrentBid());
        }

        // Only after the save are the earliest finish time and the inventory view recomputed, so
        // both read the new values.
        storageAgent.saveNewDataArray(openedCarDataArray);
        actualizeTimeLeft();
        updateInventoryIfItExists();
    }

    @Override
    public void updateInventoryForNew(@NonNull final CarData carData) {
        if (inventoryClient != null) inventoryClient.updateCarDataItem(carData);
    }

    @Override
    public void sendFirebaseToken(@Nullable final String firebaseToken) {
        // With no token there is nothing to send.
        if (firebaseToken == null) return;

        // The agent setters return the agent, so the token is stored on it before the request is
        // made.
        absInetAgent.setFirebaseToken(firebaseToken)
                .apiSetFirebaseToken(new AbsInetStringResult("sendFirebaseToken") {
            @Override
            public void onDone(@NonNull final String result) {

            }

            @Override
            public void onFail(@NonNull final String message, final int httpStatusCode) {
                streamingClientFail(message, httpStatusCode);
            }
        });
    }

    //*********************************************************************
    // TIMERS FOR STREAMING ACTIVITY
    //*********************************************************************

    /*
        Posts countdown updates to the streaming client
     */
    private final @NonNull Runnable
            secondsRunnable = new Runnable() {
                // One shared runnable is posted each second instead of a new object per tick.
                @Override
                public void run() {
                    updateSeconds();
                }
            };

    private void runTimerForSeconds(final int finishTime) {
        // Stored before the timer starts, because updateSeconds reads this field on each tick.
        auctionFinishTime = finishTime;
        stopTimerForSeconds();
        // Without a streaming screen no countdown runs, but the finish time is still kept.
        if (streamingClient != null) {
            timerForSeconds = new Timer("TimerForSeconds", true);
            final TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    mainHandler.post(secondsRunnable);
                }
            };
            // Ticks every 1000 ms starting at once, so the screen shows the time left at once.
            timerForSeconds.schedule(timerTask, 0, 1000);
        }
    }

    @Override
    public void stopTimerForSeconds() {
        if (timerForSeconds != null) {
            timerForSeconds.cancel();
            timerForSeconds = null;
        }

        // Zeroing the cached finish time makes the next sync whose finish time is not zero count
        // as a change and rewrite the record.
        currentAuctionFinishTime = 0;
    }

    //*********************************************************************
    // TIMER TO DE-/PRIORITIZE CARS IN SOURCE LIST, INVENTORY ACTIVITY
    //*********************************************************************

    @Override
    public void runTimerToGetExpiringAuctionData(final int messageStamp) {
        // A second call for the stamp already being polled keeps the running timer rather than
        // restarting it.
        if (timerToGetExpiringAuctionData != null && messageStampInActiveTimer == messageStamp) return;

        // Set before stopping the old timer, as stop does not touch the stamp and the new timer
        // belongs to this stamp.
        messageStampInActiveTimer = messageStamp;
        stopTimerToGetExpiringAuctionData();
        timerToGetExpiringAuctionData = new Timer("TimerToGetExpiringAuctionData", true);
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getExpiringAuctionListFromApi(messageStamp);
                    }
                });
            }
        };
        // Polls every 10,000 ms from now until getExpiringAuctionListFromApi stops it after a
        // successful response.
        timerToGetExpiringAuctionData.schedule(timerTask, 0, API_POLLING_DELAY_10);
    }

    @Override
    public void stopTimerToGetExpiringAuctionData() {
        if (timerToGetExpiringAuctionData == null) return;

        timerToGetExpiringAuctionData.cancel();
        timerToGetExpiringAuctionData = null;
    }

    //*********************************************************************
    // TIMER TO NOTIFY API ABOUT RECEIVED PUSH, INVENTORY ACTIVITY
    //*********************************************************************

    private void runTimerToNotifyApiAboutReceivedMessage(final int messageStamp) {

        // The notice is repeated every 10 s until the API accepts it, and then onDone stops this
        // timer.
        stopTimerToNotifyApiAboutReceivedMessage();
        timerToNotifyApiAboutNewMessage = new Timer("TimerToNotifyApiAboutReceivedMessage", true);
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyApiAboutReceivedMessage(messageStamp);
                    }
                });
            }
        };
        timerToNotifyApiAboutNewMessage.schedule(timerTask, 0, API_POLLING_DELAY_10);
    }

    private void stopTimerToNotifyApiAboutReceivedMessage() {
        if (timerToNotifyApiAboutNewMessage == null) return;

        timerToNotifyApiAboutNewMessage.cancel();
        timerToNotifyApiAboutNewMessage = null;
    }

    //*********************************************************************
    // TIMER TO DELETE SHORTEST CAR FROM DB, INVENTORY ACTIVITY
    //*********************************************************************

    private void runTimerToDeleteShortestCar(final long millisLeft,
                                             final int shortestVehicleId) {
        // Only one removal is pending: each call replaces the earlier delay and vehicle.
        stopTimerToDeleteShortestCar();
        timerToDeleteShortestCar = new Timer("TimerToDeleteShortestCar", true);
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doRemovalFor(shortestVehicleId);
                    }
                });
            }
        };
        // A one-shot schedule; the task fires once after millisLeft milliseconds.
        timerToDeleteShortestCar.schedule(timerTask, millisLeft);
    }

    private void stopTimerToDeleteShortestCar() {
        if (timerToDeleteShortestCar == null) return;

        timerToDeleteShortestCar.cancel();
        timerToDeleteShortestCar = null;
    }

    private void doRemovalFor(final int shortestVehicleId) {
        // Only a successful removal refreshes the view, sets the next deadline and repolls;
        // otherwise nothing follows.
        if (storageAgent.removeOneCar(shortestVehicleId)) {
            updateInventoryIfItExists();
            actualizeTimeLeft();

            /*
                Restart polling for expiring auction data;
                the changed stamp bypasses the same-stamp check
             */
            if (inventoryClient != null)
                runTimerToGetExpiringAuctionData(messageStampInActiveTimer - 1);
        }
    }

    //*********************************************************************
    // timerToSyncAuctionData
    //*********************************************************************

    private void syncAuctionData(final int auctionId) {
        // Sets auction and stream ids on the shared agent before the request, so each poll carries
        // the current streamId.
        absInetAgent.setAuctionId(auctionId)
                .setStreamId(streamId)
                .apiSyncAuctionData(new AbsInetStringResult("apiSyncAuctionData") {
                    @Override
                    public void onDone(@NonNull final String result) {
                        // A body of two characters or fewer counts as no auction data, and the
                        // screen gets an end time of 0.
                        if (result.length() > 2) {
                            processSyncAuctionDataResponse(result);
                        } else {
                            if (streamingClient != null) streamingClient.updateAuctionEndTime(0);
                        }
                    }

                    @Override
                    public void onFail(@NonNull final String message, final int httpStatusCode) {
                        streamingClientFail(message, httpStatusCode);
                    }
                });
    }

    /**
     * Without a streaming screen the response is dropped, so the cached values and the stored
     * record stay as they were.
     */
    private void processSyncAuctionDataResponse(@NonNull final String json) {
        if (streamingClient == null) return;

        // Slots 0 to 3 of the parsed array hold bid, watchersCount, status and finishTime, in that
        // order.
        final int[] array = PSPU.parseAuctionDataResponse(json);
        final int bid             = array[0];
        final int watchersCount   = array[1];
        final int status          = array[2];
        final int finishTime      = array[3];

        // Runs on every poll, even when nothing changed, so the watcher count keeps updating.
        streamingClient.updateAuctionData(bid, watchersCount, status);

        // Any change in bid, finish time or status triggers a storage write and a countdown
        // restart; equal values do nothing more.
        if (currentBid != bid || currentAuctionFinishTime != finishTime || currentAuctionStatus != status) {
            final CarData carDataFromDB = storageAgent.getCarDataByVehicleId(selectedVehicleId);

            // The cached values are left as they were, so the next poll sees the change again and
            // retries once the record exists.
            if (carDataFromDB == null) return;

            carDataFromDB.setCurrentBid(bid);
            carDataFromDB.setAuctionFinishTime(finishTime);
            carDataFromDB.setAuctionStatus(status);
            storageAgent.saveNewDataArray(new CarData[]{carDataFromDB});
            // This clears currentAuctionFinishTime through stopTimerForSeconds, so the caches must
            // be set after this call.
            runTimerForSeconds(finishTime);

            // Set last, after runTimerForSeconds, so the new finish time is not zeroed again by
            // the timer restart.
            currentBid = bid;
            currentAuctionFinishTime = finishTime;
            currentAuctionStatus = status;
        }
    }

    /**
     * Called once per second on mainHandler's thread by the countdown timer.
     */
    private void updateSeconds() {
        // Finish time in seconds times 1000, minus server time, minus the time elapsed since the
        // config arrived. For example, 1000 s gives 1,000,000 ms; with a server time of 990,000
        // and 4,000 ms elapsed, 6,000 ms are left.
        final long millisLeft = (auctionFinishTime * 1000L
                - sessionData.getServerTime()
                - (System.currentTimeMillis() - sessionData.getMillisOfReceivingConfig()));

        // A result that is zero or negative is sent as is, since this method does not clamp it.
        if (streamingClient != null) streamingClient.updateAuctionEndTime(millisLeft);
    }

    //*********************************************************************
    // Inventory.TimerToGetExpiringAuctionData
    //*********************************************************************

    private void getExpiringAuctionListFromApi(final int messageStamp) {
        // No ids are set here; the agent sends whatever it already holds.
        absInetAgent.apiGetAuctionList(new AbsInetStringResult("getExpiringAuctionListFromApi") {
            @Override
            public void onDone(@NonNull final String result) {
                // Any first success ends polling, and -1 lets a later call with any real stamp
                // start a new timer.
                messageStampInActiveTimer = -1;
                stopTimerToGetExpiringAuctionData();
                // A body of two characters or fewer means no expiring auctions; the urgent dialog
                // is hidden only if storage has no urgent cars either.
                if (result.length() > 2) {
                    processExpiringAuctionList(result, messageStamp);
                } else if (inventoryClient != null && storageAgent.getUrgentCarDataList().isEmpty()) {
                    inventoryClient.hideUrgentCarsDialog();
                }
            }

            @Override
            public void onFail(@NonNull final String message, final int httpStatusCode) {
                // The timer keeps running after a failure, but the reset stamp lets a new call for
                // the same stamp restart it.
                messageStampInActiveTimer = -1;
                inventoryClientFail(message, httpStatusCode);
            }
        });
    }

    private void processExpiringAuctionList(@NonNull final String json,
                                            final int messageStamp) {

        // An empty result does nothing at all.
        final AuctionListInfo[] infoArray = PSPU.parseExpiringAuctionList(json);

        if (infoArray.length > 0) {
            // Only positive stamps come from a real message; the stamps built in doRemovalFor are
            // never positive once a poll has finished, so they send no notice.
            if (messageStamp > 0) runTimerToNotifyApiAboutReceivedMessage(messageStamp);

            // With an inventory screen open the cars are shown in a dialog; otherwise the service
            // shows a notification.
            if (inventoryClient != null) {

                final String title = sessionData.getListMessageTitle();
                final int[] idArray = new int[infoArray.length];
                for (int i = 0; i < infoArray.length; i++)
                    idArray[i] = infoArray[i].getVehicleId();

                // Only vehicles already in storage are returned, so the dialog is skipped when
                // none of them are stored.
                final List<CarData> carDataList = storageAgent.getCarDataListByVehicleIdArray(idArray);

                if (!carDataList.isEmpty()) {
                    inventoryClient.showDialogForUrgentCars(title, carDataList);
                }

            } else mainService.showNotification(infoArray);

            //Just updating car data in DB
            takeNewDataFromPush(infoArray);
        }
    }

    private void notifyApiAboutReceivedMessage(final int messageStamp) {
        // The token is read at each tick, so a token that appears later is picked up by the next
        // try.
        final String firebaseToken = FirebaseInstanceId.getInstance().getToken();
        // With no token yet, the timer is not stopped and the notice is retried 10 s later.
        if (firebaseToken == null) return;

        absInetAgent.setFirebaseToken(firebaseToken)
                .setMessageStamp(messageStamp)
                .apiSetMessageStatus(new AbsInetStringResult("notifyApiAboutReceivedMessage") {
                    @Override
                    public void onDone(@NonNull final String result) {
                        // Success is the only thing that ends the repeats; failures leave the
                        // timer running.
                        stopTimerToNotifyApiAboutReceivedMessage();
                    }

                    @Override
                    public void onFail(@NonNull final String message, final int httpStatusCode) {
                        streamingClientFail(message, httpStatusCode);
                    }
                });
    }

    private void actualizeTimeLeft() {
        // Slot 0 holds the earliest finish time in seconds and slot 1 its vehicle id.
        final int[] timePair = storageAgent.getMinTimeRemaining();
        final int finishTime = timePair[0];
        final int vehicleId  = timePair[1];

        // A vehicle id of Integer.MAX_VALUE or a finish time of 0 or less means there is nothing
        // to schedule.
        if (finishTime > 0 && vehicleId != Integer.MAX_VALUE) {
            long milliseconds = finishTime * 1000L
                    - sessionData.getServerTime()
                    - (System.currentTimeMillis() - sessionData.getMillisOfReceivingConfig());

            /*
                Remove the car when its auction ends and refresh
                the inventory selection 10 min before that.
             */
            if (milliseconds > 0) {
                // Replaces any earlier removal, so only the earliest finish time is tracked.
                runTimerToDeleteShortestCar(milliseconds, vehicleId);
                // For example, 6,000 ms left gives a delay of 6,000 - 600,000 = -594,000 ms; a
                // Handler treats a negative delay as 0, so the refresh runs at once.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (inventoryClient != null) inventoryClient.selectWithCurrentFilters();
                    }
                }, milliseconds - 10 * 60 * 1000);
            } else {
                // The auction has already ended; on success doRemovalFor calls back here, so cars
                // that have already expired are removed one after another until one is left in the
                // future.
                doRemovalFor(vehicleId);
            }
        }
    }

    //*********************************************************************
    // apiGetParams
    //*********************************************************************

    @Override
    public void getParamsFromApi() {

        // Nothing is requested while justRotatedScreen is true.
        if (justRotatedScreen) return;

        absInetAgent.setSessionData(sessionData).apiGetParams(new AbsInetStringResult("apiGetParams") {
            @Override
            public void onDone(@NonNull final String result) {
                processGetParamsFromApiResponse(result);
            }

            @Override
            public void onFail(@NonNull final String message, final int errorCode) {
                inventoryClientFail(message, errorCode);
            }
        });
    }

    private void processGetParamsFromApiResponse(@NonNull final String result) {
        // The current session is passed in; a null result means nothing was taken, and the old
        // session stays.
        final SessionData receivedSessionData = PSPU.parseConfigFromApi(result, sessionData);

        // A failed parse changes nothing: agent, screens and timers keep the old session.
        if (receivedSessionData == null) return;

        sessionData = receivedSessionData;
        absInetAgent.setSessionData(sessionData);

        // Both screens get the new session, because later timing and video sizes read it.
        if (inventoryClient != null) inventoryClient.updateSessionData(sessionData);
        if (streamingClient != null) streamingClient.updateSessionData(sessionData);

        // Server time and receive time feed the time-left formula, so the removal timer is
        // recomputed with them.
        actualizeTimeLeft();
    }

    //*********************************************************************
    // OTHER METHODS
    //*********************************************************************

    @Override
    public void closeItself() { //Clean memory here, runtime data
        // All timers stop first so no new task posts to the Handler after it is cleared below.
        stopTimerToGetExpiringAuctionData();
        stopTimerToSyncAuctionData();
        stopTimerForSeconds();
        stopTimerToNotifyApiAboutReceivedMessage();
        stopTimerToDeleteShortestCar();

        /*
            Drop every callback still pending on the main handler
         */
        mainHandler.removeCallbacksAndMessages(null);

        // The database closes only after timers and pending callbacks are gone, as they read and
        // write storage.
        storageAgent.closeDatabase();
        // The service is stopped from here, so callers need not stop it themselves.
        mainService.stopSelf();
        // The next service gets a new model.
        mainLogicSingleton = null;
    }

    @Override
    public void removeInventoryClient(@NonNull final ScreenClient.Inventory inventoryClient) {
        // Clears the field only when the same client is still registered, so a screen leaving late
        // cannot detach the screen that replaced it.
        if (this.inventoryClient != null && this.inventoryClient.equals(inventoryClient))
            MainLogicImpl.this.inventoryClient = null;
    }

    @Override
    public void unsubscribeFromPushes(final boolean unsubscribe) {
        // true sends 0 and false sends 1; both outcomes are ignored.
        absInetAgent.setSubscriptionStatus(unsubscribe ? 0 : 1)
                .apiSendSubscriptionStatus(new AbsInetStringResult("unsubscribeFromPushes") {
            @Override
            public void onDone(@NonNull final String result) {
            }

            @Override
            public void onFail(@NonNull final String message, final int httpStatusCode) {
            }
        });
    }

    @Override
    public void wipeDataEverywhere() {
        storageAgent.wipeDataEverywhere();
    }

    //*********************************************************************
    // apiReadETag
    //*********************************************************************

    @Override
    public void requestCarTagsFromApi() {
        // The response drives the whole inventory sync chain: tags, then diffs, then batch reads.
        absInetAgent.apiReadETag(new AbsInetStringResult("requestCarTagsFromApi") {
            @Override
            public void onDone(@NonNull final String result) {
                processCarTagResponse(result);
            }

            @Override
            public void onFail(@NonNull final String message, final int httpStatusCode) {
                inventoryClientFail(message, httpStatusCode);
            }
        });
    }

    private void processCarTagResponse(@NonNull final String json) {
        final Set<CarTag> carTagSet = PSPU.parseCarTagResponse(json);

        // Kept even when 0, so getApiCarTagsAmount shows that the API listed no cars.
        apiCarTagsAmount = carTagSet.size();

        if (apiCarTagsAmount > 0) {
            checkDataFromNetwork(carTagSet);
        } else {
            if (inventoryClient == null) return;

            // No tags means an empty inventory: the screen gets an empty array and true, while
            // stored cars stay in storage.
            inventoryClient.updateViewFor(new CarData[]{}, true);
        }
    }

    private void checkDataFromNetwork(@NonNull final Set<CarTag> apiCarTagSet) {
        // For example, stored {A, B, C} and API {B, C, D} first remove A, then fetch D if the
        // sizes agree.
        final Set<CarTag> ramCarTagSet = storageAgent.getRamCarTagSet();

        /*
            Check what cars should be deleted from DB and remove them
         */
        final Set<CarTag> carTagsToBeDeleted = defineDiffBetween(ramCarTagSet, apiCarTagSet);
        
        // Tags that the API no longer lists are dropped from both stores before the sizes are
        // compared.
        storageAgent.cleanBothStoragesForDiff(carTagsToBeDeleted);

        // Equal sizes are taken to mean every stored tag has its car data; if they differ,
        // everything is fetched again.
        final int ramCarDataSetSize = storageAgent.getRamCarDataSetSize();
        final int ramCarTagSetSize  = storageAgent.getRamCarTagSetSize();
        
        Set<CarTag> carTagsToBeAdded;

        /*
            Now define whether something is inconsistent and we need to refresh DB
         */
        if (ramCarDataSetSize != ramCarTagSetSize) {
            // Storage no longer matches, so it is emptied and every API tag is fetched again.
            storageAgent.wipeDataEverywhere();
            carTagsToBeAdded = apiCarTagSet;
        } else carTagsToBeAdded = defineDiffBetween(apiCarTagSet, ramCarTagSet);

        /*
            If there's no changes related to inventory, just update the view
         */
        if (carTagsToBeAdded.isEmpty()) updateInventoryIfItExists();
        else {

            /*
                Otherwise add new cars by the batches of 100
             */
            prepareBatchFor(carTagsToBeAdded);
        }
    }

    /**
     * Returns firstSet minus secondSet, using CarTag equality; for example {A, B, C} and {B, D}
     * give {A}.
     */
    private Set<CarTag> defineDiffBetween(@NonNull final Set<CarTag> firstSet,
                                          @NonNull final Set<CarTag> secondSet) {

        // Works on a new HashSet so neither argument is changed.
        final Set<CarTag> firstSetCopy = new HashSet<>();
        firstSetCopy.addAll(firstSet);
        firstSetCopy.removeAll(secondSet);
        return firstSetCopy;
    }

    private void updateInventoryIfItExists() {
        if (inventoryClient != null) inventoryClient.selectWithCurrentFilters();
    }

    private void prepareBatchFor(@NonNull final Set<CarTag> carTagsToBeAdded) {
        // Never empty here, because checkDataFromNetwork only calls this with a non-empty set.
        final int carTagsSize = carTagsToBeAdded.size();

        // Turns the set into an array so that slices can be copied by index.
        final CarTag[] carTagArray = carTagsToBeAdded.toArray(new CarTag[carTagsSize]);

        /*
            We need to do this, because if carTagArray size is less than 100,
            then the batch length must correspond to the array size
         */
        final int batchSize        = carTagsSize < DEFAULT_BATCH_SIZE ? carTagsSize : DEFAULT_BATCH_SIZE;
        // Precondition: the set is not empty, or batchSize is 0 and this divides by zero. For
        // example, 250 tags give batchSize 100, batchAmount 2 and remainderSize 50; 60 tags
        // give batchSize 60, batchAmount 1 and no remainder.
        final int batchAmount      = carTagsSize / batchSize;
        final int remainderSize    = carTagsSize - batchAmount * batchSize;

        // One buffer is reused for every full batch; this is fine because requestCarDataFromApiFor
        // reads the ids into a string before it returns.
        final CarTag[] batchTagArray = new CarTag[batchSize];

        // For 250 tags this sends slices 0 to 99 and 100 to 199, and the remainder step sends 200
        // to 249.
        for (int i = 0; i < batchAmount; i++) {
            System.arraycopy(carTagArray, i * batchSize, batchTagArray, 0, batchSize);
            requestCarDataFromApiFor(batchTagArray);
        }

        // Zero when the size is an exact multiple of 100, or when it is below 100 and a single
        // batch already holds every tag.
        if (remainderSize > 0) {
            System.arraycopy(carTagArray, batchAmount * batchSize, batchTagArray, 0, remainderSize);
            // Only the first remainderSize slots hold this batch, so the rest of the reused
            // buffer is trimmed off.
            requestCarDataFromApiFor(Arrays.copyOf(batchTagArray, remainderSize));
        }
    }

    //*********************************************************************
    // apiReadBatch
    //*********************************************************************

    private void requestCarDataFromApiFor(@NonNull final CarTag[] carTagArray) {

        // Needs at least one tag: with an empty array the last-id step below reads index -1 and
        // throws.
        final int[] vehicleIdArray = new int[carTagArray.length];
        for (int i = 0; i < carTagArray.length; i++) {
            vehicleIdArray[i] = carTagArray[i].getVehicleId();
        }

        final StringBuilder stringBuilder = new StringBuilder();
        // Every id but the last is followed by ", "; for example {7, 12, 40} gives "7, 12, 40" and
        // {5} gives "5".
        for (int i = 0; i < vehicleIdArray.length - 1; i++) {
            stringBuilder.append(vehicleIdArray[i]).append(", ");
        }

        // The ids are turned into a string here, so the caller may reuse carTagArray after this
        // returns.
        final String vehicleIds = stringBuilder.append(vehicleIdArray[vehicleIdArray.length - 1]).toString();

        // The id list is set on the shared agent right before the batch request.
        absInetAgent.setVehicleIds(vehicleIds)
                .apiReadBatch(new AbsInetStringResult("requestCarDataFromApiFor") {
                    @Override
                    public void onDone(@NonNull final String response) {
                        processCarDataResponse(response);
                    }

                    @Override
                    public void onFail(@NonNull final String message, final int httpStatusCode) {
                        inventoryClientFail(message, httpStatusCode);
                    }
                });
    }

    private void processCarDataResponse(@NonNull final String json) {
        // With no inventory screen it returns here; with one, the user is told and the same body
        // is still parsed below.
        if (json.contains("error_code")) {
            final int messageId = U.getMessageIdByMessage(json);
            if (inventoryClient == null) return;
            inventoryClient.informUser(messageId, Toast.LENGTH_LONG);
        }

        // Only a non-empty parse is saved and followed by a new deadline and a view refresh.
        final CarData[] carDataArray = PSPU.parseCarDataResponse(json);
        if (carDataArray.length > 0) {
            storageAgent.saveNewDataArray(carDataArray);

            actualizeTimeLeft();
            updateInventoryIfItExists();
        }
    }

    /*
        Shows the api error to the inventory client and logs it out
     */
    private void inventoryClientFail(@NonNull final String message,
                                     final int httpStatusCode) {

        // Without an inventory screen the error is not shown and no logout happens.
        if (inventoryClient == null) return;

        // A status of Integer.MIN_VALUE takes the message-text path, and any other value takes the
        // status-code path.
        if (httpStatusCode == Integer.MIN_VALUE) {
            int messageId = U.getMessageIdByMessage(message);
            inventoryClient.informUser(messageId, Toast.LENGTH_LONG);
        } else {
            int messageId = U.getMessageIdByErrorCode(httpStatusCode);
            inventoryClient.informUser(messageId, Toast.LENGTH_LONG);
        }

        // Every reported error ends with a logout, passing false.
        inventoryClient.logOut(false);
    }

    //*********************************************************************
    // STREAMING RELATED METHODS
    //*********************************************************************

    // Streaming api errors are ignored
    private void streamingClientFail(@NonNull final String message,
                                     final int httpStatusCode) {
    }

    //*********************************************************************
    // SETTING & GETTING STREAM DATA
    //*********************************************************************

    /*
        Get free channel for streaming
     */
    @Override
    public void getFreeChannelFor(final int vehicleId) {

        // Stored before the request so that setParamsToApi and the status calls use the same
        // vehicle.
        selectedVehicleId = vehicleId;

        absInetAgent.setVehicleId(selectedVehicleId).setStreamId(streamId)
                .apiGetFreeChannel(new AbsInetStringResult("getFreeChannelFor") {
                    @Override
                    public void onDone(@NonNull final String result) {
                        processApiGetStreamIdResponse(result);
                    }

                    @Override
                    public void onFail(@NonNull final String message, final int httpStatusCode) {
                        streamingClientFail(message, httpStatusCode);
                    }
                });
    }

    private void processApiGetStreamIdResponse(@NonNull final String json) {
        if (streamingClient == null) return;

        // Slot 0 is the free stream id and slot 1 a pause flag, where 1 means paused.
        final int[]   freeChannelArray = PSPU.parseGetFreeChannelResponse(json);
        final int     freeStreamId     = freeChannelArray[0];
        final int     isOnPauseInt     = freeChannelArray[1];

        // The same channel reported as paused is relaunched at once and does not send params
        // again; for example, streamId 2 and the response [2, 1] launch at once.
        if (freeStreamId == streamId && isOnPauseInt == 1) {
            streamingClient.launchStream(sessionData.getVideoWidth(), sessionData.getVideoHeight());
        } else {

            if (freeStreamId == C.WRONG_STREAM_ID) {
                streamingClient.onFreeChannelAbsent();
            } else if (freeStreamId >= 0 && freeStreamId <= 3) {
                // For example, the response [1, 0] makes 1 the stream id, shows it, and sends
                // params before launch; ids outside 0 to 3 that are not C.WRONG_STREAM_ID are
                // ignored.
                streamId = freeStreamId;
                streamingClient.showStreamId(streamId);
                setParamsToApi();
            }
        }
    }

    private void setParamsToApi() {
        // Without a streaming screen no params are sent and no launch follows.
        if (streamingClient == null) return;

        // The sales name is shown before the request; the launch waits for the API to accept the
        // params.
        streamingClient.showSalesName(sessionData.getSalesName());

        absInetAgent.setVehicleId(selectedVehicleId).setStreamId(streamId)
                .apiSetParams(new AbsInetStringResult("apiSetParams") {
                    @Override
                    public void onDone(@NonNull final String result) {
                        streamingClient.launchStream(sessionData.getVideoWidth(), sessionData.getVideoHeight());
                    }

                    @Override
                    public void onFail(@NonNull final String message, final int httpStatusCode) {
                        streamingClientFail(message, httpStatusCode);
                    }
                });
    }

    @Override
    public void setStreamShouldAutoStart(final boolean streamShouldAutoStart) {
        this.streamShouldAutoStart = streamShouldAutoStart;
    }

    @Override
    public void setStreamStatus(int status) {
        // Differs from setStreamStatusSinc only in the false passed last; failures are ignored.
        absInetAgent.setVehicleId(selectedVehicleId).setStreamId(streamId).setStreamStatus(status)
                .apiSetStreamStatus(new AbsInetStringResult("setStreamStatus") {
            @Override
            public void onDone(@NonNull final String result) {
                PSPU.parseUpdatedStreamStatus(result);
            }

            @Override
            public void onFail(@NonNull final String message, final int httpStatusCode) {
            }
        }, false);
    }

    @Override
    public void setStreamStatusSinc(int status) {
        // Same request as setStreamStatus but passes true as the last argument.
        absInetAgent.setVehicleId(selectedVehicleId).setStreamId(streamId).setStreamStatus(status)
                .apiSetStreamStatus(new AbsInetStringResult("setStreamStatus") {
                    @Override
                    public void onDone(@NonNull final String result) {
                        PSPU.parseUpdatedStreamStatus(result);
                    }

                    @Override
                    public void onFail(@NonNull final String message, final int httpStatusCode) {
                    }
                }, true);
    }

    @Override
    public void addMessageToCommentsList(@NonNull final UserMessage userMessage) {
        // Each change to the list is pushed to the screen right away.
        userMessageList.add(userMessage);
        updateMessagesListOnScreen();
    }

    @Override
    public void clearCommentsList() {
        // Clears the shared list in place, so holders of the getter's reference see it empty too.
        userMessageList.clear();
        updateMessagesListOnScreen();
    }

    private void updateMessagesListOnScreen() {
        // Hands over the list itself, not a copy.
        if (streamingClient != null) streamingClient.updateCommentsList(userMessageList);
    }

    //*********************************************************************
    // CONSTRUCTOR PROVIDER
    //*********************************************************************

    public static @NonNull MainLogic getInstance(@NonNull final MainService mainService) {
        // Reads the volatile field once, so the fast path costs a single volatile read.
        MainLogic localInstance = mainLogicSingleton;

        if (localInstance == null) {
            // Locks on the interface class, so all callers of getInstance share one lock.
            synchronized (MainLogic.class) {
                // Read again under the lock, because another thread may have created the instance
                // since the first check.
                localInstance = mainLogicSingleton;

                if (localInstance == null) {
                    // Once an instance exists, a later mainService argument is ignored until
                    // closeItself clears the field.
                    mainLogicSingleton = localInstance = new MainLogicImpl(mainService);
                }
            }
        }

        // The local copy is returned, not a second read of the field, which closeItself may have
        // cleared in between.
        return localInstance;
    }
}
