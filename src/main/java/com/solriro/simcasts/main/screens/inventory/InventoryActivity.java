/*
 * Hosts the inventory list screen and acts as the system side for InventoryLogic. onCreate builds
 * the InventoryUi and the logic, then restores saved car data and filters. onStart binds
 * MainService and registers the shared connectivity receiver, and onStop undoes both. Once the
 * service connects, its model is handed to the logic, which then decides whether to reload
 * everything. Streaming runs for a result, and permission and network outcomes become user
 * messages, while logout and exit clear login preferences and stop the service.
 */
package com.solriro.simcasts.main.screens.inventory;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.solriro.simcasts.R;
import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.entities.FiltersState;
import com.solriro.simcasts.main.data_hub.MainLogic;
import com.solriro.simcasts.main.receiver.NetworkStateReceiver;
import com.solriro.simcasts.main.screens.login.LoginActivity;
import com.solriro.simcasts.main.screens.streaming.StreamingActivity;
import com.solriro.simcasts.main.service.MainService;
import com.solriro.simcasts.utils.C;
import com.solriro.simcasts.utils.U;

/**
 * Contract of this Activity with all its components is an interaction through 2 interfaces:
 * app-logic ---contains---> LogicLink -&---> SystemLink ---implements---> app-system
 * actual hierarchy is app-system -&---> UiLink ---> ui-components
 */
