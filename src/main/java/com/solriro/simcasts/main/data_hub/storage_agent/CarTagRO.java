/*
 * Persists only a vehicle id and its eTag as a Realm row. RealmStorageAgent loads these rows into
 * CarTag objects and keeps each one in step with the CarDataRO row of the same id.
 */
package com.solriro.simcasts.main.data_hub.storage_agent;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/** Implementation of custom realm object for storing {@link com.solriro.simcasts.entities.CarTag} objects.*/
public class CarTagRO extends RealmObject {
    @PrimaryKey
    private int vehicleId;
    private long eTagVehicle;

    public CarTagRO() {}

    public int getVehicleId() {
        return vehicleId;
    }

    long getETagVehicle() {
        return eTagVehicle;
    }

    /**
     * RealmStorageAgent does not use this setter; it supplies the key through realm.createObject
     * instead.
     */
    public void setVehicleId(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    void setETagVehicle(long eTagVehicle) {
        this.eTagVehicle = eTagVehicle;
    }

    @Override
    public String toString() {
        return "CarTagRO{" +
                "vehicleId='" + vehicleId + '\'' +
                ", eTagVehicle='" + eTagVehicle +
                '}';
    }
}
