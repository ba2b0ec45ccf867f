/*
 * Contract the launch screen calls: start routing, clear the saved sign-in, and release
 * references.
 */
package com.solriro.simcasts.main.screens.launch;

public interface ILaunchPresenter {
    void onStart();
    void removePass();
    void destroy();
}
