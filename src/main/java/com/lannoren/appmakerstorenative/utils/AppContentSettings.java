/*
 * A process-wide singleton keeps plain copies of the app content's settings. getInstance fills it
 * from the first RealmAppContent in the default realm, and retries on each call until something
 * has been read. update lets newer content replace the values later, and the getters only return
 * the stored fields.
 */
package com.lannoren.appmakerstorenative.utils;

import android.graphics.Color;
import android.text.TextUtils;

import com.lannoren.appmakerstorenative.data.realm.Banner;
import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.realm.Realm;

/**
 * The look of the app (theme colours, light/dark flags, font, main-screen theme, logo, cover
 * photo, banners) and the date settings, taken from the app content so views can read them
 * without a Realm query. Until content exists the defaults below apply.
 */
public class AppContentSettings {

    /**
     * Fallbacks used until content brings a colour that parses; each main and non-main pair starts
     * with the same value.
     */
    private static final int DEFAULT_COLOR = 0xFF3F51B5;
    private static final int DEFAULT_SECONDARY_COLOR = 0xFF303F9F;
    private static final int DEFAULT_TERTIARY_COLOR = 0xFF1A237E;

    private static AppContentSettings sInstance;

    /**
     * Set only by update with non-null content; while it is false, every getInstance call tries to
     * open the default realm and query it again.
     */
    private boolean loaded;

    private int backgroundColor = DEFAULT_COLOR;
    private int mainBackgroundColor = DEFAULT_COLOR;
    private int secondaryBackgroundColor = DEFAULT_SECONDARY_COLOR;
    private int secondaryMainBackgroundColor = DEFAULT_SECONDARY_COLOR;
    private int tertiaryBackgroundColor = DEFAULT_TERTIARY_COLOR;
    private int tertiaryMainBackgroundColor = DEFAULT_TERTIARY_COLOR;
    private boolean isLight;
    private boolean isMainLight;
    private boolean isEuropeanFormat;
    private boolean isSharedTAPoints;
    private String timezone;
    private String font;
    private String mobileTheme;
    private Photo logo;
    private Photo photo;
    private List<Banner> banners = Collections.emptyList();

    /**
     * Until settings are known, each call looks for app content stored by an earlier run.
     */
    public static synchronized AppContentSettings getInstance() {
        if (sInstance == null) {
            sInstance = new AppContentSettings();
        }
        // getInstance is synchronized, so the lazy creation and the stored-content load never run
        // in two threads at once.
        if (!sInstance.loaded) {
            sInstance.loadStored();
        }
        return sInstance;
    }

    private void loadStored() {
        Realm realm;
        try {
            realm = Realm.getDefaultInstance();
        } catch (IllegalStateException e) {
            // Realm is not set up yet: the defaults stay for now.
            return;
        }
        try {
            // Only the first stored app content is read; with none, the defaults stay and loaded
            // stays false.
            RealmAppContent appContent = realm.where(RealmAppContent.class).findFirst();
            if (appContent != null) {
                // copyFromRealm detaches the object, so logo, photo and banners stay readable
                // after the realm is closed below; managed objects would turn invalid at that
                // point.
                update(realm.copyFromRealm(appContent));
            }
        } finally {
            realm.close();
        }
    }

    /**
     * Takes the settings of new app content. A colour that is missing or not a colour keeps its
     * current value.
     */
    public synchronized void update(RealmAppContent appContent) {
        if (appContent == null) {
            return;
        }
        loaded = true;
        // The fallback is the colour the previous content set, not the default: "zz" arriving
        // after "#FF0000" leaves the colour red.
        backgroundColor = parseColor(appContent.getBackgroundColor(), backgroundColor);
        mainBackgroundColor = parseColor(appContent.getMainBackgroundColor(), mainBackgroundColor);
        secondaryBackgroundColor = parseColor(appContent.getSecondaryBackgroundColor(), secondaryBackgroundColor);
        secondaryMainBackgroundColor = parseColor(appContent.getSecondaryMainBackgroundColor(), secondaryMainBackgroundColor);
        tertiaryBackgroundColor = parseColor(appContent.getTertiaryBackgroundColor(), tertiaryBackgroundColor);
        tertiaryMainBackgroundColor = parseColor(appContent.getTertiaryMainBackgroundColor(), tertiaryMainBackgroundColor);
        // Flags, strings and photos are overwritten as given, so a null font or timezone in new
        // content clears the earlier one.
        isLight = appContent.isLight();
        isMainLight = appContent.isMainLight();
        isEuropeanFormat = appContent.isEuropeanFormat();
        isSharedTAPoints = appContent.isSharedTAPoints();
        timezone = appContent.getTimezone();
        font = appContent.getFont();
        mobileTheme = appContent.getMobileTheme();
        logo = appContent.getLogo();
        photo = appContent.getPhoto();
        // A null list becomes the empty list, which keeps getBanners non-null; otherwise the list
        // itself is copied.
        banners = appContent.getBanners() == null
                ? Collections.<Banner>emptyList()
                : new ArrayList<>(appContent.getBanners());
    }

    /**
     * Accepts "#RRGGBB", "#AARRGGBB" and the same without "#".
     */
    private static int parseColor(String value, int fallback) {
        if (TextUtils.isEmpty(value)) {
            return fallback;
        }
        // Trims, then adds a missing "#": " 00ff00 " becomes "#00ff00", which Color.parseColor
        // turns into opaque green 0xFF00FF00.
        String color = value.trim();
        if (!color.startsWith("#")) {
            color = "#" + color;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getMainBackgroundColor() {
        return mainBackgroundColor;
    }

    public int getSecondaryBackgroundColor() {
        return secondaryBackgroundColor;
    }

    public int getSecondaryMainBackgroundColor() {
        return secondaryMainBackgroundColor;
    }

    public int getTertiaryBackgroundColor() {
        return tertiaryBackgroundColor;
    }

    public int getTertiaryMainBackgroundColor() {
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

    public String getTimezone() {
        return timezone;
    }

    public String getFont() {
        return font;
    }

    /**
     * "theme1", "theme2", "theme3", "hong_kong" or null for the default list.
     */
    public String getMobileTheme() {
        return mobileTheme;
    }

    /**
     * After loadStored these are detached copies; update keeps whatever objects its caller passes.
     */
    public Photo getLogo() {
        return logo;
    }

    public Photo getPhoto() {
        return photo;
    }

    /**
     * Never null.
     */
    public List<Banner> getBanners() {
        return banners;
    }
}
