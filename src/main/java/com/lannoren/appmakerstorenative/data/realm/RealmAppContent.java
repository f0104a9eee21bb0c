/*
 * Mirrors the app content JSON as one Realm object, with Gson mapping the snake_case keys through
 * SerializedName. Readers use the getters on the stored row. deleteCascade removes the banners
 * with their photos, then the logo and cover photo, and finally the row itself. It must be called
 * inside a write transaction.
 */
package com.lannoren.appmakerstorenative.data.realm;

import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * The app content ({app}.json): its gadgets, and the look of the main screen that
 * AppContentSettings takes over (colours as "#RRGGBB" text, theme, font, logo, cover photo and
 * banners).
 */
public class RealmAppContent extends RealmObject {
    /**
     * Only links to gadget rows, so deleting this row drops the links while the gadget rows stay
     * stored.
     */
    private RealmList<RealmGadget> gadgets;
    private RealmList<Banner> banners;
    /**
     * The logo and the cover photo are separate Photo rows. Without the explicit deletes in
     * deleteCascade, they would stay stored after this row is gone.
     */
    private Photo logo;
    private Photo photo;
    @SerializedName("mobile_theme")
    private String mobileTheme;
    private String font;
    private String timezone;
    /**
     * Colours are stored as text exactly as received. Each may be null when the JSON omits it, so
     * readers must allow for a missing colour before parsing.
     */
    @SerializedName("background_color")
    private String backgroundColor;
    @SerializedName("main_background_color")
    private String mainBackgroundColor;
    @SerializedName("secondary_background_color")
    private String secondaryBackgroundColor;
    @SerializedName("secondary_main_background_color")
    private String secondaryMainBackgroundColor;
    @SerializedName("tertiary_background_color")
    private String tertiaryBackgroundColor;
    @SerializedName("tertiary_main_background_color")
    private String tertiaryMainBackgroundColor;
    /**
     * Both lightness flags are false when the JSON leaves out their keys.
     */
    @SerializedName("is_light")
    private boolean isLight;
    @SerializedName("is_main_light")
    private boolean isMainLight;
    @SerializedName("is_european_format")
    private boolean isEuropeanFormat;
    @SerializedName("is_shared_ta_points")
    private boolean isSharedTAPoints;

    public RealmList<RealmGadget> getGadgets() {
        return gadgets;
    }

    public RealmList<Banner> getBanners() {
        return banners;
    }

    public Photo getLogo() {
        return logo;
    }

    public Photo getPhoto() {
        return photo;
    }

    public String getMobileTheme() {
        return mobileTheme;
    }

    public String getFont() {
        return font;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getMainBackgroundColor() {
        return mainBackgroundColor;
    }

    public String getSecondaryBackgroundColor() {
        return secondaryBackgroundColor;
    }

    public String getSecondaryMainBackgroundColor() {
        return secondaryMainBackgroundColor;
    }

    public String getTertiaryBackgroundColor() {
        return tertiaryBackgroundColor;
    }

    public String getTertiaryMainBackgroundColor() {
        return tertiaryMainBackgroundColor;
    }

    public boolean isLight() {
        return isLight;
    }

    public boolean isMainLight() {
        return isMainLight;
    }

    public boolean isEuropeanFormat() {
        return isEuropeanFormat;
    }

    public boolean isSharedTAPoints() {
        return isSharedTAPoints;
    }

    /**
     * Removes the banners, logo and photo, then this row. The gadgets are left to the gadget
     * updates, which replace or delete them one by one with their items.
     */
    public void deleteCascade() {
        if (banners != null) {
            // Each banner's photo is deleted while the banner can still be read. After
            // banners.deleteAllFromRealm the photo link would be unreachable, and the Photo row
            // would remain orphaned.
            for (Banner banner : banners) {
                RealmUtils.deleteNotNull(banner.getPhoto());
            }
            banners.deleteAllFromRealm();
        }
        RealmUtils.deleteNotNull(logo);
        RealmUtils.deleteNotNull(photo);
        // This comes last because, after deleteFromRealm, this object is invalid and none of its
        // fields may be read.
        deleteFromRealm();
    }
}
