// Stand-in for Realm's interface of this name (in-memory store, for running the app on the JVM).
// The in-memory store never holds an older schema, so no migration is run.
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
