// Stand-in for Realm's class of this name (in-memory store, for running the app on the JVM). It
// filters the stored objects of one class by their Java field names. Conditions in a row must all
// hold; or() starts an alternative, so AND binds tighter than OR. A group opened by beginGroup
// holds the conditions that follow it until endGroup, or until the query runs.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class RealmQuery<E> {

    private interface Condition {
        boolean test(Object object);
    }

    /**
     * The alternatives of one group. Each alternative is a list of conditions that must all hold.
     */
    private static final class Group {
        final List<List<Condition>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<Condition>());
        }

        /**
         * @param nested the group opened inside this one, part of the last alternative, or null
         */
        boolean test(Object object, Condition nested) {
            for (int i = 0; i < alternatives.size(); i++) {
                boolean holds = true;
                for (Condition condition : alternatives.get(i)) {
                    if (!condition.test(object)) {
                        holds = false;
                        break;
                    }
                }
                if (holds && nested != null && i == alternatives.size() - 1) {
                    holds = nested.test(object);
                }
                if (holds) {
                    return true;
                }
            }
            return false;
        }
    }

    private final Class<E> clazz;
    /**
     * The root group first, then each group opened inside the one before it.
     */
    private final List<Group> groups = new ArrayList<>();
    private String sortField;
    private Sort sortOrder;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
        groups.add(new Group());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, equal(value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, equal(value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, equal(value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, equal(value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        final Condition equal = equal(value);
        return add(fieldName, new Condition() {
            @Override
            public boolean test(Object fieldValue) {
                return !equal.test(fieldValue);
            }
        });
    }

    /**
     * Matches any of the values. No values match nothing.
     */
    public RealmQuery<E> in(String fieldName, final Long[] values) {
        return add(fieldName, new Condition() {
            @Override
            public boolean test(Object fieldValue) {
                for (Long value : values) {
                    if (sameValue(fieldValue, value)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public RealmQuery<E> contains(String fieldName, final String value, final Case casing) {
        return add(fieldName, new Condition() {
            @Override
            public boolean test(Object fieldValue) {
                if (!(fieldValue instanceof String) || value == null) {
                    return false;
                }
                return ((String) fieldValue).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
            }
        });
    }

    public RealmQuery<E> greaterThan(String fieldName, final int value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean test(Object fieldValue) {
                return fieldValue instanceof Number && compareNumbers((Number) fieldValue, value) > 0;
            }
        });
    }

    public RealmQuery<E> beginGroup() {
        groups.add(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        final Group group = groups.remove(groups.size() - 1);
        List<List<Condition>> alternatives = groups.get(groups.size() - 1).alternatives;
        alternatives.get(alternatives.size() - 1).add(new Condition() {
            @Override
            public boolean test(Object object) {
                return group.test(object, null);
            }
        });
        return this;
    }

    public RealmQuery<E> or() {
        groups.get(groups.size() - 1).alternatives.add(new ArrayList<Condition>());
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Realm.fieldPath(clazz, fieldName);
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    public RealmResults<E> findAll() {
        Condition condition = condition();
        List<E> found = new ArrayList<>();
        for (E object : Realm.objectsOf(clazz)) {
            if (condition.test(object)) {
                found.add(object);
            }
        }
        if (sortField != null) {
            RealmResults.sortList(found, clazz, sortField, sortOrder);
        }
        return new RealmResults<>(clazz, found);
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * The largest value of a number field among the matching objects, as a Long for whole-number
     * fields, or null when there is none.
     */
    public Number max(String fieldName) {
        return extreme(fieldName, 1);
    }

    /**
     * The smallest value of a number field among the matching objects, as max gives it.
     */
    public Number min(String fieldName) {
        return extreme(fieldName, -1);
    }

    /**
     * @param sign 1 for the largest value, -1 for the smallest
     */
    private Number extreme(String fieldName, int sign) {
        Field[] path = Realm.fieldPath(clazz, fieldName);
        Class<?> type = path[path.length - 1].getType();
        Number extreme = null;
        for (E object : findAll()) {
            for (Object value : Realm.values(object, path)) {
                if (value instanceof Number && (extreme == null || sign * compareNumbers((Number) value, extreme) > 0)) {
                    extreme = (Number) value;
                }
            }
        }
        if (extreme == null) {
            return null;
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(extreme.doubleValue());
        }
        if (type == float.class || type == Float.class) {
            return Float.valueOf(extreme.floatValue());
        }
        return Long.valueOf(extreme.longValue());
    }

    // ---- matching ----

    private RealmQuery<E> add(String fieldName, final Condition valueCondition) {
        final Field[] path = Realm.fieldPath(clazz, fieldName);
        List<List<Condition>> alternatives = groups.get(groups.size() - 1).alternatives;
        // Through a list, the condition holds when it holds for any element.
        alternatives.get(alternatives.size() - 1).add(new Condition() {
            @Override
            public boolean test(Object object) {
                for (Object value : Realm.values(object, path)) {
                    if (valueCondition.test(value)) {
                        return true;
                    }
                }
                return false;
            }
        });
        return this;
    }

    /**
     * The whole query as one condition, closing the groups still open, innermost first.
     */
    private Condition condition() {
        Condition inner = null;
        for (int i = groups.size() - 1; i >= 0; i--) {
            final Group group = groups.get(i);
            final Condition nested = inner;
            inner = new Condition() {
                @Override
                public boolean test(Object object) {
                    return group.test(object, nested);
                }
            };
        }
        return inner;
    }

    private static Condition equal(final Object value) {
        return new Condition() {
            @Override
            public boolean test(Object fieldValue) {
                return sameValue(fieldValue, value);
            }
        };
    }

    static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compareNumbers((Number) a, (Number) b) == 0;
        }
        return Objects.equals(a, b);
    }

    static int compareNumbers(Number a, Number b) {
        if (isWholeNumber(a) && isWholeNumber(b)) {
            return Long.compare(a.longValue(), b.longValue());
        }
        return Double.compare(a.doubleValue(), b.doubleValue());
    }

    private static boolean isWholeNumber(Number number) {
        return number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte;
    }
}
