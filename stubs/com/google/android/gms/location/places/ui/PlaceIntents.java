// Part of the stand-in for the Google Places UI (PlacePicker, PlaceAutocomplete): the picker screen is
// not here, so its intent goes unanswered unless a caller answers it with the place in these extras.
package com.google.android.gms.location.places.ui;

import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

final class PlaceIntents {
    static final String EXTRA_ID = "place_id";
    static final String EXTRA_NAME = "place_name";
    static final String EXTRA_ADDRESS = "place_address";
    static final String EXTRA_PHONE = "place_phone_number";
    static final String EXTRA_LATITUDE = "place_latitude";
    static final String EXTRA_LONGITUDE = "place_longitude";
    static final String EXTRA_STATUS = "place_status";

    private PlaceIntents() {
    }

    static Intent request(String action) {
        return new Intent(action).setPackage("com.google.android.gms");
    }

    static Place place(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_ID)) {
            return null;
        }
        String id = data.getStringExtra(EXTRA_ID);
        String name = data.getStringExtra(EXTRA_NAME);
        String address = data.getStringExtra(EXTRA_ADDRESS);
        String phone = data.getStringExtra(EXTRA_PHONE);
        LatLng latLng = new LatLng(data.getDoubleExtra(EXTRA_LATITUDE, 0), data.getDoubleExtra(EXTRA_LONGITUDE, 0));
        return new Place() {
            public String getId() {
                return id;
            }

            public CharSequence getName() {
                return name;
            }

            public CharSequence getAddress() {
                return address;
            }

            public CharSequence getPhoneNumber() {
                return phone;
            }

            public LatLng getLatLng() {
                return latLng;
            }
        };
    }
}
