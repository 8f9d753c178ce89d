// Stand-in for Realm's class of this name (in-memory store, for running the app on the JVM): the
// stored objects a query found, in order, as a read-only list taken when the query ran.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final Class<E> clazz;
    private final List<E> items;

    RealmResults(Class<E> clazz, List<E> items) {
        this.clazz = clazz;
        this.items = items;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * A new result sorted ascending by the field.
     */
    public RealmResults<E> sort(String fieldName) {
        List<E> sorted = new ArrayList<>(items);
        sortList(sorted, clazz, fieldName, Sort.ASCENDING);
        return new RealmResults<>(clazz, sorted);
    }

    /**
     * Deletes every object of the result from the store, which leaves the result empty.
     *
     * @return false when the result was already empty
     */
    public boolean deleteAllFromRealm() {
        Realm.checkInTransaction();
        if (items.isEmpty()) {
            return false;
        }
        Realm.deleteObjects(items);
        items.clear();
        return true;
    }

    /**
     * Sorts by the field; the sort is stable and null values come first when ascending.
     */
    static <E> void sortList(List<E> list, Class<?> clazz, String fieldName, Sort sortOrder) {
        final Field[] path = Realm.fieldPath(clazz, fieldName);
        Comparator<E> comparator = new Comparator<E>() {
            @Override
            public int compare(E a, E b) {
                return compareValues(firstValue(a, path), firstValue(b, path));
            }
        };
        Collections.sort(list, sortOrder == Sort.DESCENDING ? Collections.reverseOrder(comparator) : comparator);
    }

    private static Object firstValue(Object object, Field[] path) {
        List<Object> values = Realm.values(object, path);
        return values.isEmpty() ? null : values.get(0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return RealmQuery.compareNumbers((Number) a, (Number) b);
        }
        if (a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return 0;
    }
}
