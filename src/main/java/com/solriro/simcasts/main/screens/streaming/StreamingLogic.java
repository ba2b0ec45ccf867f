/*
 * Controls the streaming screen. It reacts to the activity and buttons through LogicLink, to
 * stream-agent events through StrAgentCallback, and to model pushes through
 * ScreenClient.Streaming, and it forwards results to the UiLink views and the SystemLink activity.
 * The MainLogic model arrives later through connectModel, so requests made before it arrives
 * (starting a stream, preparing a car) are stored in flags and replayed there. Starting a stream
 * selects the car, marks the screen busy, asks the model for a free channel and starts auction
 * syncing. A later launchStream call creates the StrAgentYasea agent, and its launch callback
 * restores the microphone and flash settings and clears the busy state.
 */
package com.solriro.simcasts.main.screens.streaming;

import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solriro.simcasts.R;
import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.entities.SessionData;
import com.solriro.simcasts.entities.UserMessage;
import com.solriro.simcasts.main.data_hub.MainLogic;
import com.solriro.simcasts.main.screens.streaming.str_lib_agent.StrAgentCallback;
import com.solriro.simcasts.main.screens.streaming.str_lib_agent.StrAgentYasea;
import com.solriro.simcasts.main.screens.streaming.str_lib_agent.StreamingLib;
import com.solriro.simcasts.main.service.ScreenClient;
import com.solriro.simcasts.utils.C;
import com.solriro.simcasts.utils.U;

import java.util.LinkedList;
import java.util.List;

class StreamingLogic implements StreamingHub.LogicLink, StrAgentCallback, ScreenClient.Streaming {

    private static final String CN = "StreamingLogic";

    @NonNull
    private StreamingHub.UiLink uiLink;
    @NonNull
    private StreamingHub.SystemLink systemLink;
    /**
     * Filled from the model in connectModel and startStream; null means no matching vehicle was
     * found.
     */
    @Nullable
    private CarData currentCarData;
    @Nullable
    private MainLogic mainLogic;
    /**
     * Null until the first launchStream. While it is null, the toggles do nothing and isMicMuted
     * and isFlashOff report true.
     */
    @Nullable
    private StreamingLib streamingLib;

    // Flags
    private boolean chooseCarDataAndProceed;
    /**
     * Set when preparation ran before any car was known; connectModel replays and clears it.
     */
    private boolean prepareStreamForChosenCar;
    /**
     * Records the mode of the last stopStream call. connectModel reads it to keep the comments
     * after a pause.
     */
    private boolean isOnPause;
    /**
     * While true, the launch callback stores unmuted and flash-off states instead of reapplying
     * the saved ones.
     */
    private boolean isFirstLaunch = true;

    /**
     * Starts as the intent's vehicle id and then follows each prepared car, so "next" is always
     * relative to the last prepared car.
     */
    private int selectedVehicleId;
    /**
     * Holds the argument of a startStream call that was deferred for lack of a model; connectModel
     * replays it while chooseCarDataAndProceed is set.
     */
    private boolean isNextCarNeeded;

    StreamingLogic(@NonNull StreamingHub.SystemLink systemLink, @NonNull StreamingHub.UiLink uiLink,
                   int selectedVehicleId) {
        this.systemLink = systemLink;
        this.uiLink = uiLink;
        this.selectedVehicleId = selectedVehicleId;

        this.uiLink.setLogicLink(this);
        this.uiLink.prepareAllViewsAndListeners();
    }

    @Override
    @NonNull
    public List<UserMessage> getUserMessageList() {
        if (mainLogic != null) return mainLogic.getUserMessageList();
        // With no model, a fresh empty list is returned so callers never receive null.
        return new LinkedList<>();
    }

    @Override
    @Nullable
    public SessionData getSessionData() {
        if (mainLogic != null) return mainLogic.getSessionData();
        return null;
    }

    @Override
    public boolean isStreamLaunched() {
        return streamingLib != null && streamingLib.isStreaming();
    }

    @Override
    public boolean isMicMuted() {
        // With no agent, the microphone counts as muted.
        return streamingLib == null || streamingLib.isMicMuted();
    }

    @Override
    public boolean isFlashOff() {
        return streamingLib == null || streamingLib.isFlashOff();
    }

