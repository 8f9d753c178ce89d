// Stand-in for Realm's enum of this name (in-memory store, for running the app on the JVM).
package io.realm;

public enum Case {
    INSENSITIVE
}
