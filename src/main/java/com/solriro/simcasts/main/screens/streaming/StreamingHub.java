/*
 * Declares the three contracts of the streaming screen. UiLink is what the controller drives on
 * the views, LogicLink is what the activity calls on the controller, and SystemLink is what the
 * controller needs from the activity, such as finishing it and persisting the microphone, flash
 * and agent choices. StreamingLogic implements LogicLink, receives a SystemLink and a UiLink in
 * its constructor, and then registers itself through setLogicLink.
 */
package com.solriro.simcasts.main.screens.streaming;

import android.content.Context;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.entities.SessionData;
import com.solriro.simcasts.entities.UserMessage;
import com.solriro.simcasts.main.data_hub.MainLogic;

import java.util.List;

interface StreamingHub {

    interface UiLink {

        void prepareAllViewsAndListeners();

        @NonNull
        SurfaceView getSvStreamxloo();

        @NonNull
        TextureView getCameraView();

        @NonNull
        Context getContext();

        void setLogicLink(@NonNull StreamingLogic streamingLogic);

        void onSessionDataUpdated(@NonNull SessionData sessionData);
        void setStreamButtonAndBottomStripImage(boolean isStreamLaunched);
        /**
         * StreamingLogic passes true while preparing a stream, and false once the stream launches
         * or when no free channel is found.
         */
        void setBusy(boolean hide);
        /**
         * The id is a string resource; StreamingLogic passes Toast.LENGTH_* constants as the
         * duration.
         */
        void informUser(int messageResId, int duration);
        void showSalesName(@NonNull String salesName);
        void showStreamId(int streamId);
        void showBitrate(long bitrate);
        void setMicAndFlashButtonsEnabled(boolean enabled);
        void setStreamAndNextButtonsEnabled(boolean enabled);
        /**
         * setBusyState in StreamingLogic always sets this to the inverse of the busy state.
         */
        void setNextCarButtonReadyState(boolean isButtonReady);
        void updateCommentsList(@NonNull List<UserMessage> userMsgs);
        void clearCommentsList();

        void updateAuctionFinishTime(long timeToFinish);
        void updateAuctionData(int currentBid, int watchersCount, int auctionStatus);

        void setMicMutedViewImage(boolean isMuted);
        void setFlashOffViewImage(boolean isFlashOff);
        void setPriceFormat(@Nullable String priceFormat);
        void setTextViewsFor(@NonNull CarData carData);
    }

    interface LogicLink {

        void connectModel(@NonNull MainLogic model);
        void onModelDisconnected();
        void onInetStateSwitched(boolean onOff, boolean isFast);
        void cancelStreamAutoStart();
        @NonNull List<UserMessage> getUserMessageList();
        /**
         * True pauses the stream and keeps the model's stream id; false finishes it, stops the
         * model timers and clears the stream id.
         */
        void stopStream(boolean isOnPause);

        void stopAllStreamingTimers();

        void stopAuctionFinishTimer();
        void toggleStream();
        /**
         * True moves to the vehicle after the currently selected one before preparing.
         */
        void startStream(boolean isNextCarNeeded);

        /**
         * StreamingLogic forwards the argument to startStream as its next-vehicle flag.
         */
        void askModelToPrepareStreaming(boolean chooseCarAndProceed);
        void goToTheNext();
        void toggleMic();
        void toggleFlash();
        void focusCamera();
        boolean isStreamLaunched();
        boolean isMicMuted();
        boolean isFlashOff();
        int getSelectedVehicleId();
        @Nullable SessionData getSessionData();
        int getStreamId();
    }

    interface SystemLink {
        void finishItself();
        /**
         * Index 0 means microphone muted and index 1 means flash off; the array may be the
         * activity's live array.
         */
        @NonNull boolean[] getMicAndFlashOffState();
        boolean getUseYaseaFlag();
        void setUseYaseaFromNowOnConstantly(boolean isUseYasea);
        void setMicMutedState(boolean isMuted);
        void setFlashOffState(boolean isFlashOff);
    }
}
