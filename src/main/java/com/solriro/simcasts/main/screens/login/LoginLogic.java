/*
 * Drives the login screen from start-up to launching the main service. A session object is rebuilt
 * from SharedPreferences in the constructor, and decideWhereToGoNow then picks one of two paths.
 * The automatic path goes straight to video settings and the service. The other path builds the UI
 * and refills the form. Sign-in is a chain: form check, HTTP sign-in, storing the returned token,
 * sending the Firebase token, then video settings (possibly after a camera permission request) and
 * the service launch. Each failure along the chain shows a message, clears the in-process flag and
 * re-enables the input views.
 */
package com.solriro.simcasts.main.screens.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.solriro.simcasts.R;
import com.solriro.simcasts.entities.SessionData;
import com.solriro.simcasts.main.internet_agent.AbsInetStringResult;
import com.solriro.simcasts.main.internet_agent.AsyncHttpAgent;
import com.solriro.simcasts.utils.U;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

class LoginLogic implements LoginHub.LogicLink {
    private static final String CN = "LoginLogic";

    //buddies
    @NonNull
    private LoginHub.SystemLink systemLink;
    @NonNull private LoginHub.UiLink uiLink;

    @NonNull private final SharedPreferences sharedPreferences;
    @NonNull private final SessionData sessionData;

    /**
     * Starts false; restoreInputState loads it from preferences, beginSigningIn forces it true,
     * and addNewDataToLoginStorage turns it back to false once it has saved.
     */
    private boolean isUserInfoRemembered;
    private boolean isInetEnabled;
    private boolean isInProcess;
    /**
     * Set only when the UI path of decideWhereToGoNow has built the views; until then
     * setInetEnabled records the flag without touching the UI.
     */
    private boolean isUiReady;

    //stringSets for domain and login suggestions
    @NonNull private Set<String> domainStringSet = new HashSet<>();
    @NonNull private Set<String> loginStringSet = new HashSet<>();

    /**
     * The logic registers itself on the UI link first so UI callbacks can reach it; systemLink
     * must already be assigned because prepareSessionData may ask it for a uuid.
     */
    LoginLogic(@NonNull LoginHub.SystemLink systemLink, @NonNull LoginHub.UiLink uiLink,
               @NonNull SharedPreferences sharedPreferences) {
        this.systemLink = systemLink;
        this.uiLink = uiLink;
        this.uiLink.setLogicLink(this);
        this.sharedPreferences = sharedPreferences;
        sessionData = prepareSessionData();
        isUserInfoRemembered = false;
    }

    @NonNull
    private SessionData prepareSessionData() {
        // An empty stored value counts as missing: a new id is then fetched from the system link
        // and stored, so later starts reuse the same id.
        String uuid = sharedPreferences.getString("unique(?) user id", "");
        //prepare unique user id to initially create sessionData object
        if (uuid.isEmpty()) {
            uuid = systemLink.retrieveUuid();
            sharedPreferences.edit().putString("unique(?) user id", uuid).apply();
        }
        //restore data value and create app session data object
        String videoSettings = sharedPreferences.getString("supported video settings as a JSON", null);
        SessionData sessionData = SessionData.createWith(uuid, videoSettings);
        //restore other values
        String domain = sharedPreferences.getString("current user domain", "");
        String login = sharedPreferences.getString("current user login", "");
        String apiName = sharedPreferences.getString("api name", "");
        String salesName = sharedPreferences.getString("sales name", "");
        // -1 stands in until a successful sign-in stores the server's user_id.
        int userId = sharedPreferences.getInt("user id", -1);
        sessionData.setDomain(domain);
        sessionData.setLogin(login);
        sessionData.setApiToken(apiName);
        sessionData.setSalesName(salesName);
        sessionData.setUserId(userId);
        sessionData.setVideoSettings(videoSettings);
        return sessionData;
    }

    //================================Public part========================================
    @NonNull
    @Override
    public Set<String> getDomainStringSet() {
        // The set comes straight from preferences; callers that add to it copy it first, as
        // addNewDataToLoginStorage does.
        return sharedPreferences.getStringSet("StringSet for etDomain", new HashSet<String>());
    }

    @NonNull
    @Override
    public Set<String> getLoginStringSet(@NonNull String domain) {
        // The domain string itself is the preference key, so each domain keeps its own set of
        // logins.
        return sharedPreferences.getStringSet(domain, new HashSet<String>());
    }

    @NonNull
    @Override
    public SessionData getSessionData() {
        return sessionData;
    }

