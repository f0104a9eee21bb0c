/*
 * Request that deletes the delivery location with the given id and returns the service's
 * DeliveryLocation reply.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;

public class RemoveDeliveryLocationRequest extends BaseRetrofitRequest<DeliveryLocation> {

    private long id;

    public RemoveDeliveryLocationRequest(long id) {
        this.id = id;
    }

    @Override
    public DeliveryLocation loadDataFromNetwork() throws Exception {
        return getService().removeDeliveryLocation(id);
    }
}
