// Stand-in for the Google Places UI's PlaceAutocomplete (the search screen and Places service are not
// here): see PlaceIntents for the intent it builds and the extras it reads back.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

public class PlaceAutocomplete {
    public static final int MODE_FULLSCREEN = 1;
    public static final int MODE_OVERLAY = 2;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER;

    public static Place getPlace(Context context, Intent data) {
        return PlaceIntents.place(data);
    }

    public static Status getStatus(Context context, Intent data) {
        return new Status(data.getIntExtra(PlaceIntents.EXTRA_STATUS, CommonStatusCodes.ERROR));
    }

    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            // Never throws and ignores the activity, unlike the real builder, which checks Play
            // services first.
            return PlaceIntents.request("com.google.android.gms.location.places.ui.AUTOCOMPLETE").putExtra("mode", mode);
        }
    }
}
