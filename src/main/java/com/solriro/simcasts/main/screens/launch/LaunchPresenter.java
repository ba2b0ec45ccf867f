/*
 * Picks the first screen one second after start from two login preference values, calling back the
 * view it was built with, and resets those values when biometric sign-in is refused. The timer
 * subscription lives in the view's composite, so the activity's lifecycle cancels it.
 */
package com.solriro.simcasts.main.screens.launch;

import android.content.SharedPreferences;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class LaunchPresenter implements ILaunchPresenter {

    private CompositeDisposable compositeDisposable;
    private SharedPreferences sharedPreferences;
    private ILaunchView iLaunchView;

    public LaunchPresenter(CompositeDisposable compositeDisposable, SharedPreferences sharedPreferences, ILaunchView iLaunchView) {
        this.compositeDisposable = compositeDisposable;
        this.sharedPreferences = sharedPreferences;
        this.iLaunchView = iLaunchView;

    }

    @Override
    public void onStart() {
        // The timer emits once after 1000 ms on RxJava's computation scheduler, which subscribeOn
        // does not move; observeOn brings map onto the Android main thread, so checkUser can start
        // activities there.
        compositeDisposable.add(Observable.timer(1 * 1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(l -> checkUser())
                .subscribe());
    }

    /**
     * A non-empty stored password means a saved user: with the finger flag true the biometric
     * prompt is shown, otherwise toMain runs; a missing or empty password goes to login. For
     * example, password "abc" with finger false calls toMain. The returned 0 only lets the call
     * sit inside map.
     */
    private int checkUser() {
        String password = sharedPreferences.getString("current user password", "");
        boolean finger = sharedPreferences.getBoolean("current user finger", false);
        if (password.length() > 0) {
            if (finger) {
                iLaunchView.toFinger();
            } else
                iLaunchView.toMain();
        } else
            iLaunchView.toLogin();
        return 0;
    }

    @Override
    public void removePass() {
        // Each edit is applied asynchronously on its own; afterwards checkUser sees an empty
        // password and routes to login.
        sharedPreferences.edit().putString("current user password", "").apply();
        sharedPreferences.edit().putBoolean("automatic login enabled", false).apply();
        sharedPreferences.edit().putBoolean("current user finger", false).apply();
        iLaunchView.toLogin();
    }

    @Override
    public void destroy() {
        // Releasing the view, preferences and composite lets the activity be collected; no method
        // of this presenter may be called after this.
        compositeDisposable = null;
        sharedPreferences = null;
        iLaunchView = null;
    }
}