    @Override
    public boolean isInputComplete() {
        return !U.isAnyStringNullOrEmpty(uiLink.getDomainText(), uiLink.getLoginText(),
                uiLink.getPasswordText());
    }

    @Override
    public boolean isInetEnabled() {
        return isInetEnabled;
    }

    @Override
    public boolean isInProcess() {
        return isInProcess;
    }

    @Override
    public boolean isUserInfoRemembered() {
        return isUserInfoRemembered;
    }

    @Override
    public void setSignInButtonState(boolean active) {
        uiLink.setSignInButtonState(active);
    }

    @Override
    public void setInetEnabled(boolean isInetEnabled) {
        // Before the views exist only the flag is stored; afterwards the button follows both
        // internet and input state, and losing internet shows a long message.
        this.isInetEnabled = isInetEnabled;
        if (isUiReady) {
            uiLink.setSignInButtonState(isInetEnabled && isInputComplete());
            if (!isInetEnabled) informUser(R.string.inetOff, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void setUserInfoRemembered(boolean remember) {
        isUserInfoRemembered = remember;
        uiLink.setRememberUser(remember);
    }

    @Override
    public void restoreOtherViewsState() {
        uiLink.toggleInputViews(true);
    }

    @Override
    public void updateVideoSettings(@NonNull String videoSettings) {
        sessionData.setVideoSettings(videoSettings);
    }

    @Override
    public void decideWhereToGoNow(@NonNull Intent entryIntent) {
        final boolean launchService = sharedPreferences.getBoolean("automatic login enabled", false);
        // The internet flag is tested right after asking the system link to check the state, so
        // the order of these two steps matters.
        systemLink.checkInetState();
        // The automatic path never builds the UI, so isUiReady stays false and the network
        // receiver is not connected.
        if (launchService && isInetEnabled) {
            checkVideoSettings();
        } else {
            isUiReady = initView(systemLink.initUI());
            // Intent extras choose how the form is filled: the first wipes stored domain, login
            // and password plus the fields, the second wipes only the password and refills the
            // rest, otherwise all is refilled. When both extras are set, the full wipe wins.
            if (isClearAllUserDataIssued(entryIntent)) {
                sharedPreferences.edit()
                        .putString("current user domain", "")
                        .putString("current user login", "")
                        .putString("current user password", "")
                        .apply();
                uiLink.clearAllUserInput();
            } else if (isClearPasswordIssued(entryIntent)) {
                sharedPreferences.edit()
                        .putString("current user password", "")
                        .apply();
                uiLink.clearPassword();
                restoreInputState();
            } else {
                restoreInputState();
            }
            systemLink.connectNetworkReceiver();
        }
        // Runs on both paths, loading suggestions for the session's current domain.
        restoreLoginAndPasswordContainers();
    }

    private void checkVideoSettings() {
        String videoSettings = sessionData.getVideoSettings();
        // Settings are acquired once and kept in the session; with settings present the service
        // launches without asking for permissions.
        if (videoSettings == null || videoSettings.isEmpty()) {
            acquireVideoSettings();
        } else {
            systemLink.launchMainService();
        }
    }

    private void acquireVideoSettings() {
        // True from API 23 on, where camera permission is granted at runtime; older devices read
        // settings directly.
        if (needToCheckPermissions()) {
            checkForCameraPermission();
        } else {
            updateVideoSettings(U.getSupportedVideoSettings());
            systemLink.launchMainService();
        }
    }

    private boolean isClearAllUserDataIssued(@NonNull Intent intent) {
        return intent.getBooleanExtra("kill all user data !!!111", false);
    }

    private boolean isClearPasswordIssued(@NonNull Intent intent) {
        return intent.getBooleanExtra("clear password", false);
    }

    private void restoreInputState() {
        String domain;
        String login;
        String password;
        // Defaults to true when never stored, so a first start refills the form from storage.
        isUserInfoRemembered = sharedPreferences.getBoolean("remember the user or not", true);
        Timber.e("addNewData restore " + isUserInfoRemembered);
        if (isUserInfoRemembered) {
            domain = sharedPreferences.getString("current user domain", "");
            login = sharedPreferences.getString("current user login", "");
            password = sharedPreferences.getString("current user password", "");
        } else {
            // Not remembered: domain and login come from the session restored in
            // prepareSessionData, and the password stays blank, which leaves the button inactive.
            domain = sessionData.getDomain();
            login = sessionData.getLogin();
            password = "";
        }
        uiLink.restoreInputViewsCondition(domain, login, password, isUserInfoRemembered);
        // For example domain "a", login "b", password "" gives an inactive button.
        uiLink.setSignInButtonState(!U.isAnyStringNullOrEmpty(domain, login, password));
    }

    private void restoreLoginAndPasswordContainers() {
        domainStringSet = getDomainStringSet();
        loginStringSet = getLoginStringSet(sessionData.getDomain());
    }

    @Override
    public void checkInetState() {
        systemLink.checkInetState();
    }

    private boolean needToCheckPermissions() {
        return android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    private void checkForCameraPermission() {
        if (!systemLink.isCameraPermissionGranted()) {
            askTheCameraPermission();
        } else { //permission granted
            updateVideoSettings(U.getSupportedVideoSettings());
            systemLink.launchMainService();
        }
    }

    private void askTheCameraPermission() {
        // The rationale only adds a message before the request; the permission is requested in
        // both branches.
        if (systemLink.isCameraPermissionRationaleNeeded()) {
            informUser(R.string.permissionsExplanation, Toast.LENGTH_LONG);
            systemLink.requestCameraPermission();
        } else {
            systemLink.requestCameraPermission();
        }
    }

    @Override
    public void beginSigningIn() {
        // Reads the internet state fresh from the system link instead of the cached flag.
        boolean isInetEnabled = systemLink.isInetEnabled();
        // Forcing this true makes the next addNewDataToLoginStorage save the form's login and
        // password.
        isUserInfoRemembered = true;
        String domain = U.getNonSpacedStringFrom(uiLink.getDomainText());
        domain = U.getProperDomain(domain);
        String login = U.getNonSpacedStringFrom(uiLink.getLoginText());
        String password = U.getNonSpacedStringFrom(uiLink.getPasswordText());
        boolean isInputComplete = !U.isAnyStringNullOrEmpty(domain, login, password);
        // Set before branching; the success branch sets it active again explicitly.
        uiLink.setSignInButtonState(isInetEnabled && isInputComplete);
        if (!isInetEnabled) {
            informUser(R.string.inetOff, Toast.LENGTH_LONG);
            uiLink.toggleInputViews(true);
        } else if (!isInputComplete) {
            informUser(R.string.notAllFieldsComplete, Toast.LENGTH_LONG);
            uiLink.toggleInputViews(true);
        } else {
            //user gonna try to sign in in this case
            sessionData.setDomain(domain);
            sessionData.setLogin(login);
            setIsInProcess(true);
            uiLink.toggleInputViews(false);
            uiLink.setSignInButtonState(true);
            doSignIn(password);
        }
    }

    private void doSignIn(@NonNull String password) {
        AsyncHttpAgent ahAgent = new AsyncHttpAgent(sessionData);
        ahAgent.setPassword(password).apiSignIn(new AbsInetStringResult("doSignIn") {
            @Override
            public void onDone(@NonNull String completeResponse) {
                // True only when the response holds a non-empty token and a non-zero user_id; only
                // then does the chain move on to the Firebase step.
                if (parseResponseAndCompleteSessionData(completeResponse)) {
                    sendFirebaseToken();
                } else { //absence of token - login did not succeed
                    // The whole response text is mapped to a message id and shown.
                    uiLink.informUser(U.getMessageIdByMessage(completeResponse), Toast.LENGTH_LONG);
                    setIsInProcess(false);
                    uiLink.toggleInputViews(true);
                    uiLink.setSignInButtonState(false);
                }
            }

            @Override
            public void onFail(@NonNull String errorMsg, int errorCode) {
                //Integer.MIN_VALUE marks a server-specific error described by the message
                if (errorCode == Integer.MIN_VALUE) {
                    uiLink.informUser(U.getMessageIdByMessage(errorMsg), Toast.LENGTH_LONG);
                } else {
                    uiLink.informUser(U.getMessageIdByErrorCode(errorCode), Toast.LENGTH_LONG);
                }
                setIsInProcess(false);
                uiLink.toggleInputViews(true);
                uiLink.setSignInButtonState(false);
            }
        });
    }

    @Override
    public void addNewDataToLoginStorage() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The domain signed in to: the form's, or the stored one on an automatic login.
        String domain = sessionData.getDomain();
        String login = "";
        String password = "";
        if (domain.length() == 0) {
            domain = U.getProperDomain(U.getNonSpacedStringFrom(uiLink.getDomainText()));
        }
        // Only when remembered are login and password taken from the form and added to the
        // suggestion sets; resetting the flag afterwards means a repeat call without another
        // sign-in just enables automatic login.
        if (isUserInfoRemembered) {
            login = U.getNonSpacedStringFrom(uiLink.getLoginText());
            password = U.getNonSpacedStringFrom(uiLink.getPasswordText());
            // Copies: the sets that preferences return must not be changed.
            domainStringSet = new HashSet<>(getDomainStringSet());
            domainStringSet.add(domain);
            editor.putStringSet("StringSet for etDomain", domainStringSet);
            loginStringSet = new HashSet<>(getLoginStringSet(domain));
            loginStringSet.add(login);
            editor.putStringSet(domain, loginStringSet);
            editor.putBoolean("automatic login enabled", true); //ready for the next app start up (automatic login mode)
            isUserInfoRemembered = false;
        } else {
            editor.putBoolean("automatic login enabled", true);
        }
        // Stored only when all three are non-empty. In the not-remembered branch login and
        // password stay "", so the stored credentials are left as they were. With "d", "l", "p"
        // remembered, "d" joins the domain set, "l" joins the set keyed "d", and all three are
        // saved.
        if (!U.isAnyStringNullOrEmpty(domain, login, password)) { //condition for active auto login right away
            editor.putString("current user domain", domain);
            editor.putString("current user login", login);
            editor.putString("current user password", password);
        }
        editor.apply();
    }

    @Override
    public void informUser(int messageId, int stayTime) {
        uiLink.informUser(messageId, stayTime);
    }

    @Override
    public void showConstantSnackbar() {
        uiLink.showConstantSnackbar();
    }

    @Override
    public void onGoToAppSettingsPageClick() {
        systemLink.goToAppSettingsPage();
    }

    @Override
    public void setIsInProcess(boolean isInProcess) {
        this.isInProcess = isInProcess;
    }

    //================================internal part======================================
    private boolean initView(@NonNull View rootView) {
        uiLink.setRootView(rootView);
        uiLink.setAllViewsAndListeners();
        // Always true; the result only marks isUiReady.
        return true;
    }

    private boolean parseResponseAndCompleteSessionData(@NonNull String completeResponse) {
        try {
            JSONObject jResponse = new JSONObject(completeResponse);
            // getString and getInt throw when "token" or "user_id" is absent, which lands in the
            // catch and returns false; the caller then shows its own message as well.
            String gotApiToken = jResponse.getString("token");
            // optString gives "" for a missing field, which leads to the default sales name below.
            String gotSalesName = jResponse.optString("salesperson");
            int userId = jResponse.getInt("user_id");
            if (gotApiToken == null || gotApiToken.isEmpty() || userId == 0) {
                return false;
            }
            if (gotSalesName == null || gotSalesName.isEmpty()) { //fall back to the default sales name
                gotSalesName = systemLink.findStringById(R.string.defaultSalesName);
            }
            // Written under the same keys prepareSessionData reads, so the next start restores
            // this session.
            sharedPreferences.edit()
                    .putString("api name", gotApiToken)
                    .putString("sales name", gotSalesName)
                    .putInt("user id", userId)
                    .apply();
            sessionData.setApiToken(gotApiToken);
            sessionData.setSalesName(gotSalesName);
            sessionData.setUserId(userId);
        } catch (JSONException e) {
            e.printStackTrace();
            uiLink.informUser(R.string.loginUnsuccessful, Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    private void sendFirebaseToken() {
        String firebaseToken = FirebaseInstanceId.getInstance().getToken();
        // Without a Firebase token the upload is skipped and the chain goes straight to video
        // settings.
        if (firebaseToken == null) {
            checkVideoSettings();
        } else {
            AsyncHttpAgent ahAgent = new AsyncHttpAgent(sessionData);
            ahAgent.setFirebaseToken(firebaseToken).apiSetFirebaseToken(new AbsInetStringResult("sendFirebaseToken") {
                @Override
                public void onDone(@NonNull String simpleResponse) {
                    if (!simpleResponse.equals("-1")) {
                        checkVideoSettings();
                    } else {
                        // A "-1" reply is routed to onFail with Integer.MIN_VALUE, so the text
                        // "-1" is mapped as a message rather than as an error code.
                        onFail(simpleResponse, Integer.MIN_VALUE);
                    }
                }

                @Override
                public void onFail(@NonNull String errorMsg, int errorCode) {
                    // As a failed sign-in: the reason is shown and the form is given back.
                    uiLink.informUser(errorCode == Integer.MIN_VALUE ? U.getMessageIdByMessage(errorMsg)
                            : U.getMessageIdByErrorCode(errorCode), Toast.LENGTH_LONG);
                    setIsInProcess(false);
                    uiLink.toggleInputViews(true);
                    uiLink.setSignInButtonState(false);
                }
            });
        }
    }
}
