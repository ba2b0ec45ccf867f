/*
 * Declares the three contracts that split the inventory screen: UiLink for updates the logic may
 * ask the view for, LogicLink for the operations the activity and UI call, and SystemLink for what
 * the activity provides back. InventoryActivity implements SystemLink and drives LogicLink through
 * its lifecycle. InventoryLogic fills the LogicLink role and InventoryUi the UiLink role.
 */
package com.solriro.simcasts.main.screens.inventory;

import android.content.res.Configuration;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.entities.FiltersState;
import com.solriro.simcasts.entities.SessionData;
import com.solriro.simcasts.main.data_hub.MainLogic;

import java.util.List;

interface InventoryHub {
    //extracted here the pointers for all expected UI update actions
    //it will help to see what exact updates can be done from app-logic
    interface UiLink {
        /**
         * The long form lets the caller choose whether the list position is kept; the activity
         * uses the short form when restoring saved cars.
         */
        void updateViewFor(@NonNull CarData[] queue, boolean isPositionSavingNeeded);
        void updateViewFor(@NonNull CarData[] queue);
        void updateCarDataItem(@NonNull CarData data);
            //for updating only one position in RV

        @NonNull Parcelable[] getCarDataArray();

        void resetAllFilters();

        void informUser(int resId, int duration);

        void updateSessionData(@NonNull SessionData sessionData);
        void updateSelectedVehicleId(int selectedVehicleId);
        boolean shouldShowDialogForAction(int selectedActionId);
        void showDialogForUrgentCars(@NonNull String dialogTitle, @NonNull List<CarData> urgentLotsFromRv);
        void dismissDialog();

        /**
         * Takes the concrete InventoryLogic instead of LogicLink, so any UI built on this contract
         * depends on that class.
         */
        void setLogicLink(@NonNull InventoryLogic logicLink);
        void setBusy(boolean busy);
        void setInitialState(boolean predefinedMode);

        void onPostCreate(); //called after onCreate()

        void onConfigurationChanged(@NonNull Configuration newConfig);
    }

    /**
     * Call order matters. connectModel comes before updateSelectedVehicleId, and
     * setNeedToReloadAllData comes before askToReloadAllData, in the order onServiceConnected
     * uses.
     */
    interface LogicLink {
        void askToReloadAllData();

        void reloadWithCurrentFilters();

        void selectWithCurrentFilters();

        void setFiltersState(@NonNull FiltersState filtersState);

        void resetAllFilters();

        void connectModel(@NonNull MainLogic mainLogic);

        void onModelDisconnected();

        void askToStartCheckingApi();

        void setNeedToReloadAllData(boolean needToReloadAllData);

        /**
         * getCarDataArray and getFiltersState feed onSaveInstanceState; setFilteredCarDataArray
         * and setFiltersState take the same values back on restore.
         */
        @NonNull Parcelable[] getCarDataArray();

        void setFilteredCarDataArray(@NonNull CarData[] carDataArray);

        @NonNull FiltersState getFiltersState();

        void onLogOutConfirmed();

        void logOut(boolean wipeOutUserData);

        void exit();

        /**
         * Set to true when streaming launches and set again from the activity's flag on each
         * service connection; hasToRestoreStream is checked when streaming returns.
         */
        void setStreamingSessionState(boolean streamingSessionState);

        boolean hasToRestoreStream();

        void handleRVItemSelection(int position);

        void setJustRotatedScreen(boolean justRotatedScreen);
        void onUserLeftScreen();
        void onExitConfirmed();
        void onChangeUserClick();
        void onRefreshButtonClick();
        void onResetAllFiltersClick();

        void setSelectedVehicleId(int selectedVehicleId);
        int getSelectedVehicleId();
        void updateSelectedVehicleId(int fromModel);
        @Nullable SessionData getSessionData();
        void closeModel();

        void wipeDatabase(boolean hardCopy);

        void onConfigurationChanged(@NonNull Configuration newConfig);
        /**
         * Returns true when the action id was handled, and the activity then consumes the menu
         * selection; a back press calls it with actionExit.
         */
        boolean showDialogForAction(int actionId);

        void stopTimerToGetExpiringAuctionData();

        void onPostCreate();
        void informUser(int resId, int duration);
    }

    //whilst that's a contract for the implementation of this Activity
    interface SystemLink {
        boolean isInetEnabled();
        void launchStreaming();
        void logOut(boolean wipeOutUserData);
        void preventFromLoginActivityOnStart();
        void finishItself();
    }
}
