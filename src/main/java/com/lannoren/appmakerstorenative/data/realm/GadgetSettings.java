/*
 * Maps a gadget's settings JSON onto one Realm object through Gson's SerializedName keys. Keys a
 * gadget kind does not send leave their fields at the Java defaults (null, 0, false); on a new
 * object, takeAwayDropDowns and paymentSolutions start as empty lists instead. The nested
 * Currency, Texts, DeliveryOption and ObligatoryFields rows are owned by the settings, and
 * deleteCascade removes them with every owned list. The caller deletes the settings row itself
 * afterwards, inside a write transaction.
 */
package com.lannoren.appmakerstorenative.data.realm;

import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * The "settings" object of a gadget. Each gadget kind fills only its own part: take-away (prices,
 * delivery, checkout), booking (form fields, banner), events, information and links flags.
 */
public class GadgetSettings extends RealmObject {
    // take-away: prices and checkout
    private Currency currency;
    /**
     * May be null when the gadget sends no texts, which is why deleteCascade passes it through
     * RealmUtils.deleteNotNull.
     */
    private Texts texts;
    /**
     * Each option is its own Realm row, and unlinking the list alone would leave the rows stored.
     * That is why deleteCascade deletes them explicitly.
     */
    @SerializedName("delivery_options")
    private RealmList<DeliveryOption> deliveryOptions;
    /**
     * Keys of the delivery address fields that must be filled, e.g. "address", "phone".
     */
    @SerializedName("location_obligatories")
    private RealmList<RealmString> locationObligatories;
    @SerializedName("delivery_custom_fields")
    private RealmList<DeliveryCustomField> deliveryCustomFields;
    /**
     * Starts as an empty list, so an object built here returns a list rather than null. Each
     * drop-down owns further rows, so it is cascaded before the list is cleared.
     */
    @SerializedName("take_away_drop_downs")
    private RealmList<TADropDown> takeAwayDropDowns = new RealmList<>();
    /**
     * These fields hold no nested rows, so deleting the list removes everything they stored.
     */
    @SerializedName("custom_order_fields")
    private RealmList<EndUserCustomField> customOrderFields;
    /**
     * Aliases of the accepted payment solutions, e.g. "cash", "paypal".
     */
    @SerializedName("payment_solutions")
    private RealmList<RealmString> paymentSolutions = new RealmList<>();
    /**
     * Owns a list of its own, so deleteCascade clears that list before deleting this row.
     */
    @SerializedName("settings_obligatory_fields")
    private ObligatoryFields settingsObligatoryFields;
    @SerializedName("points_reward")
    private int pointsReward;
    @SerializedName("amount_for_points")
    private int amountForPoints;
    @SerializedName("is_show_subproducts")
    private boolean isShowSubproducts;
    @SerializedName("is_show_photo_on_category_details_page")
    private boolean isShowPhotoOnCategoryDetailsPage;
    @SerializedName("is_apply_ffg")
    private boolean isApplyFFG;
    @SerializedName("is_allow_purchase_with_zero_price")
    private boolean isAllowPurchaseWithZeroPrice;
    @SerializedName("is_jump_to_next_item_while_scrolling")
    private boolean isJumpToNextItemWhileScrolling;
    @SerializedName("is_allow_unavailable")
    private boolean isAllowUnavailable;
    @SerializedName("is_updated_cart_logic")
    private boolean isUpdatedCartLogic;
    @SerializedName("is_allow_custom_prices")
    private boolean isAllowCustomPrices;
    @SerializedName("is_privacy_policy")
    private boolean isPrivacyPolicy;
    @SerializedName("privacy_policy_text")
    private String privacyPolicyText;

    // booking
    @SerializedName("urgent_days")
    private int urgentDays;
    /**
     * The three booking form flags are false whenever the JSON omits their keys.
     */
    @SerializedName("field_born")
    private boolean fieldBorn;
    @SerializedName("field_phone")
    private boolean fieldPhone;
    @SerializedName("field_text")
    private boolean fieldText;
    /**
     * Banner strings are null when absent, so readers must handle a missing URL, text or phone.
     */
    @SerializedName("banner_url")
    private String bannerUrl;
    @SerializedName("banner_text")
    private String bannerText;
    @SerializedName("banner_phone")
    private String bannerPhone;
    /**
     * Both placement flags default to false, so a banner is placed nowhere unless a key sets one
     * of them.
     */
    @SerializedName("banner_is_on_main")
    private boolean bannerIsOnMain;
    @SerializedName("banner_is_on_booking")
    private boolean bannerIsOnBooking;

    // events, information, links and shared list flags
    @SerializedName("is_hide_attend_button")
    private boolean isHideAttendButton;
    @SerializedName("is_show_all_users")
    private boolean isShowAllUsers;
    @SerializedName("is_filter_active")
    private boolean isFilterActive;
    @SerializedName("is_location_filter")
    private boolean isLocationFilter;
    @SerializedName("is_comments_enabled")
    private boolean isCommentsEnabled;
    @SerializedName("is_show_more")
    private boolean isShowMore;
    @SerializedName("is_hide_qty")
    private boolean isHideQty;
    @SerializedName("is_pagination")
    private boolean isPagination;
    @SerializedName("is_hide_go_button")
    private boolean isHideGoButton;

    public Currency getCurrency() {
        return currency;
    }

    public Texts getTexts() {
        return texts;
    }

    /**
     * Returns the live list of a managed object, so any change to it needs a write transaction.
     */
    public RealmList<DeliveryOption> getDeliveryOptions() {
        return deliveryOptions;
    }

    public RealmList<RealmString> getLocationObligatories() {
        return locationObligatories;
    }

    public RealmList<DeliveryCustomField> getDeliveryCustomFields() {
        return deliveryCustomFields;
    }

