/*
 * Persists one car's full record as a Realm row keyed by vehicle id. RealmStorageAgent copies
 * every field from a CarData into it when saving, and back into a new CarData when loading, so the
 * two field lists must stay in step. All accessors are package-private, so only code in this
 * package reads or writes the rows. Each write must run inside a Realm write transaction.
 */
package com.solriro.simcasts.main.data_hub.storage_agent;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/** Implementation of custom realm object for storing {@link com.solriro.simcasts.entities.CarData} objects.*/
public class CarDataRO extends RealmObject {
    /**
     * Primary key. RealmStorageAgent sets it once through realm.createObject(CarDataRO.class, id),
     * so there is no setter for it. Queries by the "vehicleId" field name depend on this exact
     * field name.
     */
    @PrimaryKey
    private int vehicleId;
    /**
     * Copied from CarData.getETagVehicle and mirrored by the eTag in the CarTagRO row with the
     * same vehicle id.
     */
    private long eTagVehicle;
    private String vin;
    private String vehicleUrl;
    private String stock;
    private int year;
    private String make;
    private String model;
    private String trim;
    private int mileage;
    private int startingBid;
    private int currentBid;
    private int reservePrice;
    /**
     * RealmStorageAgent compares this with C.FIVE_MINUTES_IN_SECONDS and minimises it as time
     * remaining, so it is read in seconds.
     */
    private int auctionFinishTime;
    /**
     * Rows are written only while this equals C.AUCTION_STATUS_ACTIVE or C.AUCTION_STATUS_WAIT;
     * any other status deletes the row.
     */
    private int auctionStatus;
    private int auctionId;

    /**
     * Realm needs a public no-argument constructor to build managed instances.
     */
    public CarDataRO () {}

    int getVehicleId() {
        return vehicleId;
    }

    long getETagVehicle() {
        return eTagVehicle;
    }

    void setETagVehicle(long eTagVehicle) {
        this.eTagVehicle = eTagVehicle;
    }

    String getVin() {
        return vin;
    }

    void setVin(String vin) {
        this.vin = vin;
    }

    String getVehicleUrl() {
        return vehicleUrl;
    }

    void setVehicleUrl(String vehicleUrl) {
        this.vehicleUrl = vehicleUrl;
    }

    String getStock() {
        return stock;
    }

    void setStock(String stock) {
        this.stock = stock;
    }

    int getYear() {
        return year;
    }

    void setYear(int year) {
        this.year = year;
    }

    String getMake() {
        return make;
    }

    void setMake(String make) {
        this.make = make;
    }

    String getModel() {
        return model;
    }

    void setModel(String model) {
        this.model = model;
    }

    String getTrim() {
        return trim;
    }

    void setTrim(String trim) {
        this.trim = trim;
    }

    int getMileage() {
        return mileage;
    }

    void setMileage(int mileage) {
        this.mileage = mileage;
    }

    int getStartingBid() {
        return startingBid;
    }

    void setStartingBid(int startingBid) {
        this.startingBid = startingBid;
    }

    int getCurrentBid() {
        return currentBid;
    }

    void setCurrentBid(int currentBid) {
        this.currentBid = currentBid;
    }

    int getReservePrice() {
        return reservePrice;
    }

    void setReservePrice(int reservePrice) {
        this.reservePrice = reservePrice;
    }

    int getAuctionFinishTime() {
        return auctionFinishTime;
    }

    void setAuctionFinishTime(int auctionFinishTime) {
        this.auctionFinishTime = auctionFinishTime;
    }

    int getAuctionStatus() {
        return auctionStatus;
    }

    void setAuctionStatus(int auctionStatus) {
        this.auctionStatus = auctionStatus;
    }

    int getAuctionId() {
        return auctionId;
    }

    void setAuctionId(int auctionId) {
        this.auctionId = auctionId;
    }

    @Override
    public String toString() {
        return "CarDataRO{" +
                "vehicleId=" + vehicleId +
                ", eTagVehicle=" + eTagVehicle +
                ", vin='" + vin + '\'' +
                ", vehicleUrl='" + vehicleUrl + '\'' +
                ", stock='" + stock + '\'' +
                ", year=" + year +
                ", make='" + make + '\'' +
                ", model='" + model + '\'' +
                ", trim='" + trim + '\'' +
                ", mileage=" + mileage +
                ", startingBid=" + startingBid +
                ", currentBid=" + currentBid +
                ", reservePrice=" + reservePrice +
                ", auctionFinishTime=" + auctionFinishTime +
                ", auctionStatus=" + auctionStatus +
                ", auctionId=" + auctionId +
                '}';
    }
}
