/*
 * Parcelable record of one auctioned vehicle: its identity (vehicle id plus a long version tag),
 * descriptive details and auction figures. equals needs both the id and the tag to match, while
 * hashCode and compareTo use only the id, so an updated tag makes two instances unequal but leaves
 * them in the same hash bucket and sort position. The Parcel constructor reads fields in exactly
 * the order writeToParcel writes them, and that shared order is what lets CREATOR rebuild an
 * instance on the receiving side.
 */
package com.solriro.simcasts.entities;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CarData implements Comparable<CarData>, Parcelable {
    private static final String CN = CarData.class.getSimpleName();//Class name

    private int vehicleId, year, mileage;
    private int startingBid, currentBid, reservePrice;
    private int auctionFinishTime, auctionStatus, auctionId;
    private long eTagVehicle;
    /**
     * The String fields start empty rather than null, so the NonNull getters hold for an instance
     * that has only been constructed.
     */
    @NonNull
    private String vin = "", vehicleUrl = "", stock = "", make = "", model = "", trim = "";

    public CarData(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * Each read must match writeToParcel in position and type. Adding, removing or reordering a
     * field on one side without the other shifts every later read.
     */
    protected CarData(Parcel in) {
        vehicleId = in.readInt();
        eTagVehicle = in.readLong();
        vin = in.readString();
        vehicleUrl = in.readString();
        stock = in.readString();
        year = in.readInt();
        make = in.readString();
        model = in.readString();
        trim = in.readString();
        mileage = in.readInt();
        startingBid = in.readInt();
        currentBid = in.readInt();
        reservePrice = in.readInt();
        auctionFinishTime = in.readInt();
        auctionStatus = in.readInt();
        auctionId = in.readInt();
    }

    /**
     * The Android Parcelable mechanism looks up this static CREATOR field to unmarshal instances,
     * and newArray lets it allocate typed arrays.
     */
    public static final Creator<CarData> CREATOR = new Creator<CarData>() {
        @Override
        public CarData createFromParcel(Parcel in) {
            return new CarData(in);
        }

        @Override
        public CarData[] newArray(int size) {
            return new CarData[size];
        }
    };

    public int getVehicleId() {
        return vehicleId;
    }

    public long getETagVehicle() {
        return eTagVehicle;
    }

    public void setETagVehicle(long eTagVehicle) {
        this.eTagVehicle = eTagVehicle;
    }

    @NonNull
    public String getVin() {
        return vin;
    }

    public void setVin(@NonNull String vin) {
        this.vin = vin;
    }

    @NonNull
    public String getVehicleUrl() {
        return vehicleUrl;
    }

    public void setVehicleUrl(@NonNull String vehicleUrl) {
        this.vehicleUrl = vehicleUrl;
    }

    @NonNull
    public String getStock() {
        return stock;
    }

    public void setStock(@NonNull String stock) {
        this.stock = stock;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    @NonNull
    public String getMake() {
        return make;
    }

    public void setMake(@NonNull String make) {
        this.make = make;
    }

    @NonNull
    public String getModel() {
        return model;
    }

    public void setModel(@NonNull String model) {
        this.model = model;
    }

    @NonNull
    public String getTrim() {
        return trim;
    }

    public void setTrim(@NonNull String trim) {
        this.trim = trim;
    }

    public int getMileage() {
        return mileage;
    }

    public void setMileage(int mileage) {
        this.mileage = mileage;
    }

    public int getStartingBid() {
        return startingBid;
    }

    public void setStartingBid(int startingBid) {
        this.startingBid = startingBid;
    }

    public int getCurrentBid() {
        return currentBid;
    }

    public void setCurrentBid(int currentBid) {
        this.currentBid = currentBid;
    }

    public int getReservePrice() {
        return reservePrice;
    }

    public void setReservePrice(int reservePrice) {
        this.reservePrice = reservePrice;
    }

    public int getAuctionFinishTime() {
        return auctionFinishTime;
    }

    public void setAuctionFinishTime(int auctionFinishTime) {
        this.auctionFinishTime = auctionFinishTime;
    }

    public int getAuctionStatus() {
        return auctionStatus;
    }

    public void setAuctionStatus(int auctionStatus) {
        this.auctionStatus = auctionStatus;
    }

    public int getAuctionId() {
        return auctionId;
    }

    public void setAuctionId(int auctionId) {
        this.auctionId = auctionId;
    }

    /**
     * Returns vehicleId, so any two objects that equals accepts (same id and tag) always share a
     * hash, which keeps HashMap and HashSet lookups consistent.
     */
    @Override
    public int hashCode() {
        int result = 0;
        try {
            result = vehicleId;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Example: id 7 with tag 100 and id 7 with tag 101 are unequal, even though both hash to 7.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;
        if (!(obj instanceof CarData)) return false;
        CarData carData = (CarData) obj;
        return vehicleId == carData.getVehicleId() && eTagVehicle == carData.getETagVehicle();
    }

    /**
     * Sorts ascending by vehicleId using subtraction: comparing id 3 with id 10 gives -7, so 3
     * comes first. Two cars with the same id but different tags compare as 0 while equals is
     * false, so a sorted set keeps only one of them.
     */
    @Override
    public int compareTo(@NonNull CarData car) {
        if (car == this) return 0;
        return this.vehicleId - car.getVehicleId();
    }

    @Override
    public String toString() {
        return "CarData{" +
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

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order defines the parcel layout that the Parcel constructor reads back, and flags
     * is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(vehicleId);
        dest.writeLong(eTagVehicle);
        dest.writeString(vin);
        dest.writeString(vehicleUrl);
        dest.writeString(stock);
        dest.writeInt(year);
        dest.writeString(make);
        dest.writeString(model);
        dest.writeString(trim);
        dest.writeInt(mileage);
        dest.writeInt(startingBid);
        dest.writeInt(currentBid);
        dest.writeInt(reservePrice);
        dest.writeInt(auctionFinishTime);
        dest.writeInt(auctionStatus);
        dest.writeInt(auctionId);
    }
}
