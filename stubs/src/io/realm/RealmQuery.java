/*
 * Stand-in for Realm's RealmQuery, written from this app's calls (RealmStorageAgent): selects the
 * rows of one class in the store of the io.realm stand-in. equalTo conditions (all must hold) read
 * the named field of each row by reflection.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Long> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /** Keeps the rows whose integer field of that name holds the value. */
    public RealmQuery<E> equalTo(String fieldName, int value) {
        Field field = integerField(fieldName);
        fields.add(field);
        values.add((long) value);
        return this;
    }

    /** The first matching row in insertion order, or null. */
    public E findFirst() {
        for (E row : realm.rows(clazz)) {
            if (matches(row)) {
                return row;
            }
        }
        return null;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E row : realm.rows(clazz)) {
            if (matches(row)) {
                found.add(row);
            }
        }
        return new RealmResults<>(found);
    }

    private boolean matches(E row) {
        for (int i = 0; i < fields.size(); i++) {
            Object value = Realm.readField(fields.get(i), row);
            if (value == null || ((Number) value).longValue() != values.get(i)) {
                return false;
            }
        }
        return true;
    }

    private Field integerField(String fieldName) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(fieldName)) {
                    Class<?> type = field.getType();
                    if (type != int.class && type != long.class && type != short.class && type != byte.class
                            && type != Integer.class && type != Long.class && type != Short.class
                            && type != Byte.class) {
                        throw new IllegalArgumentException("Field '" + fieldName + "' of "
                                + clazz.getSimpleName() + " is not an integer field");
                    }
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no field '" + fieldName + "'");
    }
}
