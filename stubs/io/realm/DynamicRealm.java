// Stand-in for Realm's class of this name (in-memory store, for running the app on the JVM): the
// view a migration gets. The in-memory store never holds an older schema, so no migration runs;
// the members the app's migration calls work on the shared store by class name.
package io.realm;

public class DynamicRealm {

    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }

    /**
     * Deletes every stored object of the class with this name.
     */
    public void delete(String className) {
        Realm.deleteObjects(Realm.objectsOfClass(className));
    }
}
