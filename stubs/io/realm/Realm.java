// Stand-in for Realm's class of this name: an in-memory object store, for running the app on the
// JVM. One store is shared by the whole process. Managed objects are the instances the store
// holds, so a setter called on an object found by a query changes the stored data.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    /**
     * The work of one write transaction.
     */
    public interface Transaction {
        void execute(Realm realm);
    }

    private static Context applicationContext;

    /**
     * Each thread has its own instance, and a write transaction belongs to that instance.
     */
    private static final ThreadLocal<Realm> THREAD_INSTANCE = new ThreadLocal<>();

    /**
     * Held for the whole of a write transaction, so the transactions of different threads run one
     * after the other.
     */
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();

    /**
     * Stored objects per model class, in the order they were added. Also the lock for the store.
     */
    private static final Map<Class<?>, List<RealmModel>> TABLES = new HashMap<>();
    private static final Set<RealmModel> MANAGED = Collections.newSetFromMap(new IdentityHashMap<RealmModel, Boolean>());
    private static final Map<Class<?>, ClassInfo> CLASS_INFO = new ConcurrentHashMap<>();

    private boolean inTransaction;

    private Realm() {
    }

    public static synchronized void init(Context context) {
        Context application = context.getApplicationContext();
        if (applicationContext != application) {
            // A new application (a new process, as each test starts one) begins with an empty store
            synchronized (TABLES) {
                TABLES.clear();
                MANAGED.clear();
            }
            applicationContext = application;
        }
    }

    /**
     * The store is in memory, so none of the configuration's settings apply to it.
     */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
    }

    public static Realm getDefaultInstance() {
        synchronized (Realm.class) {
            if (applicationContext == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            }
        }
        Realm realm = THREAD_INSTANCE.get();
        if (realm == null) {
            realm = new Realm();
            THREAD_INSTANCE.set(realm);
        }
        return realm;
    }

    /**
     * The store lives as long as the process, so an instance holds nothing to release.
     */
    public void close() {
    }

    /**
     * Runs the transaction and commits it. If the transaction throws, every change it made to the
     * store is undone and the exception is passed on.
     */
    public void executeTransaction(Transaction transaction) {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        WRITE_LOCK.lock();
        inTransaction = true;
        Snapshot snapshot = takeSnapshot();
        try {
            transaction.execute(this);
            // Links and lists set on stored objects through their setters are stored too.
            manageAllLinks();
        } catch (Throwable e) {
            restore(snapshot);
            throw e;
        } finally {
            inTransaction = false;
            WRITE_LOCK.unlock();
        }
    }

    /**
     * Runs the transaction at once on the calling thread, so its changes are visible on return.
     */
    public void executeTransactionAsync(Transaction transaction) {
        executeTransaction(transaction);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /**
     * Stores a copy of the object and of the unmanaged objects it links to. A primary key value
     * that is already stored throws.
     */
    public void insert(RealmModel object) {
        checkInTransaction();
        copyToStore(object, new CopyContext(false));
    }

    /**
     * Stores a copy of the object, or overwrites the stored object with the same primary key
     * value, and returns the stored object. Linked objects are stored or updated the same way.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        checkHasPrimaryKey(object);
        return copyToStore(object, new CopyContext(true));
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        checkInTransaction();
        CopyContext context = new CopyContext(true);
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            checkHasPrimaryKey(object);
            stored.add(copyToStore(object, context));
        }
        return stored;
    }

    /**
     * Creates and stores a new object with the given primary key value.
     */
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        ClassInfo info = classInfo(clazz);
        if (info.primaryKey == null) {
            throw new IllegalStateException("'" + clazz.getSimpleName() + "' has no primary key defined.");
        }
        CopyContext context = new CopyContext(true);
        if (primaryKeys(info, context).containsKey(key(primaryKeyValue))) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
        }
        E object = clazz.cast(info.newInstance());
        set(info.primaryKey, object, primaryKeyValue);
        synchronized (TABLES) {
            table(clazz).add(object);
            MANAGED.add(object);
        }
        manageLinks(object, info, context);
        return object;
    }

    /**
     * Returns an unmanaged deep copy of a stored object. Changes to the copy are stored only when
     * it is copied back.
     */
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        if (!isManagedObject(realmObject)) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return copyFromStore(realmObject, new IdentityHashMap<RealmModel, RealmModel>());
    }

    // ---- store, used by the other classes of this package ----

    static boolean isManagedObject(Object object) {
        synchronized (TABLES) {
            return MANAGED.contains(object);
        }
    }

    static void checkInTransaction() {
        Realm realm = THREAD_INSTANCE.get();
        if (realm == null || !realm.inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    /**
     * The stored objects of a class, as a new list.
     */
    @SuppressWarnings("unchecked")
    static <E> List<E> objectsOf(Class<E> clazz) {
        synchronized (TABLES) {
            List<RealmModel> table = TABLES.get(clazz);
            return table == null ? new ArrayList<E>() : new ArrayList<>((List<E>) table);
        }
    }

    /**
     * The stored objects of the class with the given simple name, the name the schema uses.
     */
    static List<RealmModel> objectsOfClass(String className) {
        synchronized (TABLES) {
            for (Map.Entry<Class<?>, List<RealmModel>> entry : TABLES.entrySet()) {
                if (entry.getKey().getSimpleName().equals(className)) {
                    return new ArrayList<>(entry.getValue());
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Removes the given stored objects from the store. Links to them become null and lists drop
     * them. Objects that are not stored are skipped.
     */
    static void deleteObjects(Collection<?> objects) {
        Set<Object> deleted = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        synchronized (TABLES) {
            for (Object object : objects) {
                if (MANAGED.remove(object)) {
                    deleted.add(object);
                }
            }
            if (deleted.isEmpty()) {
                return;
            }
            Set<Class<?>> deletedClasses = new HashSet<>();
            for (Object object : deleted) {
                deletedClasses.add(object.getClass());
            }
            for (Class<?> clazz : deletedClasses) {
                TABLES.get(clazz).removeIf(deleted::contains);
            }
            for (Map.Entry<Class<?>, List<RealmModel>> entry : TABLES.entrySet()) {
                ClassInfo info = classInfo(entry.getKey());
                if (info.linkFields.isEmpty() && info.listFields.isEmpty()) {
                    continue;
                }
                for (RealmModel object : entry.getValue()) {
                    for (Field field : info.linkFields) {
                        if (deleted.contains(get(field, object))) {
                            set(field, object, null);
                        }
                    }
                    for (Field field : info.listFields) {
                        Object list = get(field, object);
                        if (list instanceof RealmList) {
                            ((RealmList<?>) list).items.removeIf(deleted::contains);
                        }
                    }
                }
            }
        }
    }

    /**
     * What adding to a stored list does with the element: an unmanaged model object is stored
     * (updating the stored one with the same primary key), anything else is kept as it is.
     */
    @SuppressWarnings("unchecked")
    static <T> T copyIntoStore(T element) {
        if (element instanceof RealmModel) {
            return (T) copyToStore((RealmModel) element, new CopyContext(true));
        }
        return element;
    }

    /**
     * Resolves a field name, or a dotted path through links and lists, to its fields. An unknown
     * name throws.
     */
    static Field[] fieldPath(Class<?> clazz, String path) {
        String[] names = path.split("\\.");
        Field[] fields = new Field[names.length];
        Class<?> current = clazz;
        for (int i = 0; i < names.length; i++) {
            if (current == null) {
                throw new IllegalArgumentException("Invalid query: '" + path + "' does not go through a link.");
            }
            fields[i] = classInfo(current).field(names[i]);
            Class<?> type = fields[i].getType();
            if (RealmModel.class.isAssignableFrom(type)) {
                current = type;
            } else if (RealmList.class.isAssignableFrom(type)) {
                current = elementType(fields[i]);
            } else {
                current = null;
            }
        }
        return fields;
    }

    /**
     * The values found at the end of a field path. A list on the way gives one value per element;
     * a null link gives a null value.
     */
    static List<Object> values(Object object, Field[] path) {
        List<Object> values = new ArrayList<>();
        collectValues(object, path, 0, values);
        return values;
    }

    static Object fieldValue(RealmModel object, String fieldName) {
        return get(classInfo(object.getClass()).field(fieldName), object);
    }

    static void setFieldValue(RealmModel object, String fieldName, Object value) {
        set(classInfo(object.getClass()).field(fieldName), object, value);
    }

    // ---- internals ----

    private static void collectValues(Object object, Field[] path, int index, List<Object> values) {
        Object value = get(path[index], object);
        if (index == path.length - 1) {
            values.add(value);
        } else if (value instanceof RealmList) {
            for (Object element : (RealmList<?>) value) {
                collectValues(element, path, index + 1, values);
            }
        } else if (value == null) {
            values.add(null);
        } else {
            collectValues(value, path, index + 1, values);
        }
    }

    private static void checkHasPrimaryKey(RealmModel object) {
        if (!isManagedObject(object) && classInfo(object.getClass()).primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
    }

    private static List<RealmModel> table(Class<?> clazz) {
        List<RealmModel> table = TABLES.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            TABLES.put(clazz, table);
        }
        return table;
    }

    /**
     * One copy into the store. Unmanaged objects met more than once become one stored object.
     */
    private static final class CopyContext {
        final boolean update;
        final Map<RealmModel, RealmModel> copies = new IdentityHashMap<>();
        final Map<Class<?>, Map<Object, RealmModel>> primaryKeys = new HashMap<>();

        CopyContext(boolean update) {
            this.update = update;
        }
    }

    /**
     * The stored objects of a class by primary key value, built once per copy.
     */
    private static Map<Object, RealmModel> primaryKeys(ClassInfo info, CopyContext context) {
        Map<Object, RealmModel> keys = context.primaryKeys.get(info.clazz);
        if (keys == null) {
            keys = new HashMap<>();
            for (Object object : objectsOf(info.clazz)) {
                keys.put(key(get(info.primaryKey, object)), (RealmModel) object);
            }
            context.primaryKeys.put(info.clazz, keys);
        }
        return keys;
    }

    private static Object key(Object value) {
        if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmModel> E copyToStore(E object, CopyContext context) {
        if (isManagedObject(object)) {
            return object;
        }
        RealmModel stored = context.copies.get(object);
        if (stored != null) {
            return (E) stored;
        }
        ClassInfo info = classInfo(object.getClass());
        Map<Object, RealmModel> keys = null;
        Object key = null;
        if (info.primaryKey != null) {
            keys = primaryKeys(info, context);
            key = key(get(info.primaryKey, object));
            stored = keys.get(key);
            if (stored != null && !context.update) {
                throw new IllegalArgumentException("Primary key value already exists: " + key + " ('" + info.clazz.getSimpleName() + "')");
            }
        }
        boolean created = stored == null;
        if (created) {
            stored = info.newInstance();
        }
        context.copies.put(object, stored);
        for (Field field : info.fields.values()) {
            Object value = get(field, object);
            if (value instanceof RealmModel) {
                value = copyToStore((RealmModel) value, context);
            } else if (info.listFields.contains(field)) {
                value = storedList(get(field, stored), (List<?>) value, context);
            } else {
                value = copyValue(value);
            }
            set(field, stored, value);
        }
        if (created) {
            synchronized (TABLES) {
                table(info.clazz).add(stored);
                MANAGED.add(stored);
            }
            if (keys != null) {
                keys.put(key, stored);
            }
        }
        return (E) stored;
    }

    /**
     * The managed list to keep in a stored object's list field, holding the stored form of the
     * given elements. The object's own managed list is reused, so references to it stay valid.
     */
    @SuppressWarnings("unchecked")
    private static RealmList<Object> storedList(Object current, List<?> elements, CopyContext context) {
        List<Object> items = new ArrayList<>();
        if (elements != null) {
            for (Object element : elements) {
                items.add(element instanceof RealmModel ? copyToStore((RealmModel) element, context) : element);
            }
        }
        RealmList<Object> list;
        if (current instanceof RealmList && ((RealmList<?>) current).managed) {
            list = (RealmList<Object>) current;
        } else {
            list = new RealmList<>();
            list.managed = true;
        }
        list.items.clear();
        list.items.addAll(items);
        return list;
    }

    private static Object copyValue(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmModel> E copyFromStore(E object, Map<RealmModel, RealmModel> copies) {
        RealmModel copy = copies.get(object);
        if (copy != null) {
            return (E) copy;
        }
        ClassInfo info = classInfo(object.getClass());
        copy = info.newInstance();
        copies.put(object, copy);
        for (Field field : info.fields.values()) {
            Object value = get(field, object);
            if (value instanceof RealmModel) {
                value = copyFromStore((RealmModel) value, copies);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (RealmList<?>) value) {
                    list.items.add(element instanceof RealmModel ? copyFromStore((RealmModel) element, copies) : element);
                }
                value = list;
            } else {
                value = copyValue(value);
            }
            set(field, copy, value);
        }
        return (E) copy;
    }

    /**
     * Stores what a stored object's link and list fields were set to directly, as writes through a
     * managed object do. List fields always hold a managed list.
     */
    private static void manageLinks(RealmModel object, ClassInfo info, CopyContext context) {
        for (Field field : info.linkFields) {
            Object value = get(field, object);
            if (value != null && !isManagedObject(value)) {
                set(field, object, copyToStore((RealmModel) value, context));
            }
        }
        for (Field field : info.listFields) {
            Object value = get(field, object);
            if (!(value instanceof RealmList) || !((RealmList<?>) value).managed) {
                set(field, object, storedList(null, (List<?>) value, context));
            }
        }
    }

    private static void manageAllLinks() {
        List<RealmModel> objects = new ArrayList<>();
        synchronized (TABLES) {
            for (Map.Entry<Class<?>, List<RealmModel>> entry : TABLES.entrySet()) {
                ClassInfo info = classInfo(entry.getKey());
                if (!info.linkFields.isEmpty() || !info.listFields.isEmpty()) {
                    objects.addAll(entry.getValue());
                }
            }
        }
        CopyContext context = new CopyContext(true);
        for (RealmModel object : objects) {
            manageLinks(object, classInfo(object.getClass()), context);
        }
    }

    /**
     * The store as it was when a transaction began: the objects of each class, their field values
     * and the contents of their lists.
     */
    private static final class Snapshot {
        final Map<Class<?>, List<RealmModel>> tables = new HashMap<>();
        final Map<RealmModel, Object[]> values = new IdentityHashMap<>();
        final Map<RealmList<?>, List<Object>> lists = new IdentityHashMap<>();
    }

    private static Snapshot takeSnapshot() {
        Snapshot snapshot = new Snapshot();
        synchronized (TABLES) {
            for (Map.Entry<Class<?>, List<RealmModel>> entry : TABLES.entrySet()) {
                snapshot.tables.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                ClassInfo info = classInfo(entry.getKey());
                for (RealmModel object : entry.getValue()) {
                    Object[] values = new Object[info.fields.size()];
                    int i = 0;
                    for (Field field : info.fields.values()) {
                        Object value = get(field, object);
                        values[i++] = value;
                        if (value instanceof RealmList) {
                            snapshot.lists.put((RealmList<?>) value, new ArrayList<Object>(((RealmList<?>) value).items));
                        }
                    }
                    snapshot.values.put(object, values);
                }
            }
        }
        return snapshot;
    }

    @SuppressWarnings("unchecked")
    private static void restore(Snapshot snapshot) {
        synchronized (TABLES) {
            TABLES.clear();
            MANAGED.clear();
            for (Map.Entry<Class<?>, List<RealmModel>> entry : snapshot.tables.entrySet()) {
                TABLES.put(entry.getKey(), entry.getValue());
                MANAGED.addAll(entry.getValue());
            }
            for (Map.Entry<RealmModel, Object[]> entry : snapshot.values.entrySet()) {
                int i = 0;
                for (Field field : classInfo(entry.getKey().getClass()).fields.values()) {
                    set(field, entry.getKey(), entry.getValue()[i++]);
                }
            }
            for (Map.Entry<RealmList<?>, List<Object>> entry : snapshot.lists.entrySet()) {
                RealmList<Object> list = (RealmList<Object>) entry.getKey();
                list.items.clear();
                list.items.addAll(entry.getValue());
            }
        }
    }

    private static ClassInfo classInfo(Class<?> clazz) {
        ClassInfo info = CLASS_INFO.get(clazz);
        if (info == null) {
            info = new ClassInfo(clazz);
            CLASS_INFO.put(clazz, info);
        }
        return info;
    }

    private static Class<?> elementType(Field field) {
        return (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The stored fields of a model class: its own and its superclasses' fields below RealmObject,
     * by Java field name, leaving out static and transient ones.
     */
    private static final class ClassInfo {
        final Class<?> clazz;
        final Map<String, Field> fields = new LinkedHashMap<>();
        final List<Field> linkFields = new ArrayList<>();
        final List<Field> listFields = new ArrayList<>();
        Field primaryKey;

        ClassInfo(Class<?> clazz) {
            this.clazz = clazz;
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || fields.containsKey(field.getName())) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.put(field.getName(), field);
                    if (RealmModel.class.isAssignableFrom(field.getType())) {
                        linkFields.add(field);
                    } else if (RealmList.class.isAssignableFrom(field.getType())) {
                        listFields.add(field);
                    }
                    if (field.isAnnotationPresent(PrimaryKey.class)) {
                        primaryKey = field;
                    }
                }
            }
        }

        Field field(String name) {
            Field field = fields.get(name);
            if (field == null) {
                throw new IllegalArgumentException("Field '" + name + "' does not exist in class '" + clazz.getSimpleName() + "'.");
            }
            return field;
        }

        RealmModel newInstance() {
            try {
                Constructor<?> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                return (RealmModel) constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create an object of " + clazz.getName(), e);
            }
        }
    }
}
