/*
 * Declares callback contracts that screens implement. Streaming receives session data, the comment
 * list, a launch request with video size, auction time left, bid, watcher and status values, user
 * messages by string resource id, the stream id, the sales name and a no-free-channel signal.
 * Inventory receives session data, user messages, logout, urgent-car dialogs, car item and list
 * updates, and re-filtering.
 */
package com.solriro.simcasts.main.service;

import androidx.annotation.NonNull;

import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.entities.SessionData;
import com.solriro.simcasts.entities.UserMessage;

import java.util.List;

public interface ScreenClient {

    interface Streaming {
        void updateSessionData(@NonNull SessionData sessionData);
        void updateCommentsList(@NonNull List<UserMessage> commentsList);
        void launchStream(int videoWidth, int videoHeight);
        void updateAuctionEndTime(long millisLeft);
        void updateAuctionData(int currentBid, int watchersCount, int auctionStatus);
        void informUser(int stringResId, int duration);
        void showStreamId(int streamId);
        void showSalesName(@NonNull String salesName);
        void onFreeChannelAbsent();
    }

    interface Inventory {
        void updateSessionData(@NonNull SessionData sessionData);
        void informUser(int resIdStringUser, int length);
        void logOut(boolean wipeOutUserData);
        void showDialogForUrgentCars(@NonNull String dialogTitle, @NonNull List<CarData> urgentCarDataList);
        void updateCarDataItem(@NonNull CarData carDataItem);
        void selectWithCurrentFilters();
        void hideUrgentCarsDialog();
        void updateViewFor(@NonNull CarData[] carDataArray, boolean allCarsAreLoaded);

    }

}
