/*
 * Interface with no methods, implemented by FingerActivity.
 */
package com.solriro.simcasts.main.screens.fingerActivity;

public interface IFingerView {
}
