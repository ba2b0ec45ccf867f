/*
 * Splash activity that builds a LaunchPresenter over the login preferences and one
 * CompositeDisposable, then lets the presenter pick the next screen through toLogin, toFinger or
 * toMain. Routing starts only when U.isNetworkAvailable reports true; otherwise, two seconds
 * later, a toast is shown and the activity finishes. toFinger shows a BiometricPrompt: success
 * calls toMain, while a cancel or a press of the negative button makes the presenter wipe the
 * stored sign-in and go to login. The composite is cleared in onStop and disposed in onDestroy,
 * after which the presenter drops its references.
 */
package com.solriro.simcasts.main.screens.launch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;

import com.solriro.simcasts.R;
import com.solriro.simcasts.main.screens.fingerActivity.FingerActivity;
import com.solriro.simcasts.main.screens.login.LoginActivity;
import com.solriro.simcasts.utils.U;

import java.util.concurrent.Executor;

import io.reactivex.disposables.CompositeDisposable;

import timber.log.Timber;

public class LaunchActivity extends AppCompatActivity implements ILaunchView {

    private LaunchPresenter launchPresenter;
    private CompositeDisposable compositeDisposable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        // The same composite is handed to the presenter, which adds its timer subscription to it,
        // so clearing it here in onStop cancels a routing check still waiting.
        compositeDisposable = new CompositeDisposable();
        launchPresenter = new LaunchPresenter(compositeDisposable, getSharedPreferences("com.solriro.simcasts.PREFERENCES.LOGIN", MODE_PRIVATE), LaunchActivity.this);
    }

    @Override
    public void toLogin() {
        startActivity(new Intent(LaunchActivity.this, LoginActivity.class));
        finish();
    }

    @Override
    public void toFinger() {
        // The prompt delivers every callback below through this executor.
        Executor executor = new FingerActivity.MainThreadExecutor();
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // A cancel and a press of the "no thanks" button both call removePass, which
                // empties the stored password and finger flag, so the next launch goes to login
                // instead of prompting again. Having no enrolled biometrics only shows a toast and
                // leaves this screen open, and any other error code is ignored.
                switch (errorCode){
                    case BiometricPrompt.ERROR_USER_CANCELED:
                    case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                        launchPresenter.removePass();
                        break;
                    case BiometricPrompt.ERROR_NO_BIOMETRICS:
                        Toast.makeText(LaunchActivity.this, R.string.please_add_finger, Toast.LENGTH_LONG).show();
                        break;
                }
            }
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                LaunchActivity.this.toMain();
                Timber.e("onAuthenticationSucceeded "+result.toString());
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Timber.e("onAuthenticationFailed ");
            }
        });


            // The builder requires negative button text when device credentials are not allowed,
            // and build() throws without it.
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle("Authorize to continue").setNegativeButtonText("no thanks").build();
            biometricPrompt.authenticate(promptInfo);




    }

    @Override
    public void toMain() {
        startActivity(new Intent(LaunchActivity.this, LoginActivity.class));
        finish();
    }

    @Override
    public CompositeDisposable getComposite() {
        return compositeDisposable;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without a connection the presenter never starts; the Handler posts to this thread's
        // looper and finishes the activity after 2000 ms.
        if (U.isNetworkAvailable(this)) {
            launchPresenter.onStart();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LaunchActivity.this, "Please check internet connection and try again", Toast.LENGTH_LONG).show();
                    finish();
                }
            }, 2000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // clear() disposes the pending timer but keeps the composite usable, so the next onStart
        // can add a fresh one and the one-second delay restarts.
        compositeDisposable.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After dispose() the composite refuses new subscriptions; destroy() then nulls the
        // presenter's fields, so the presenter must not be called again.
        compositeDisposable.dispose();
        launchPresenter.destroy();
        launchPresenter = null;
    }
}
