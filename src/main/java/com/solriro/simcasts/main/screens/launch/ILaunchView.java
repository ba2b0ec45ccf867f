/*
 * Callbacks the launch presenter uses to switch screens and to register its subscriptions with the
 * view's disposable container.
 */
package com.solriro.simcasts.main.screens.launch;

import io.reactivex.disposables.CompositeDisposable;

public interface ILaunchView {
    void toLogin();
    void toFinger();
    void toMain();
    CompositeDisposable getComposite();
}
