package com.lannoren.appmakerstorenative.data.user_realm;

import android.text.TextUtils;

import com.lannoren.appmakerstorenative.managers.RealmUtils;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * The signed-in user's API token. A remembered login keeps it in the user Realm; otherwise it
 * lives only in memory for this run. The user counts as signed in while there is a token.
 */
public class UserToken extends RealmObject {
    private static String sStaticToken;
    /**
     * A separate flag because null is a valid loaded result (nobody signed in). Without it every
     * null lookup would query Realm again.
     */
    private static boolean sStaticTokenLoaded;

    private String token;

    public UserToken() {
    }

    private UserToken(String token) {
        this.token = token;
    }

    public static boolean isAuthorized() {
        // An empty token counts as signed out, the same as null.
        return !TextUtils.isEmpty(getStaticToken());
    }

    /**
     * The token of this run, else the remembered one, else null.
     */
    public static synchronized String getStaticToken() {
        if (sStaticToken == null && !sStaticTokenLoaded) {
            Realm realm = RealmUtils.getUserRealm();
            try {
                UserToken stored = realm.where(UserToken.class).findFirst();
                sStaticTokenLoaded = true;
                if (stored != null) {
                    sStaticToken = stored.token;
                }
            } finally {
                realm.close();
            }
        }
        return sStaticToken;
    }

    /**
     * Sets the token for this run only; null signs the user out of this run.
     */
    public static synchronized void setStaticToken(String token) {
        sStaticToken = token;
        // Marking it loaded stops a later getStaticToken from bringing the remembered token back,
        // even after a null sign-out.
        sStaticTokenLoaded = true;
    }

    /**
     * Remembers the token across runs (an empty one forgets the remembered token) and uses it now.
     */
    public static synchronized void saveUserToken(String token) {
        sStaticToken = token;
        Realm realm = RealmUtils.getUserRealm();
        try {
            realm.executeTransaction(transactionRealm -> {
                // Delete-then-insert keeps at most one remembered token. An empty or null token
                // leaves none.
                transactionRealm.delete(UserToken.class);
                if (!TextUtils.isEmpty(token)) {
                    transactionRealm.insertOrUpdate(new UserToken(token));
                }
            });
        } finally {
            realm.close();
        }
    }
}
