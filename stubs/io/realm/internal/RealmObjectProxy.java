// Stand-in for Realm's interface io.realm.internal.RealmObjectProxy, for running the app on the JVM
// with the in-memory store. No class implements it here: stored objects are the model instances.
package io.realm.internal;

public interface RealmObjectProxy {

    void realm$injectObjectContext();
}
