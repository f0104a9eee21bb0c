/*
 * Groups one take-away gadget's promo products with that gadget's settings and currency symbol as
 * a Realm object. deleteCascade removes the settings and items with everything they own. The
 * caller must run it in a write transaction and deletes the PromoGadget row itself.
 */
package com.lannoren.appmakerstorenative.data.realm;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * One take-away gadget's group of products in the promo content.
 */
public class PromoGadget extends RealmObject {
    private long id;
    private String title;
    @SerializedName("currency_symbol")
    private String currencySymbol;
    private RealmList<RealmTakeAwayItem> items;
    private GadgetSettings settings;

    public PromoGadget() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public RealmList<RealmTakeAwayItem> getItems() {
        return items;
    }

    public GadgetSettings getSettings() {
        return settings;
    }

    public void setSettings(GadgetSettings settings) {
        this.settings = settings;
    }

    /**
     * Order matters here. The settings must clear their owned lists and rows before the settings
     * row goes, and each item must clean up its own rows before the items list deletes the items.
     */
    void deleteCascade() {
        if (settings != null) {
            settings.deleteCascade();
        }
        // The settings row is deleted only after its cascade, because its fields cannot be read
        // once it is gone.
        RealmUtils.deleteNotNull(settings);
        if (items != null) {
            for (RealmTakeAwayItem item : items) {
                item.deleteCascade();
            }
            items.deleteAllFromRealm();
        }
    }
}
