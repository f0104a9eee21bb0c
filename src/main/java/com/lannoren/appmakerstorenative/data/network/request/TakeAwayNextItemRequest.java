/*
 * Fetches the take-away item after or before a given item in a widget and returns it without
 * caching.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;

public class TakeAwayNextItemRequest extends BaseRetrofitRequest<RealmTakeAwayItem> {
    private final long itemId;
    private String sequenceType;
    private final long widgetId;

    public TakeAwayNextItemRequest(long widgetId, long itemId, boolean isNext) {
        this.widgetId = widgetId;
        this.itemId = itemId;
        // Reuses the sequence strings from TakeAwayNextCategoryRequest, so both requests send the
        // same next and prev values.
        this.sequenceType = isNext ? TakeAwayNextCategoryRequest.SEQUENCE_TYPE_NEXT : TakeAwayNextCategoryRequest.SEQUENCE_TYPE_PREV;
    }

    public RealmTakeAwayItem loadDataFromNetwork() throws Exception {
        return getService().getTakeAwayNextItem(this.widgetId, this.itemId, this.sequenceType);
    }
}