public class InventoryActivity extends AppCompatActivity
        implements InventoryHub.SystemLink, NetworkStateReceiver.ComponentLink {

    /**
     * Keys for the instance-state bundle written in onSaveInstanceState.
     */
    private static final String CAR_DATA_ARRAY = "stored CarDataArray";
    private static final String LAST_STREAMED_VEHICLE_ID = "last streamed vehicleId";
    private static final String SCREEN_IS_ROTATED = "screen is rotated = configuration changed";
    private static final String ON_USER_LEAVE_HINT = "user pressed Home button or task-menu button";
    private static final String CURRENT_FILTERS_STATE = "current filters' state";

    private static final String CN = "InventoryActivity";
    private static final int STREAMING_REQUEST_CODE = 1234;

    /**
     * screenIsRotated marks a restart that counts as a configuration change, and userLeftHint is
     * set when the user leaves through Home or recents. streamSessionState is passed to the logic
     * on each service connection and is cleared when streaming returns without needing a restore.
     */
    private boolean screenIsRotated, userLeftHint, streamSessionState;

    @NonNull
    private final NetworkStateReceiver networkStateReceiver = NetworkStateReceiver.getNSRSingleton();
    /**
     * Created in onCreate, so every later lifecycle callback depends on onCreate having run first.
     */
    private InventoryHub.LogicLink logicLink;

    /**
     * Keeps the first broadcast after creation quiet when the network is up; a lost connection is
     * reported even on the first check.
     */
    private boolean isFirstInetCheck = true;

    @NonNull
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            //ensure that the connected binder is of the proper type
            MainLogic mainLogic = ((MainService.LocalBinder) iBinder).getModel();

            //model connection should be performed before updating selectedVehicleId
            logicLink.connectModel(mainLogic);
            // The selected vehicle id comes from the service-side model, not from the saved
            // bundle.
            logicLink.updateSelectedVehicleId(mainLogic.getSelectedVehicleId());
            logicLink.setStreamingSessionState(streamSessionState);

            // This overrides the choice made in onCreate. The full reload now depends only on
            // screenIsRotated, so restored cars survive only when the restart counted as a
            // rotation. The model is told about the rotation as well.
            logicLink.setNeedToReloadAllData(!screenIsRotated);
            mainLogic.setJustRotatedScreen(screenIsRotated);
            mainLogic.getParamsFromApi();

            // Called after all the settings above, so the logic already has the model, the vehicle
            // id and the reload decision when it acts.
            logicLink.askToReloadAllData();

            Bundle bundle = getIntent().getExtras();
            // A non-zero key_stamp_intent extra starts the expiring-auction timer with that value,
            // while a missing or zero extra skips it. The activity intent does not change, so the
            // timer starts again on every connection after onStop has stopped it.
            if (bundle != null && bundle.getInt("key_stamp_intent", 0) != 0) {
                mainLogic.runTimerToGetExpiringAuctionData(bundle.getInt("key_stamp_intent", 0));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    @Override
    protected void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);

        U.printLogFor(getIntent());
        setContentView(R.layout.activity_inventory);

        if (savedBundle != null) {
            screenIsRotated = savedBundle.getBoolean(SCREEN_IS_ROTATED, false);
            // Decides whether this restart counts as a rotation. A saved true is kept. Otherwise
            // the restart counts as a rotation unless the user had left before it. For example, a
            // restore after pressing Home has ON_USER_LEAVE_HINT true, so screenIsRotated becomes
            // false and a full reload follows. userLeftHint is then reset for the new instance. A
            // launch with no saved bundle keeps both flags false.
            if (!screenIsRotated) {
                userLeftHint = savedBundle.getBoolean(ON_USER_LEAVE_HINT);
                screenIsRotated = !userLeftHint;
                userLeftHint = false;
            }
        }

        InventoryHub.UiLink uiLink = new InventoryUi(findViewById(R.id.inventoryRootView));
        // The logic gets this activity as its SystemLink, along with the new UI and the rotation
        // flag worked out above.
        if (logicLink == null) logicLink = new InventoryLogic(this, uiLink, screenIsRotated);

        if (savedBundle != null) {
            Parcelable[] carDataToSet = savedBundle.getParcelableArray(CAR_DATA_ARRAY);
            //if these CarData exist, they should be set in 2 places = logic and UI
            if (carDataToSet != null) {
                // Restored cars cancel the initial reload. The entries are copied one by one
                // because the bundle returns a Parcelable[], which cannot be cast to CarData[] as
                // a whole.
                logicLink.setNeedToReloadAllData(false);
                CarData[] filteredCarDataArray = new CarData[carDataToSet.length];
                for (int i = 0; i < carDataToSet.length; i++) {
                    filteredCarDataArray[i] = (CarData) (carDataToSet[i]);
                }
                logicLink.setFilteredCarDataArray(filteredCarDataArray);

                // Filters are restored only together with car data; a missing entry leaves the
                // logic's current filters unchanged.
                FiltersState filtersState = (FiltersState) savedBundle.getSerializable(CURRENT_FILTERS_STATE);
                if (filtersState != null) logicLink.setFiltersState(filtersState);

                // The UI gets the same array, so the list and the logic agree before the service
                // connects.
                uiLink.updateViewFor(filteredCarDataArray);
            } else logicLink.setNeedToReloadAllData(true);
        } else logicLink.setNeedToReloadAllData(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        U.printLogFor(getIntent());

        // Released by unbindService in onStop, so each start and stop pair binds and unbinds once.
        bindService(new Intent(this, MainService.class),
                serviceConnection, BIND_IMPORTANT);
        // Taken again on every start, so a screen that closed above this one no longer gets the
        // changes.
        networkStateReceiver.setComponentLink(this);
        // A sticky CONNECTIVITY_ACTION intent, if one exists, is delivered right after
        // registering; isFirstInetCheck keeps that first "connected" result quiet.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Clears all of this app's notifications each time the screen starts.
        if (notificationManager != null) notificationManager.cancelAll();
    }

    @Override
    protected void onPostCreate(Bundle savedBundle) {
        super.onPostCreate(savedBundle);
        logicLink.onPostCreate(); //called after onCreate()
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the vehicle id, both restart flags, the logic's current car data and the filters.
        // The next onCreate uses these to tell a rotation from a return after leaving, and to
        // refill the list without a reload.
        outState.putInt(LAST_STREAMED_VEHICLE_ID, logicLink.getSelectedVehicleId());
        outState.putBoolean(SCREEN_IS_ROTATED, screenIsRotated);
        outState.putBoolean(ON_USER_LEAVE_HINT, userLeftHint);
        outState.putParcelableArray(CAR_DATA_ARRAY, logicLink.getCarDataArray());
        outState.putSerializable(CURRENT_FILTERS_STATE, logicLink.getFiltersState());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The timer is stopped and the model detached before unbinding, so the logic stops using
        // the model before the connection goes. The receiver is unregistered to match onStart.
        logicLink.stopTimerToGetExpiringAuctionData();
        logicLink.onModelDisconnected();
        unbindService(serviceConnection);
        unregisterReceiver(networkStateReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the streaming request is handled, and resultCode and data are ignored. The cast
        // assumes logicLink is the InventoryLogic built in onCreate. Clearing the flag makes the
        // next service connection pass false.
        if (requestCode == STREAMING_REQUEST_CODE) {
            if (logicLink.hasToRestoreStream()) {
                ((InventoryLogic) logicLink).checkIfPermissionsAreNeeded(); //to request permissions
            } else {
                streamSessionState = false; //if streaming session has been cancelled
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Set before the logic is notified, so a later onSaveInstanceState records the rotation;
        // changes delivered here do not recreate the activity.
        screenIsRotated = true;
        super.onConfigurationChanged(newConfig);
        logicLink.onConfigurationChanged(newConfig);
    }

    /**
     * On a full grant the logic's permission check runs again instead of acting directly.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request for all permissions must return exactly three results, all granted. Any
        // denial, or an empty result from a cancelled request, shows the rationale.
        if (requestCode == C.ALL_PERMISSIONS_REQUEST
                && grantResults.length == 3
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED
                && grantResults[2] == PackageManager.PERMISSION_GRANTED)
            ((InventoryLogic) logicLink).checkIfPermissionsAreNeeded();
        else logicLink.informUser(R.string.absentPermissionRationaleForInventory, Toast.LENGTH_LONG);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Stored by onSaveInstanceState, so the next onCreate treats that restart as a return, not
        // a rotation, and reloads all data.
        userLeftHint = true;
        logicLink.onUserLeftScreen();
    }

    @Override
    public void onBackPressed() {
        // The default back handling is never called, so this screen closes only through the
        // dialog's action.
        logicLink.showDialogForAction(R.id.actionExit); //ask user to log out
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inventory, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A selection is consumed when the logic handles its id; otherwise the default handling
        // runs.
        return logicLink.showDialogForAction(item.getItemId())
                || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean isInetEnabled() {
        return U.isInetEnabled(this);
    }

    @Override
    public void launchStreaming() {
        // The current vehicle id goes to StreamingActivity, and the outcome returns to
        // onActivityResult under STREAMING_REQUEST_CODE.
        int selectedVehicleId = logicLink.getSelectedVehicleId();
        startActivityForResult(new Intent(this, StreamingActivity.class)
                .putExtra("selected vehicleId", selectedVehicleId), STREAMING_REQUEST_CODE);
        logicLink.setStreamingSessionState(true); //to restore its UI
    }

    @Override
    public void logOut(boolean wipeOutUserData) {
        // Clears the selected vehicle and the rotation flag, then turns off both login preference
        // flags before LoginActivity starts. wipeOutUserData picks which of the two boolean extra
        // keys is set to true.
        logicLink.setSelectedVehicleId(C.WRONG_SELECTED_VEHICLE_ID);
        logicLink.setJustRotatedScreen(false);
        getSharedPreferences("com.solriro.simcasts.PREFERENCES.LOGIN", MODE_PRIVATE)
                .edit()
                .putBoolean("automatic login enabled", false)
                .putBoolean("remember the user or not", false)
                .apply();

        startActivity(new Intent(this, LoginActivity.class)
                .putExtra(wipeOutUserData ? "kill all user data !!!111" : "clear password", true));
        finishItself();
    }

    @Override
    public void preventFromLoginActivityOnStart() {
        // Only writes a flag into the shared login preferences; it starts and finishes nothing.
        getSharedPreferences("com.solriro.simcasts.PREFERENCES.LOGIN", MODE_PRIVATE)
                .edit()
                .putBoolean("kill the LoginActivity's instance", true)
                .apply();
    }

    @Override
    public void finishItself() {
        // MainService stays alive while this activity is still bound to it; the unbind in onStop
        // lets it end.
        logicLink.setJustRotatedScreen(false);
        stopService(new Intent(this, MainService.class));
        finish();
    }

    @Override
    public void onInetStateChanged(boolean isInetEnabled, boolean isInetFast) {
        // Examples: the first broadcast with the network up shows nothing, and any later one shows
        // inetOn or fastInetOn. With the network down, inetOff or fastInetOff is always shown.
        // isInetFast only picks which message variant appears.
        if (!isInetEnabled)
            logicLink.informUser(isInetFast ? R.string.fastInetOff : R.string.inetOff, Toast.LENGTH_LONG);
        else if (!isFirstInetCheck)
            logicLink.informUser(isInetFast ? R.string.fastInetOn : R.string.inetOn, Toast.LENGTH_LONG);
        isFirstInetCheck = false;
    }
}
