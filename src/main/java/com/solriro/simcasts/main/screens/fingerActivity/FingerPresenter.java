/*
 * Empty presenter that implements IFingerPresenter with a no-argument constructor.
 */
package com.solriro.simcasts.main.screens.fingerActivity;

public class FingerPresenter implements IFingerPresenter {

    public FingerPresenter() {
    }
}
