/*
 * Request that loads one take-away category of a widget by id. It returns the category as a
 * RealmTakeAwayItem, the same type the item request returns.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;

public class TakeAwayCategoryRequest extends BaseRetrofitRequest<RealmTakeAwayItem> {

    private final long widgetId;
    private final long categoryId;

    public TakeAwayCategoryRequest(long widgetId, long categoryId) {
        this.widgetId = widgetId;
        this.categoryId = categoryId;
    }

    @Override
    public RealmTakeAwayItem loadDataFromNetwork() throws Exception {
        return getService().getTakeAwaCategoryById(widgetId, categoryId);
    }
}
