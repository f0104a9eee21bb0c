/*
 * Opens the realm file that holds user data, apart from the default realm, and deletes Realm
 * objects only while they are still valid.
 */
package com.lannoren.appmakerstorenative.managers;

import com.lannoren.appmakerstorenative.data.user_realm.RealmUserModule;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObject;

public class RealmUtils {

    private static RealmConfiguration userConfiguration;

    /**
     * The user's data (tokens, profile, points) live in their own realm, apart from the content.
     */
    public static synchronized Realm getUserRealm() {
        // Built once on the first call; a schema change wipes this file instead of migrating it.
        if (userConfiguration == null) {
            userConfiguration = new RealmConfiguration.Builder()
                    .name("user.realm")
                    .modules(new RealmUserModule())
                    .deleteRealmIfMigrationNeeded()
                    .build();
        }
        // Each call hands out an instance that the caller must close.
        return Realm.getInstance(userConfiguration);
    }

    public static void deleteNotNull(RealmObject object) {
        if (object != null && object.isValid()) {
            object.deleteFromRealm();
        }
    }
}
