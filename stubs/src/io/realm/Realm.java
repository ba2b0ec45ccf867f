/*
 * Stand-in for Realm's object store, written from this app's calls (App, RealmStorageAgent): an
 * in-memory store per configuration, shared by every instance opened on that configuration for the
 * life of the process. Objects are kept per class in insertion order, keyed by the value of their
 * @PrimaryKey field (read by reflection).
 *
 * Stored objects are handed out as they are (managed): a setter called on an object returned by
 * createObject or findFirst/findAll changes the stored row. insertOrUpdate copies the fields of the
 * object it is given into the stored row of the same key (making a new row if there is none); the
 * given object itself is not stored.
 *
 * Writes (createObject, insertOrUpdate, deleteAll, RealmObject.deleteFromRealm) need a write
 * transaction on the instance, and any use of a closed instance throws IllegalStateException.
 * Writes take effect as they are made; commitTransaction ends the transaction (there is no
 * roll-back: the app never cancels a transaction).
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    /** The stores of the process, by configuration path. */
    private static final Map<String, Store> STORES = new HashMap<>();
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final Store store;
    private boolean closed;
    private boolean inTransaction;

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    static synchronized Context getApplicationContext() {
        return applicationContext;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /** Opens a new instance on the default configuration's store. */
    public static Realm getDefaultInstance() {
        Store store;
        synchronized (Realm.class) {
            if (defaultConfiguration == null) {
                throw new IllegalStateException("No default configuration: call Realm.setDefaultConfiguration first");
            }
            String path = defaultConfiguration.getPath();
            store = STORES.get(path);
            if (store == null) {
                store = new Store();
                STORES.put(path, store);
            }
        }
        return new Realm(store);
    }

    public boolean isClosed() {
        return closed;
    }

    /** Closing ends an open transaction too; its writes have already been made. */
    public void close() {
        closed = true;
        inTransaction = false;
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("This Realm is already in a write transaction");
        }
        inTransaction = true;
    }

    public void commitTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("No write transaction to commit");
        }
        inTransaction = false;
    }

    public boolean isInTransaction() {
        checkOpen();
        return inTransaction;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Makes a new row of the class (through its no-argument constructor) with the given primary
     * key and returns it, managed. Throws IllegalArgumentException if the key is already stored.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkWritable();
        Field keyField = primaryKeyField(clazz);
        E object = newInstance(clazz);
        try {
            keyField.set(object, primaryKeyValue);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        Object key = readField(keyField, object);
        synchronized (store) {
            Map<Object, RealmObject> table = store.table(clazz);
            if (table.containsKey(key)) {
                throw new IllegalArgumentException("A " + clazz.getSimpleName()
                        + " with primary key " + key + " is already stored");
            }
            table.put(key, object);
        }
        object.realm = this;
        return object;
    }

    /**
     * Copies the object's fields into the stored row with the same primary key, or into a new row
     * if there is none. Given a row of this store, there is nothing to copy.
     */
    public void insertOrUpdate(RealmObject object) {
        checkWritable();
        Class<? extends RealmObject> clazz = object.getClass();
        Object key = readField(primaryKeyField(clazz), object);
        synchronized (store) {
            Map<Object, RealmObject> table = store.table(clazz);
            RealmObject row = table.get(key);
            if (row == object) {
                return;
            }
            if (row == null) {
                row = newInstance(clazz);
                table.put(key, row);
            }
            copyFields(object, row);
            row.realm = this;
        }
    }

    public void deleteAll() {
        checkWritable();
        synchronized (store) {
            for (Map<Object, RealmObject> table : store.tables.values()) {
                for (RealmObject row : table.values()) {
                    row.realm = null;
                }
            }
            store.tables.clear();
        }
    }

    /** The rows of a class in insertion order, handed out by this instance. */
    <E extends RealmObject> List<E> rows(Class<E> clazz) {
        checkOpen();
        List<E> rows = new ArrayList<>();
        synchronized (store) {
            for (RealmObject row : store.table(clazz).values()) {
                row.realm = this;
                rows.add(clazz.cast(row));
            }
        }
        return rows;
    }

    /** RealmObject.deleteFromRealm: removes this very row from the store. */
    void delete(RealmObject object) {
        checkWritable();
        synchronized (store) {
            Iterator<RealmObject> rows = store.table(object.getClass()).values().iterator();
            while (rows.hasNext()) {
                if (rows.next() == object) {
                    rows.remove();
                    object.realm = null;
                    return;
                }
            }
        }
        throw new IllegalArgumentException("This " + object.getClass().getSimpleName() + " is not stored in this Realm");
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    private void checkWritable() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Writes need a write transaction: call beginTransaction first");
        }
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no @PrimaryKey field");
    }

    static Object readField(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                | InvocationTargetException e) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " needs a public no-argument constructor", e);
        }
    }

    /** Copies the persisted fields (not static, not transient) of the object's class and its
     * superclasses below RealmObject. */
    private static void copyFields(RealmObject from, RealmObject to) {
        for (Class<?> c = from.getClass(); c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    field.set(to, field.get(from));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The data of one configuration: per class, the rows by primary key in insertion order. */
    static final class Store {
        final Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = new HashMap<>();

        LinkedHashMap<Object, RealmObject> table(Class<?> clazz) {
            LinkedHashMap<Object, RealmObject> table = tables.get(clazz);
            if (table == null) {
                table = new LinkedHashMap<>();
                tables.put(clazz, table);
            }
            return table;
        }
    }
}
