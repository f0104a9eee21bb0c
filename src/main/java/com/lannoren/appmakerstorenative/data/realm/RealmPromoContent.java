/*
 * Stores the promo gadget's four product group lists as Realm links, and deleteCascade removes the
 * whole tree under them.
 */
package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * The promo gadget's content: take-away products grouped by gadget, in four lists.
 */
public class RealmPromoContent extends RealmObject {
    private RealmList<PromoGadget> hot;
    private RealmList<PromoGadget> newest;
    private RealmList<PromoGadget> discounted;
    private RealmList<PromoGadget> promo;

    public RealmList<PromoGadget> getHot() {
        return hot;
    }

    public RealmList<PromoGadget> getNewest() {
        return newest;
    }

    public RealmList<PromoGadget> getDiscounted() {
        return discounted;
    }

    public RealmList<PromoGadget> getPromo() {
        return promo;
    }

    /**
     * Removes this content with all its groups and products.
     */
    public void deleteCascade() {
        // The groups are cleared before this row is deleted, since the lists can't be read once
        // the row is invalid.
        deleteGroups(hot);
        deleteGroups(newest);
        deleteGroups(discounted);
        deleteGroups(promo);
        deleteFromRealm();
    }

    /**
     * A null list is skipped; otherwise each group deletes its own products before
     * deleteAllFromRealm deletes the group rows.
     */
    private static void deleteGroups(RealmList<PromoGadget> groups) {
        if (groups != null) {
            for (PromoGadget group : groups) {
                group.deleteCascade();
            }
            groups.deleteAllFromRealm();
        }
    }
}
