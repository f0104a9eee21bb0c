/*
 * Holds one app gadget as parsed from the server and stored in Realm, with its settings, item
 * rows, id lists, booking services, discounts and form data as linked objects. Getters expose the
 * parsed values. Setters cover what other code changes after parsing: the finished flag, the
 * update time, the unseen events count and the typed content list. deleteCascade removes every
 * linked object before the gadget row itself, and like any Realm delete it has to run inside a
 * write transaction.
 */
package com.lannoren.appmakerstorenative.data.realm;

import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * A gadget of the app (one entry of the main screen), parsed by GadgetDeserializer. Its "items"
 * are kept twice: as plain RealmGadgetItem rows in items, and typed per key (Realm<Key>Item) in
 * contentItems, which the parser fills and the content manager stores separately.
 */
public class RealmGadget extends RealmObject {
    /**
     * Primary key, so Realm holds at most one row per gadget id.
     */
    @PrimaryKey
    private long id;
    private String key;
    private String title;
    private int position;
    @SerializedName("currency_symbol")
    private String currencySymbol;
    @SerializedName("large_icon")
    private String largeIcon;
    @SerializedName("is_icon_dynamic_svg")
    private boolean isIconDynamicSVG;
    @SerializedName("rating_image")
    private String ratingImage;
    @SerializedName("is_sub")
    private boolean isSub;
    @SerializedName("is_blocked")
    private boolean isBlocked;
    /**
     * Set by the parser: only finished gadgets of a known kind are listed.
     */
    private boolean isFinished;
    @SerializedName("updated_at")
    private long updatedAt;
    @SerializedName("show_bottom_bar")
    private boolean showBottomBar;
    @SerializedName("total_items_count")
    private int totalItemsCount;
    @SerializedName("total_pages_count")
    private int totalPagesCount;
    /**
     * Number of events not yet seen, for an events gadget.
     */
    private long eventsCount;
    private GadgetSettings settings;
    /**
     * Starts as an empty list, so a gadget built in code can take rows before it is stored.
     */
    private RealmList<RealmGadgetItem> items = new RealmList<>();
    @Ignore
    private RealmList<RealmObject> contentItems;
    @SerializedName("sub_gadget_ids")
    private RealmList<RealmLong> subGadgetIds;
    @SerializedName("booking_services")
    private RealmList<BookingService> bookingServices;
    private RealmList<Discount> discounts;
    @SerializedName("form_editor_info")
    private FormEditorInfo formEditorInfo;
    @SerializedName("form_editor_photo")
    private Photo formEditorPhoto;
    @SerializedName("conditional_logic")
    private ConditionalLogicContainer conditionalLogicContainer;

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getLargeIcon() {
        return largeIcon;
    }

    public boolean isIconDynamicSVG() {
        return isIconDynamicSVG;
    }

    public String getRatingImage() {
        return ratingImage;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public void setFinished(boolean finished) {
        isFinished = finished;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean getShowBottomBar() {
        return showBottomBar;
    }

    public int getTotalItemsCount() {
        return totalItemsCount;
    }

    public int getTotalPagesCount() {
        return totalPagesCount;
    }

    public long getEventsCount() {
        return eventsCount;
    }

    public void setEventsCount(long eventsCount) {
        this.eventsCount = eventsCount;
    }

    /**
     * Both overloads store into the same long field; this one widens its int argument.
     */
    public void setEventsCount(int eventsCount) {
        this.eventsCount = eventsCount;
    }

    public GadgetSettings getSettings() {
        return settings;
    }

    public RealmList<RealmGadgetItem> getItems() {
        return items;
    }

    public RealmList<RealmObject> getContentItems() {
        return contentItems;
    }

    public void setContentItems(RealmList<RealmObject> contentItems) {
        this.contentItems = contentItems;
    }

    public RealmList<RealmLong> getSubGadgetIds() {
        return subGadgetIds;
    }

    public RealmList<BookingService> getBookingServices() {
        return bookingServices;
    }

    public RealmList<Discount> getDiscounts() {
        return discounts;
    }

    public FormEditorInfo getFormEditorInfo() {
        return formEditorInfo;
    }

    public Photo getFormEditorPhoto() {
        return formEditorPhoto;
    }

    public ConditionalLogicContainer getConditionalLogicContainer() {
        return conditionalLogicContainer;
    }

    /**
     * Removes this gadget with its settings, lists and item rows. The typed content items
     * (Realm<Key>Item) are removed by the content manager, not here.
     */
    public void deleteCascade() {
        // The settings' own links are removed while the settings row is still valid, before that
        // row is passed to RealmUtils.deleteNotNull.
        if (settings != null) {
            settings.deleteCascade();
        }
        RealmUtils.deleteNotNull(settings);
        if (items != null) {
            // The content manager may already have deleted these rows by gadget id.
            for (RealmGadgetItem item : new ArrayList<>(items)) {
                if (item.isValid()) {
                    // The item's sub-gadget id rows go first, because once the item row is deleted
                    // its fields can no longer be read.
                    item.deleteCascade();
                    item.deleteFromRealm();
                }
            }
        }
        // deleteAllFromRealm deletes the listed rows themselves, not only this gadget's links to
        // them.
        if (subGadgetIds != null) {
            subGadgetIds.deleteAllFromRealm();
        }
        if (bookingServices != null) {
            bookingServices.deleteAllFromRealm();
        }
        if (discounts != null) {
            discounts.deleteAllFromRealm();
        }
        RealmUtils.deleteNotNull(formEditorInfo);
        RealmUtils.deleteNotNull(formEditorPhoto);
        // Same order as for settings: the container's inner links first, then the container row.
        if (conditionalLogicContainer != null) {
            conditionalLogicContainer.deleteCascade();
        }
        RealmUtils.deleteNotNull(conditionalLogicContainer);
        // Comes last because after it this object is invalid and none of the fields above could be
        // read.
        deleteFromRealm();
    }

    /**
     * Title and description a form gadget shows above its fields.
     */
    public static class FormEditorInfo extends RealmObject {
        private String title;
        private String description;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }
}
