/*
 * Request that sends a delivery location, converted to a JsonObject by the shared Gson, to replace
 * the stored location with the given id.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.network.GadgetDeserializer;

/**
 * Replaces the stored delivery location with the given id.
 */
public class UpdateDeliveryLocationRequest extends BaseRetrofitRequest<DeliveryLocation> {

    private DeliveryLocation deliveryLocation;
    private long id;

    public UpdateDeliveryLocationRequest(DeliveryLocation deliveryLocation, long id) {
        this.deliveryLocation = deliveryLocation;
        this.id = id;
    }

    @Override
    public DeliveryLocation loadDataFromNetwork() throws Exception {
        // The id travels as a separate argument of the call. If the shared Gson writes through
        // DeliveryLocationSerializerDeserializer, a location whose own id is 0 carries no id in
        // the body.
        return getService().updateDeliveryLocation(id, GadgetDeserializer.GsonInstance.INSTANCE.getGson()
                .toJsonTree(deliveryLocation).getAsJsonObject());
    }
}
