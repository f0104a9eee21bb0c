package com.lannoren.appmakerstorenative.managers;

import com.lannoren.appmakerstorenative.data.entity.OrderItem;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.realm.RealmCart;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * The local copy of the take-away carts, one RealmCart row per gadget and product holding how
 * many of it the cart has. Screens change it at once when the user adds or removes a product and
 * bring it in line with the server's cart when that arrives; badges and counters read it. A null
 * Realm is ignored (the screen is gone) and counts as an empty cart.
 */
public class CartController {

    /**
     * Holds no state of its own. Every method works on the Realm passed in.
     */
    private static CartController sInstance;

    public static synchronized CartController getInstance() {
        if (sInstance == null) {
            sInstance = new CartController();
        }
        return sInstance;
    }

    /**
     * Adds one of the product, or removes one. A product with a minimum amount (baseQty) enters
     * the cart with that amount and leaves it as a whole once it is down to that amount, as the
     * server's cart does.
     */
    public void addProduct(Realm realm, final long gadgetId, RealmTakeAwayItem product, final boolean add) {
        if (realm == null || product == null) {
            return;
        }
        final long productId = product.getId();
        Integer baseQty = product.getBaseQty();
        // A baseQty of null, 0 or 1 means a minimum of 1.
        final int minAmount = baseQty != null && baseQty > 1 ? baseQty : 1;
        // Reading and writing in one transaction means two quick taps cannot both start from the
        // same quantity.
        inTransaction(realm, r -> {
            RealmCart cart = findCart(r, gadgetId, productId);
            // A missing row counts as 0.
            int quantity = cart == null ? 0 : cart.getQuantity();
            if (add) {
                // With baseQty 6, adds go 0 -> 6 -> 7.
                quantity = quantity == 0 ? minAmount : quantity + 1;
            } else {
                // With baseQty 6, removes go 7 -> 6 -> 0. Anything at or below the minimum drops
                // straight to 0.
                quantity = quantity <= minAmount ? 0 : quantity - 1;
            }
            setQuantity(r, cart, gadgetId, productId, quantity);
        });
    }

    /**
     * Takes the product out of the gadget's cart whatever its amount.
     */
    public void removeProduct(Realm realm, final long gadgetId, RealmTakeAwayItem product) {
        if (realm == null || product == null) {
            return;
        }
        final long productId = product.getId();
        inTransaction(realm, r -> {
            RealmCart cart = findCart(r, gadgetId, productId);
            if (cart != null) {
                cart.deleteFromRealm();
            }
        });
    }

    /**
     * How many products the gadget's cart holds, all products together.
     */
    public int getTotalCount(Realm realm, long gadgetId) {
        if (realm == null) {
            return 0;
        }
        int total = 0;
        // Sums quantities, not rows: 2 of one product and 3 of another give 5.
        for (RealmCart cart : realm.where(RealmCart.class).equalTo("gadgetId", gadgetId).findAll()) {
            total += cart.getQuantity();
        }
        return total;
    }

    /**
     * How many of one product the gadget's cart holds.
     */
    public int getTotalProductCount(Realm realm, long gadgetId, long productId) {
        if (realm == null) {
            return 0;
        }
        RealmCart cart = findCart(realm, gadgetId, productId);
        return cart == null ? 0 : cart.getQuantity();
    }

    /**
     * Replaces the gadget's local cart with the server's order; a null order is an empty cart.
     * Several lines of the same product (other sizes or extras) add up.
     */
    public void updateCart(TakeAwayOrder order, Realm realm, final long gadgetId) {
        if (realm == null) {
            return;
        }
        final Map<Long, Integer> quantities = new LinkedHashMap<>();
        // Totals are built before the transaction, so only Realm writes run inside it.
        addQuantities(order, quantities);
        // Delete and insert share one transaction, so readers never see a half-replaced cart.
        inTransaction(realm, r -> replaceCart(r, gadgetId, quantities));
    }

