// Stand-in for Realm's class of this name (in-memory store, for running the app on the JVM): reads
// and writes the fields of a stored object by Java field name.
package io.realm;

public class DynamicRealmObject {

    private final RealmModel object;

    DynamicRealmObject(RealmModel object) {
        this.object = object;
    }

    public long getLong(String fieldName) {
        return ((Number) Realm.fieldValue(object, fieldName)).longValue();
    }

    public String getString(String fieldName) {
        return (String) Realm.fieldValue(object, fieldName);
    }

    public void setLong(String fieldName, long value) {
        Realm.setFieldValue(object, fieldName, value);
    }

    public void setBoolean(String fieldName, boolean value) {
        Realm.setFieldValue(object, fieldName, value);
    }

    public void setString(String fieldName, String value) {
        Realm.setFieldValue(object, fieldName, value);
    }
}
