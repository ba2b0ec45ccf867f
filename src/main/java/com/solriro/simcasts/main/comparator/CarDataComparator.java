/*
 * Orders CarData by auction finish time, earlier first, and breaks ties by vehicle id, so two cars
 * compare equal only when both values match.
 */
package com.solriro.simcasts.main.comparator;

import androidx.annotation.NonNull;

import com.solriro.simcasts.entities.CarData;

import java.util.Comparator;

public class CarDataComparator implements Comparator<CarData> {

    @Override
    public int compare(@NonNull CarData o1, @NonNull CarData o2) {
        if (o1.getAuctionFinishTime() != o2.getAuctionFinishTime())
            return o1.getAuctionFinishTime() - o2.getAuctionFinishTime();
        else
            return o1.getVehicleId() - o2.getVehicleId();
    }
}
