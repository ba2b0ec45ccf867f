/*
 * Stand-in for the RTSP library's connection listener, written from this app's calls
 * (StrAgentYasea implements it): the connection events RtspCamera1 reports, on the main thread.
 */
package com.pedro.rtsp.utils;

public interface ConnectCheckerRtsp {
    void onConnectionSuccessRtsp();

    void onConnectionFailedRtsp(String reason);

    void onDisconnectRtsp();

    void onAuthErrorRtsp();

    void onAuthSuccessRtsp();
}
