/*
 * Immutable pair of a vehicle id and a long version tag, usable as a hash key. Equality needs both
 * values to match, while hashCode uses only the id. Example: (5, 1) and (5, 2) land in the same
 * bucket but are distinct keys.
 */
package com.solriro.simcasts.entities;

import androidx.annotation.Nullable;

public class CarTag {
    private int vehicleId;
    private long eTagVehicle;

    public CarTag(int vehicleId, long eTagVehicle) {
        this.vehicleId = vehicleId;
        this.eTagVehicle = eTagVehicle;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public long getETagVehicle() {
        return eTagVehicle;
    }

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

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;
        if (!(obj instanceof CarTag)) return false;
        CarTag carTag = (CarTag) obj;
        return vehicleId == carTag.getVehicleId() && eTagVehicle == carTag.getETagVehicle();
    }

    @Override
    public String toString() {
        return "CarTag{" +
                "vehicleId=" + vehicleId +
                ", eTagVehicle=" + eTagVehicle +
                '}';
    }
}
