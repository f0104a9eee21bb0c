// Stand-in for Realm Java 4.x (in-memory, for running the app under Robolectric on the JVM).
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Live results of a query: read after a change, they run the query again. On the main thread a
 * change made on another thread shows when its notification is delivered, as in Realm, or sooner
 * when it deleted objects: this store cannot keep them readable, so the query runs again. Listeners
 * are called on the main looper after a commit that changed the rows or anything they link to;
 * async results stay empty until loaded and then notify once. Iterating walks a snapshot, so
 * deleting rows while iterating skips none.
 */
public class RealmResults<E> extends AbstractList<E> {

    final Realm realm;
    private final RealmStore store;
    private final Supplier<List<E>> plan;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean loaded;
    private List<E> rows;
    private long seenVersion;
    private long seenDeleteEpoch;
    private boolean hasBaseline;
    private long baseline;

    RealmResults(Realm realm, RealmStore store, Supplier<List<E>> plan, boolean loaded) {
        this.realm = realm;
        this.store = store;
        this.plan = plan;
        this.loaded = loaded;
    }

    private synchronized List<E> rows() {
        if (!loaded) return Collections.emptyList();
        long version = store.readVersion();
        long deleteEpoch = store.deleteEpoch;
        if (rows == null || version != seenVersion || deleteEpoch != seenDeleteEpoch) {
            rows = plan.get();
            seenVersion = version;
            seenDeleteEpoch = deleteEpoch;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(rows())).iterator();
    }

    public E first() {
        List<E> r = rows();
        if (r.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return r.get(0);
    }

    public E last() {
        List<E> r = rows();
        if (r.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return r.get(r.size() - 1);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Makes async results available now. */
    public boolean load() {
        loaded = true;
        return true;
    }

    public boolean isValid() {
        return realm == null || !realm.isClosedHandle();
    }

    public boolean deleteAllFromRealm() {
        store.checkWrite();
        List<E> r = new ArrayList<>(rows());
        if (r.isEmpty()) return false;
        store.deleteAll(r);
        return true;
    }

    // ---- listeners ----

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        // Whether the thread has a looper is not checked here; Realm throws IllegalStateException
        // when a listener is added on a thread without one.
        if (!isValid()) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        synchronized (this) {
            if (loaded && !hasBaseline) {
                baseline = store.fingerprint(rows());
                hasBaseline = true;
            }
        }
        listeners.add(listener);
        store.listen(this, true);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) store.listen(this, false);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        store.listen(this, false);
    }

    /** Posted once after findAllAsync: the results are loaded and the listeners hear of it. */
    void onAsyncLoaded() {
        if (loaded) {
            notifyIfChanged();
            return;
        }
        loaded = true;
        if (listeners.isEmpty() || !isValid()) return;
        synchronized (this) {
            baseline = store.fingerprint(rows());
            hasBaseline = true;
        }
        for (RealmChangeListener<RealmResults<E>> l : listeners) l.onChange(this);
    }

    /** Called on the main looper after a commit. */
    void notifyIfChanged() {
        if (!loaded || listeners.isEmpty() || !isValid()) return;
        synchronized (this) {
            long now = store.fingerprint(rows());
            if (hasBaseline && now == baseline) return;
            baseline = now;
            hasBaseline = true;
        }
        for (RealmChangeListener<RealmResults<E>> l : listeners) l.onChange(this);
    }
}
