/*
 * Hosts the login screen and plays the platform role of LoginHub: it builds a LoginLogic with a
 * LoginUi and the login preferences, then answers that logic's requests for strings, layout,
 * connectivity, camera permission, a device id and session start. Before the logic exists it reads
 * a push command and stamp from the launch intent, then asks the logic to route from that intent.
 * A shared network receiver is linked while the screen is visible and reports changes to
 * onInetStateChanged. launchMainService either detours through FingerActivity for a result, or
 * fills the SessionData with device details, starts MainService, may store the login data, and
 * opens InventoryActivity before finishing.
 */
package com.solriro.simcasts.main.screens.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solriro.simcasts.R;
import com.solriro.simcasts.entities.SessionData;
import com.solriro.simcasts.main.receiver.NetworkStateReceiver;
import com.solriro.simcasts.main.screens.fingerActivity.FingerActivity;
import com.solriro.simcasts.main.screens.inventory.InventoryActivity;
import com.solriro.simcasts.main.service.MainService;
import com.solriro.simcasts.utils.C;
import com.solriro.simcasts.utils.U;

import java.util.UUID;

import timber.log.Timber;

public class LoginActivity extends AppCompatActivity implements LoginHub.SystemLink,
                                                         NetworkStateReceiver.ComponentLink {

    private static final String CN = "LoginActivity";
    // Extra key read from the FingerActivity result.
    public static final String WHAT_USE = "what_use";
    /**
     * Request code for FingerActivity, which onActivityResult compares against.
     */
    public static final int CHECK_FINGER = 221;

    /**
     * Filled from the launch intent by inspectStartingIntent and forwarded unchanged to
     * MainService as extras.
     */
    private int stampFromPush;
    /**
     * When true on a device with a fingerprint feature, launchMainService opens FingerActivity
     * first; it is reset to false when that result arrives, so the retry goes straight to the
     * service.
     */
    private boolean isUseCheckFinger;

    /**
     * Assigned in onCreate; nearly every callback below dereferences it, so none may run before
     * initLoginActivityContent.
     */
    @NonNull
    private LoginHub.LogicLink logicLink;
    /**
     * Shared receiver instance; connectNetworkReceiver links this activity to it so connectivity
     * changes reach onInetStateChanged.
     */
    @NonNull
    private final NetworkStateReceiver networkStateReceiver = NetworkStateReceiver.getNSRSingleton();
    /**
     * Registered with the local broadcast manager in onStart and unregistered in onDestroy.
     */
    @NonNull
    private final BroadcastReceiver finishActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is done on receipt.
        }
    };
    /**
     * Stays empty until the launch intent is inspected.
     */
    @NonNull
    private String commandFromPush = "";


    /* LifeCycle method invoked chronologically. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLoginActivityContent();
    }

    /* LifeCycle method invoked chronologically. */
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister call in onStop, so connectivity broadcasts arrive only while
        // the screen is visible.
        registerReceiver(networkStateReceiver,
                         new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(finishActivityReceiver, new IntentFilter("finish LoginActivity action"));
        getSharedPreferences("com.solriro.simcasts.PREFERENCES.LOGIN", MODE_PRIVATE);
    }

    /**
     * The push fields are read before the logic is created, so any later launchMainService already
     * has them to forward.
     */
    private void initLoginActivityContent() {
        /* 1) Obtain the launch intent. */
        Intent launchIntent = getIntent();
        /* 2) Inspect the launch intent. */
        inspectStartingIntent(launchIntent);
        /* 3) Init the loginLink. */
        SharedPreferences loginBaseSP
                = getSharedPreferences("com.solriro.simcasts.PREFERENCES.LOGIN", MODE_PRIVATE);

        // This activity is passed as the platform side, and the UI and preferences are handed over
        // with it.
        logicLink = new LoginLogic(this, new LoginUi(), loginBaseSP);
        /* 4) Implement the business logic
              concerning the above-obtained parameters. */
        logicLink.decideWhereToGoNow(launchIntent);
    }

    /* LifeCycle method invoked chronologically. */
    @Override
    protected void onStop() {
        unregisterReceiver(networkStateReceiver);
        // getPreferences uses this activity's own file, not the login file; onStop writes false
        // and onDestroy writes true under the same key, so it reads true only once the activity is
        // destroyed.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        sp.edit().putBoolean("LoginActivity now is destroyed", false).apply();
        super.onStop();
    }

    /* LifeCycle method invoked chronologically. */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(finishActivityReceiver);
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        sp.edit().putBoolean("LoginActivity now is destroyed", true).apply();
        super.onDestroy();
    }


    public void setUseCheckFinger(boolean isUseCheckFinger) {
        this.isUseCheckFinger = isUseCheckFinger;
    }

    /* Handles the camera permission result:
       on grant the main service is launched, otherwise the views are restored. */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // Matches the code used in requestCameraPermission. A denial or an empty result
            // restores the inputs and re-enables sign-in.
            case C.CAMERA_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && permissions[0].equals(Manifest.permission.CAMERA)) {
                    logicLink.updateVideoSettings(U.getSupportedVideoSettings());
                    launchMainService();
                } else {
                    logicLink.restoreOtherViewsState();
                    logicLink.setIsInProcess(false);
                    logicLink.setSignInButtonState(true);
                    logicLink.showConstantSnackbar();
                }
                break;
            // Any other request code gets the same reset as a denial, so the form is never left
            // locked in the in-process state.
            default:
                logicLink.restoreOtherViewsState();
                logicLink.setIsInProcess(false);
                logicLink.setSignInButtonState(true);
                logicLink.showConstantSnackbar();
                break;
        }
    }

    @SuppressLint("HardwareIds")
    @NonNull
    @Override
    public String retrieveUuid() {
        // Builds a device id: the high 64 bits are ANDROID_ID.hashCode() and the low 64 bits are
        // the hash of device id plus SIM serial. Each int hash is sign-extended, so a hash of 5
        // gives a UUID starting "00000000-0000-0005", while a negative hash fills the top half of
        // its part with f digits.
        TelephonyManager telMan
                = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String tmdi = null;
        String tmsn = null;
        // The condition reads !((M or later && READ_PHONE_STATE denied) || telMan == null), so the
        // phone ids are read only below M or with the permission granted, and only when the
        // service exists.
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED
                || telMan == null)) {
            // From Android 10 these ids are refused to ordinary apps with a SecurityException.
            try {
                tmdi = telMan.getDeviceId();
                tmsn = telMan.getSimSerialNumber();
            } catch (SecurityException e) {
                Timber.e(e);
            }
        }
        // Null ids are replaced so that string concatenation never adds the text "null" to the
        // hashed value.
        if (tmdi == null) {
            tmdi = "";
        }
        if (tmsn == null) {
            tmsn = "";
        }
        ContentResolver cr = getContentResolver();
        String andi = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        if (andi == null) {
            andi = "";
        }
        UUID clientUUID = new UUID(andi.hashCode(), (tmdi + tmsn).hashCode());
        return clientUUID.toString();
    }

    @NonNull
    @Override
    public String findStringById(int stringId) {
        return getString(stringId);
    }

    @NonNull
    @Override
    public View initUI() {
        // The returned root lets the caller look up the screen's views under it.
        setContentView(R.layout.activity_login_launcher);
        return findViewById(R.id.loginRootView);
    }

    @Override
    public boolean isInetEnabled() {
        return U.isInetEnabled(this);
    }

    @Override
    public boolean isCameraPermissionGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean isCameraPermissionRationaleNeeded() {
        return ActivityCompat
                .shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
    }

    @Override
    public void connectNetworkReceiver() {
        networkStateReceiver.setComponentLink(this);
    }

    @Override
    public void checkInetState() {
        logicLink.setInetEnabled(U.isInetEnabled(this));
    }

    @Override
    public void requestCameraPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                C.CAMERA_PERMISSION_REQUEST);
    }

    @Override
    public void launchMainService() {
        // The fingerprint result comes back in onActivityResult under CHECK_FINGER.
        if (isSupportBiometricPrompt() && isUseCheckFinger) {
            Intent intent = new Intent(this, FingerActivity.class);
            startActivityForResult(intent, CHECK_FINGER);
        } else {
            Timber.e("launchMainService");
            // The logic's session object gets brand, model and SDK level before it is put into
            // both the service intent and the inventory intent.
            SessionData target = logicLink.getSessionData();
            target.setDeviceMake(Build.BRAND);
            target.setDeviceModel(Build.MODEL);
            target.setDeviceOS(Build.VERSION.SDK_INT);

            // This stamp comes straight from the "key_stamp_intent" extra of the current intent,
            // apart from stampFromPush; zero stands for absent and is not forwarded.
            Bundle bundle = getIntent().getExtras();
            int stamp = 0;
            if (bundle != null) {
                stamp = bundle.getInt("key_stamp_intent", 0);
            }

            Intent msi = new Intent(this, MainService.class)
                    .putExtra("SessionData", target)
                    .putExtra("command from push", commandFromPush)
                    .putExtra("stamp from push", stampFromPush);

            if (stamp != 0) {
                msi.putExtra("key_stamp_intent", stamp);
            }

            startService(msi);

            // The key is only ever written false (on sign-out), so an absent key stores the user too.
            if (!getSharedPreferences("com.solriro.simcasts.PREFERENCES.LOGIN", MODE_PRIVATE)
                    .getBoolean("remember the user or not", false))
            { logicLink.addNewDataToLoginStorage(); }

            // startInventoryClient finishes this activity, so it is not left on the back stack.
            startInventoryClient(stamp, target);
        }
    }

    private boolean isSupportBiometricPrompt() {
        // This checks only that the device declares fingerprint hardware, not that any finger is
        // enrolled.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    public void startInventoryClient(int stamp, SessionData data) {
        Intent ici = new Intent(this, InventoryActivity.class).putExtra("SessionData", data);
        if (stamp != 0) {
            ici.putExtra("key_stamp_intent", stamp);
        }
        startActivity(ici);
        finish();
    }

    @Override
    public void goToAppSettingsPage() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI built from this app's name opens its own system details page, where a
        // denied permission can be granted by hand.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onInetStateChanged(boolean isInetEnabledNow, boolean isFastInet) {
        /* Use this flag to help LoginActivity identify
           the Enabled/Disabled state of the internet. */
        logicLink.setInetEnabled(isInetEnabledNow);
        // One of four messages is chosen from the two flags; for example, a fast connection that
        // has just dropped shows fastInetOff.
        int informStringId;
        if (isFastInet) {
            if (isInetEnabledNow) {
                informStringId = R.string.fastInetOn;
            } else {
                informStringId = R.string.fastInetOff;
            }
        } else {
            if (isInetEnabledNow) {
                informStringId = R.string.inetOn;
            } else {
                informStringId = R.string.inetOff;
            }
        }
        logicLink.informUser(informStringId, Toast.LENGTH_LONG);
        // Sign-in is enabled only while online and with complete input, so losing the connection
        // always disables it.
        boolean shouldEnableSignInButton = isInetEnabledNow && logicLink.isInputComplete();
        logicLink.setSignInButtonState(shouldEnableSignInButton);
    }

    private void inspectStartingIntent(@NonNull Intent intent) {
        U.printLogFor(intent);
        commandFromPush = U.getCommandFromIntent(intent);
        stampFromPush = U.getStampFromIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For CHECK_FINGER with extras, WHAT_USE 0 (also the value when the key is missing) and 1
        // both call launchMainService again. Clearing isUseCheckFinger first makes that call take
        // the service branch rather than reopen FingerActivity. Other values, or a result without
        // extras, leave the screen as it is.
        if (requestCode == CHECK_FINGER)
            if (data != null && data.getExtras() != null) {
                int whatUse = data.getExtras().getInt(WHAT_USE, 0);

                isUseCheckFinger = false;
                switch (whatUse) {
                    case 0:
                        launchMainService();
                        break;
                    case 1:
                        launchMainService();
                        break;
                }
            }
    }
}
