/*
 * Keeps every stored car twice: as Realm rows (CarDataRO, CarTagRO) and as plain CarData and
 * CarTag objects in two in-memory sets, and keeps the two copies in step. The constructor fills
 * the sets from the database once. After that, reads are served only from memory, while each write
 * opens one Realm transaction, changes the rows and set entries for the affected vehicle ids, and
 * commits. The car set is ordered by CarDataComparator, which gives getCarDataNextTo its order,
 * and lookups by id scan it linearly. After closeDatabase, the next write reopens the default
 * Realm through actualizeRealm.
 */
package com.solriro.simcasts.main.data_hub.storage_agent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.entities.CarTag;
import com.solriro.simcasts.main.comparator.CarDataComparator;
import com.solriro.simcasts.utils.C;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class RealmStorageAgent implements StorageAgent {
    private static final String CN = "RealmStorageAgent";
    /**
     * Field name used in Realm queries; it must match the primary-key field in both CarDataRO and
     * CarTagRO.
     */
    private static final String VEHICLE_ID = "vehicleId";
    @NonNull
    private final Set<CarTag> ramCarTagSet;
    @NonNull
    private final TreeSet<CarData> ramCarDataTreeSet;
    @NonNull
    private Realm realm;

    public RealmStorageAgent() {
        ramCarTagSet = new HashSet<>();
        ramCarDataTreeSet = new TreeSet<>(new CarDataComparator());
        // With deleteRealmIfMigrationNeeded, a schema change (such as a new field in CarDataRO)
        // discards all stored cars instead of failing to open. The default configuration must be
        // set before getDefaultInstance, which uses it here and on every later reopen.
        RealmConfiguration config = new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build();
        Realm.setDefaultConfiguration(config);
        realm = Realm.getDefaultInstance();
        // Both sets start from the persisted rows, so cars saved earlier are visible before any
        // new data arrives.
        loadCarTagsFromDB();
        loadCarDatasFromDB();
    }

    @NonNull
    @Override
    public Set<CarTag> getRamCarTagSet() {
        return ramCarTagSet;
    }

    @NonNull
    @Override
    public TreeSet<CarData> getRamCarDataTreeSet() {
        return ramCarDataTreeSet;
    }

    @Nullable
    @Override
    public CarData getCarDataByVehicleId(int vehicleId) {
        // Linear scan in comparator order. Returns the first car with this id, or null when none
        // matches or the set is empty.
        for (CarData carData : ramCarDataTreeSet) {
            if (carData.getVehicleId() == vehicleId) {
                return carData;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public CarData getCarDataNextTo(int vehicleId) {
        // Resolves the id first, so an unknown id yields null without walking the set.
        CarData currentCarData = getCarDataByVehicleId(vehicleId);
        if (currentCarData == null) {
            return null;
        }
        // Walks to the car and returns its successor in comparator order. With order A, B, C, the
        // car after B is C and the car after C is null.
        Iterator<CarData> carDataIterator = ramCarDataTreeSet.iterator();
        while (carDataIterator.hasNext()) {
            CarData next = carDataIterator.next();
            if (next.getVehicleId() == currentCarData.getVehicleId()) {
                return carDataIterator.hasNext() ? carDataIterator.next() : null;
            }
        }
        return null;
    }

    @NonNull
    @Override
    public List<CarData> getCarDataListByVehicleIdArray(int[] vehicleIds) {
        // The result follows tree order, not the order of vehicleIds. The break stops an id listed
        // twice from adding the same car twice, and an empty array gives an empty list.
        List<CarData> resultCarDataList = new LinkedList<>();
        for (CarData carData : ramCarDataTreeSet) {
            for (int vehicleId : vehicleIds) {
                if (vehicleId == carData.getVehicleId()) {
                    resultCarDataList.add(carData);
                    break;
                }
            }
        }
        return resultCarDataList;
    }

    @NonNull
    @Override
    public List<CarData> getUrgentCarDataList() {
        List<CarData> urgCarList = new LinkedList<>();
        for(CarData carData : ramCarDataTreeSet){
            // The bound is inclusive, so a car at exactly five minutes, at zero or at a negative
            // value all count as urgent.
            if(carData.getAuctionFinishTime() <= C.FIVE_MINUTES_IN_SECONDS){
                urgCarList.add(carData);
            }
        }
        return urgCarList;
    }

    @NonNull
    @Override
    public int[] getMinTimeRemaining() {
        // Returns {smallest finish time, its vehicle id}, and {Integer.MAX_VALUE, -1} on an empty
        // set. The strict comparison keeps the first car in tree order on ties: finish times 40,
        // 30, 30 give the id of the first 30.
        int minTimeRemaining = Integer.MAX_VALUE;
        int minTimeRemainingId = -1;
        for (CarData carData : ramCarDataTreeSet) {
            int finishTime = carData.getAuctionFinishTime();
            if (finishTime < minTimeRemaining) {
                minTimeRemaining = finishTime;
                minTimeRemainingId = carData.getVehicleId();
            }
        }
        return new int[]{minTimeRemaining, minTimeRemainingId};
    }

    @Override
    public int getRamCarTagSetSize() {
        return ramCarTagSet.size();
    }

    @Override
    public int getRamCarDataSetSize() {
        return ramCarDataTreeSet.size();
    }

    @Override
    public boolean removeOneCar(int vehicleId) {
        // Reopens the Realm if closeDatabase ran, because a transaction cannot begin on a closed
        // instance.
        actualizeRealm();
        realm.beginTransaction();
        // Returns true only when both the tag and the data for this id were in memory.
        boolean isRemoved = removeOneCarOfBothTypes(vehicleId);
        realm.commitTransaction();
        return isRemoved;
    }

    @Override
    public void saveNewDataArray(@NonNull CarData[] newCarDataArray) {
        // An empty array returns before touching the Realm, so no empty transaction is opened.
        if (newCarDataArray.length == 0) {
            return;
        }
        actualizeRealm();
        realm.beginTransaction();
        for (CarData carData : newCarDataArray) {
            if (!realm.isInTransaction()) {
                realm.beginTransaction();
            }
            // A null element (an entry that could not be parsed) is skipped.
            if (carData == null) {
                continue;
            }
            // All elements are written in the one transaction that is committed after the loop.
            updateOneCarOfBothTypes(realm, carData);
        }
        realm.commitTransaction();
    }

    @Override
    public void cleanBothStoragesForDiff(@NonNull final Set<CarTag> carTagsToDrop) {
        if (carTagsToDrop.isEmpty()) {
            return;
        }
        actualizeRealm();
        realm.beginTransaction();
        for (CarTag carTag : carTagsToDrop) {
            removeOneCarOfBothTypes(carTag.getVehicleId());
        }
        realm.commitTransaction();
    }

    @Override
    public void wipeDataEverywhere() {
        actualizeRealm();
        realm.beginTransaction();
        // deleteAll removes the rows of every Realm class in this database; the memory sets are
        // then cleared so later reads match it.
        realm.deleteAll();
        realm.commitTransaction();
        ramCarTagSet.clear();
        ramCarDataTreeSet.clear();
    }

    @Override
    public void closeDatabase() {
        // Only the Realm is closed and the memory sets stay filled. The next write reopens the
        // default instance through actualizeRealm.
        realm.close();
    }

    private void loadCarTagsFromDB() {
        // Clearing first keeps a repeated load from mixing old entries with the database contents.
        ramCarTagSet.clear();
        actualizeRealm();
        RealmResults<CarTagRO> persistedCarTags = realm.where(CarTagRO.class).findAll();
        for (CarTagRO persistedCarTag : persistedCarTags) {
            // Copies into plain CarTag objects, so the memory set holds no Realm-managed objects.
            ramCarTagSet.add(new CarTag(persistedCarTag.getVehicleId(), persistedCarTag.getETagVehicle()));
        }
    }

    private void loadCarDatasFromDB() {
        ramCarDataTreeSet.clear();
        actualizeRealm();
        RealmResults<CarDataRO> persistedCarDatas = realm.where(CarDataRO.class).findAll();
        for (CarDataRO persistedCarData : persistedCarDatas) {
            // Each row becomes a new CarData. If the comparator reports two rows as equal, only
            // the first one is added to the set.
            CarData restoredCarData = new CarData(persistedCarData.getVehicleId());
            restoredCarData.setETagVehicle(persistedCarData.getETagVehicle());
            restoredCarData.setVin(persistedCarData.getVin());
            restoredCarData.setVehicleUrl(persistedCarData.getVehicleUrl());
            restoredCarData.setStock(persistedCarData.getStock());
            restoredCarData.setYear(persistedCarData.getYear());
            restoredCarData.setMake(persistedCarData.getMake());
            restoredCarData.setModel(persistedCarData.getModel());
            restoredCarData.setTrim(persistedCarData.getTrim());
            restoredCarData.setMileage(persistedCarData.getMileage());
            restoredCarData.setStartingBid(persistedCarData.getStartingBid());
            restoredCarData.setCurrentBid(persistedCarData.getCurrentBid());
            restoredCarData.setReservePrice(persistedCarData.getReservePrice());
            restoredCarData.setAuctionFinishTime(persistedCarData.getAuctionFinishTime());
            restoredCarData.setAuctionStatus(persistedCarData.getAuctionStatus());
            restoredCarData.setAuctionId(persistedCarData.getAuctionId());
            ramCarDataTreeSet.add(restoredCarData);
        }
    }

    private void actualizeRealm() {
        // Each database-touching method calls this first, so use after closeDatabase still works.
        if (realm.isClosed()) {
            realm = Realm.getDefaultInstance();
        }
    }

    /**
     * Must run inside a write transaction, and callers pass the field instance, since the row
     * lookups below use the field. Returns false when either memory add is rejected, for example
     * when the comparator treats the car as equal to another stored car.
     */
    private boolean updateOneCarOfBothTypes(@NonNull Realm realm, @NonNull CarData carData) {
        boolean success = true;
        // Built from the incoming data, so the tag stored below carries the new eTag.
        CarTag carTag = new CarTag(carData.getVehicleId(), carData.getETagVehicle());
        // TreeSet.add keeps an existing element the comparator reports as equal, so the old entry
        // is removed first to store the new field values. It is found by vehicle id: the comparator
        // misses it when the caller changed the finish time of the stored object itself.
        Iterator<CarData> storedCarData = ramCarDataTreeSet.iterator();
        while (storedCarData.hasNext()) {
            if (storedCarData.next().getVehicleId() == carData.getVehicleId()) storedCarData.remove();
        }
        // The old tag is removed the same way: an equal tag also has the same eTag, which changes.
        Iterator<CarTag> storedCarTag = ramCarTagSet.iterator();
        while (storedCarTag.hasNext()) {
            if (storedCarTag.next().getVehicleId() == carData.getVehicleId()) storedCarTag.remove();
        }
        // Only cars with auction status 1 or 2 are kept, all others are dropped
        if (carData.getAuctionStatus() == C.AUCTION_STATUS_ACTIVE
                || carData.getAuctionStatus() == C.AUCTION_STATUS_WAIT) {
            // Looks up or creates the row and copies every field into it before insertOrUpdate
            // writes it.
            CarDataRO carDataROAnalog = getCarDataROAnalogFor(carData);
            realm.insertOrUpdate(carDataROAnalog);
            boolean isCarDataAdded = ramCarDataTreeSet.add(carData);
            CarTagRO carTagROAnalog = getCarTagROAnalogFor(carTag);
            realm.insertOrUpdate(carTagROAnalog);
            boolean isCarTagAdded = ramCarTagSet.add(carTag);
            if (!isCarDataAdded || !isCarTagAdded) {
                success = false;
            }
        } else {
            try {
                // The lookups create a missing row just before deleting it, so either way no row
                // for this id remains.
                getCarDataROAnalogFor(carData).deleteFromRealm();
                getCarTagROAnalogFor(carTag).deleteFromRealm();
            } catch (IllegalArgumentException e) {
            }
        }
        return success;
    }

    private boolean removeOneCarOfBothTypes(int vehicleId) {
        boolean ramCarTagRemoved = false;
        boolean ramCarDataRemoved = false;
        //DB and RAM storages for tags
        for (CarTag carTag : ramCarTagSet) {
            if (carTag.getVehicleId() == vehicleId) {
                CarTagRO carTagRO = getCarTagROAnalogFor(carTag);
                carTagRO.deleteFromRealm();
                ramCarTagRemoved = ramCarTagSet.remove(carTag);
                // Breaking straight after the removal is required; continuing a for-each over a
                // set that was just changed would throw ConcurrentModificationException.
                break;
            }
        }
        //DB and RAM storages for data
        for (CarData carData : ramCarDataTreeSet) {
            if (carData.getVehicleId() == vehicleId) {
                CarDataRO carDataRO = getCarDataROAnalogFor(carData);
                carDataRO.deleteFromRealm();
                ramCarDataRemoved = ramCarDataTreeSet.remove(carData);
                break;
            }
        }
        // True only if the id was present in both memory sets. Either part that was present is
        // still deleted.
        return ramCarTagRemoved && ramCarDataRemoved;
    }

    @NonNull
    private CarTagRO getCarTagROAnalogFor(@NonNull CarTag carTag) {
        CarTagRO newCarTagRO = getCarTagROAnalogFor(carTag.getVehicleId());
        if (newCarTagRO.getETagVehicle() != carTag.getETagVehicle()) {
            newCarTagRO.setETagVehicle(carTag.getETagVehicle());
        }
        return newCarTagRO;
    }

    @NonNull
    private CarTagRO getCarTagROAnalogFor(int vehicleId) {
        // A query on the primary key finds at most one row. createObject is given the key because
        // a class with a primary key is created with its key value.
        CarTagRO newCarTagRO = realm.where(CarTagRO.class)
                .equalTo(VEHICLE_ID, vehicleId).findFirst();
        if (newCarTagRO == null) {
            return realm.createObject(CarTagRO.class, vehicleId);
        }
        return newCarTagRO;
    }

    @NonNull
    private CarDataRO getCarDataROAnalogFor(@NonNull CarData carData) {
        // Runs within a write transaction, and the returned row is managed, so the field copies
        // below go straight into the database.
        CarDataRO carDataRO = realm.where(CarDataRO.class)
                .equalTo(VEHICLE_ID, carData.getVehicleId()).findFirst();
        // A missing row is created; the fields are copied into a new and an existing row alike.
        if (carDataRO == null) {
            carDataRO = realm.createObject(CarDataRO.class, carData.getVehicleId());
        }
        carDataRO.setETagVehicle(carData.getETagVehicle());
        carDataRO.setVin(carData.getVin());
        carDataRO.setVehicleUrl(carData.getVehicleUrl());
        carDataRO.setStock(carData.getStock());
        carDataRO.setYear(carData.getYear());
        carDataRO.setMake(carData.getMake());
        carDataRO.setModel(carData.getModel());
        carDataRO.setTrim(carData.getTrim());
        carDataRO.setMileage(carData.getMileage());
        carDataRO.setStartingBid(carData.getStartingBid());
        carDataRO.setCurrentBid(carData.getCurrentBid());
        carDataRO.setReservePrice(carData.getReservePrice());
        carDataRO.setAuctionFinishTime(carData.getAuctionFinishTime());
        carDataRO.setAuctionStatus(carData.getAuctionStatus());
        carDataRO.setAuctionId(carData.getAuctionId());
        return carDataRO;
    }

    private void showActualStorageContent() {
        realm.beginTransaction();
        List<CarTagRO> carTagROs = realm.where(CarTagRO.class).findAll();
        List<CarDataRO> carDataROs = realm.where(CarDataRO.class).findAll();
        realm.commitTransaction();
    }
}
