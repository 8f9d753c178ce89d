// Stand-in for Realm's class of this name (in-memory store, for running the app on the JVM). It
// records the fields added and removed; transform runs over the stored objects of the class.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmObjectSchema {

    /**
     * Applied to each object of the class by transform.
     */
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final String className;
    /**
     * Field name to its type: a Class, or the RealmObjectSchema of the linked objects.
     */
    private final Map<String, Object> fields = new LinkedHashMap<>();

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        fields.put(fieldName, fieldType);
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        fields.remove(fieldName);
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        fields.put(fieldName, objectSchema);
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        fields.put(fieldName, objectSchema);
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType) {
        fields.put(fieldName, primitiveType);
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (RealmModel object : Realm.objectsOfClass(className)) {
            function.apply(new DynamicRealmObject(object));
        }
        return this;
    }
}
