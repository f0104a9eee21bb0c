package com.lannoren.appmakerstorenative.data.user_realm;

import com.lannoren.appmakerstorenative.managers.RealmUtils;

import java.util.UUID;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * The take-away cart session ("api_session_token"): a random token made on the device on first
 * use and kept in the user Realm, so the server finds the same cart until an order is paid.
 */
public class SessionToken extends RealmObject {
    /**
     * The cached session. It is read and written only inside the synchronized static methods.
     */
    private static String sStaticToken;

    private String token;

    public SessionToken() {
    }

    private SessionToken(String token) {
        this.token = token;
    }

    /**
     * The current cart session, making and storing a new one when there is none.
     */
    public static synchronized String getSessionToken() {
        // Realm is opened once per process at most. Later calls return the cache.
        if (sStaticToken == null) {
            Realm realm = RealmUtils.getUserRealm();
            try {
                SessionToken stored = realm.where(SessionToken.class).findFirst();
                if (stored != null) {
                    sStaticToken = stored.token;
                } else {
                    String token = UUID.randomUUID().toString();
                    realm.executeTransaction(transactionRealm -> transactionRealm.insertOrUpdate(new SessionToken(token)));
                    // The cache is set only after the write commits, so a failed write leaves it
                    // null and the next call tries again.
                    sStaticToken = token;
                }
            } finally {
                realm.close();
            }
        }
        return sStaticToken;
    }

    /**
     * Ends the cart session (after a paid order), so the next cart starts a new one.
     */
    public static synchronized void clearSessionToken() {
        sStaticToken = null;
        Realm realm = RealmUtils.getUserRealm();
        try {
            // Removing the stored row makes the next getSessionToken generate a new UUID rather
            // than reload this one.
            realm.executeTransaction(transactionRealm -> transactionRealm.delete(SessionToken.class));
        } finally {
            realm.close();
        }
    }

    /**
     * Forgets the in-memory copy only; the stored session is read again on next use.
     */
    public static synchronized void clearStaticToken() {
        sStaticToken = null;
    }
}
