// Stand-in for Realm Java 4.x (in-memory, for running the app under Robolectric on the JVM).
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * A list field of a model. Unmanaged it is a plain list (Gson builds it with the no-argument
 * constructor). Managed (a field of a stored object) its changes need a transaction, objects added
 * to it are stored too, and objects deleted from the Realm drop out of it.
 */
public class RealmList<E> extends AbstractList<E> {

    final List<E> items = new ArrayList<>();
    transient RealmStore store;
    long seenDeleteEpoch;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        if (objects == null) throw new IllegalArgumentException("The objects argument cannot be null");
        for (E o : objects) items.add(o);
    }

    void purge() {
        if (store != null && seenDeleteEpoch != store.deleteEpoch) {
            seenDeleteEpoch = store.deleteEpoch;
            items.removeIf(e -> e instanceof RealmObject && ((RealmObject) e).realmDeleted);
        }
    }

    synchronized List<E> snapshot() {
        purge();
        return new ArrayList<>(items);
    }

    @SuppressWarnings("unchecked")
    private E manage(E object) {
        if (store == null) return object;
        store.checkWrite();
        return object instanceof RealmObject ? (E) store.copyIn(object, new IdentityHashMap<>()) : object;
    }

    @Override
    public synchronized E get(int location) {
        purge();
        return items.get(location);
    }

    @Override
    public synchronized int size() {
        purge();
        return items.size();
    }

    @Override
    public synchronized void add(int location, E object) {
        purge();
        items.add(location, manage(object));
        modCount++;
        if (store != null) store.bump();
    }

    @Override
    public synchronized E set(int location, E object) {
        purge();
        E old = items.set(location, manage(object));
        if (store != null) store.bump();
        return old;
    }

    @Override
    public synchronized E remove(int location) {
        purge();
        if (store != null) store.checkWrite();
        E old = items.remove(location);
        modCount++;
        if (store != null) store.bump();
        return old;
    }

    @Override
    public synchronized void clear() {
        if (store != null) store.checkWrite();
        items.clear();
        modCount++;
        if (store != null) store.bump();
    }

    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return get(0);
    }

    public E last() {
        if (isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return get(size() - 1);
    }

    public boolean isManaged() {
        return store != null;
    }

    public boolean isValid() {
        // Always true here; in Realm a managed list turns invalid once its Realm is closed or its
        // owning object is deleted.
        return true;
    }

    /** Queries the elements of a managed list. */
    public RealmQuery<E> where() {
        if (store == null) throw new UnsupportedOperationException("This method is only available in managed mode.");
        return new RealmQuery<>(null, store, null, this);
    }

    /** Deletes the elements from the Realm and empties the list. */
    public boolean deleteAllFromRealm() {
        if (store == null) throw new UnsupportedOperationException("This method is only available in managed mode.");
        store.checkWrite();
        List<E> all = snapshot();
        store.deleteAll(all);
        synchronized (this) {
            items.clear();
            modCount++;
        }
        return !all.isEmpty();
    }
}
