/*
 * Request that loads one take-away item of a widget by id. Both ids are final, so an instance
 * always asks for the same item.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;

public class TakeAwayItemRequest extends BaseRetrofitRequest<RealmTakeAwayItem> {

    private final long widgetId;
    private final long itemId;

    public TakeAwayItemRequest(long widgetId, long itemId) {
        this.widgetId = widgetId;
        this.itemId = itemId;
    }

    @Override
    public RealmTakeAwayItem loadDataFromNetwork() throws Exception {
        return getService().getTakeAwayGadgetItem(widgetId, itemId);
    }
}
