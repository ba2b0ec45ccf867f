/*
 * Holds the login screen's views and passes user actions to the logic link. The logic side must
 * call setLogicLink, then setRootView, then setAllViewsAndListeners; the field getters and setters
 * dereference view fields that stay null until then. Both the sign-in button and the keyboard's
 * done action on the password field can start sign-in. Messages appear as snackbars on the root
 * view.
 */
package com.solriro.simcasts.main.screens.login;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solriro.simcasts.R;
import com.solriro.simcasts.utils.U;
import com.google.android.material.snackbar.Snackbar;

class LoginUi implements LoginHub.UiLink, View.OnClickListener, View.OnFocusChangeListener,
        CompoundButton.OnCheckedChangeListener {
    private static final String CN = "LoginUi";

    //buddies
    @NonNull
    private Context rootContext;
    @NonNull
    private LoginHub.LogicLink logicLink;

    @NonNull
    private View rootView;

    private EditText ractvDomain;
    private EditText ractvLogin;
    private EditText etPassword;
    private TextView btnLogin;

    private int domainLength;
    private int loginLength;
    private int passwordLength;

    @Override
    public void onClick(View clicked) {
        // Only when the root view's context is a LoginActivity is setUseCheckFinger(true) called
        // on it, before sign-in starts.
        if (clicked.getId() == R.id.btnLogin) {
            if (rootContext instanceof LoginActivity) {
                ((LoginActivity)rootContext).setUseCheckFinger(true);
            }
            logicLink.beginSigningIn();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @NonNull
    @Override
    public String getDomainText() {
        return ractvDomain.getText().toString();
    }

    @NonNull
    @Override
    public String getLoginText() {
        return ractvLogin.getText().toString();
    }

    @NonNull
    @Override
    public String getPasswordText() {
        return etPassword.getText().toString();
    }

    @Override
    public void setLogicLink(@NonNull LoginHub.LogicLink logicLink) {
        this.logicLink = logicLink;
    }

    @Override
    public void setRootView(@NonNull View rootView) {
        this.rootView = rootView;
        // The context comes from the root view and serves string lookups, system services and the
        // activity check in onClick.
        rootContext = rootView.getContext();
    }

    @Override
    public void setSignInButtonState(boolean active) {

    }

    @Override
    public void setRememberUser(boolean remember) {

    }

    @Override
    public void toggleInputViews(boolean enable) {
        // Only the three text fields change state; the sign-in button keeps its listener.
        ractvDomain.setEnabled(enable);
        ractvLogin.setEnabled(enable);
        etPassword.setEnabled(enable);
    }

    @Override
    public void setAllViewsAndListeners() {
        ractvDomain = rootView.findViewById(R.id.atvDomain);
        ractvLogin = rootView.findViewById(R.id.atvLogin);
        etPassword = rootView.findViewById(R.id.edPassword);
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                //"done" on the password field signs in or just hides the keyboard
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Signs in only when the remembered flag is set, which restoreInputState or an
                    // earlier sign-in attempt sets; otherwise the keyboard is hidden. Returning
                    // true marks the done action as handled.
                    if (logicLink.isUserInfoRemembered()) {
                        logicLink.beginSigningIn();
                    } else {
                        InputMethodManager imm = (InputMethodManager) rootContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // getSystemService may return null, so the keyboard is hidden only when a
                        // manager is available.
                        if (imm != null) imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
                    }
                    result = true;
                }
                return result;
            }
        });

        ractvDomain.setOnFocusChangeListener(this);
        ractvLogin.setOnFocusChangeListener(this);

        btnLogin = rootView.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);
    }

    @Override
    public void restoreInputViewsCondition(@NonNull String domain, @NonNull String login, @NonNull String password, boolean isUserInfoRemember) {
        // Each field's text is replaced outright.
        ractvDomain.setText(domain);
        ractvLogin.setText(login);
        etPassword.setText(password);
    }

    @Override
    public void focusOnPassword() {
        etPassword.requestFocus();
    }

    @Override
    public void clearPassword() {
        etPassword.setText("");
    }

    @Override
    public void clearAllUserInput() {
        ractvDomain.setText("");
        ractvLogin.setText("");
        etPassword.setText("");
    }

    @Override
    public void informUser(int messageId, int stayTime) {
        // The message id is resolved to text through the root view's context.
        U.showSnackbar(rootView, rootContext.getString(messageId), stayTime);
    }

    @Override
    public void showConstantSnackbar() {
        // An indefinite snackbar stays on screen until dismissed; tapping its text opens the app
        // settings page through the logic link.
        Snackbar snackbar = Snackbar.make(rootView, R.string.absentPermissionRationaleForLoginActive, Snackbar.LENGTH_INDEFINITE);
        // snackbar_text is the Material library's id for the snackbar message view, used here to
        // center it and make it clickable.
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logicLink.onGoToAppSettingsPageClick();
            }
        });
        snackbar.show();
    }
}
