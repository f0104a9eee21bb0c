package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The information items a user has rated on this device, one record per user.
 */
public class RatedInfoItem extends RealmObject {
    @PrimaryKey
    private long userId;
    /**
     * Starts empty, so addRatedItem also works on a new record that is not stored yet.
     */
    private RealmList<RealmLong> ratedItemsIds = new RealmList<>();

    public RatedInfoItem() {
    }

    public RatedInfoItem(long userId) {
        this.userId = userId;
    }

    /**
     * Must run inside a transaction when the record is managed.
     */
    public void addRatedItem(long itemId) {
        // The same id added twice is stored twice; no duplicate check is made.
        ratedItemsIds.add(new RealmLong(itemId));
    }
}