    @Override
    public int getSelectedVehicleId() {
        if (mainLogic != null) return mainLogic.getSelectedVehicleId();
        // No model is bound.
        return C.WRONG_SELECTED_VEHICLE_ID;
    }

    @Override
    public int getStreamId() {
        if (mainLogic != null) return mainLogic.getStreamId();
        return C.WRONG_STREAM_ID;
    }

    @Override
    public void connectModel(@NonNull MainLogic model) {
        // Registers this controller as the model's streaming client so the model's pushes reach
        // the callbacks below.
        model.setStreamingClient(this);
        uiLink.setPriceFormat(model.getSessionData().getPriceFormat());
        // Looks up the car by selectedVehicleId, which is either the intent's id or the id of the
        // last prepared car.
        currentCarData = model.getCarDataByVehicleId(selectedVehicleId);
        this.mainLogic = model;

        // With no vehicle data, the user is told and the activity is asked to finish.
        if (currentCarData == null) {
            uiLink.informUser(R.string.noVehicleDataAvailable, Toast.LENGTH_LONG);
            systemLink.finishItself();
        }

        if (prepareStreamForChosenCar) {
            prepareStreamForChosenCar();
            prepareStreamForChosenCar = false;
        }

        // Replays a startStream that was deferred before the model connected. For example, onStart
        // calls askModelToPrepareStreaming(false) before binding completes, which leaves this flag
        // set, and the intent's car is then prepared here.
        if (chooseCarDataAndProceed){
            startStream(isNextCarNeeded);
            chooseCarDataAndProceed = false;
        }

        // After an auto-start or a pause, the model's comments are shown and isFirstLaunch is
        // cleared so the launch callback reapplies the saved microphone and flash states;
        // otherwise the model's comment list is cleared for a fresh session.
        if (model.shouldStreamAutoStart() || isOnPause) {
            uiLink.updateCommentsList(model.getUserMessageList());
            isFirstLaunch = false;
        } else {
            model.clearCommentsList();
        }
    }

    @Override
    public void onModelDisconnected() {

    }

    @Override
    public void cancelStreamAutoStart() {
        if (mainLogic != null) mainLogic.setStreamShouldAutoStart(false);
    }

    @Override
    public void askModelToPrepareStreaming(boolean isNextVehicleNeeded) {
        // The flag is set first and cleared only if startStream runs now; with no model,
        // connectModel picks it up later.
        chooseCarDataAndProceed = true;
        if (mainLogic != null){
            startStream(isNextVehicleNeeded);
            chooseCarDataAndProceed = false;
        }
    }

    @Override
    public void startStream(boolean isNextVehicleNeeded){

        // The network-speed check comes first, so a slow connection defers nothing and disables
        // the microphone and flash buttons.
        if (!U.isInetFast(uiLink.getContext())) {
            uiLink.informUser(R.string.fastInetOff, Toast.LENGTH_LONG);
            uiLink.setMicAndFlashButtonsEnabled(false);
            return;
        }

        // Stores the request for connectModel to replay once the model is bound.
        if (mainLogic == null) {
            chooseCarDataAndProceed = true;
            isNextCarNeeded = isNextVehicleNeeded;
            return;
        }

        if (isNextVehicleNeeded) {
            // Looks up the car after the last prepared one; null means there is no next car in the
            // list.
            currentCarData = mainLogic.getCarDataNextTo(selectedVehicleId);
            if (currentCarData == null){
                onVehicleAbsent();
            } else {
                // Stops the model's seconds timer (the same one stopAuctionFinishTimer stops) for
                // the previous car before preparing the new one.
                mainLogic.stopTimerForSeconds();
                prepareStreamForChosenCar();
            }
        } else {
            if (currentCarData == null){
                onVehicleAbsent();
            }else {
                prepareStreamForChosenCar();
            }
        }
    }

    private void onVehicleAbsent(){
        uiLink.informUser(R.string.noNextVehicleInList, Toast.LENGTH_LONG);
        systemLink.finishItself();
    }

