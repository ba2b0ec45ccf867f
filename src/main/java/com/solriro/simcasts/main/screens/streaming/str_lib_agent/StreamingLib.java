/*
 * Common controls for a streaming backend: starting on a path, stopping, mic, camera focus and
 * flash, plus state queries.
 */
package com.solriro.simcasts.main.screens.streaming.str_lib_agent;

import androidx.annotation.NonNull;

public interface StreamingLib {
     void startStreamForPath(@NonNull String streamingPath);
     void stopStream();
     void toggleMic();
     void focusCamera();
     void toggleFlash();
     boolean isStreaming();
     boolean isMicMuted();
     boolean isFlashOff();
}
