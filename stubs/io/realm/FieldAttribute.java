// Stand-in for Realm's enum of this name (in-memory store, for running the app on the JVM). Only
// the schema calls of the migration use it.
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY
}
