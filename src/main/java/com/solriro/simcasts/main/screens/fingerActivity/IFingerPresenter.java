/*
 * Interface with no methods, implemented by FingerPresenter.
 */
package com.solriro.simcasts.main.screens.fingerActivity;

public interface IFingerPresenter {
}
