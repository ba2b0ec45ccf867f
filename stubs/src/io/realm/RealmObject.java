/*
 * Stand-in for Realm's RealmObject, written from this app's calls (CarDataRO, CarTagRO,
 * RealmStorageAgent): the base class of stored objects of the io.realm stand-in. An object handed
 * out by a Realm instance (createObject, findFirst, findAll) is a row of that instance's store and
 * can delete itself from it.
 */
package io.realm;

public abstract class RealmObject {
    /** The instance that last handed this row out; null while the object is not stored. */
    transient Realm realm;

    /**
     * Removes this row from its store. Needs a write transaction on an open instance
     * (IllegalStateException otherwise); an object that is not stored (never was, or already
     * deleted) throws IllegalArgumentException.
     */
    public final void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalArgumentException("This " + getClass().getSimpleName() + " is not stored in a Realm");
        }
        realm.delete(this);
    }
}
