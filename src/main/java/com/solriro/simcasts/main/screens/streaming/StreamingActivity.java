/*
 * Hosts the streaming screen. It builds the view wrapper and the StreamingLogic controller, binds
 * to MainService so the controller receives the MainLogic model, and listens for connectivity
 * broadcasts while started. onStart registers the network receiver, binds the service and asks the
 * controller to prepare streaming. onStop stops the timers and the stream, snapshots the session
 * data, vehicle id and stream id, and unbinds, so that onDestroy can hand those three values to
 * StatusService. The activity also acts as the controller's SystemLink: it keeps microphone and
 * flash states in a two-slot array, mirrored to a private preferences file together with the Yasea
 * agent flag.
 */
package com.solriro.simcasts.main.screens.streaming;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.solriro.simcasts.R;
import com.solriro.simcasts.entities.SessionData;
import com.solriro.simcasts.main.data_hub.MainLogic;
import com.solriro.simcasts.main.receiver.NetworkStateReceiver;
import com.solriro.simcasts.main.service.MainService;
import com.solriro.simcasts.main.service.StatusService;
import com.solriro.simcasts.utils.U;

public class StreamingActivity extends AppCompatActivity implements StreamingHub.SystemLink,
        NetworkStateReceiver.ComponentLink {

    private static final String CN = "StreamingActivity";
    /**
     * Preferences key for the agent choice. getUseYaseaFlag reads it,
     * setUseYaseaFromNowOnConstantly writes it, and it reads as false when absent.
     */
    private static final String FLAG_YASEA = "Yasea";

    /**
     * Assigned in onCreate rather than at declaration, so every later lifecycle callback depends
     * on onCreate having run first.
     */
    @NonNull
    private StreamingHub.LogicLink logicLink;
    @NonNull
    private final NetworkStateReceiver networkStateReceiver = NetworkStateReceiver.getNSRSingleton();

    // Flags
    private boolean isFirstInetCheck = true;
    /**
     * Set in onBackPressed and cleared in onResume. onStop passes its negation to stopStream, so
     * leaving with back finishes the stream, while any other stop only pauses it.
     */
    private boolean userPressedBack;

    /**
     * The three fields below are captured in onStop before unbinding and sent in onDestroy.
     * sessionData stays null if no model ever connected.
     */
    @Nullable
    private SessionData sessionData;
    /**
     * Slot 0 means microphone muted and slot 1 means flash off. They start unmuted with the flash
     * off until onServiceConnected loads the saved values.
     */
    @NonNull
    private boolean[] micAndFlashOffState = new boolean[]{false, true};
    private int selectedVehicleId;
    private int streamId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streaming);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        StreamingUi ui = new StreamingUi(findViewById(R.id.streamingRootView), this);
        // A missing extra yields vehicle id 0.
        int vehicleId = getIntent().getIntExtra("selected vehicleId", 0);
        logicLink = new StreamingLogic(this, ui, vehicleId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent serviceIntent = new Intent(StreamingActivity.this, MainService.class);
        // The model arrives asynchronously in onServiceConnected, so controller calls made before
        // that must cope with having no model.
        bindService(serviceIntent, serviceConnection, BIND_IMPORTANT);
        networkStateReceiver.setComponentLink(this);
        // The receiver's first callback after each registration is the first check again.
        isFirstInetCheck = true;
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // If no model is connected yet, the controller records this request, and connectModel
        // replays it for the current vehicle.
        logicLink.askModelToPrepareStreaming(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        userPressedBack = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both model timers are stopped here because stopStream stops them only when finishing,
        // not when pausing.
        logicLink.stopAllStreamingTimers();
        logicLink.stopStream(!userPressedBack);
        unregisterReceiver(networkStateReceiver);

        // Keep the data to hand it over to StatusService in onDestroy()
        sessionData = logicLink.getSessionData();
        selectedVehicleId = logicLink.getSelectedVehicleId();
        streamId = logicLink.getStreamId();
        // Unbinding happens last so the snapshot above is still read through the bound model.
        unbindService(serviceConnection);
    }

    @Override
    protected void onDestroy() {
        Intent statusServiceIntent = new Intent(StreamingActivity.this, StatusService.class)
                .putExtra("SessionData", sessionData)
                .putExtra("selected vehicle id", selectedVehicleId)
                .putExtra("stream id", streamId);
        // Hands the snapshot taken in onStop to StatusService before the activity is torn down.
        startService(statusServiceIntent);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        U.printLogFor(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onRestart() {        // After onStop() only !!!
        U.printLogFor(getIntent());
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        userPressedBack = true;
        // Back returns RESULT_OK, while finishItself returns RESULT_CANCELED, so the caller can
        // tell a user exit from a forced one.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    @NonNull
    public boolean[] getMicAndFlashOffState() {
        // Returns the live array, not a copy, so the controller sees later changes made by the
        // setters below.
        return micAndFlashOffState;
    }

    @Override
    public boolean getUseYaseaFlag() {
        SharedPreferences prefs = getSharedPreferences("com.solriro.simcasts.PREFERENCES.STREAM",
                MODE_PRIVATE);
        return prefs.getBoolean(FLAG_YASEA, false);
    }

    @Override
    public void setUseYaseaFromNowOnConstantly(boolean isUseYasea) {
        SharedPreferences prefs = getSharedPreferences("com.solriro.simcasts.PREFERENCES.STREAM",
                MODE_PRIVATE);
        prefs.edit().putBoolean(FLAG_YASEA, isUseYasea).apply();
    }

    @Override
    public void setMicMutedState(boolean isMuted) {
        // The in-memory slot is updated before the value is persisted; the stored boolean is true
        // when muted.
        micAndFlashOffState[0] = isMuted;
        SharedPreferences prefs = getSharedPreferences("com.solriro.simcasts.PREFERENCES.STREAM",
                MODE_PRIVATE);
        prefs.edit().putBoolean("either microphone is ON or OFF", isMuted).apply();
    }

    @Override
    public void setFlashOffState(boolean isFlashOff) {
        micAndFlashOffState[1] = isFlashOff;
        SharedPreferences prefs = getSharedPreferences("com.solriro.simcasts.PREFERENCES.STREAM",
                MODE_PRIVATE);
        prefs.edit().putBoolean("either flash is ON or OFF", isFlashOff).apply();
    }

    @Override
    public void finishItself() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @NonNull
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is MainService's LocalBinder, which requires an
            // in-process binding.
            MainService.LocalBinder binder = (MainService.LocalBinder) service;
            MainLogic model = binder.getModel();
            // connectModel may immediately start preparing the stream that onStart asked for.
            logicLink.connectModel(model);

            // Auto-start is cancelled only after connectModel, so connectModel still sees the
            // model's auto-start flag when deciding whether to keep the existing comments.
            logicLink.cancelStreamAutoStart();
            SharedPreferences prefs = getSharedPreferences("com.solriro.simcasts.PREFERENCES.STREAM",
                    MODE_PRIVATE);
            // Saved states replace the array values; the defaults used here match the initial
            // values (unmuted, flash off).
            micAndFlashOffState[0] = prefs.getBoolean("either microphone is ON or OFF", false);
            micAndFlashOffState[1] = prefs.getBoolean("either flash is ON or OFF", true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logicLink.onModelDisconnected();
        }
    };

    /**
     * Losing the connection is always reported and finishes a running stream. A restored
     * connection is reported only when it is not the first callback after registering in onStart,
     * so being online at start produces no message.
     */
    @Override
    public void onInetStateChanged(boolean isInetOn, boolean isFast) {
        if (!isInetOn) {
            logicLink.onInetStateSwitched(false, isFast);
            if (logicLink.isStreamLaunched()) logicLink.stopStream(false);
        } else {
            if (!isFirstInetCheck) logicLink.onInetStateSwitched(true, isFast);
        }
        isFirstInetCheck = false;
    }
}
