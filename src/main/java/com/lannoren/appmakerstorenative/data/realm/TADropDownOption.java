package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * One choice of a checkout drop-down and what it adds to the order.
 */
public class TADropDownOption extends RealmObject {
    private long id;
    private String option;
    /**
     * A float price. Summing several options can pick up rounding error.
     */
    private float price;

    public long getId() {
        return id;
    }

    public String getOption() {
        return option;
    }

    public float getPrice() {
        return price;
    }
}
