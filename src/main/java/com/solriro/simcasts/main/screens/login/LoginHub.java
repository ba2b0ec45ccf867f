/*
 * Package-private contracts that split the login screen into three roles: UiLink for views and
 * input, LogicLink for state and decisions, and SystemLink for platform services. LoginActivity
 * implements SystemLink and drives the screen through a LogicLink. UiLink takes a LogicLink
 * through setLogicLink, so the UI can call back into the logic.
 */
package com.solriro.simcasts.main.screens.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import com.solriro.simcasts.entities.SessionData;

import java.util.Set;

interface LoginHub {

    /**
     * The text getters are NonNull, so an implementation returns empty strings for blank fields
     * rather than null.
     */
    interface UiLink {
        void setAllViewsAndListeners();
        void setLogicLink(@NonNull LogicLink logicLink);
        void setRootView(@NonNull View view);
        void setSignInButtonState(boolean isLogInBtnEnabled);
        void clearAllUserInput();
        void clearPassword();
        void focusOnPassword();
        @NonNull String getDomainText();
        @NonNull String getLoginText();
        @NonNull String getPasswordText();
        void setRememberUser(boolean isRememberUser);
        void restoreInputViewsCondition(@NonNull String domain,
                                        @NonNull String login,
                                        @NonNull String password,
                                        boolean isRememberUser);
        void toggleInputViews(boolean enable);
        void showConstantSnackbar();
        void informUser(int toastTextResId, int toastDuration);
    }

    /**
     * LoginActivity uses this side to reset the form after a permission denial, to feed
     * connectivity changes and video settings, and to get the SessionData it passes to the
     * service.
     */
    interface LogicLink {
        void updateVideoSettings(@NonNull String videoSettings);
        boolean isInProcess();
        /**
         * LoginActivity sets this to false whenever a camera permission request ends without a
         * grant, together with re-enabling the sign-in button.
         */
        void setIsInProcess(boolean inProcess);
        @NonNull
        SessionData getSessionData();
        @NonNull
        Set<String> getDomainStringSet();
        /**
         * The login set depends on the domain passed in.
         */
        @NonNull Set<String> getLoginStringSet(@NonNull String domain);
        void decideWhereToGoNow(@NonNull Intent launchIntent);
        void beginSigningIn();
        void restoreOtherViewsState();
        boolean isUserInfoRemembered();
        void setUserInfoRemembered(boolean userInfoRemembered);
        void addNewDataToLoginStorage();
        boolean isInetEnabled();
        void setInetEnabled(boolean isInetEnabled);
        void checkInetState();
        void onGoToAppSettingsPageClick();
        /**
         * LoginActivity passes connectivity combined with isInputComplete here, not the input
         * check alone.
         */
        void setSignInButtonState(boolean isInputComplete);
        boolean isInputComplete();
        void showConstantSnackbar();
        void informUser(int toastTextResId, int toastDuration);
    }

    /**
     * Implemented by LoginActivity. The camera trio here, granted check, rationale check and
     * request, answers through that activity's onRequestPermissionsResult, which either calls
     * launchMainService or resets the form.
     */
    interface SystemLink {
        @NonNull String findStringById(int stringId);
        @NonNull View initUI();
        boolean isInetEnabled();
        void connectNetworkReceiver();
        @SuppressLint("HardwareIds")
        @NonNull String retrieveUuid();
        boolean isCameraPermissionRationaleNeeded();
        void checkInetState();
        boolean isCameraPermissionGranted();
        void requestCameraPermission();
        void launchMainService();
        void goToAppSettingsPage();
    }
}
