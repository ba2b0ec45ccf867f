/*
 * Offers an optional biometric step and reports the outcome to the calling screen. Tapping tvThree
 * finishes at once with RESULT_OK, while btnTurn_on opens a BiometricPrompt. A successful scan
 * first stores a flag in the login preferences and then finishes the same way, and the prompt's
 * negative button also finishes as a success. Prompt callbacks are posted to the main thread
 * through MainThreadExecutor, so they can show toasts and finish the activity.
 */
package com.solriro.simcasts.main.screens.fingerActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.solriro.simcasts.R;

import java.util.concurrent.Executor;

public class FingerActivity extends AppCompatActivity implements IFingerView {

    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger);
        ButterKnife.bind(this);
        sharedPreferences  = getSharedPreferences("com.solriro.simcasts.PREFERENCES.LOGIN", MODE_PRIVATE);
    }


    @OnClick({R.id.tvThree, R.id.btnTurn_on})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tvThree:
                toSuccess();
                break;
            case R.id.btnTurn_on:
                showFinger();
                break;
        }
    }
    /**
     * Skip, negative button and success all return this identical result intent: RESULT_OK with
     * what_use set to 0.
     */
    private void toSuccess () {
        Intent intent = new Intent();
        intent.putExtra("what_use", 0);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showFinger() {
        BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback(){
            @Override
            public void onAuthenticationError(int errorCode,
                                              @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Only two error codes get a reaction. With no enrolled biometrics a toast is
                // shown and the screen stays open, and the negative button counts as skipping. Any
                // other error leaves the activity as it is.
                switch (errorCode) {
                    case BiometricPrompt.ERROR_NO_BIOMETRICS:
                        Toast.makeText(FingerActivity.this, R.string.please_add_finger, Toast.LENGTH_LONG).show();
                        break;
                    case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                        toSuccess();
                        break;
                }
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                saveUser();
                toSuccess();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        };
        BiometricPrompt biometricPrompt = new BiometricPrompt(this,
                new MainThreadExecutor(), authenticationCallback);

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Authorize to continue")
                .setNegativeButtonText("no thanks")
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    private void saveUser() {
        sharedPreferences
                .edit()
                .putBoolean("current user finger", true)
                .apply();
    }


    /**
     * Posts each command to a Handler on the main Looper, so the command runs later on the UI
     * thread instead of inline on the caller's thread.
     */
    public static class MainThreadExecutor implements Executor {
        private Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }
}
