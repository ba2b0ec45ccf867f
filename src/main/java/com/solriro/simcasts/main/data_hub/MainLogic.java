/*
 * Declares the operations of the main data hub: attaching and removing the streaming and inventory
 * screen clients, looking up cars by vehicle id, starting and stopping the sync, expiring-auction
 * and per-second timers, stream state, API requests, the session and comment lists, and teardown.
 * Only the contract is here, and its nullability annotations are the rules that callers and
 * implementations must keep.
 */
package com.solriro.simcasts.main.data_hub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solriro.simcasts.entities.AuctionListInfo;
import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.entities.SessionData;
import com.solriro.simcasts.entities.UserMessage;
import com.solriro.simcasts.main.service.ScreenClient;

import java.util.List;
import java.util.TreeSet;

public interface MainLogic {
    void removeInventoryClient(@NonNull ScreenClient.Inventory inventoryClient);

    int getApiCarTagsAmount();
    /**
     * May return null, so callers check the result before using it.
     */
    @Nullable
    CarData getCarDataByVehicleId(int vehicleId);

    @Nullable
    CarData getCarDataNextTo(int vehicleId);

    void updateInventoryForNew(@NonNull CarData carData);

    /**
     * Must accept null as well as an array.
     */
    void takeNewDataFromPush(@Nullable AuctionListInfo[] auctionList);

    void stopTimerToGetExpiringAuctionData();
    void stopTimerToSyncAuctionData();

    void stopTimerForSeconds();
    /**
     * Each run method here is matched by a stop method above it.
     */
    void runTimerToSyncAuctionData(int auctionId);
    void runTimerToGetExpiringAuctionData(int messageStamp);

    void unsubscribeFromPushes(boolean unsubscribe);

    void setStreamingClient(@NonNull ScreenClient.Streaming client);
    void setInventoryClient(@NonNull ScreenClient.Inventory client);

    void setJustRotatedScreen(boolean justRotatedScreen);

    int getSelectedVehicleId();
    void setSelectedVehicleId(int selectedVehicleId);

    void setStreamingSessionIsOn(boolean isOn);
    boolean streamingSessionIsOn();

    int getStreamId();
    void setStreamId(int newStreamId);
    void setStreamStatus(int streamStatus);
    void setStreamStatusSinc(int streamStatus);
    void setStreamShouldAutoStart(boolean shouldAutoStart);
    boolean shouldStreamAutoStart();

    void requestCarTagsFromApi();
    void getFreeChannelFor(int vehicleId);
    void getParamsFromApi();

    void setSessionData(@NonNull SessionData sessionData);
    /**
     * Declared non-null, so an implementation needs a SessionData in place before this is read.
     */
    @NonNull
    SessionData getSessionData();
    @NonNull
    TreeSet<CarData> getRamCarDataTreeSetFromDB();

    void sendFirebaseToken(@Nullable String firebaseTokenString);

    @NonNull
    List<CarData> getCarDataListByVehicleIdArray(int[] vehicleIds);

    @NonNull
    List<UserMessage> getUserMessageList();
    void addMessageToCommentsList(@NonNull UserMessage userMessage);
    void clearCommentsList();

    void closeItself();
    void wipeDataEverywhere();
}
