package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.network.GadgetDeserializer;

/**
 * Stores a new delivery location on the server and returns it with its id.
 */
public class CreateDeliveryLocationRequest extends BaseRetrofitRequest<DeliveryLocation> {

    private DeliveryLocation deliveryLocation;

    public CreateDeliveryLocationRequest(DeliveryLocation deliveryLocation) {
        this.deliveryLocation = deliveryLocation;
    }

    /**
     * deliveryLocation must not be null, because toJsonTree(null) gives JsonNull and
     * getAsJsonObject then throws. A location with id 0 is sent without an id.
     */
    @Override
    public DeliveryLocation loadDataFromNetwork() throws Exception {
        // The shared Gson writes the location through DeliveryLocationSerializerDeserializer.
        return getService().createDeliveryLocation(GadgetDeserializer.GsonInstance.INSTANCE.getGson()
                .toJsonTree(deliveryLocation).getAsJsonObject());
    }
}