    /**
     * The carts of the take-away gadgets a promo gadget shows. Each cart replaces the local cart
     * of its own gadget (its "widgets"), and together they make the promo gadget's cart.
     */
    public void updatePromoCart(List<TakeAwayOrder> carts, Realm realm, final long gadgetId) {
        if (realm == null || carts == null) {
            return;
        }
        final Map<Long, Map<Long, Integer>> perGadget = new LinkedHashMap<>();
        final Map<Long, Integer> promoQuantities = new LinkedHashMap<>();
        for (TakeAwayOrder cart : carts) {
            if (cart == null) {
                continue;
            }
            addQuantities(cart, promoQuantities);
            // Ids of the take-away gadgets this cart belongs to.
            if (cart.widgets != null) {
                for (Long widgetId : cart.widgets) {
                    // The promo gadget's own id is skipped, because its cart is written last from
                    // all carts together.
                    if (widgetId != null && widgetId != gadgetId) {
                        Map<Long, Integer> quantities = perGadget.get(widgetId);
                        if (quantities == null) {
                            quantities = new LinkedHashMap<>();
                            perGadget.put(widgetId, quantities);
                        }
                        // Two carts naming the same widget add up in that widget's map.
                        addQuantities(cart, quantities);
                    }
                }
            }
        }
        inTransaction(realm, r -> {
            for (Map.Entry<Long, Map<Long, Integer>> entry : perGadget.entrySet()) {
                replaceCart(r, entry.getKey(), entry.getValue());
            }
            // The promo gadget's cart sums every cart, whatever its widgets.
            replaceCart(r, gadgetId, promoQuantities);
        });
    }

    private static void addQuantities(TakeAwayOrder order, Map<Long, Integer> quantities) {
        if (order == null || order.items == null) {
            return;
        }
        for (OrderItem item : order.items) {
            // A zero or negative quantity never adds to a product's total.
            if (item == null || item.product == null || item.quantity <= 0) {
                continue;
            }
            long productId = item.product.getId();
            Integer current = quantities.get(productId);
            // Lines of 2 and 1 for the same product give a quantity of 3.
            quantities.put(productId, (current == null ? 0 : current) + item.quantity);
        }
    }

    private static void replaceCart(Realm realm, long gadgetId, Map<Long, Integer> quantities) {
        RealmResults<RealmCart> old = realm.where(RealmCart.class).equalTo("gadgetId", gadgetId).findAll();
        // Every old row of the gadget goes first, so products absent from the new cart disappear,
        // and an empty map leaves the cart empty.
        old.deleteAllFromRealm();
        for (Map.Entry<Long, Integer> entry : quantities.entrySet()) {
            // Map keys are unique, so each product gets exactly one row.
            realm.insert(new RealmCart(gadgetId, entry.getKey(), entry.getValue()));
        }
    }

    private static RealmCart findCart(Realm realm, long gadgetId, long productId) {
        return realm.where(RealmCart.class)
                .equalTo("gadgetId", gadgetId)
                .equalTo("productId", productId)
                .findFirst();
    }

    private static void setQuantity(Realm realm, RealmCart cart, long gadgetId, long productId, int quantity) {
        // 0 or less deletes the row instead of keeping an empty line.
        if (quantity <= 0) {
            if (cart != null) {
                cart.deleteFromRealm();
            }
        } else if (cart == null) {
            realm.insert(new RealmCart(gadgetId, productId, quantity));
        } else {
            cart.setQuantity(quantity);
        }
    }

    /**
     * Joins a transaction already open on this thread instead of opening a second one.
     */
    private static void inTransaction(Realm realm, Realm.Transaction transaction) {
        // Realm throws on a nested executeTransaction, so an open transaction is joined instead.
        if (realm.isInTransaction()) {
            // These changes then commit or roll back with the outer transaction.
            transaction.execute(realm);
        } else {
            realm.executeTransaction(transaction);
        }
    }
}
