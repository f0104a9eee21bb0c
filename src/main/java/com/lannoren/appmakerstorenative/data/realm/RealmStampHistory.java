package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * Stamp history kept on the device; the app only clears it on logout.
 */
public class RealmStampHistory extends RealmObject {
}
