/*
 * Realm and Parcelable model of one take-away catalog entry, parsed by Gson from snake_case keys
 * and stored in Realm. The getters add derived values on top of the raw fields: null-safe photo
 * URLs, fixed two-decimal price strings, stock counted in packs, and a per-order limit that falls
 * back to Integer.MAX_VALUE. deleteCascade removes the owned status, photo, price lists and gadget
 * id list. The parcel methods copy every stored field plus rootItem, in one fixed order that
 * writeToParcel and the Parcel constructor share.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import android.os.Parcel;
import android.os.Parcelable;

import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.data.realm.RealmLong;
import com.lannoren.appmakerstorenative.data.realm.TakeAwayPrice;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.google.gson.annotations.SerializedName;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;

/**
 * A take-away product (type "item") or category (type "category"). Stock counts are in pieces;
 * a product sold in packs has quantityInPack pieces per unit put in the cart.
 *
 * rootItem, prevItem and nextItem are navigation links the screens set on detached copies: the
 * category the user came from and the already fetched neighbours. They are not stored, and only
 * rootItem goes into the parcel, since neighbours point back at each other.
 */
public class RealmTakeAwayItem extends RealmObject implements RealmItem, Parcelable {
    private long id;
    private long gadgetId;
    /**
     * Boxed Long, so a missing or null parent_id stays null instead of becoming 0.
     */
    @SerializedName("parent_id")
    private Long parentId;
    @SerializedName("added_widget_id")
    private long addedWidgetId;
    /**
     * isCategory compares this with "category"; any other value, including null, counts as a
     * product.
     */
    private String type;
    private String name;
    private String subtitle;
    private String description;
    private String vendor;
    @SerializedName("category_name")
    private String categoryName;
    private String barcode1;
    private String barcode2;
    /**
     * Status is its own Realm object holding just a name, and the parcel carries only that name.
     */
    private Status status;
    private Photo photo;
    private float price;
    @SerializedName("initial_price")
    private float initialPrice;
    /**
     * Discount in percent; the price already has it applied.
     */
    private float discount;
    /**
     * The price the user typed, for products that allow it; null until set.
     */
    private Float customPrice;
    /**
     * Pieces per cart unit; 0 and 1 both mean the product is sold singly, as
     * getRemainingQuantityForCalculations treats them.
     */
    @SerializedName("quantity_in_pack")
    private int quantityInPack;
    @SerializedName("remaining_quantity")
    private int remainingQuantity;
    @SerializedName("remaining_quantity_alert")
    private int remainingQuantityAlert;
    @SerializedName("is_remaining_quantity_not_limited")
    private boolean isRemainingQuantityNotLimited;
    @SerializedName("is_quantity_not_limited")
    private boolean isQuantityNotLimited;
    @SerializedName("max_available_quantity")
    private int maxAvailableQuantity;
    /**
     * Boxed, so null means no per-order limit; getMaxQuantityPerOrderForCalc turns that into
     * Integer.MAX_VALUE.
     */
    @SerializedName("max_quantity_per_order")
    private Integer maxQuantityPerOrder;
    /**
     * Smallest number of units an order may hold; null when there is no minimum.
     */
    @SerializedName("base_qty")
    private Integer baseQty;
    /**
     * productsCount, itemsCount and totalPagesCount come straight from the JSON and are not
     * computed anywhere in this class.
     */
    @SerializedName("products_count")
    private int productsCount;
    @SerializedName("items_count")
    private int itemsCount;
    @SerializedName("total_pages_count")
    private int totalPagesCount;
    @SerializedName("is_show_packs_for_one")
    private boolean isShowPacksForOne;
    @SerializedName("is_show_price_if_zero")
    private boolean isShowPriceIfZero;
    @SerializedName("is_disabled_invoice_discount")
    private boolean isDisabledInvoiceDiscount;
    /**
     * Set once the product was deleted on the server (old orders still show it).
     */
    @SerializedName("deleted_at")
    private String deletedAt;
    /**
     * These lists hold separate Realm objects, which is why deleteCascade must remove them along
     * with the item.
     */
    @SerializedName("priced_sizes")
    private RealmList<TakeAwayPrice> pricedSizes;
    private RealmList<TakeAwayPrice> subproducts;
    @SerializedName("sub_gadget_ids")
    private RealmList<RealmLong> subGadgetIds;

