/*
 * Request with no parameters that returns the service's delivery location list unchanged.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;

/**
 * Loads the delivery locations of the signed-in user.
 */
public class DeliveryLocationsRequest extends BaseRetrofitRequest<DeliveryLocation.DeliveryLocationList> {

    @Override
    public DeliveryLocation.DeliveryLocationList loadDataFromNetwork() throws Exception {
        return getService().getDeliveryLocations();
    }
}
