// Stand-in for Realm Java 4.x (in-memory, for running the app under Robolectric on the JVM).
// Not a Realm class: the in-memory database behind one RealmConfiguration name, plus the
// reflection that copies model graphs in and out of it.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<String, Field>> FIELDS_BY_NAME = new ConcurrentHashMap<>();

    final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private final Map<Class<?>, Map<Object, RealmObject>> pkIndex = new HashMap<>();
    private final Set<RealmResults<?>> listened = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Bumped by every write; the main thread sees a new one only when its notification runs. */
    private volatile long version;
    private volatile long mainReadVersion;
    volatile long deleteEpoch;
    private boolean sweepNeeded;

    /**
     * Each name keeps one store in memory until clearAll. Realm keeps a configuration's data in a
     * file that outlasts the process, unless the configuration is in-memory.
     */
    static synchronized RealmStore forName(String name) {
        return STORES.computeIfAbsent(name, n -> new RealmStore());
    }

    /** A new application process starts with empty realms. */
    static synchronized void clearAll() {
        STORES.clear();
    }

    // ---- threads ----

    private static Looper mainLooper() {
        try {
            return Looper.getMainLooper();
        } catch (Throwable t) {
            return null;
        }
    }

    static boolean onMainThread() {
        Looper main = mainLooper();
        return main != null && main.getThread() == Thread.currentThread();
    }

    /** Runs on the main looper, as Realm delivers notifications; inline where there is none. */
    static void post(Runnable r) {
        Looper main = mainLooper();
        if (main == null) r.run();
        else new Handler(main).post(r);
    }

    long readVersion() {
        return onMainThread() ? mainReadVersion : version;
    }

    synchronized void bump() {
        version++;
        if (onMainThread()) mainReadVersion = version;
    }

    void checkWrite() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    void beginTransaction() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        writeLock.lock();
        if (onMainThread()) mainReadVersion = version;
    }

    void commit() {
        synchronized (this) {
            // A link field that points at a deleted object is set to null only here, at commit, so
            // until then it still returns the deleted object. Realm nulls such links as soon as
            // the object is deleted.
            if (sweepNeeded) sweep();
            bump();
        }
        writeLock.unlock();
        post(this::notifyListeners);
    }

    void cancel() {
        // Changes made in the transaction stay in the store, while Realm's cancelTransaction rolls
        // them back. There is also no version bump or notification, and a pending sweep waits for
        // the next commit.
        writeLock.unlock();
    }

    // ---- listeners ----

    void listen(RealmResults<?> results, boolean on) {
        synchronized (listened) {
            if (on) listened.add(results);
            else listened.remove(results);
        }
    }

    void forget(Realm realm) {
        synchronized (listened) {
            listened.removeIf(r -> r.realm == realm);
        }
    }

    private void notifyListeners() {
        mainReadVersion = version;
        List<RealmResults<?>> copy;
        synchronized (listened) {
            copy = new ArrayList<>(listened);
        }
        for (RealmResults<?> r : copy) r.notifyIfChanged();
    }

    // ---- tables ----

    synchronized List<RealmObject> snapshot(Class<?> clazz) {
        List<RealmObject> table = tables.get(clazz);
        return table == null ? new ArrayList<>() : new ArrayList<>(table);
    }

    private void register(RealmObject target, Class<?> clazz, Object pk) {
        target.realmStore = this;
        tables.computeIfAbsent(clazz, c -> new ArrayList<>()).add(target);
        if (pk != null) pkIndex.computeIfAbsent(clazz, c -> new HashMap<>()).put(pk, target);
    }

    synchronized <E extends RealmModel> E create(Class<E> clazz, Object pkValue) {
        checkWrite();
        // The managed object is a plain instance of the model class, not a generated proxy
        // subclass as in Realm, so getClass() gives the model class that tables and pkIndex are
        // keyed by.
        RealmObject target = (RealmObject) newInstance(clazz);
        Field pk = pkField(clazz);
        Object key = null;
        if (pk != null) {
            // A null key is refused even for a String or boxed primary key, which Realm accepts as
            // null.
            if (pkValue == null) throw new IllegalArgumentException(clazz.getSimpleName() + " has a primary key, use createObject(Class, Object)");
            key = pkValue;
            if (pkValue instanceof Number) {
                Class<?> t = pk.getType();
                Number n = (Number) pkValue;
                key = (t == long.class || t == Long.class) ? (Object) n.longValue()
                        : (t == int.class || t == Integer.class) ? (Object) n.intValue() : pkValue;
            }
            if (pkIndex.getOrDefault(clazz, Collections.emptyMap()).containsKey(key)) {
                throw new IllegalArgumentException("Primary key value already exists: " + key);
            }
            set(pk, target, key);
        }
        for (Field f : persistedFields(clazz)) {
            if (RealmList.class.isAssignableFrom(f.getType()) && get(f, target) == null) {
                set(f, target, managedList(new ArrayList<>()));
            }
        }
        register(target, clazz, key);
        bump();
        return clazz.cast(target);
    }

    synchronized void delete(RealmObject o) {
        if (o.realmDeleted) throw new IllegalStateException("Object is no longer valid to operate on.");
        markDeleted(o);
        tables.get(o.getClass()).removeIf(x -> x == o);
        bump();
    }

    synchronized void deleteAll(Iterable<?> objects) {
        Set<Class<?>> touched = new java.util.HashSet<>();
        for (Object o : objects) {
            if (o instanceof RealmObject && ((RealmObject) o).realmStore == this && !((RealmObject) o).realmDeleted) {
                markDeleted((RealmObject) o);
                touched.add(o.getClass());
            }
        }
        for (Class<?> c : touched) tables.get(c).removeIf(x -> x.realmDeleted);
        bump();
    }

    synchronized void deleteClass(Class<?> clazz) {
        List<RealmObject> table = tables.remove(clazz);
        pkIndex.remove(clazz);
        if (table != null) for (RealmObject o : table) markDeleted(o);
        bump();
    }

    synchronized void deleteEverything() {
        for (List<RealmObject> table : tables.values()) for (RealmObject o : table) markDeleted(o);
        tables.clear();
        pkIndex.clear();
        bump();
    }

    private void markDeleted(RealmObject o) {
        o.realmDeleted = true;
        Field pk = pkField(o.getClass());
        if (pk != null) {
            Map<Object, RealmObject> index = pkIndex.get(o.getClass());
            if (index != null) index.remove(get(pk, o), o);
        }
        deleteEpoch++;
        sweepNeeded = true;
    }

    /** Drops links and list entries that point at deleted objects, as Realm does. */
    private void sweep() {
        sweepNeeded = false;
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject o : table) {
                for (Field f : persistedFields(o.getClass())) {
                    Object v = get(f, o);
                    if (v instanceof RealmObject && ((RealmObject) v).realmDeleted) set(f, o, null);
                    else if (v instanceof RealmList) ((RealmList<?>) v).purge();
                }
            }
        }
    }

    // ---- copies ----

    synchronized Object copyIn(Object src, Map<Object, Object> done) {
        checkWrite();
        Object result = copyInObject(src, done);
        bump();
        return result;
    }

    @SuppressWarnings("unchecked")
    private Object copyInObject(Object src, Map<Object, Object> done) {
        if (!(src instanceof RealmObject)) return src;
        RealmObject source = (RealmObject) src;
        if (source.realmStore == this) {
            if (source.realmDeleted) throw new IllegalStateException("Object is no longer valid to operate on.");
            return source;
        }
        Object previous = done.get(source);
        if (previous != null) return previous;
        Class<?> clazz = source.getClass();
        Field pk = pkField(clazz);
        Object key = pk == null ? null : get(pk, source);
        RealmObject target = key == null ? null : pkIndex.getOrDefault(clazz, Collections.emptyMap()).get(key);
        if (target == null) {
            target = (RealmObject) newInstance(clazz);
            if (pk != null) set(pk, target, key);
            register(target, clazz, key);
        }
        done.put(source, target);
        for (Field f : persistedFields(clazz)) {
            if (f == pk) continue;
            Object v = get(f, source);
            if (v instanceof RealmList || (v == null && RealmList.class.isAssignableFrom(f.getType()))) {
                List<Object> items = new ArrayList<>();
                if (v != null) for (Object e : ((RealmList<?>) v).items) items.add(copyInObject(e, done));
                Object existing = get(f, target);
                if (existing instanceof RealmList && ((RealmList<?>) existing).store == this) {
                    ((RealmList<?>) existing).items.clear();
                    ((RealmList<Object>) existing).items.addAll(items);
                } else {
                    set(f, target, managedList(items));
                }
            } else {
                set(f, target, copyInObject(v, done));
            }
        }
        return target;
    }

    private RealmList<Object> managedList(List<Object> items) {
        RealmList<Object> list = new RealmList<>();
        list.items.addAll(items);
        list.store = this;
        list.seenDeleteEpoch = deleteEpoch;
        return list;
    }

    synchronized Object copyOut(Object src, Map<Object, Object> done) {
        if (!(src instanceof RealmObject)) return src;
        RealmObject source = (RealmObject) src;
        // A deleted object gives null here, and an unmanaged one is copied too. Realm's
        // copyFromRealm throws IllegalArgumentException for any object that is not a valid managed
        // one.
        if (source.realmDeleted) return null;
        Object previous = done.get(source);
        if (previous != null) return previous;
        Object target = newInstance(source.getClass());
        done.put(source, target);
        for (Field f : persistedFields(source.getClass())) {
            Object v = get(f, source);
            if (v instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object e : ((RealmList<?>) v).items) {
                    if (!(e instanceof RealmObject && ((RealmObject) e).realmDeleted)) list.items.add(copyOut(e, done));
                }
                v = list;
            } else {
                v = copyOut(v, done);
            }
            set(f, target, v);
        }
        return target;
    }

    /** Identity and content of the rows and everything they link to, to tell whether they changed. */
    synchronized long fingerprint(List<?> rows) {
        IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<>();
        long h = 1;
        for (Object o : rows) h = 31 * h + hashDeep(o, seen);
        return h;
    }

    private long hashDeep(Object v, IdentityHashMap<Object, Boolean> seen) {
        if (v instanceof RealmObject) {
            long h = System.identityHashCode(v);
            if (seen.put(v, Boolean.TRUE) != null) return h;
            if (((RealmObject) v).realmDeleted) return ~h;
            for (Field f : persistedFields(v.getClass())) h = 31 * h + hashDeep(get(f, v), seen);
            return h;
        }
        if (v instanceof RealmList) {
            long h = 7;
            for (Object e : ((RealmList<?>) v).items) h = 31 * h + hashDeep(e, seen);
            return h;
        }
        return Objects.hashCode(v);
    }

    // ---- reflection ----

    /** Fields Realm stores: declared in the model class and its superclasses below RealmObject. */
    static List<Field> persistedFields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.isAnnotationPresent(Ignore.class)) continue;
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
            return fields;
        });
    }

    static Field field(Class<?> clazz, String name) {
        Field f = FIELDS_BY_NAME.computeIfAbsent(clazz, c -> {
            Map<String, Field> byName = new HashMap<>();
            for (Field x : persistedFields(c)) byName.putIfAbsent(x.getName(), x);
            return byName;
        }).get(name);
        if (f == null) throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
        return f;
    }

    static Field pkField(Class<?> clazz) {
        for (Field f : persistedFields(clazz)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object o, Object v) {
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object newInstance(Class<?> clazz) {
        try {
            java.lang.reflect.Constructor<?> c = clazz.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Realm model " + clazz.getName() + " needs a no-argument constructor", e);
        }
    }
}
