// Stand-in for Realm Java 4.x (in-memory, for running the app under Robolectric on the JVM).
package io.realm;

/** Called on the main looper after a commit changed what the observed results hold. */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
