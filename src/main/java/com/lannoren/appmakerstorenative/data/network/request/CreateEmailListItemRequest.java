package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;

/**
 * Adds an email address to the list of an email gadget. Only success or failure matters, so the
 * reply is not passed on.
 */
public class CreateEmailListItemRequest extends BaseRetrofitRequest<Void> {

    private long gadgetId;
    private String email;

    public CreateEmailListItemRequest(long gadgetId, String email) {
        this.gadgetId = gadgetId;
        this.email = email;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        // Only whether this call throws matters; its reply is dropped.
        getService().createEmailListItem(gadgetId, email);
        // A Void request can only return null, so success arrives as null.
        return null;
    }
}
