// Stand-in for Realm Java 4.x (in-memory, for running the app under Robolectric on the JVM).
package io.realm;

/** Marker of the classes a Realm stores. */
public interface RealmModel {
}
