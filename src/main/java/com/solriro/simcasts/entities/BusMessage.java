/*
 * Message passed between components. A type string identifies it, and it carries one optional
 * payload: a message stamp, a Firebase token, an array of auction updates, or a notification title
 * and body set after construction. Each constructor fills only its own payload and leaves the
 * others null or zero, so a reader has to know from getType which getter holds data.
 */
package com.solriro.simcasts.entities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

public class BusMessage {
    /**
     * selectedVehicleId starts at -1, and messageStamp is 0 unless the String-and-int constructor
     * sets it.
     */
    private int selectedVehicleId = -1, messageStamp;
    @NonNull
    private String type;
    @Nullable
    private String notificationTitle, notificationBody, firebaseToken;
    @Nullable
    private AuctionListInfo[] auctionListInfoArray;

    public BusMessage(@NonNull String type) {
        this.type = type;
    }

    public BusMessage(@NonNull String type, int messageStamp) {
        this.type = type;
        this.messageStamp = messageStamp;
    }

    public BusMessage(@NonNull String type, @NonNull String firebaseToken) {
        this.type = type;
        this.firebaseToken = firebaseToken;
    }

    /**
     * The array reference is stored as given, so changes the sender makes to its elements
     * afterwards are visible to every receiver of this message.
     */
    public BusMessage(@NonNull String type, @NonNull AuctionListInfo[] auctionListInfoArray) {
        this.type = type;
        this.auctionListInfoArray = auctionListInfoArray;
    }

    public int getSelectedVehicleId() {
        return selectedVehicleId;
    }

    public int getMessageStamp() {
        return messageStamp;
    }

    @NonNull
    public String getType() {
        return type;
    }

    @Nullable
    public String getNotificationTitle() {
        return notificationTitle;
    }

    @Nullable
    public String getNotificationBody() {
        return notificationBody;
    }

    @Nullable
    public String getFirebaseToken() {
        return firebaseToken;
    }

    @Nullable
    public AuctionListInfo[] getAuctionListInfoArray() {
        return auctionListInfoArray;
    }

    public void setType(@NonNull String type) {
        this.type = type;
    }

    public void setNotificationTitle(@Nullable String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public void setNotificationBody(@Nullable String notificationBody) {
        this.notificationBody = notificationBody;
    }

    /**
     * Arrays.toString prints each element through AuctionListInfo.toString and prints "null" when
     * no array was supplied.
     */
    @Override
    public String toString() {
        return "BusMessage{" +
                "selectedVehicleId=" + selectedVehicleId +
                ", messageStamp=" + messageStamp +
                ", type='" + type + '\'' +
                ", notificationTitle='" + notificationTitle + '\'' +
                ", notificationBody='" + notificationBody + '\'' +
                ", firebaseToken='" + firebaseToken + '\'' +
                ", auctionListInfoArray=" + Arrays.toString(auctionListInfoArray) +
                '}';
    }
}
