package com.lannoren.appmakerstorenative.data.realm;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * How far the device clock is ahead of the server clock, measured when a stamp is given: the
 * stamp's newest issuance carries the server time of the request. Kept as a single row.
 */
public class ServerCorrelation extends RealmObject {
    @PrimaryKey
    private long id;
    private long correlationMillis;

    /**
     * Null when the stamp has no issuance to measure against.
     */
    public static ServerCorrelation create(RealmStampItem serverStamp, long requestTime) {
        // Only a null list is caught here. A list with no usable time shows up as a non-positive
        // getLastUpdateMillis.
        if (serverStamp == null || serverStamp.getIssuances() == null) {
            return null;
        }
        long serverMillis = serverStamp.getLastUpdateMillis();
        if (serverMillis <= 0) {
            return null;
        }
        ServerCorrelation correlation = new ServerCorrelation();
        // For example, requestTime 1,000,500 and server 1,000,000 give 500: the device is 500 ms
        // ahead.
        correlation.correlationMillis = requestTime - serverMillis;
        return correlation;
    }

    /**
     * The stored difference to add to server times to get device times; 0 before any stamp.
     */
    public static long getInMillis(Realm realm) {
        // This takes whatever row comes first. create never sets id, so every correlation has id 0
        // and an update-write keeps one row.
        ServerCorrelation correlation = realm.where(ServerCorrelation.class).findFirst();
        return correlation == null ? 0 : correlation.correlationMillis;
    }
}
