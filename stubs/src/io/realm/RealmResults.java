/*
 * Stand-in for Realm's RealmResults, written from this app's calls (RealmStorageAgent): the rows a
 * query of the io.realm stand-in found, in insertion order, as a read-only list. The rows are the
 * stored objects themselves; the list is a snapshot taken when the query ran.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final List<E> rows;

    RealmResults(List<E> rows) {
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }
}
