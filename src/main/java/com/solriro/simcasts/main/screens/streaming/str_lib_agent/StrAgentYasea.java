/*
 * Streams the camera over RTSP with RtspCamera1 and also receives that library's connection
 * events. startStreamForPath prepares audio and video and then starts the stream. The connection
 * callbacks report success to the StrAgentCallback and, on failure, stop the stream on the UI
 * thread. Flash and focus are not supported here: toggleFlash and focusCamera do nothing, and
 * isFlashOff reports false.
 */
package com.solriro.simcasts.main.screens.streaming.str_lib_agent;

import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.solriro.simcasts.R;
import com.pedro.rtplibrary.rtsp.RtspCamera1;
import com.pedro.rtsp.utils.ConnectCheckerRtsp;

import timber.log.Timber;

public class StrAgentYasea implements ConnectCheckerRtsp, StreamingLib {
    private static final String CN = "StrAgentYasea";
    private static final String RTSP = "rtsp://";

    @NonNull
    private final StrAgentCallback strAgentCallback;
    private View view;
    private RtspCamera1 rtspCamera1;

    public StrAgentYasea(@NonNull StrAgentCallback strAgentCallback, @NonNull TextureView cameraView) {
        this.strAgentCallback = strAgentCallback;
        view = cameraView;
        rtspCamera1 = new RtspCamera1(cameraView, this);
    }

    public void startStreamForPath(@NonNull  String streamingPath) {
        String url = RTSP + view.getContext().getString(R.string.wowzaIP) + streamingPath;
        if(!rtspCamera1.isStreaming()){
            // Audio is 128 kbps at 48 kHz with stereo, echo cancelling and noise suppression;
            // video is 640x480 at 30 fps and 400 kbps with no rotation. Because of the
            // short-circuit, video is not prepared when audio preparation fails, and either
            // failure shows a toast instead of starting.
            if (rtspCamera1.prepareAudio(128 * 1000, 48000, true, true, true)
                    && rtspCamera1.prepareVideo(640,480,30,400_000,false,0)){
                rtspCamera1.startStream(url);
                // Audio is enabled after the start so that a new stream begins unmuted.
                rtspCamera1.enableAudio();
            }else{
                Toast.makeText(view.getContext(), "Starting Stream is Failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void stopStream() {
        try{
            // Only a running stream is torn down, and any exception is logged rather than thrown,
            // so callers can stop at any time.
            if (rtspCamera1.isStreaming()) {
                rtspCamera1.stopStream();
                rtspCamera1.stopPreview();
                rtspCamera1.disableVideo();
                rtspCamera1.disableAudio();
            }
        }catch (Exception e){
            Timber.e(e);
        }

    }

    public void toggleMic() {
        // Toggling while not streaming has no effect.
        if (rtspCamera1.isStreaming()) {
            if(rtspCamera1.isAudioMuted()){
                rtspCamera1.enableAudio();
            }else{
                rtspCamera1.disableAudio();
            }
        }
    }

    @Override
    public boolean isFlashOff() {
        return false;
    }

    @Override
    public boolean isStreaming() {
        return rtspCamera1.isStreaming();
    }

    @Override
    public boolean isMicMuted() {
        return rtspCamera1.isAudioMuted();
    }

    @Override
    public void focusCamera() {

    }

    @Override
    public void toggleFlash() {

    }

    @Override
    public void onConnectionSuccessRtsp() {
        // While the screen is paused, the launched status is reported synchronously, before the
        // app state is updated.
        if(strAgentCallback.isOnPause()) strAgentCallback.updateStreamAgentStatusInApiSync(true);
        strAgentCallback.updateAppStateForLaunchedStream();

        // Posting to the view runs the toast on the UI thread, whatever thread delivers the
        // callback.
        view.post(() -> Toast.makeText(view.getContext(), "Connection success", Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onConnectionFailedRtsp(String s) {
        // Stopping also runs on the UI thread, after the toast is shown.
        view.post(() -> {
            Toast.makeText(view.getContext(), "Connection failed: " + s, Toast.LENGTH_SHORT).show();
            stopStream();
        });
    }

    @Override
    public void onDisconnectRtsp() {
    }

    @Override
    public void onAuthErrorRtsp() {
    }

    @Override
    public void onAuthSuccessRtsp() {
    }
}
