package com.lannoren.appmakerstorenative.data.realm;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * Local copy of the take-away cart: how many of a product the cart of a gadget holds. The cart
 * badges and counters observe these rows.
 */
public class RealmCart extends RealmObject {
    private long gadgetId;
    private long productId;
    private int quantity;

    public RealmCart() {
    }

    public RealmCart(long gadgetId, long productId, int quantity) {
        this.gadgetId = gadgetId;
        this.productId = productId;
        this.quantity = quantity;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Empties the local cart of every gadget, in its own transaction.
     */
    public static void clear() {
        // Realm rejects a transaction nested in another on the same thread, so call this outside
        // any open transaction. It deletes every RealmCart row, whatever its gadgetId.
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(transactionRealm -> transactionRealm.delete(RealmCart.class));
        } finally {
            realm.close();
        }
    }
}
