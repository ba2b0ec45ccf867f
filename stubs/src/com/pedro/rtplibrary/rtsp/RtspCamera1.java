/*
 * Stand-in for the RTSP library's camera streamer, written from this app's calls (StrAgentYasea):
 * camera, microphone and media server in one plain object. It keeps the stream's state (prepared
 * audio and video, preview, streaming, audio muted) and reports the connection through
 * ConnectCheckerRtsp: startStream accepts an rtsp://host[:port]/path address and reports success,
 * or reports failure with the reason; stopStream reports the disconnect. Reports are posted to the
 * main thread, after the call that caused them has returned, as a streamer reports from its own
 * connection thread.
 */
package com.pedro.rtplibrary.rtsp;

import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import com.pedro.rtsp.utils.ConnectCheckerRtsp;

import java.net.URI;
import java.net.URISyntaxException;

public class RtspCamera1 {
    private final ConnectCheckerRtsp connectChecker;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean audioPrepared;
    /** Cleared by disableVideo: the next stream needs prepareVideo again. */
    private boolean videoPrepared;
    private boolean onPreview;
    private boolean streaming;
    private boolean audioMuted;
    /** Counts started streams, so that a report for a stream stopped since is dropped. */
    private int streamCount;

    /** The camera picture is shown on the given view while streaming. */
    public RtspCamera1(TextureView textureView, ConnectCheckerRtsp connectChecker) {
        this.connectChecker = connectChecker;
    }

    /** Sets up the microphone: bitrate in bits per second, sample rate in Hz. */
    public boolean prepareAudio(int bitrate, int sampleRate, boolean isStereo, boolean echoCanceler,
                                boolean noiseSuppressor) {
        audioPrepared = bitrate > 0 && sampleRate > 0;
        return audioPrepared;
    }

    /** Sets up the camera: size in pixels, frames per second, bitrate in bits per second, and a
     * rotation of 0, 90, 180 or 270 degrees. */
    public boolean prepareVideo(int width, int height, int fps, int bitrate, boolean hardwareRotation,
                                int rotation) {
        videoPrepared = width > 0 && height > 0 && fps > 0 && bitrate > 0 && rotation % 90 == 0
                && rotation >= 0 && rotation < 360;
        return videoPrepared;
    }

    /** Starts the camera preview if it is not on, and connects to the server at the url; audio and
     * video must have been prepared. */
    public void startStream(String url) {
        if (streaming) {
            return;
        }
        streaming = true;
        onPreview = true;
        final int stream = ++streamCount;
        final String problem = audioPrepared && videoPrepared ? findUrlProblem(url)
                : "Audio and video are not prepared";
        mainHandler.post(() -> {
            if (!streaming || stream != streamCount) {
                return;
            }
            if (problem == null) {
                connectChecker.onConnectionSuccessRtsp();
            } else {
                connectChecker.onConnectionFailedRtsp(problem);
            }
        });
    }

    public void stopStream() {
        if (!streaming) {
            return;
        }
        streaming = false;
        mainHandler.post(connectChecker::onDisconnectRtsp);
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void stopPreview() {
        onPreview = false;
    }

    public void disableVideo() {
        videoPrepared = false;
    }

    public void enableAudio() {
        audioMuted = false;
    }

    public void disableAudio() {
        audioMuted = true;
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    /** Null for a usable rtsp://host[:port]/path address, else why it is not one. */
    private static String findUrlProblem(String url) {
        if (url == null) {
            return "No server address";
        }
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return "Malformed server address " + url + ": " + e.getReason();
        }
        if (!"rtsp".equalsIgnoreCase(uri.getScheme())) {
            return "Not an rtsp:// address: " + url;
        }
        if (uri.getHost() == null) {
            return "No valid host and port in " + url;
        }
        String path = uri.getPath();
        if (path == null || path.length() <= 1) {
            return "No stream path in " + url;
        }
        return null;
    }
}
