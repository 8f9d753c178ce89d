// Stand-in for Realm's class of this name (in-memory store, for running the app on the JVM). A new
// list is a plain list. The list held by a stored object is managed: a model object added to it
// is stored (or updates the stored one with the same primary key), and changing it needs a write
// transaction.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmList<E> extends AbstractList<E> {

    final List<E> items = new ArrayList<>();
    boolean managed;

    public RealmList() {
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int location, E element) {
        if (managed) {
            Realm.checkInTransaction();
            element = Realm.copyIntoStore(element);
        }
        items.add(location, element);
        modCount++;
    }

    @Override
    public E set(int location, E element) {
        if (managed) {
            Realm.checkInTransaction();
            element = Realm.copyIntoStore(element);
        }
        return items.set(location, element);
    }

    @Override
    public E remove(int location) {
        if (managed) {
            Realm.checkInTransaction();
        }
        modCount++;
        return items.remove(location);
    }

    /**
     * Deletes the objects of the list from the store, which leaves the list empty.
     */
    public void deleteAllFromRealm() {
        if (!managed) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
        Realm.checkInTransaction();
        Realm.deleteObjects(new ArrayList<Object>(items));
        items.clear();
        modCount++;
    }
}
