/*
 * Holds the state of one signed-in session as a Serializable bean: identity and API credentials,
 * the config that PSPU.parseConfigFromApi copies from the server (notification texts, price
 * format, server time, stream resolution), device details and video settings. Instances come only
 * from createWith, which sets the uuid and the video settings. Every other field keeps its Java
 * default of null or 0 until its setter runs. No setter checks or converts its value; each stores
 * what it is given.
 */
package com.solriro.simcasts.entities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class SessionData implements Serializable {
    // Set by createWith from a non-null argument, but setUuid can still replace it with any value.
    private String uuid;
    private String domain;
    private String login;
    private String apiToken;
    private String salesName;
    private int userId;

    // Device clock reading in milliseconds, taken by PSPU.parseConfigFromApi in the same call that
    // sets serverTime, so the two readings belong together.
    private long millisOfReceivingConfig;
    // Server time in milliseconds: PSPU.parseConfigFromApi multiplies the server's seconds by
    // 1000, so a server_time of 1500 is stored as 1500000.
    private long serverTime;
    private String messageTitle;
    private String messageBody;
    private String bigMessageTitle;
    private String bigMessageBody;
    private String listMessageTitle;
    private String listMessageBody;
    private String listSummaryText;

    // Null until setPriceFormat runs, which the config parser does, so getPriceFormat is nullable
    // even though the setter takes a non-null value.
    @Nullable private String priceFormat;

    @Nullable private String deviceMake;
    @Nullable private String deviceModel;
    private int deviceOS;

    @Nullable private String videoSettings;
    // Width and height come from the config's resolution object and stay 0 until the config is
    // parsed.
    private int videoWidth;
    private int videoHeight;

    // The only way to build an instance, since the constructor is private; a null videoSettings is
    // allowed and stored as is.
    public static SessionData createWith(@NonNull String uuid, @Nullable String videoSettings) {
        SessionData sessionData = new SessionData();
        sessionData.setUuid(uuid);
        sessionData.setVideoSettings(videoSettings);
        return sessionData;
    }

    private SessionData() {}

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    @NonNull
    public String getApiToken() {
        return apiToken;
    }

    public void setApiToken(@NonNull String apiToken) {
        this.apiToken = apiToken;
    }

    @NonNull
    public String getSalesName() {
        return salesName;
    }

    public void setSalesName(@NonNull String salesName) {
        this.salesName = salesName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setMillisOfReceivingConfig(long millisOfReceivingConfig) {
        this.millisOfReceivingConfig = millisOfReceivingConfig;
    }

    public long getMillisOfReceivingConfig() {
        return millisOfReceivingConfig;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(String messageTitle) {
        this.messageTitle = messageTitle;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public String getBigMessageTitle() {
        return bigMessageTitle;
    }

    public void setBigMessageTitle(String bigMessageTitle) {
        this.bigMessageTitle = bigMessageTitle;
    }

    public String getBigMessageBody() {
        return bigMessageBody;
    }

    public void setBigMessageBody(String bigMessageBody) {
        this.bigMessageBody = bigMessageBody;
    }

    public String getListMessageTitle() {
        return listMessageTitle;
    }

    public void setListMessageTitle(String listMessageTitle) {
        this.listMessageTitle = listMessageTitle;
    }

    public String getListMessageBody() {
        return listMessageBody;
    }

    public void setListMessageBody(String listMessageBody) {
        this.listMessageBody = listMessageBody;
    }

    public String getListSummaryText() {
        return listSummaryText;
    }

    public void setListSummaryText(String listSummaryText) {
        this.listSummaryText = listSummaryText;
    }

    @Nullable
    public String getPriceFormat() {
        return priceFormat;
    }

    public void setPriceFormat(@NonNull String priceFormat) {
        this.priceFormat = priceFormat;
    }

    @Nullable
    public String getDeviceMake() {
        return deviceMake;
    }

    public void setDeviceMake(@Nullable String deviceMake) {
        this.deviceMake = deviceMake;
    }

    @Nullable
    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(@Nullable String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public int getDeviceOS() {
        return deviceOS;
    }

    public void setDeviceOS(int deviceOS) {
        this.deviceOS = deviceOS;
    }

    @Nullable
    public String getVideoSettings() {
        return videoSettings;
    }

    // Also called by createWith; a later call replaces the value given there.
    public void setVideoSettings(@Nullable String videoSettings) {
        this.videoSettings = videoSettings;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    @Override
    public String toString() {
        // Lists every field except videoWidth and videoHeight; a null field prints as the text
        // null inside its quotes.
        return "SessionData{" +
                "uuid='" + uuid + '\'' +
                ", domain='" + domain + '\'' +
                ", login='" + login + '\'' +
                ", apiToken='" + apiToken + '\'' +
                ", salesName='" + salesName + '\'' +
                ", userId=" + userId +
                ", serverTime=" + serverTime +
                ", messageTitle='" + messageTitle + '\'' +
                ", messageBody='" + messageBody + '\'' +
                ", bigMessageTitle='" + bigMessageTitle + '\'' +
                ", bigMessageBody='" + bigMessageBody + '\'' +
                ", listMessageTitle='" + listMessageTitle + '\'' +
                ", listMessageBody='" + listMessageBody + '\'' +
                ", listSummaryText='" + listSummaryText + '\'' +
                ", millisOfReceivingConfig=" + millisOfReceivingConfig +
                ", priceFormat='" + priceFormat + '\'' +
                ", deviceMake='" + deviceMake + '\'' +
                ", deviceModel='" + deviceModel + '\'' +
                ", deviceOS=" + deviceOS +
                ", videoSettings='" + videoSettings + '\'' +
                '}';
    }
}
