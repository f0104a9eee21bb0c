package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;

/**
 * Loads one information item (or category) by id.
 */
public class InformationDataRequest extends BaseRetrofitRequest<RealmInformationItem> {

    /**
     * gadgetId is used both as a request argument and as the value set on the returned item.
     */
    private long gadgetId;
    private long itemId;

    public InformationDataRequest(long gadgetId, long itemId) {
        this.gadgetId = gadgetId;
        this.itemId = itemId;
    }

    @Override
    public RealmInformationItem loadDataFromNetwork() throws Exception {
        RealmInformationItem item = getService().getInformationGadgetItem(gadgetId, itemId);
        // The item JSON does not carry its gadget.
        item.setGadgetId(gadgetId);
        return item;
    }
}
