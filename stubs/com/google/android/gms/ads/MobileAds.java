// Stand-in for Google Mobile Ads (AdMob), which is not served at a version that fits this app and
// needs Play services: initialising does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
