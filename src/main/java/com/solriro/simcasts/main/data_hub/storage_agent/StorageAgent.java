/*
 * Declares local vehicle storage: in-memory sets of tags and car data that callers can read
 * directly, lookups by vehicle id and by set order, and writes that change memory and database
 * together. RealmStorageAgent implements it with Realm.
 */
package com.solriro.simcasts.main.data_hub.storage_agent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.entities.CarTag;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Interface for local access to information about vehicles. */
public interface StorageAgent {
    @NonNull Set<CarTag> getRamCarTagSet();

    @NonNull TreeSet<CarData> getRamCarDataTreeSet();

    @Nullable CarData getCarDataByVehicleId(int vehicleId);

    @Nullable CarData getCarDataNextTo(int vehicleId);

    @NonNull List<CarData> getCarDataListByVehicleIdArray(int[] vehicleIds);

    @NonNull List<CarData> getUrgentCarDataList();

    /**
     * In RealmStorageAgent the array holds two values: index 0 is the smallest finish time and
     * index 1 is that car's vehicle id.
     */
    @NonNull int[] getMinTimeRemaining();

    int getRamCarTagSetSize();

    int getRamCarDataSetSize();

    boolean removeOneCar(int vehicleId);

    void saveNewDataArray(@NonNull CarData[] newDataArray);

    void cleanBothStoragesForDiff(@NonNull Set<CarTag> carTagsToDrop);

    void wipeDataEverywhere();

    void closeDatabase();
}
