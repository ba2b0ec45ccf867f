/*
 * Stand-in for Realm's RealmConfiguration, written from this app's calls (RealmStorageAgent):
 * names the database that Realm.getDefaultInstance() opens. The database is an in-memory store of
 * the io.realm stand-in, found by this configuration's path (the default database file name in the
 * app's files folder), so two configurations built the same way open the same store.
 */
package io.realm;

import android.content.Context;

import java.io.File;

public class RealmConfiguration {
    private static final String DEFAULT_NAME = "default.realm";

    private final String path;

    private RealmConfiguration(String path) {
        this.path = path;
    }

    /** The key of this configuration's store. */
    String getPath() {
        return path;
    }

    public static class Builder {
        private final File directory;

        /** Needs Realm.init(Context) first: the database lives in the app's files folder. */
        public Builder() {
            Context context = Realm.getApplicationContext();
            if (context == null) {
                throw new IllegalStateException("Call Realm.init(Context) before building a configuration");
            }
            directory = context.getFilesDir();
        }

        /**
         * The store lives in memory for the life of the process, so it never meets data written
         * with an older schema: there is nothing to migrate or delete.
         */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(directory, DEFAULT_NAME).getAbsolutePath());
        }
    }
}
