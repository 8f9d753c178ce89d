// Stand-in for Realm's interface of this name (in-memory store, for running the app on the JVM):
// the marker of classes the store can hold.
package io.realm;

public interface RealmModel {
}
