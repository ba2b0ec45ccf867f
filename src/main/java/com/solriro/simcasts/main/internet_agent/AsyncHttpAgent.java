package com.solriro.simcasts.main.internet_agent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solriro.simcasts.entities.SessionData;
import com.solriro.simcasts.utils.U;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

public class AsyncHttpAgent extends AbsInetAgent {

    private static final String CN = "AsyncHttpAgent";
    /**
     * Message given to onFail when a call is made before any SessionData is present.
     */
    private static final String SESSION_DATA_IS_NULL = "sessionData is null";

    /**
     * sessionData may be null here; setSessionData can supply it later, and until then every api
     * call fails without a request.
     */
    public AsyncHttpAgent(@Nullable SessionData sessionData) {
        this.sessionData = sessionData;
    }

    @Override
    public void apiSignIn(@NonNull AbsInetStringResult stringResult) {
        if (sessionData == null) {
            // Integer.MIN_VALUE is never an HTTP status, so it marks a failure not carried by one.
            // StringResponseHandler uses the same code when a successful body contains error_code.
            stringResult.onFail(SESSION_DATA_IS_NULL, Integer.MIN_VALUE);
            return;
        }

        RequestParams params = new RequestParams();
        params.put("application", "simcasts");
        params.put("domain", sessionData.getDomain());
        params.put("uuid", sessionData.getUuid());
        params.put("login", sessionData.getLogin());
        // The password comes from setPassword, not from SessionData; if it was never set, the
        // empty string is sent.
        params.put("password", password);
        params.put("version", U.getDeviceName());
        // Sign-in is the only call here that sends login and password instead of the session's api
        // token.
        doAsyncPost("https://www." + sessionData.getDomain() + "/api/user/signin/", params, stringResult);
    }

    @Override
    public void apiSetFirebaseToken(@NonNull AbsInetStringResult result) {
        if (sessionData == null) {
            result.onFail(SESSION_DATA_IS_NULL, Integer.MIN_VALUE);
            return;
        }

        RequestParams params = new RequestParams();
        params.put("uuid", sessionData.getUuid());
        params.put("token", sessionData.getApiToken());
        // firebaseToken defaults to "", so calling this without setFirebaseToken first posts an
        // empty token.
        params.put("firebase_token", firebaseToken);
        doAsyncPost("https://www." + sessionData.getDomain() + "/api/simcasts/setfirebasetoken/", params, result);
    }

    @Override
    public void apiGetParams(@NonNull AbsInetStringResult stringResult) {
        if (sessionData == null) {
            stringResult.onFail(SESSION_DATA_IS_NULL, Integer.MIN_VALUE);
            return;
        }

        RequestParams params = new RequestParams();
        params.put("domain", sessionData.getDomain());
        params.put("uuid", sessionData.getUuid());
        params.put("token", sessionData.getApiToken());
        params.put("user_id", sessionData.getUserId());
        params.put("make", sessionData.getDeviceMake());
        params.put("model", sessionData.getDeviceModel());
        params.put("os", sessionData.getDeviceOS());
        params.put("available_settings", sessionData.getVideoSettings());
        doAsyncPost("https://www." + sessionData.getDomain() + "/api/simcasts/getparams/", params, stringResult);
    }

    @Override
    public void apiReadETag(@NonNull AbsInetStringResult result) {
        if (sessionData == null) {
            result.onFail(SESSION_DATA_IS_NULL, Integer.MIN_VALUE);
            return;
        }

        RequestParams params = new RequestParams();
        params.put("domain", sessionData.getDomain());
        params.put("uuid", sessionData.getUuid());
        params.put("token", sessionData.getApiToken());
        params.put("user_id", sessionData.getUserId());
        doAsyncPost("https://www." + sessionData.getDomain() + "/api/simcasts/readetag/", params, result);
    }

    @Override
    public void apiReadBatch(@NonNull AbsInetStringResult result) {
        if (sessionData == null) {
            result.onFail(SESSION_DATA_IS_NULL, Integer.MIN_VALUE);
            return;
        }

        RequestParams params = new RequestParams();
        params.put("domain", sessionData.getDomain());
        params.put("uuid", sessionData.getUuid());
        params.put("token", sessionData.getApiToken());
        // The single string from setVehicleIds is sent as is, so building any list format is up to
        // the caller.
        params.put("vehicle_ids", vehicleIds);
        doAsyncPost("https://www." + sessionData.getDomain() + "/api/simcasts/readbatch/", params, result);
    }

    @Override
    public void apiGetFreeChannel(@NonNull AbsInetStringResult result) {
        if (sessionData == null) {
            result.onFail(SESSION_DATA_IS_NULL, Integer.MIN_VALUE);
            return;
        }

        RequestParams params = new RequestParams();
        params.put("uuid", sessionData.getUuid());
        params.put("token", sessionData.getApiToken());
        // vehicleId and streamId are read from the fields and are 0 if never set.
        params.put("vehicle_id", vehicleId);
        params.put("stream_id", streamId);
        doAsyncPost("https://www." + sessionData.getDomain() + "/api/simcasts/getfreechannels/", params, result);
    }