    @Override
    public void stopStream(boolean isOnPause) {

        // The mode is stored even when there is no agent, so isOnPause and connectModel still see
        // it.
        this.isOnPause = isOnPause;
        if (streamingLib != null) {
            // The buttons are disabled while the agent stops; stream and next are re-enabled
            // afterwards, but the microphone and flash buttons stay disabled until the next launch
            // callback.
            uiLink.setStreamAndNextButtonsEnabled(false);
            uiLink.setMicAndFlashButtonsEnabled(false);
            streamingLib.stopStream();
            uiLink.setStreamAndNextButtonsEnabled(true);
        }
        uiLink.setStreamButtonAndBottomStripImage(false);

        // A pause, such as one from toggleStream, leaves the model's timers running; finishing
        // stops them.
        if (!isOnPause && mainLogic != null) {
            mainLogic.stopTimerToSyncAuctionData();
            mainLogic.stopTimerForSeconds();
        }

        if (mainLogic != null) {
            // Paused or finished here; agent callbacks send active (launched) and broken.
            mainLogic.setStreamStatus(isOnPause ? C.STREAM_STATUS_PAUSED : C.STREAM_STATUS_FINISHED);
            if (!isOnPause) {
                // Only a finish clears the model's stream id; a pause keeps it, so a resumed
                // stream builds the same path.
                mainLogic.setStreamId(C.WRONG_STREAM_ID);
            }
        }
    }

    @Override
    public void toggleStream() {
        // Toggling off pauses rather than finishes; toggling on prepares the current car again.
        if (isStreamLaunched()) stopStream(true);
        else startStream(false);
    }

    @Override
    public void goToTheNext() {
        // Finishes the current stream and then prepares the next car; for example, with selected
        // vehicle 5 the car comes from getCarDataNextTo(5).
        stopStream(false);
        startStream(true);
        uiLink.clearCommentsList();
    }

    @Override
    public void toggleMic() {
        if (streamingLib != null) {
            streamingLib.toggleMic();
            // Reads the agent's state after toggling, so the icon and the preferences reflect the
            // actual result.
            updateMicState(streamingLib.isMicMuted());
        }
    }

    @Override
    public void toggleFlash(){
        if (streamingLib != null) streamingLib.toggleFlash();
    }

    @Override
    public void focusCamera() {
        if (streamingLib != null) streamingLib.focusCamera();
    }

    @Override
    public void stopAuctionFinishTimer() {
        if (mainLogic != null) mainLogic.stopTimerForSeconds();
    }

    @Override
    public void stopAllStreamingTimers() {
        if (mainLogic != null) {
            mainLogic.stopTimerToSyncAuctionData();
            mainLogic.stopTimerForSeconds();
        }
    }

    @Override
    public void onInetStateSwitched(boolean onOff, boolean isFast) {
        if (onOff) uiLink.informUser((isFast) ? R.string.fastInetOn : R.string.inetOn, Toast.LENGTH_LONG);
        else uiLink.informUser((isFast) ? R.string.fastInetOff : R.string.inetOff, Toast.LENGTH_LONG);
    }

    @Override
    public void updateCommentsList(@NonNull List<UserMessage> userMsgs) {
        uiLink.updateCommentsList(userMsgs);
    }

    @Override
    public void dismissDialog() {
        uiLink.setBusy(false);
    }

    @Override
    public void updateBitrate(long bitrate) {
        uiLink.showBitrate(bitrate);
    }

    @Override
    public void updateAppStateForLaunchedStream() {
        // Saved and actual states are compared, then toggled where they differ and persisted where
        // they match. For example, if the saved state is muted but the agent reports unmuted,
        // toggleMic mutes it and updateMicState stores true.
        if (!isFirstLaunch) {
            boolean isMicMutedFromSettings = systemLink.getMicAndFlashOffState()[0];
            boolean isFlashOffFromSettings = systemLink.getMicAndFlashOffState()[1];

            if (isMicMutedFromSettings != isMicMuted()) {
                toggleMic();
            } else {
                systemLink.setMicMutedState(isMicMuted());
            }

            if (isFlashOffFromSettings != isFlashOff()) {
                toggleFlash();
            } else {
                systemLink.setFlashOffState(isFlashOff());
            }
        } else {
            // On the first launch the agent's own state is not consulted; unmuted and flash off
            // are stored.
            systemLink.setMicMutedState(false);
            systemLink.setFlashOffState(true);
        }

        uiLink.setMicAndFlashButtonsEnabled(true);
        uiLink.setStreamAndNextButtonsEnabled(true);
        uiLink.setStreamButtonAndBottomStripImage(true);
        // Clears the busy overlay and marks the next-car button ready again.
        setBusyState(false);
        isFirstLaunch = false;
    }

