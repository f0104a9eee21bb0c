// Stand-in for Realm Java 4.x (in-memory, for running the app under Robolectric on the JVM).
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * A handle on the in-memory store named by its configuration. Writes need a transaction; each
 * commit lets the live results of that store re-run and notify their listeners on the main looper.
 */
public class Realm implements Closeable {

    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    final RealmStore store;
    private final RealmConfiguration configuration;
    private volatile boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.forName(configuration.name);
    }

    /** A new application (a new process under Robolectric) starts with empty realms. */
    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app != applicationContext) {
            applicationContext = app;
            // A different application context here wipes every in-memory store and replaces the
            // default configuration, while real Realm sets itself up only on its first init call
            // and keeps stored data in files on disk.
            RealmStore.clearAll();
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        // Each call builds a new handle, unlike Realm, which hands back a reference-counted
        // instance cached per thread and configuration.
        return new Realm(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        return new Realm(configuration);
    }

    /** Results of this handle stop notifying once it is closed. */
    @Override
    public void close() {
        closed = true;
        store.forget(this);
    }

    boolean isClosedHandle() {
        return closed;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        return new RealmQuery<>(this, store, clazz, null);
    }

    // ---- transactions ----

    public void beginTransaction() {
        store.beginTransaction();
    }

    public void commitTransaction() {
        checkInTransaction();
        store.commit();
    }

    /** Ends the transaction without notifying; changes already made are not rolled back. */
    public void cancelTransaction() {
        checkInTransaction();
        store.cancel();
    }

    public boolean isInTransaction() {
        return store.writeLock.isHeldByCurrentThread();
    }

    private void checkInTransaction() {
        if (!isInTransaction()) throw new IllegalStateException("Not in a write transaction.");
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
    }

    /**
     * Both async overloads return nothing here, unlike Realm, which returns a RealmAsyncTask able
     * to cancel the pending transaction.
     */
    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    /** Runs the transaction later on a Realm of its own; the callbacks come on the main looper. */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        RealmStore.post(() -> {
            Realm realm = Realm.getInstance(configuration);
            try {
                realm.executeTransaction(transaction);
            } catch (RuntimeException | Error e) {
                if (onError == null) throw e;
                RealmStore.post(() -> onError.onError(e));
                return;
            } finally {
                realm.close();
            }
            if (onSuccess != null) RealmStore.post(onSuccess::onSuccess);
        });
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    // ---- writes ----

    public void insert(RealmModel object) {
        // insert and copyToRealm go through the same copyIn as their OrUpdate forms, so they act
        // exactly like insertOrUpdate and copyToRealmOrUpdate, whereas Realm's insert and
        // copyToRealm throw on a duplicate primary key.
        copyIn(object);
    }

    public void insert(Collection<? extends RealmModel> objects) {
        copyIn(objects);
    }

    public void insertOrUpdate(RealmModel object) {
        copyIn(object);
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        copyIn(objects);
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        return copyIn(object);
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        return copyIn(objects);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return copyIn(object);
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        return copyIn(objects);
    }

    /**
     * Stores a deep copy of the graph (linked objects and lists become managed objects too); an
     * object whose @PrimaryKey value is already stored is updated in place.
     */
    @SuppressWarnings("unchecked")
    private <E> E copyIn(E object) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        return (E) store.copyIn(object, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private <E> List<E> copyIn(Iterable<E> objects) {
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        List<E> managed = new ArrayList<>();
        for (E o : objects) {
            if (o == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
            managed.add((E) store.copyIn(o, done));
        }
        return managed;
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        return store.create(clazz, null);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        return store.create(clazz, primaryKeyValue);
    }

    public void delete(Class<? extends RealmModel> clazz) {
        store.checkWrite();
        store.deleteClass(clazz);
    }

    public void deleteAll() {
        store.checkWrite();
        store.deleteEverything();
    }

    // ---- detached copies ----

    /** A deep copy that no longer belongs to the Realm, free to change and keep. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        checkCopyable(object);
        return (E) store.copyOut(object, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        for (E o : objects) {
            checkCopyable(o);
            copies.add((E) store.copyOut(o, done));
        }
        return copies;
    }

    private static void checkCopyable(Object object) {
        if (!(object instanceof RealmObject) || !((RealmObject) object).isManaged() || !((RealmObject) object).isValid()) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
    }
}
