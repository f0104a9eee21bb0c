// Stand-in for Realm Java 4.x (in-memory, for running the app under Robolectric on the JVM).
package io.realm;

/**
 * Base of the app's models. A managed object is the very instance kept in the in-memory store,
 * so changes made to it inside a transaction are what later queries see.
 */
public abstract class RealmObject implements RealmModel {

    transient RealmStore realmStore;
    transient boolean realmDeleted;

    /** False once the object was deleted from its Realm; an unmanaged object is always valid. */
    public final boolean isValid() {
        return !realmDeleted;
    }

    public final boolean isManaged() {
        return realmStore != null;
    }

    public final void deleteFromRealm() {
        if (realmStore == null) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        realmStore.checkWrite();
        realmStore.delete(this);
    }
}
