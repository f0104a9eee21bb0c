/*
 * Request that passes a place's latitude and longitude, kept as strings, together with the device
 * language to the forecast call.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.gadgets.forecast.model.ForecastItem;

import java.util.Locale;

/**
 * Loads the ten-day forecast for a place, in the device's language.
 */
public class ForecastRequest extends BaseRetrofitRequest<ForecastItem> {

    private String latitude;
    private String longitude;

    public ForecastRequest(String latitude, String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public ForecastItem loadDataFromNetwork() throws Exception {
        // The language is read when the request runs, not when it is built. It is the bare
        // language code without the country, so a German locale gives "de".
        return getService().getForecastItem(latitude, longitude, Locale.getDefault().getLanguage());
    }
}