    public RealmList<TADropDown> getTakeAwayDropDowns() {
        return takeAwayDropDowns;
    }

    public RealmList<EndUserCustomField> getCustomOrderFields() {
        return customOrderFields;
    }

    /**
     * Holds RealmString rows rather than plain strings, because a Realm list here stores objects.
     */
    public RealmList<RealmString> getPaymentSolutions() {
        return paymentSolutions;
    }

    public ObligatoryFields getSettingsObligatoryFields() {
        return settingsObligatoryFields;
    }

    public int getPointsReward() {
        return pointsReward;
    }

    public int getAmountForPoints() {
        return amountForPoints;
    }

    public boolean isShowSubproducts() {
        return isShowSubproducts;
    }

    public boolean isShowPhotoOnCategoryDetailsPage() {
        return isShowPhotoOnCategoryDetailsPage;
    }

    public boolean isApplyFFG() {
        return isApplyFFG;
    }

    public boolean isAllowPurchaseWithZeroPrice() {
        return isAllowPurchaseWithZeroPrice;
    }

    public boolean isJumpToNextItemWhileScrolling() {
        return isJumpToNextItemWhileScrolling;
    }

    public boolean isAllowUnavailable() {
        return isAllowUnavailable;
    }

    public boolean isUpdatedCartLogic() {
        return isUpdatedCartLogic;
    }

    public boolean isAllowCustomPrices() {
        return isAllowCustomPrices;
    }

    public boolean isPrivacyPolicy() {
        return isPrivacyPolicy;
    }

    public String getPrivacyPolicyText() {
        return privacyPolicyText;
    }

    public int getUrgentDays() {
        return urgentDays;
    }

    public boolean isFieldBorn() {
        return fieldBorn;
    }

    public boolean isFieldPhone() {
        return fieldPhone;
    }

    public boolean isFieldText() {
        return fieldText;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getBannerText() {
        return bannerText;
    }

    public String getBannerPhone() {
        return bannerPhone;
    }

    public boolean isBannerIsOnMain() {
        return bannerIsOnMain;
    }

    public boolean isBannerIsOnBooking() {
        return bannerIsOnBooking;
    }

    public boolean isHideAttendButton() {
        return isHideAttendButton;
    }

    public boolean isShowAllUsers() {
        return isShowAllUsers;
    }

    public boolean isFilterActive() {
        return isFilterActive;
    }

    public boolean isLocationFilter() {
        return isLocationFilter;
    }

    public boolean isCommentsEnabled() {
        return isCommentsEnabled;
    }

    public boolean isShowMore() {
        return isShowMore;
    }

    public boolean isHideQty() {
        return isHideQty;
    }

    public boolean isPagination() {
        return isPagination;
    }

    public boolean isHideGoButton() {
        return isHideGoButton;
    }

    /**
     * Removes the objects and lists this settings object holds; the settings row itself stays.
     */
    public void deleteCascade() {
        // Currency and Texts own no further rows, so one delete each is enough. Either may be
        // null.
        RealmUtils.deleteNotNull(currency);
        RealmUtils.deleteNotNull(texts);
        // The owned list is cleared before the row, because a deleted row's fields can no longer
        // be read and the list rows would stay orphaned.
        if (settingsObligatoryFields != null) {
            settingsObligatoryFields.deleteCascade();
            settingsObligatoryFields.deleteFromRealm();
        }
        if (deliveryOptions != null) {
            deliveryOptions.deleteAllFromRealm();
        }
        if (locationObligatories != null) {
            locationObligatories.deleteAllFromRealm();
        }
        if (deliveryCustomFields != null) {
            deliveryCustomFields.deleteAllFromRealm();
        }
        // Each drop-down first deletes what it owns, and then the list deletes the drop-downs. In
        // the reverse order, their children would stay stored with nothing linking to them.
        if (takeAwayDropDowns != null) {
            for (TADropDown dropDown : takeAwayDropDowns) {
                dropDown.deleteCascade();
            }
            takeAwayDropDowns.deleteAllFromRealm();
        }
        if (customOrderFields != null) {
            customOrderFields.deleteAllFromRealm();
        }
        // deleteAllFromRealm removes the RealmString rows themselves, not only the links from this
        // list.
        if (paymentSolutions != null) {
            paymentSolutions.deleteAllFromRealm();
        }
    }

    /**
     * The currency prices are in: {"code": "EUR", ...}.
     */
    public static class Currency extends RealmObject {
        private String code;

        public String getCode() {
            return code;
        }
    }

    /**
     * Texts the take-away screens show, e.g. after an order was submitted.
     */
    public static class Texts extends RealmObject {
        @SerializedName("order_submitted")
        private String orderSubmitted;

        public String getOrderSubmitted() {
            return orderSubmitted;
        }
    }

    /**
     * A delivery type with its price; the one named "delivery" prices home delivery.
     */
    public static class DeliveryOption extends RealmObject {
        private String name;
        /**
         * Read as a float from JSON and 0 when absent, so an option without a price costs nothing.
         */
        private float price;

        public String getName() {
            return name;
        }

        public float getPrice() {
            return price;
        }
    }

    /**
     * Checkout parts the order must fill, by name in "order": "delivery_type", "text",
     * "discount".
     */
    public static class ObligatoryFields extends RealmObject {
        /**
         * Null when the JSON has no order list, which deleteCascade checks for.
         */
        private RealmList<RealmString> order;

        public RealmList<RealmString> getOrder() {
            return order;
        }

        /**
         * Called from GadgetSettings.deleteCascade before this row is deleted. It removes the
         * RealmString rows, not just the links.
         */
        void deleteCascade() {
            if (order != null) {
                order.deleteAllFromRealm();
            }
        }
    }
}
