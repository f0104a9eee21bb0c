package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * One stamp given on a stamp card; cleared ones no longer count toward the reward.
 */
public class RealmIssuance extends RealmObject {
    /**
     * This is not a primary key. Realm allows several issuance rows with the same id, and nothing
     * here merges them.
     */
    private long id;
    @SerializedName("is_cleared")
    private boolean isCleared;
    /**
     * Server time of the issuance, in seconds.
     */
    @SerializedName("updated_at")
    private long updatedAt;

    public boolean isCleared() {
        return isCleared;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    /**
     * An issuance holds no other objects, so there is nothing to remove with it.
     */
    public void deleteCascade() {
    }
}
