/*
 * Callbacks that a streaming agent uses to reach its host: closing a dialog, reporting launch
 * status (synchronously or not), bitrate, mic and flash state, and switching agents.
 */
package com.solriro.simcasts.main.screens.streaming.str_lib_agent;

public interface StrAgentCallback {

    void dismissDialog();
    void updateAppStateForLaunchedStream();
    boolean isOnPause();
    void updateStreamAgentStatusInApiSync(boolean isLaunched);
    void updateStreamAgentStatusInApi(boolean isLaunched);
    void changeStreamingAgent();
    void updateBitrate(long bitrate);
    void updateMicState(boolean isMuted);
    void updateFlashState(boolean isFlashOff);
}
