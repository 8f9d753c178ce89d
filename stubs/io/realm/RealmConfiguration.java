// Stand-in for Realm's class of this name (in-memory store, for running the app on the JVM). It
// takes the settings it is built with and keeps none: the store is in memory, so there is no file to
// migrate.
package io.realm;

public class RealmConfiguration {

    private RealmConfiguration() {
    }

    public static class Builder {

        public Builder() {
        }

        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