    @Override
    public void apiSetParams(@NonNull AbsInetStringResult result) {
        if (sessionData == null) {
            result.onFail(SESSION_DATA_IS_NULL, Integer.MIN_VALUE);
            return;
        }

        RequestParams params = new RequestParams();
        params.put("uuid", sessionData.getUuid());
        params.put("token", sessionData.getApiToken());
        params.put("vehicle_id", vehicleId);
        params.put("stream_id", streamId);
        // The presenter value is taken from the session's sales name rather than from an agent
        // field.
        params.put("presenter", sessionData.getSalesName());
        doAsyncPost("https://www." + sessionData.getDomain() + "/api/simcasts/setparams/", params, result);
    }

    @Override
    public void apiSetStreamStatus(@NonNull AbsInetStringResult result, boolean doSynchronously) {
        if (sessionData == null) {
            result.onFail(SESSION_DATA_IS_NULL, Integer.MIN_VALUE);
            return;
        }

        RequestParams params = new RequestParams();

        params.put("uuid", sessionData.getUuid());
        params.put("token", sessionData.getApiToken());
        params.put("vehicle_id", vehicleId);
        params.put("stream_id", streamId);
        params.put("stream_status", streamStatus);

        String url = "https://www." + sessionData.getDomain() + "/api/simcasts/setstatus/";
        // When doSynchronously is true, SyncHttpClient is used, so the result callbacks have run
        // by the time this method returns. When it is false, they arrive later.
        if (!doSynchronously) {
            doAsyncPost(url, params, result);
        } else {
            doSyncPost(url, params, result);
        }
    }

    @Override
    public void apiGetAuctionList(@NonNull AbsInetStringResult result) {
        if (sessionData == null) {
            result.onFail(SESSION_DATA_IS_NULL, Integer.MIN_VALUE);
            return;
        }

        RequestParams params = new RequestParams();

        params.put("domain", sessionData.getDomain());
        params.put("uuid", sessionData.getUuid());
        params.put("token", sessionData.getApiToken());
        params.put("user_id", sessionData.getUserId());
        // Sends the same parameter set as apiReadETag; the two differ only in the endpoint path.
        doAsyncPost("https://www." + sessionData.getDomain() + "/api/simcasts/getexpiringauctionlist/", params, result);
    }

    @Override
    public void apiSyncAuctionData(@NonNull AbsInetStringResult result) {
        if (sessionData == null) {
            result.onFail(SESSION_DATA_IS_NULL, Integer.MIN_VALUE);
            return;
        }

        RequestParams params = new RequestParams();

        params.put("uuid", sessionData.getUuid());
        params.put("token", sessionData.getApiToken());
        // auctionId and streamId come from their setters and stay 0 if never set.
        params.put("auction_id", auctionId);
        params.put("stream_id", streamId);
        doAsyncPost("https://www." + sessionData.getDomain() + "/api/simcasts/syncauctiondata/", params, result);
    }

    @Override
    public void apiSetMessageStatus(@NonNull AbsInetStringResult result) {
        if (sessionData == null) {
            result.onFail(SESSION_DATA_IS_NULL, Integer.MIN_VALUE);
            return;
        }

        RequestParams params = new RequestParams();

        params.put("uuid", sessionData.getUuid());
        params.put("token", sessionData.getApiToken());
        params.put("firebase_token", firebaseToken);
        // firebaseToken and messageStamp are both read from fields, so setFirebaseToken and
        // setMessageStamp should precede this call.
        params.put("stamp", messageStamp);
        doAsyncPost("https://www." + sessionData.getDomain() + "/api/simcasts/setmessagestatus/", params, result);
    }

    @Override
    public void apiSendSubscriptionStatus(@NonNull AbsInetStringResult result) {
        if (sessionData == null) {
            result.onFail(SESSION_DATA_IS_NULL, Integer.MIN_VALUE);
            return;
        }

        RequestParams params = new RequestParams();

        params.put("uuid", sessionData.getUuid());
        params.put("token", sessionData.getApiToken());
        params.put("subscription_status", subscriptionStatus);
        doAsyncPost("https://www." + sessionData.getDomain() + "/api/simcasts/setsubscriptionstatus/", params, result);
    }

    private void doAsyncPost(@NonNull String url, @NonNull RequestParams params,
                             @NonNull AbsInetStringResult result) {
        // A new AsyncHttpClient is made per call; post returns at once, and the handler runs when
        // the response arrives.
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, params, new StringResponseHandler(result));
    }

    private void doSyncPost(@NonNull String url, @NonNull RequestParams params,
                            @NonNull AbsInetStringResult result) {
        // SyncHttpClient runs the request on the calling thread, so this returns only after the
        // handler has called onDone or onFail.
        SyncHttpClient client = new SyncHttpClient();
        client.post(url, params, new StringResponseHandler(result));
    }
}