    @Ignore
    private RealmTakeAwayItem rootItem;
    @Ignore
    private RealmTakeAwayItem prevItem;
    @Ignore
    private RealmTakeAwayItem nextItem;

    /**
     * Public no-argument constructor, which Realm and Gson need to create instances.
     */
    public RealmTakeAwayItem() {
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    public Long getParentId() {
        return parentId;
    }

    public long getAddedWidgetId() {
        return addedWidgetId;
    }

    public String getType() {
        return type;
    }

    /**
     * Calling equals on the literal keeps a null type from throwing; it just returns false.
     */
    public boolean isCategory() {
        return "category".equals(type);
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getVendor() {
        return vendor;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getBarcode1() {
        return barcode1;
    }

    public String getBarcode2() {
        return barcode2;
    }

    public Status getStatus() {
        return status;
    }

    public Photo getPhoto() {
        return photo;
    }

    /**
     * The three photo getters return null when there is no photo, so callers only need to check
     * the URL.
     */
    public String getSmallPhoto() {
        return photo != null ? photo.getSmall() : null;
    }

    public String getLargePhoto() {
        return photo != null ? photo.getLarge() : null;
    }

    public String getOriginalPhoto() {
        return photo != null ? photo.getOriginal() : null;
    }

    public float getPrice() {
        return price;
    }

    public float getInitialPrice() {
        return initialPrice;
    }

    /**
     * Changes the stored value; on a managed object Realm allows this only inside a write
     * transaction.
     */
    public void setInitialPrice(float initialPrice) {
        this.initialPrice = initialPrice;
    }

    public float getDiscount() {
        return discount;
    }

    public Float getCustomPrice() {
        return customPrice;
    }

    /**
     * Pass null to clear the typed price again.
     */
    public void setCustomPrice(Float customPrice) {
        this.customPrice = customPrice;
    }

    /**
     * Two decimals with a dot, e.g. 4.5 gives "4.50".
     */
    public String getFormattedPrice() {
        // Locale.US keeps a dot as the separator whatever the device locale, e.g. 3 gives "3.00".
        return String.format(Locale.US, "%.2f", price);
    }

    public String getFormattedInitialPrice() {
        return String.format(Locale.US, "%.2f", initialPrice);
    }

    /**
     * The percent without needless decimals, e.g. 20.0 gives "20" and 12.5 gives "12.5".
     */
    public String getFormattedDiscount() {
        // A new DecimalFormat is built on each call with US symbols, and rounding follows its
        // default, so 33.3333 gives "33.33".
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(discount);
    }

    public int getQuantityInPack() {
        return quantityInPack;
    }

    public int getRemainingQuantity() {
        return remainingQuantity;
    }

    public int getRemainingQuantityAlert() {
        return remainingQuantityAlert;
    }

    /**
     * Remaining stock in cart units: whole packs for a product sold in packs, e.g. 25 pieces in
     * packs of 6 give 4.
     */
    public int getRemainingQuantityForCalculations() {
        // A quantityInPack of 0 or 1 returns the piece count unchanged, which also avoids a
        // division by zero. The division truncates, so 5 pieces in packs of 6 give 0 whole packs.
        return quantityInPack > 1 ? remainingQuantity / quantityInPack : remainingQuantity;
    }

    public boolean isRemainingQuantityNotLimited() {
        return isRemainingQuantityNotLimited;
    }

    public boolean isQuantityNotLimited() {
        return isQuantityNotLimited;
    }

    public int getMaxAvailableQuantity() {
        return maxAvailableQuantity;
    }

    public Integer getMaxQuantityPerOrder() {
        return maxQuantityPerOrder;
    }

    /**
     * The per-order limit, or no limit at all (Integer.MAX_VALUE) when none is set.
     */
    public int getMaxQuantityPerOrderForCalc() {
        // Unboxes only when a limit is set, so a null limit never throws; a cart of 3 units then
        // passes when compared against 2147483647.
        return maxQuantityPerOrder != null ? maxQuantityPerOrder : Integer.MAX_VALUE;
    }

    public Integer getBaseQty() {
        return baseQty;
    }

    public int getProductsCount() {
        return productsCount;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    public int getTotalPagesCount() {
        return totalPagesCount;
    }

    public boolean isShowPacksForOne() {
        return isShowPacksForOne;
    }

    public boolean isShowPriceIfZero() {
        return isShowPriceIfZero;
    }

    public boolean isDisabledInvoiceDiscount() {
        return isDisabledInvoiceDiscount;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public RealmList<TakeAwayPrice> getPricedSizes() {
        return pricedSizes;
    }

    public RealmList<TakeAwayPrice> getSubproducts() {
        return subproducts;
    }

    public RealmList<RealmLong> getSubGadgetIds() {
        return subGadgetIds;
    }

    /**
     * Null unless set or unparcelled; rootItem is the one navigation link that survives a parcel
     * round trip.
     */
    public RealmTakeAwayItem getRootItem() {
        return rootItem;
    }

    public void setRootItem(RealmTakeAwayItem rootItem) {
        this.rootItem = rootItem;
    }

    /**
     * Always null on a copy read from a parcel, because writeToParcel does not write the
     * neighbours.
     */
    public RealmTakeAwayItem getPrevItem() {
        return prevItem;
    }

    public void setPrevItem(RealmTakeAwayItem prevItem) {
        this.prevItem = prevItem;
    }

    public RealmTakeAwayItem getNextItem() {
        return nextItem;
    }

    public void setNextItem(RealmTakeAwayItem nextItem) {
        this.nextItem = nextItem;
    }

    @Override
    public void deleteCascade() {
        // Children go first: status and photo through RealmUtils.deleteNotNull, then each price's
        // own children before the price rows, then the id rows. Like every Realm delete, this must
        // run inside a write transaction.
        RealmUtils.deleteNotNull(status);
        RealmUtils.deleteNotNull(photo);
        deletePrices(pricedSizes);
        deletePrices(subproducts);
        // A null list is skipped instead of dereferenced.
        if (subGadgetIds != null) {
            subGadgetIds.deleteAllFromRealm();
        }
    }

    /**
     * Runs each price's own deleteCascade first, because once deleteAllFromRealm has run the price
     * objects are gone and their children can no longer be reached.
     */
    private static void deletePrices(RealmList<TakeAwayPrice> prices) {
        if (prices != null) {
            for (TakeAwayPrice price : prices) {
                price.deleteCascade();
            }
            prices.deleteAllFromRealm();
        }
    }

    /**
     * The name, which is what an order lists for its products.
     */
    @Override
    public String toString() {
        // Returns null for an item without a name; string concatenation then shows the text
        // "null".
        return name;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every write here has a matching read at the same position in RealmTakeAwayItem(Parcel);
        // adding, removing or reordering a field on one side only shifts every later value.
        dest.writeLong(this.id);
        dest.writeLong(this.gadgetId);
        // writeValue is used for the boxed fields so that null survives the trip, whereas
        // writeLong would throw when unboxing a null Long.
        dest.writeValue(this.parentId);
        dest.writeLong(this.addedWidgetId);
        dest.writeString(this.type);
        dest.writeString(this.name);
        dest.writeString(this.subtitle);
        dest.writeString(this.description);
        dest.writeString(this.vendor);
        dest.writeString(this.categoryName);
        dest.writeString(this.barcode1);
        dest.writeString(this.barcode2);
        // Only the status name goes into the parcel; the reader builds a new unmanaged Status from
        // it, and null stays null.
        dest.writeString(this.status != null ? this.status.getName() : null);
        dest.writeParcelable(this.photo, flags);
        dest.writeFloat(this.price);
        dest.writeFloat(this.initialPrice);
        dest.writeFloat(this.discount);
        dest.writeValue(this.customPrice);
        dest.writeInt(this.quantityInPack);
        dest.writeInt(this.remainingQuantity);
        dest.writeInt(this.remainingQuantityAlert);
        // Booleans travel as one byte, 1 for true and 0 for false; the reader treats any non-zero
        // byte as true.
        dest.writeByte(this.isRemainingQuantityNotLimited ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isQuantityNotLimited ? (byte) 1 : (byte) 0);
        dest.writeInt(this.maxAvailableQuantity);
        dest.writeValue(this.maxQuantityPerOrder);
        dest.writeValue(this.baseQty);
        dest.writeInt(this.productsCount);
        dest.writeInt(this.itemsCount);
        dest.writeInt(this.totalPagesCount);
        dest.writeByte(this.isShowPacksForOne ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isShowPriceIfZero ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isDisabledInvoiceDiscount ? (byte) 1 : (byte) 0);
        dest.writeString(this.deletedAt);
        // writeTypedList writes a null list as a length of -1, and readTypedList then leaves the
        // fresh RealmList empty, so a null list comes back as an empty one.
        dest.writeTypedList(this.pricedSizes);
        dest.writeTypedList(this.subproducts);
        dest.writeTypedList(this.subGadgetIds);
        // Written last and read last; this recurses through the chain of root items, each carrying
        // its own root.
        dest.writeParcelable(this.rootItem, flags);
    }

    /**
     * Rebuilds an unmanaged copy that belongs to no Realm until a caller copies it in.
     */
    protected RealmTakeAwayItem(Parcel in) {
        this.id = in.readLong();
        this.gadgetId = in.readLong();
        this.parentId = (Long) in.readValue(Long.class.getClassLoader());
        this.addedWidgetId = in.readLong();
        this.type = in.readString();
        this.name = in.readString();
        this.subtitle = in.readString();
        this.description = in.readString();
        this.vendor = in.readString();
        this.categoryName = in.readString();
        this.barcode1 = in.readString();
        this.barcode2 = in.readString();
        String statusName = in.readString();
        // The package-private Status(String) constructor is used here to rebuild the status from
        // its name.
        this.status = statusName != null ? new Status(statusName) : null;
        this.photo = in.readParcelable(Photo.class.getClassLoader());
        this.price = in.readFloat();
        this.initialPrice = in.readFloat();
        this.discount = in.readFloat();
        this.customPrice = (Float) in.readValue(Float.class.getClassLoader());
        this.quantityInPack = in.readInt();
        this.remainingQuantity = in.readInt();
        this.remainingQuantityAlert = in.readInt();
        this.isRemainingQuantityNotLimited = in.readByte() != 0;
        this.isQuantityNotLimited = in.readByte() != 0;
        this.maxAvailableQuantity = in.readInt();
        this.maxQuantityPerOrder = (Integer) in.readValue(Integer.class.getClassLoader());
        this.baseQty = (Integer) in.readValue(Integer.class.getClassLoader());
        this.productsCount = in.readInt();
        this.itemsCount = in.readInt();
        this.totalPagesCount = in.readInt();
        this.isShowPacksForOne = in.readByte() != 0;
        this.isShowPriceIfZero = in.readByte() != 0;
        this.isDisabledInvoiceDiscount = in.readByte() != 0;
        this.deletedAt = in.readString();
        // Each list is created before reading, because readTypedList fills an existing list rather
        // than returning a new one.
        this.pricedSizes = new RealmList<>();
        in.readTypedList(this.pricedSizes, TakeAwayPrice.CREATOR);
        this.subproducts = new RealmList<>();
        in.readTypedList(this.subproducts, TakeAwayPrice.CREATOR);
        this.subGadgetIds = new RealmList<>();
        in.readTypedList(this.subGadgetIds, RealmLong.CREATOR);
        this.rootItem = in.readParcelable(RealmTakeAwayItem.class.getClassLoader());
    }

    /**
     * Parcel uses this to rebuild instances, and newArray lets typed arrays of items be
     * unparcelled.
     */
    public static final Creator<RealmTakeAwayItem> CREATOR = new Creator<RealmTakeAwayItem>() {
        @Override
        public RealmTakeAwayItem createFromParcel(Parcel source) {
            return new RealmTakeAwayItem(source);
        }

        @Override
        public RealmTakeAwayItem[] newArray(int size) {
            return new RealmTakeAwayItem[size];
        }
    };

    /**
     * Availability status shown with the product, e.g. {"name": "New"}.
     */
    public static class Status extends RealmObject {
        /**
         * The only field, and also the only value the parcel keeps.
         */
        private String name;

        /**
         * No-argument constructor, which Realm requires for model classes.
         */
        public Status() {
        }

        Status(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
