/*
 * Callback for one API call: onDone takes the success text, and onFail takes the text and a code.
 * The caller name given at construction is copied by StringResponseHandler.
 */
package com.solriro.simcasts.main.internet_agent;

import androidx.annotation.NonNull;

public abstract class AbsInetStringResult {

    @NonNull
    private String callerMethodName;

    protected AbsInetStringResult(@NonNull String callerMethodName) {
        this.callerMethodName = callerMethodName;
    }

    @NonNull
    String getCallerMethodName() {
        return callerMethodName;
    }

    public abstract void onDone(@NonNull String response);
    public abstract void onFail(@NonNull String response, int code);
}
