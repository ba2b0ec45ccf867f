/*
 * Adapts the HTTP client's byte-array callbacks to AbsInetStringResult by decoding bodies to text.
 * An HTTP success whose body contains error_code still goes to onFail with Integer.MIN_VALUE. An
 * HTTP failure passes on the library's status code and the body, or "" when there is none.
 */
package com.solriro.simcasts.main.internet_agent;

import androidx.annotation.NonNull;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

class StringResponseHandler extends AsyncHttpResponseHandler {

    @NonNull private AbsInetStringResult absInetStringResult;
    @NonNull private String callerMethodName;

    StringResponseHandler(@NonNull AbsInetStringResult absInetStringResult) {
        this.absInetStringResult = absInetStringResult;
        this.callerMethodName = absInetStringResult.getCallerMethodName();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        // Decodes with the platform default charset. A success without a body, such as 204, is "".
        String response = responseBody == null ? "" : new String(responseBody);

        // This is a plain substring test, so error_code anywhere in the text counts.
        if (response.contains("error_code")) {
            absInetStringResult.onFail(response, Integer.MIN_VALUE);
        } else {
            absInetStringResult.onDone(response);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        String response = "";
        if (responseBody != null) {
            response = new String(responseBody);
        }

        absInetStringResult.onFail(response, statusCode);
    }
}
