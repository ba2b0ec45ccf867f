/*
 * Connects the inventory screen's UI link and system link to a shared MainLogic model, and keeps
 * the screen's filter state and filtered car list. The constructor registers this object with the
 * UI. connectModel later registers it as MainLogic's inventory client, and from then on
 * invokeOnLogicModel turns action codes into model calls; with no model connected it only clears
 * the busy state. selectWithCurrentFilters takes the car set from MainLogic, narrows it by year,
 * make and model, rebuilds the filter options and hands the result to the UI. Tapping a list item
 * stores the vehicle id and passes through a runtime permission check before streaming is
 * launched.
 */
package com.solriro.simcasts.main.screens.inventory;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solriro.simcasts.R;
import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.entities.FiltersState;
import com.solriro.simcasts.entities.FiltersState.StringState;
import com.solriro.simcasts.entities.SessionData;
import com.solriro.simcasts.main.comparator.CarDataComparator;
import com.solriro.simcasts.main.data_hub.MainLogic;
import com.solriro.simcasts.main.service.ScreenClient;
import com.solriro.simcasts.utils.C;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Implements LogicLink, which the UI calls, and ScreenClient.Inventory, which connectModel hands
 * to MainLogic through setInventoryClient, so the model calls back into this same object.
 */
class InventoryLogic implements InventoryHub.LogicLink,
        ScreenClient.Inventory {
    private static final String CN = "InventoryLogic";

    /**
     * Action codes taken only by invokeOnLogicModel, each picking one MainLogic call; they only
     * need to be distinct.
     */
    private static final int CLOSE_MODEL                             = 1;
    private static final int STOP_EXPIRING_AUCTION_DATA_TIMER        = 2;
    private static final int REMOVE_INVENTORY_CLIENT                 = 3;
    private static final int WIPE_DATA_EVERYWHERE                    = 4;
    private static final int REQUEST_CAR_TAGS_FROM_API               = 5;
    private static final int RUN_TIMER_TO_GET_EXPIRING_AUCTION_DATA  = 6;

    /**
     * Keys that tell filterCarDataSet which field to compare; a switch on a String matches with
     * equals.
     */
    private static final String YEAR  = "year";
    private static final String MAKE  = "make";
    private static final String MODEL = "model";


    @NonNull private InventoryHub.SystemLink           systemLink;
    @NonNull private InventoryHub.UiLink               uiLink;
    @Nullable private MainLogic                        mainLogic;
    /**
     * Cars in the same order the UI list received them, so handleRVItemSelection can map a list
     * position to a car; it stays empty until selectWithCurrentFilters or setFilteredCarDataArray
     * replaces it.
     */
    @NonNull private CarData[]                         filteredCarDataArray = new CarData[0];
    @NonNull private FiltersState                      filtersState = FiltersState.createEmptyFiltersState();

    /**
     * Written by applyCurrentFiltersTo and read by updateFiltersState, so the filtering must run
     * before the filter state is rebuilt.
     */
    private boolean                                    isCompleteSet;
    private boolean                                    needToReloadAllData;

    /**
     * Keeps a timer request made before any model is connected; connectModel replays it, and
     * invokeOnLogicModel clears it only once the call reaches MainLogic.
     */
    private boolean                                    needToStartCheckingApi;


    InventoryLogic(@NonNull InventoryHub.SystemLink systemLink, @NonNull InventoryHub.UiLink uiLink,
                   boolean alreadyOn) {
        this.systemLink = systemLink;
        this.uiLink = uiLink;

        // The UI gets its link back before setInitialState runs, so the link is already set while
        // the initial state is applied.
        uiLink.setLogicLink(this);
        uiLink.setInitialState(alreadyOn);
    }



    @Override public void connectModel(@NonNull MainLogic mainLogic) {
        mainLogic.setInventoryClient(this);
        this.mainLogic = mainLogic;

        // Checked only after mainLogic is assigned, because invokeOnLogicModel drops every action
        // while the field is null.
        if (needToStartCheckingApi) {
            invokeOnLogicModel(RUN_TIMER_TO_GET_EXPIRING_AUCTION_DATA);
        }
    }

    @Override public void closeModel() {
        invokeOnLogicModel(CLOSE_MODEL);
    }

    @Override public void stopTimerToGetExpiringAuctionData() {
        invokeOnLogicModel(STOP_EXPIRING_AUCTION_DATA_TIMER);
    }

    /**
     * This setter and the two below drop the value silently while no model is connected.
     */
    @Override public void setStreamingSessionState(boolean streamingSessionIsOn) {
        if (mainLogic != null) {
            mainLogic.setStreamingSessionIsOn(streamingSessionIsOn);
        }
    }

    @Override public void setJustRotatedScreen(boolean justRotatedScreen) {
        if (mainLogic != null) {
            mainLogic.setJustRotatedScreen(justRotatedScreen);
        }
    }

    @Override public void setSelectedVehicleId(int selectedVehicleId) {
        if (mainLogic != null) {
            mainLogic.setSelectedVehicleId(selectedVehicleId);
        }
    }

    @Override public void onResetAllFiltersClick() {
        reloadContent();
        resetAllFilters();
    }

    @Override public void onRefreshButtonClick() {
        reloadContent();
    }

    /**
     * Changing user wipes user data (logOut(true)) but leaves the model open, while a confirmed
     * log-out keeps the data (logOut(false)) and closes the model; exit does not log out at all.
     */
    @Override public void onChangeUserClick() {
        logOut(true);
        unsubscribeFromPushes(true);
        uiLink.dismissDialog();
    }

    @Override public void onLogOutConfirmed() {
        logOut(false);
        unsubscribeFromPushes(true);
        closeModel();
        uiLink.dismissDialog();
    }

    @Override public void onExitConfirmed() {
        exit();
        unsubscribeFromPushes(true);
        uiLink.dismissDialog();
    }

    @Override public void onModelDisconnected() {
        // Only unregisters from MainLogic; the mainLogic field keeps its reference, so later calls
        // still reach the same model.
        invokeOnLogicModel(REMOVE_INVENTORY_CLIENT);
    }

    @Override public void onUserLeftScreen() {
        // Passes false, unlike the explicit user actions above, which pass true.
        unsubscribeFromPushes(false);
    }

    @Override public void updateSelectedVehicleId(int selectedVehicleId) {
        uiLink.updateSelectedVehicleId(selectedVehicleId);
    }

    @NonNull @Override public Parcelable[] getCarDataArray() {
        // Comes from the UI's adapter data, not from filteredCarDataArray.
        return uiLink.getCarDataArray();
    }

    @NonNull @Override public FiltersState getFiltersState() {
        return filtersState;
    }

    @Override public int getSelectedVehicleId() {
        // Falls back to C.WRONG_SELECTED_VEHICLE_ID when no model is connected.
        return mainLogic != null? mainLogic.getSelectedVehicleId() : C.WRONG_SELECTED_VEHICLE_ID;
    }

    @Override public boolean hasToRestoreStream() {
        return mainLogic != null && mainLogic.shouldStreamAutoStart();
    }

    @Override public void setFiltersState(@NonNull FiltersState filtersState) {
        this.filtersState = filtersState;
    }

    @Override public void wipeDatabase(boolean resetFilters) {
        invokeOnLogicModel(WIPE_DATA_EVERYWHERE);

        // With resetFilters, the filters are replaced by an empty state and the list is rebuilt
        // from whatever MainLogic returns after the wipe; with no model connected, both steps do
        // nothing.
        if (resetFilters) {
            filtersState = FiltersState.createEmptyFiltersState();
            selectWithCurrentFilters();
        }
    }

    @Override public void reloadWithCurrentFilters() {
        // Only asks for fresh tags from the API; filtering itself happens only in
        // selectWithCurrentFilters.
        invokeOnLogicModel(REQUEST_CAR_TAGS_FROM_API);
    }

    @Override public void selectWithCurrentFilters() {
        if (mainLogic == null) {
            return;
        }

        // getting car data set from db
        TreeSet<CarData> carDataSet = mainLogic.getRamCarDataTreeSetFromDB();
        // Compares the API tag count with the unfiltered set size, e.g. 40 tags and 40 cars gives
        // true even if the filters later leave only 3.
        boolean allCarsAreLoaded = mainLogic.getApiCarTagsAmount() == carDataSet.size();

        // Works on a copy, so the set returned by MainLogic is not changed.
        carDataSet = applyCurrentFiltersTo(carDataSet);

        // converting filtered set to the array
        CarData[] carDataArray = new CarData[carDataSet.size()];
        int         index  = 0;

        for (CarData carData : carDataSet) {
            carDataArray[index++] = carData;
        }

        // filters state array update
        updateFiltersState(carDataArray);

        uiLink.updateViewFor(carDataArray, allCarsAreLoaded);

        // init array of filtered car data entities
        filteredCarDataArray = new CarData[carDataSet.size()];
        setFilteredCarDataArray(carDataSet.toArray(filteredCarDataArray));
    }

    @Override public void setFilteredCarDataArray(@NonNull CarData[] filteredCarDataArray) {
        this.filteredCarDataArray = filteredCarDataArray;
    }

    @Override public void handleRVItemSelection(int inventoryListItemIndex) {
        // Skips a null slot and a vehicle id of 0; otherwise it stores the id and launches
        // streaming only after the permission check passes.
        if (filteredCarDataArray[inventoryListItemIndex] == null) return;

        int vehicleId = filteredCarDataArray[inventoryListItemIndex].getVehicleId();

        // if car selected is occupying place in RV but still don't have initial data
        if (vehicleId == 0)  return;

        if (mainLogic != null) {
            mainLogic.setSelectedVehicleId(vehicleId);
        }

        checkIfPermissionsAreNeeded();
    }


    @Override public void setNeedToReloadAllData(boolean needToReloadAllData) {
        this.needToReloadAllData = needToReloadAllData;
    }

    @Override public void askToReloadAllData() {
        // One-shot: the flag is cleared after a single request, whether or not a model was
        // connected.
        if (needToReloadAllData) {
            invokeOnLogicModel(REQUEST_CAR_TAGS_FROM_API);
            needToReloadAllData = false;
        }
    }

    @Override public void askToStartCheckingApi() {
        // The flag is set first, so if no model is connected yet, connectModel replays the
        // request.
        needToStartCheckingApi = true;
        invokeOnLogicModel(RUN_TIMER_TO_GET_EXPIRING_AUCTION_DATA);
    }


    @NonNull
    private TreeSet<CarData> applyCurrentFiltersTo(@NonNull TreeSet<CarData> carDataSet) {
        isCompleteSet = false;

        // copying current car data's tree set to the local one
        TreeSet<CarData> filteredCarDataSet = new TreeSet<>(new CarDataComparator());
        filteredCarDataSet.addAll(carDataSet);

        String selectedYear  = filtersState.getSelectedYear();
        String selectedMake  = filtersState.getSelectedMake();
        String selectedModel = filtersState.getSelectedModel();

        if (selectedYear.equals("All")) {
            if (selectedMake.equals("All")) {   // no filters
                isCompleteSet = true;
            } else {                            // make filter
                filteredCarDataSet = filterCarDataSet(filteredCarDataSet, MAKE);

                if (!selectedModel.equals("All")) {
                    filteredCarDataSet = filterCarDataSet(filteredCarDataSet, MODEL);
                }
            }

        } else {    // year filter
            filteredCarDataSet = filterCarDataSet(filteredCarDataSet, YEAR);

            if (!selectedMake.equals("All")) {
                filteredCarDataSet = filterCarDataSet(filteredCarDataSet, MAKE);
            }

            if (!selectedModel.equals("All")) {
                filteredCarDataSet = filterCarDataSet(filteredCarDataSet, MODEL);
            }
        }

        return filteredCarDataSet;
    }

    @NonNull
    private TreeSet<CarData> filterCarDataSet(@NonNull TreeSet<CarData> carDataSet,
                                              @NonNull String filterType) {
        // Removes non-matching cars in place through the iterator, which keeps the removal valid
        // during iteration, and returns the same set; an unknown key leaves it unchanged. Years
        // are compared in their String form.
        Iterator<CarData> carDataIterator = carDataSet.iterator();

        switch (filterType) {
            case YEAR:
                while (carDataIterator.hasNext()) {
                    CarData carData = carDataIterator.next();
                    if (!filtersState.getSelectedYear().equals(String.valueOf(carData.getYear()))) {
                        carDataIterator.remove();
                    }
                }
                break;

            case MAKE:
                while (carDataIterator.hasNext()) {
                    CarData carData = carDataIterator.next();
                    if (!filtersState.getSelectedMake().equals(carData.getMake())) {
                        carDataIterator.remove();
                    }
                }
                break;

            case MODEL:
                while (carDataIterator.hasNext()) {
                    CarData carData = carDataIterator.next();
                    if (!filtersState.getSelectedModel().equals(carData.getModel())) {
                        carDataIterator.remove();
                    }
                }
                break;
        }

        return carDataSet;
    }

    private void updateFiltersState(@NonNull CarData[] carDataArray) {
        // Years are sorted in descending string order, and makes and models in ascending natural
        // order; each set also collapses repeated values.
        Comparator<String> reversedComparator = new Comparator<String>() {
            @Override public int compare(String o1, String o2) {
                return o2.compareTo(o1);
            }
        };
        TreeSet<String> yearSet = new TreeSet<>(reversedComparator);
        TreeSet<String> makeSet = new TreeSet<>();
        TreeSet<String> modelSet = new TreeSet<>();

        for (CarData carData : carDataArray) {
            yearSet.add(String.valueOf(carData.getYear()));
            makeSet.add(carData.getMake());
            modelSet.add(carData.getModel());
        }

        // For the complete set all three option lists are rebuilt, each led by "All" and fully
        // available.
        if (isCompleteSet) {        // set of all cars available so updating all the saved ones
            // moving filters' data from sets to arrays
            filtersState.setYearStatesArray(getIncreasedSSArrayFor(yearSet));
            filtersState.setMakeStatesArray(getIncreasedSSArrayFor(makeSet));
            filtersState.setModelStatesArray(getIncreasedSSArrayFor(modelSet));

        } else {                    // not complete set, so changing the existing filters state array
            // For a filtered set the year list is never touched, and the make or model list is
            // only re-marked when its own selection is "All". Re-marking keeps the existing
            // entries and their order and changes only their availability.
            String selectedMake = filtersState.getSelectedMake();
            String selectedModel = filtersState.getSelectedModel();

            if (selectedMake.equals("All")) {
                filtersState.setMakeStatesArray(
                        getMarkedFor(
                                getIncreasedSSArrayFor(makeSet),
                                filtersState.getMakeStatesArray()
                        )
                );
            }

            if (selectedModel.equals("All")) {
                filtersState.setModelStatesArray(
                        getMarkedFor(
                                getIncreasedSSArrayFor(modelSet),
                                filtersState.getModelStatesArray()
                        )
                );
            }
        }
    }

    @NonNull
    private StringState[] getMarkedFor(@NonNull StringState[] markerComb,
                               @NonNull StringState[] targetComb) {
        for (StringState targetStringState : targetComb) {
            for (StringState markerStringState : markerComb) {
                if (targetStringState.getValue().equals(markerStringState.getValue())) {
                    targetStringState.setAvailable(true);
                    break;
                } else {
                    targetStringState.setAvailable(false);
                }
            }
        }

        return targetComb;
    }

    /**
     * Prepends "All" and marks every entry available, so n values give n+1 states, e.g. {"A","B"}
     * becomes ["All","A","B"]. The rest follows the set's iteration order, which keeps the years
     * descending.
     */
    @NonNull private StringState[] getIncreasedSSArrayFor(@NonNull Set<String> stringSet) {
        String[] tempArray = stringSet.toArray(new String[stringSet.size()]);
        String[] stringsArray = new String[tempArray.length + 1];

        stringsArray[0] = "All";
        System.arraycopy(tempArray, 0, stringsArray, 1, tempArray.length);

        StringState[] ssArray = new StringState[stringsArray.length];

        for (int i = 0; i < stringsArray.length; i++) {
            ssArray[i] = new StringState(stringsArray[i], true);
        }

        return ssArray;
    }

    // Screen's lifecycle methods proxies
    @Override public void updateSessionData(@NonNull SessionData data) {
        uiLink.updateSessionData(data);
    }

    @Override public void onPostCreate() {
        uiLink.onPostCreate();
    }

    @Override public void onConfigurationChanged(@NonNull Configuration newConfig) {
        uiLink.onConfigurationChanged(newConfig);
    }

    @Override public boolean showDialogForAction(int action) {
        return uiLink.shouldShowDialogForAction(action);
    }

    // Information methods proxies
    @Override public void informUser(int phraseId, int toastDuration) {
        uiLink.informUser(phraseId, toastDuration);
    }
    @Override public void resetAllFilters() {
        uiLink.resetAllFilters();
    }

    @Override public void logOut(boolean wipeOutUserData) {
        systemLink.logOut(wipeOutUserData);
    }

    @Override public void exit() {
        // The login-screen flag is set before finishing, while the activity is still alive.
        systemLink.preventFromLoginActivityOnStart();
        systemLink.finishItself();
    }

    @Override @Nullable public SessionData getSessionData() {
        // Null when no model is connected.
        return mainLogic != null? mainLogic.getSessionData() : null;
    }

    @Override public void updateViewFor(@NonNull CarData[] carDataArray, boolean allCarsAreLoaded) {
        uiLink.updateViewFor(carDataArray, allCarsAreLoaded);
    }

    @Override
    public void showDialogForUrgentCars(@NonNull String dialogTitle,
                                        @NonNull List<CarData> carDataList) {
        uiLink.showDialogForUrgentCars(dialogTitle, carDataList);
    }

    @Override public void updateCarDataItem(@NonNull CarData carData) {
        uiLink.updateCarDataItem(carData);
    }

    @Override public void hideUrgentCarsDialog() {
        uiLink.dismissDialog();
    }



    private void reloadContent() {
        // When online it marks the UI busy and asks the API; when offline it shows a toast and
        // refilters the local data. With no model connected, invokeOnLogicModel clears the busy
        // state right away.
        if (systemLink.isInetEnabled()) {
            uiLink.setBusy(true);
            reloadWithCurrentFilters();
        } else {
            uiLink.informUser(R.string.inetOff, Toast.LENGTH_LONG);
            selectWithCurrentFilters();
        }
    }


    // dispatches the given action to the main logic model
    private void invokeOnLogicModel(int whatToDo) {
        // Clearing the busy state here undoes the setBusy(true) that reloadContent may have set,
        // since no model call will follow to finish the request.
        if (mainLogic == null) {
            uiLink.setBusy(false);
            return;
        }

        if (CLOSE_MODEL == whatToDo) {
            mainLogic.closeItself();

        } else if (STOP_EXPIRING_AUCTION_DATA_TIMER == whatToDo) {
            mainLogic.stopTimerToGetExpiringAuctionData();

        } else if (REMOVE_INVENTORY_CLIENT == whatToDo) {
            mainLogic.removeInventoryClient(this);

        } else if (WIPE_DATA_EVERYWHERE == whatToDo) {
            mainLogic.wipeDataEverywhere();

        } else if (REQUEST_CAR_TAGS_FROM_API == whatToDo) {
            mainLogic.requestCarTagsFromApi();

        } else if (RUN_TIMER_TO_GET_EXPIRING_AUCTION_DATA == whatToDo) {
            // The flag is cleared only after the model call, so a request made without a model
            // stays pending for connectModel.
            mainLogic.runTimerToGetExpiringAuctionData(-1);
            needToStartCheckingApi = false;
        }
    }

    public void checkIfPermissionsAreNeeded() {
        // Runtime permissions exist from API 23, the first level above LOLLIPOP_MR1; on older
        // devices streaming starts directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            requestPermissions();
        } else {
            systemLink.launchStreaming();
        }
    }

    private void requestPermissions() {
        // Requires the SystemLink implementation to be an Activity; any other type makes this cast
        // throw ClassCastException.
        Activity activity = (Activity) systemLink;

        int writePermission = ContextCompat.checkSelfPermission(activity, WRITE_EXTERNAL_STORAGE);
        int microphonePermission = ContextCompat.checkSelfPermission(activity, RECORD_AUDIO);
        int cameraPermission = ContextCompat.checkSelfPermission(activity, CAMERA);

        // All three permissions must be granted to launch. If the system suggests a rationale for
        // any of them, a toast explains it first; in both other cases every permission is
        // requested again.
        if (writePermission == PackageManager.PERMISSION_GRANTED &&
                microphonePermission == PackageManager.PERMISSION_GRANTED &&
                cameraPermission == PackageManager.PERMISSION_GRANTED) {

            systemLink.launchStreaming();
        } else if (
                ActivityCompat.shouldShowRequestPermissionRationale(activity, WRITE_EXTERNAL_STORAGE)||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, RECORD_AUDIO)          ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, CAMERA)) {

            uiLink.informUser(R.string.permissionsExplanation, Toast.LENGTH_LONG);
            requestAllPermissions(activity);
        } else {
            requestAllPermissions(activity);
        }
    }

    private void requestAllPermissions(@NonNull Activity activity) {
        String[] permissions = new String[] {  WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, CAMERA  };
        // The result arrives in the activity's onRequestPermissionsResult with this request code.
        // Streaming is not started from here.
        ActivityCompat.requestPermissions(activity, permissions, C.ALL_PERMISSIONS_REQUEST);
    }

    private void unsubscribeFromPushes(boolean unsubscribe) {
        // only unsubscribe when no streaming session is on
        if (mainLogic != null) {
            if (!mainLogic.streamingSessionIsOn()) {
                mainLogic.unsubscribeFromPushes(unsubscribe);
            }
        }
    }

}
