package com.lannoren.appmakerstorenative.data.realm;

import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * The app status (status.json): access rules, profile fields and the list of gadget update
 * times. The last one received is kept in the default Realm and cached in memory.
 */
public class RealmAppStatus extends RealmObject {
    /**
     * A detached copy made with copyFromRealm, so it can be read on any thread after the Realm
     * closed. It does not follow later writes to the stored row. It is read and written only under
     * the class lock.
     */
    private static RealmAppStatus sInstance;

    @SerializedName("is_protection")
    private boolean isProtection;
    @SerializedName("is_locked")
    private boolean isLocked;
    @SerializedName("can_register")
    private boolean canRegister;
    @SerializedName("is_renew_password_by_sms")
    private boolean isRenewPasswordBySms;
    @SerializedName("is_search_in_app_available")
    private boolean isSearchInAppAvailable;
    @SerializedName("is_powered_by_ams")
    private boolean isPoweredByAms;
    @SerializedName("powered_by_url")
    private String poweredByUrl;
    @SerializedName("sharing_text")
    private String sharingText;
    @SerializedName("privacy_policy_text")
    private String privacyPolicyText;
    @SerializedName("paypal_client_id")
    private String paypalClientId;
    @SerializedName("widget_updates")
    private RealmList<WidgetUpdates> widgetUpdates;
    /**
     * Starts as an empty list, so a reply without this key gives an empty list rather than null.
     */
    @SerializedName("end_user_fields")
    private RealmList<EndUserField> endUserFields = new RealmList<>();
    @SerializedName("custom_fields")
    private RealmList<EndUserCustomField> customFields;
    @SerializedName("app_publish_data")
    private AppPublishData appPublishData;

    /**
     * The current status: the cached one, else the stored one, else an empty status (nothing
     * protected, locked or allowed) until the first one arrives. Never null.
     */
    public static synchronized RealmAppStatus getInstance() {
        // The stored status is read only while nothing is cached; after that the cached copy
        // answers until update replaces it.
        if (sInstance == null) {
            Realm realm = Realm.getDefaultInstance();
            try {
                RealmAppStatus stored = realm.where(RealmAppStatus.class).findFirst();
                if (stored != null) {
                    // Copied out because the Realm closes in the finally block, after which a
                    // managed object could not be read.
                    sInstance = realm.copyFromRealm(stored);
                }
            } finally {
                realm.close();
            }
        }
        // The empty status is not cached, so a later call still finds a status stored in the
        // meantime.
        return sInstance != null ? sInstance : new RealmAppStatus();
    }

    /**
     * Only the in-memory copy changes; the stored row is left to the caller. Passing null makes
     * the next getInstance read the stored status again.
     */
    public static synchronized void update(RealmAppStatus status) {
        sInstance = status;
    }

    /**
     * Removes this status with everything it holds.
     */
    public void cascadeDelete() {
        // Must run inside a transaction on a managed object. Lists and publish data go first, this
        // row last, since its fields can't be read after deleteFromRealm. The cached instance is
        // not cleared.
        if (widgetUpdates != null) {
            widgetUpdates.deleteAllFromRealm();
        }
        if (endUserFields != null) {
            endUserFields.deleteAllFromRealm();
        }
        if (customFields != null) {
            customFields.deleteAllFromRealm();
        }
        RealmUtils.deleteNotNull(appPublishData);
        deleteFromRealm();
    }

    public void setAppPublishData(AppPublishData appPublishData) {
        this.appPublishData = appPublishData;
    }

    public boolean isProtection() {
        return isProtection;
    }

    /**
     * True while the app's plan does not allow it to run; the app then shows only the locked
     * screen.
     */
    public boolean isLocked() {
        return isLocked;
    }

    public boolean getCanRegister() {
        return canRegister;
    }

    public boolean isRenewPasswordBySms() {
        return isRenewPasswordBySms;
    }

    public boolean isSearchInAppAvailable() {
        return isSearchInAppAvailable;
    }

    public boolean isPoweredByAms() {
        return isPoweredByAms;
    }

    public String getPoweredByUrl() {
        return poweredByUrl;
    }

    public String getSharingText() {
        return sharingText;
    }

    public String getPrivacyPolicyText() {
        return privacyPolicyText;
    }

    public String getPaypalClientId() {
        return paypalClientId;
    }

    public RealmList<WidgetUpdates> getWidgetUpdates() {
        return widgetUpdates;
    }

    public RealmList<EndUserField> getEndUserFields() {
        return endUserFields;
    }

    public RealmList<EndUserCustomField> getCustomFields() {
        return customFields;
    }
}
