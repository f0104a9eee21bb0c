// Stand-in for the Google Places UI's PlacePicker (the picker screen and Places service are not here):
// see PlaceIntents for the intent it builds and the extras it reads back.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;

public class PlacePicker {

    public static Place getPlace(Context context, Intent data) {
        return PlaceIntents.place(data);
    }

    public static class IntentBuilder {
        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            // Never throws; the real builder checks Play services.
            return PlaceIntents.request("com.google.android.gms.location.places.ui.PICK_PLACE");
        }
    }
}
