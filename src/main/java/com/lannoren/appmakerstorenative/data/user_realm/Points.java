package com.lannoren.appmakerstorenative.data.user_realm;

import io.realm.RealmObject;

/**
 * Part of the user Realm's schema; the app reads points through PointDetails instead.
 */
public class Points extends RealmObject {
}
