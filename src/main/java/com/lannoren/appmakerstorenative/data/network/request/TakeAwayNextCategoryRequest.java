/*
 * Fetches the category after or before a given one in a take-away widget, passing ITEMS_PER_PAGE
 * (20) as the count, and returns the result without caching.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;

public class TakeAwayNextCategoryRequest extends BaseRetrofitRequest<RealmTakeAwayItem> {
    public static String SEQUENCE_TYPE_NEXT = "next";
    public static String SEQUENCE_TYPE_PREV = "prev";
    private final long categoryId;
    private String sequenceType;
    private final long widgetId;

    public TakeAwayNextCategoryRequest(long widgetId, long categoryId, boolean isNext) {
        this.widgetId = widgetId;
        this.categoryId = categoryId;
        // isNext true sends "next" and false sends "prev". TakeAwayNextItemRequest uses the same
        // strings.
        this.sequenceType = isNext ? SEQUENCE_TYPE_NEXT : SEQUENCE_TYPE_PREV;
    }

    public RealmTakeAwayItem loadDataFromNetwork() throws Exception {
        return getService().getTakeAwayNextCategoryItems(this.widgetId, this.categoryId, this.sequenceType, TakeAwayGadgetItemsRequest.ITEMS_PER_PAGE);
    }
}
