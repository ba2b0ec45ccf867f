/*
 * Mutable holder for one vehicle's auction figures (status, finish time, starting bid, current
 * bid) and a long version tag, all tied to a vehicle id that is fixed at construction. It defines
 * no equals or hashCode, so two instances with the same id are different objects to any
 * collection.
 */
package com.solriro.simcasts.entities;

public class AuctionListInfo {
    private int vehicleId, auctionStatus, auctionFinishTime;
    private int startingBid, currentBid;
    private long eTagVehicle;

    /**
     * Only vehicleId is assigned here; every other field stays 0 until its setter is called.
     */
    public AuctionListInfo(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public long getETagVehicle() {
        return eTagVehicle;
    }

    public void setETagVehicle(long eTagVehicle) {
        this.eTagVehicle = eTagVehicle;
    }

    public int getAuctionStatus() {
        return auctionStatus;
    }

    public void setAuctionStatus(int auctionStatus) {
        this.auctionStatus = auctionStatus;
    }

    public int getAuctionFinishTime() {
        return auctionFinishTime;
    }

    public void setAuctionFinishTime(int auctionFinishTime) {
        this.auctionFinishTime = auctionFinishTime;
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

    @Override
    public String toString() {
        return "AuctionListInfo{" +
                "vehicleId=" + vehicleId +
                ", eTagVehicle=" + eTagVehicle +
                ", auctionStatus=" + auctionStatus +
                ", auctionFinishTime=" + auctionFinishTime +
                ", startingBid=" + startingBid +
                ", currentBid=" + currentBid +
                '}';
    }
}
