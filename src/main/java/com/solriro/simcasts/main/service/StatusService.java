/*
 * Reports a stream as broken to the API in the background. Each start reads the session data,
 * vehicle id and stream id from the intent, sends them with STREAM_STATUS_BROKEN through
 * AsyncHttpAgent, and stops when the request finishes.
 */
package com.solriro.simcasts.main.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.solriro.simcasts.entities.SessionData;
import com.solriro.simcasts.main.internet_agent.AbsInetStringResult;
import com.solriro.simcasts.main.internet_agent.AsyncHttpAgent;
import com.solriro.simcasts.utils.C;
import com.solriro.simcasts.utils.U;

public class StatusService extends Service {
    private final static String CN = "StatusService";

    public StatusService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        U.printLogFor(intent);

        SessionData sessionData = (SessionData) intent.getSerializableExtra("SessionData");
        // Missing ids fall back to the C.WRONG_ constants, and the request is still sent with
        // them.
        int vehicleId = intent.getIntExtra("selected vehicle id", C.WRONG_SELECTED_VEHICLE_ID);
        int streamId = intent.getIntExtra("stream id", C.WRONG_STREAM_ID);

        AsyncHttpAgent asyncHttpAgent = new AsyncHttpAgent(sessionData);
        asyncHttpAgent
                .setVehicleId(vehicleId)
                .setStreamId(streamId)
                .setStreamStatus(C.STREAM_STATUS_BROKEN)
                .apiSetStreamStatus(new AbsInetStringResult("setStreamStatus") {

            // Stops after both success and failure, so each start makes one report attempt. With
            // the start id, the service keeps running while a later start's request is pending.
            @Override
            public void onDone(@NonNull String response) {
                stopSelf(startId);
            }

            @Override
            public void onFail(@NonNull String response, int statusCode) {
                stopSelf(startId);
            }
        }, true);

        // If the process is killed, the system does not restart the service, so that start's
        // report is not retried.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service works only through startService.
        return null;
    }
}
