/*
 * Holds one checkout drop-down with its priced options as a Realm row, and removes those options
 * on request.
 */
package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A drop-down of paid order options at take-away checkout (e.g. packaging); delivery-related ones
 * apply only to delivered orders.
 */
public class TADropDown extends RealmObject {
    private long id;
    private String name;
    private RealmList<TADropDownOption> options;
    @SerializedName("is_delivery_related")
    private boolean isDeliveryRelated;
    @SerializedName("is_obligatory")
    private boolean isObligatory;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RealmList<TADropDownOption> getOptions() {
        return options;
    }

    public boolean isDeliveryRelated() {
        return isDeliveryRelated;
    }

    public boolean isObligatory() {
        return isObligatory;
    }

    /**
     * Package-private and deletes only the option rows, leaving the drop-down row for its caller
     * in this package to delete; it has to run inside a write transaction.
     */
    void deleteCascade() {
        if (options != null) {
            options.deleteAllFromRealm();
        }
    }
}