    @Override
    public void updateMicState(boolean isMuted) {
        uiLink.setMicMutedViewImage(isMuted);
        systemLink.setMicMutedState(isMuted);
    }

    @Override
    public void updateFlashState(boolean isFlashOff) {
        uiLink.setFlashOffViewImage(isFlashOff);
        systemLink.setFlashOffState(isFlashOff);
    }

    @Override
    public void updateStreamAgentStatusInApi(boolean isLaunched) {
        if (mainLogic != null) mainLogic.setStreamStatus((isLaunched) ? C.STREAM_STATUS_ACTIVE : C.STREAM_STATUS_BROKEN);
    }

    @Override
    public void updateStreamAgentStatusInApiSync(boolean isLaunched) {
        if (mainLogic != null) mainLogic.setStreamStatusSinc((isLaunched) ? C.STREAM_STATUS_ACTIVE : C.STREAM_STATUS_BROKEN);
    }

    @Override
    public boolean isOnPause() {
        return isOnPause;
    }

    @Override
    public void informUser(int stringResId, int messageDuration) {
        uiLink.informUser(stringResId, messageDuration);
    }

    @Override
    public void launchStream(int videoWidth, int videoHeight) {
        // The video width and height are ignored; every launch switches to the Yasea agent.
        changeStreamingAgent();
    }

    @Override
    public void changeStreamingAgent(){
        // The Yasea choice is persisted before the agent is created.
        systemLink.setUseYaseaFromNowOnConstantly(true);
        // Any previous agent is stopped before it is replaced.
        if (streamingLib != null) streamingLib.stopStream();
        uiLink.getCameraView().setVisibility(View.VISIBLE);
        streamingLib = new StrAgentYasea(this, uiLink.getCameraView());

        // Without a model or a car, the agent is created but no stream starts.
        if (mainLogic != null && currentCarData != null) {
            streamingLib.startStreamForPath(createStreamPath(currentCarData.getVehicleId(),
                    mainLogic.getStreamId()));
        }
    }

    @NonNull
    private String createStreamPath(int vehicleId, int streamId){
        // Appends the vehicle and stream ids to the room resource string; vehicle 12 with stream
        // 34 gives the room string followed by "12_34".
        return uiLink.getContext().getString(R.string.wowzaRoom) + vehicleId + "_" + streamId;
    }

    @Override
    public void showStreamId(int streamId) {
        uiLink.showStreamId(streamId);
    }

    @Override
    public void showSalesName(@NonNull String salesName) {
        uiLink.showSalesName(salesName);
    }

    @Override
    public void updateAuctionData(int currentBid, int watchersCount, int auctionStatus) {
        uiLink.updateAuctionData(currentBid, watchersCount, auctionStatus);
    }

    @Override
    public void updateSessionData(@NonNull SessionData sessionData) {
        uiLink.onSessionDataUpdated(sessionData);
    }

    @Override
    public void updateAuctionEndTime(long millisLeft) {
        uiLink.updateAuctionFinishTime(millisLeft);
    }

    @Override
    public void onFreeChannelAbsent() {
        uiLink.informUser(R.string.noFreeChannel, Toast.LENGTH_LONG);
        // Clears the busy state set by prepareStreamForChosenCar, since no launch callback will
        // follow.
        uiLink.setBusy(false);
    }

    // Private
    private void prepareStreamForChosenCar(){

        // No car is known yet, so the flag lets connectModel retry the preparation.
        if (currentCarData == null) {
            prepareStreamForChosenCar = true;
            return;
        }

        uiLink.setTextViewsFor(currentCarData);
        setBusyState(true);
        // From here on, selectedVehicleId and the model's selection follow the prepared car.
        selectedVehicleId = currentCarData.getVehicleId();
        int auctionId = currentCarData.getAuctionId();

        if (mainLogic != null) {
            mainLogic.setSelectedVehicleId(selectedVehicleId);
            // The busy state set above is cleared by updateAppStateForLaunchedStream,
            // onFreeChannelAbsent or dismissDialog.
            mainLogic.getFreeChannelFor(selectedVehicleId);
            mainLogic.runTimerToSyncAuctionData(auctionId);
        }
    }

    private void setBusyState(boolean isBusy){
        uiLink.setNextCarButtonReadyState(!isBusy);
        uiLink.setBusy(isBusy);
    }
}
