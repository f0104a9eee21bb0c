// Stand-in for Realm Java 4.x (in-memory, for running the app under Robolectric on the JVM).
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Conditions on a class's stored objects (or on a managed list's elements), read by reflection on
 * the model's fields. A field path such as "issuances.id" follows links; through a list, any
 * element may match. Conditions are ANDed; or() has lower precedence, as in Realm.
 */
public class RealmQuery<E> {

    private static final Object BEGIN = new Object();
    private static final Object END = new Object();
    private static final Object OR = new Object();

    private final Realm realm;
    private final RealmStore store;
    private final Class<E> clazz;
    private final RealmList<E> list;
    private final List<Object> tokens = new ArrayList<>();
    private String sortField;
    private Sort sortOrder = Sort.ASCENDING;

    RealmQuery(Realm realm, RealmStore store, Class<E> clazz, RealmList<E> list) {
        this.realm = realm;
        this.store = store;
        this.clazz = clazz;
        this.list = list;
    }

    // ---- conditions ----

    private RealmQuery<E> condition(String path, Predicate<Object> test) {
        String[] parts = path.split("\\.");
        tokens.add((Predicate<Object>) o -> {
            List<Object> values = new ArrayList<>();
            resolve(o, parts, 0, values);
            for (Object v : values) if (test.test(v)) return true;
            return false;
        });
        return this;
    }

    private static void resolve(Object o, String[] parts, int i, List<Object> out) {
        Object v = RealmStore.get(RealmStore.field(o.getClass(), parts[i]), o);
        if (i == parts.length - 1) {
            out.add(v);
        } else if (v instanceof Collection) {
            for (Object e : (Collection<?>) v) if (e != null) resolve(e, parts, i + 1, out);
        } else if (v != null) {
            resolve(v, parts, i + 1, out);
        }
    }

    private static boolean sameNumber(Object v, Number n) {
        return v instanceof Number && compareNumbers((Number) v, n) == 0;
    }

    private static int compareNumbers(Number a, Number b) {
        boolean integral = !(a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float);
        return integral ? Long.compare(a.longValue(), b.longValue()) : Double.compare(a.doubleValue(), b.doubleValue());
    }

    private static String fold(String s, Case casing) {
        return casing == Case.INSENSITIVE ? s.toLowerCase(Locale.ROOT) : s;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return condition(fieldName, v -> value == null ? v == null
                : v instanceof String && fold((String) v, casing).equals(fold(value, casing)));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, v -> value == null ? v == null : sameNumber(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return condition(fieldName, v -> value == null ? v == null : sameNumber(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, v -> value == null ? v == null : value.equals(v));
    }

    public RealmQuery<E> in(String fieldName, Long[] values) {
        // An empty array makes this condition match nothing here, whereas Realm throws
        // IllegalArgumentException for an empty values array.
        List<Long> wanted = Arrays.asList(values);
        return condition(fieldName, v -> {
            for (Long w : wanted) if (w == null ? v == null : sameNumber(v, w)) return true;
            return false;
        });
    }

    public RealmQuery<E> between(String fieldName, long from, long to) {
        return condition(fieldName, v -> v instanceof Number
                && compareNumbers((Number) v, from) >= 0 && compareNumbers((Number) v, to) <= 0);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return condition(fieldName, v -> v instanceof String && fold((String) v, casing).contains(fold(value, casing)));
    }

    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) {
        return condition(fieldName, v -> v instanceof String && fold((String) v, casing).startsWith(fold(value, casing)));
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return condition(fieldName, v -> v != null);
    }

    public RealmQuery<E> isNotEmpty(String fieldName) {
        // Only strings and collections count here; Realm also accepts binary byte[] fields, for
        // which this condition never matches.
        return condition(fieldName, v -> v instanceof String ? !((String) v).isEmpty()
                : v instanceof Collection && !((Collection<?>) v).isEmpty());
    }

    public RealmQuery<E> beginGroup() {
        tokens.add(BEGIN);
        return this;
    }

    public RealmQuery<E> endGroup() {
        tokens.add(END);
        return this;
    }

    public RealmQuery<E> or() {
        tokens.add(OR);
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort order) {
        sortField = fieldName;
        sortOrder = order;
        return this;
    }

    // ---- evaluation ----

    @SuppressWarnings("unchecked")
    private Predicate<Object> parseOr(int[] pos) {
        Predicate<Object> result = parseAnd(pos);
        while (pos[0] < tokens.size() && tokens.get(pos[0]) == OR) {
            pos[0]++;
            result = result.or(parseAnd(pos));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private Predicate<Object> parseAnd(int[] pos) {
        Predicate<Object> result = o -> true;
        while (pos[0] < tokens.size() && tokens.get(pos[0]) != OR && tokens.get(pos[0]) != END) {
            Object token = tokens.get(pos[0]++);
            Predicate<Object> next;
            if (token == BEGIN) {
                next = parseOr(pos);
                pos[0]++; // its END
            } else {
                next = (Predicate<Object>) token;
            }
            result = result.and(next);
        }
        return result;
    }

    /** Freezes the conditions and order as they are now, for findAll and the live results. */
    private Supplier<List<E>> plan() {
        Predicate<Object> predicate = parseOr(new int[]{0});
        String field = sortField;
        Sort order = sortOrder;
        Supplier<List<E>> query = () -> {
            List<?> source = list != null ? list.snapshot() : store.snapshot(clazz);
            List<E> rows = new ArrayList<>();
            for (Object o : source) {
                @SuppressWarnings("unchecked") E e = (E) o;
                if (predicate.test(o)) rows.add(e);
            }
            if (field != null) {
                Comparator<Object> byField = (a, b) -> compareValues(RealmStore.get(RealmStore.field(a.getClass(), field), a),
                        RealmStore.get(RealmStore.field(b.getClass(), field), b));
                rows.sort(order == Sort.DESCENDING ? byField.reversed() : byField);
            }
            return rows;
        };
        // As in Realm, a reader does not see another thread's write transaction half done: it
        // waits for the commit (its own transaction holds the lock already). A reader that holds
        // something the writer waits for goes on after a second instead of deadlocking.
        return () -> {
            boolean locked = false;
            try {
                // Real Realm reads never block on a writer; here a read waits up to one second for
                // the write lock and, if it does not get it, queries the live objects without the
                // lock.
                locked = store.writeLock.tryLock(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            try {
                return query.get();
            } finally {
                if (locked) store.writeLock.unlock();
            }
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) return compareNumbers((Number) a, (Number) b);
        return ((Comparable) a).compareTo(b);
    }

    public long count() {
        return plan().get().size();
    }

    public E findFirst() {
        List<E> rows = plan().get();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, store, plan(), true);
    }

    /** Results that stay empty until the main looper delivers them, then notify their listeners. */
    public RealmResults<E> findAllAsync() {
        // There is no looper check here; Realm throws IllegalStateException when an async query is
        // started on a thread without a Looper.
        RealmResults<E> results = new RealmResults<>(realm, store, plan(), false);
        RealmStore.post(results::onAsyncLoaded);
        return results;
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return sort(fieldName).findAll();
    }

    public RealmResults<E> findAllSortedAsync(String fieldName) {
        return sort(fieldName).findAllAsync();
    }

    public RealmResults<E> findAllSortedAsync(String fieldName, Sort sortOrder) {
        return sort(fieldName, sortOrder).findAllAsync();
    }
}
