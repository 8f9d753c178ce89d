// Stand-in for Realm's class of this name (in-memory store, for running the app on the JVM). A
// model object is managed while it is one of the instances held by the store.
package io.realm;

public abstract class RealmObject implements RealmModel {

    public boolean isManaged() {
        return Realm.isManagedObject(this);
    }
}
