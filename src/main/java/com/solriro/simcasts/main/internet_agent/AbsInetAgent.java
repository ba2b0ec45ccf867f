/*
 * Holds the inputs for a set of server API calls and declares those calls, each of which reports
 * back through an AbsInetStringResult callback. Callers chain the fluent setters to fill the
 * fields a given call reads, then invoke that call. The setters only store values, so any field
 * never set keeps its default: 0 for ints and "" for strings, while sessionData stays null. The
 * fields are package-private, so the concrete agent in this package reads them directly. One
 * instance carries a single mutable set of inputs, so values set for one call remain in place for
 * later calls on the same agent.
 */
package com.solriro.simcasts.main.internet_agent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solriro.simcasts.entities.SessionData;

public abstract class AbsInetAgent {
    int vehicleId;
    int auctionId;
    int streamId;
    int streamStatus;
    int messageStamp;
    int subscriptionStatus;

    @NonNull
    String firebaseToken = "";

    @NonNull
    String vehicleIds = "";

    @NonNull
    String password = "";

    /**
     * Null until a subclass constructor or setSessionData supplies it; AsyncHttpAgent fails every
     * call locally while it is null.
     */
    @Nullable
    SessionData sessionData;

    public AbsInetAgent setFirebaseToken(@NonNull String token) {
        firebaseToken = token;
        return this;
    }

    public AbsInetAgent setPassword(@NonNull String password) {
        this.password = password;
        return this;
    }

    public AbsInetAgent setVehicleId(int vehicleId) {
        this.vehicleId = vehicleId;
        return this;
    }

    public AbsInetAgent setAuctionId(int auctionId) {
        this.auctionId = auctionId;
        return this;
    }

    public AbsInetAgent setStreamId(int streamId) {
        this.streamId = streamId;
        return this;
    }

    public AbsInetAgent setVehicleIds(@NonNull String vehicleIds) {
        this.vehicleIds = vehicleIds;
        return this;
    }

    public AbsInetAgent setSessionData(@NonNull SessionData sessionData) {
        this.sessionData = sessionData;
        return this;
    }

    public AbsInetAgent setStreamStatus(int streamStatus) {
        this.streamStatus = streamStatus;
        return this;
    }

    public AbsInetAgent setMessageStamp(int messageStamp) {
        this.messageStamp = messageStamp;
        return this;
    }

    public AbsInetAgent setSubscriptionStatus(int subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
        return this;
    }

    public abstract void apiSignIn(@NonNull AbsInetStringResult stringResult);
    public abstract void apiSetFirebaseToken(@NonNull AbsInetStringResult result);
    public abstract void apiGetParams(@NonNull AbsInetStringResult stringResult);
    public abstract void apiReadETag(@NonNull AbsInetStringResult result);
    public abstract void apiReadBatch(@NonNull AbsInetStringResult result);
    public abstract void apiGetFreeChannel(@NonNull AbsInetStringResult result);
    public abstract void apiSetParams(@NonNull AbsInetStringResult result);
    /**
     * This is the only call that lets the caller choose a blocking request; all other calls take
     * no such flag.
     */
    public abstract void apiSetStreamStatus(@NonNull AbsInetStringResult result, boolean doSynchronously);
    public abstract void apiGetAuctionList(@NonNull AbsInetStringResult result);
    public abstract void apiSyncAuctionData(@NonNull AbsInetStringResult result);
    public abstract void apiSetMessageStatus(@NonNull AbsInetStringResult result);
    public abstract void apiSendSubscriptionStatus(@NonNull AbsInetStringResult result);
}
