/*
 * Fetches one page of take-away categories or items for a widget, optionally filtered by category,
 * search text and element type. The constructors normalise the inputs so the service receives null
 * for unused filters, and a search widens the scope.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.text.TextUtils;

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayGadgetItemWrapper;

public class TakeAwayGadgetItemsRequest extends BaseRetrofitRequest<TakeAwayGadgetItemWrapper> {
    public static final int ITEMS_PER_PAGE = 20;
    public static final String SHOW_ONLY_CATEGORIES = "categories";
    public static final String SHOW_ONLY_ITEMS = "items";
    private Integer itemsCount;
    private Long categoryId;
    private String elementType;
    private int page;
    private String searchQuery;
    private long widgetId;

    public TakeAwayGadgetItemsRequest(long widgetId, Long categoryId, int page, String searchQuery, String elementType) {
        this.widgetId = widgetId;
        this.page = page;
        // An empty search string is stored as null, so no query is sent.
        if (!TextUtils.isEmpty(searchQuery)) {
            this.searchQuery = searchQuery;
        }
        this.elementType = elementType;
        // A category id of 0 is treated like null, so new TakeAwayGadgetItemsRequest(5, 0L, 1,
        // null, "items") sends no category.
        if (categoryId != null && categoryId != 0) {
            this.categoryId = categoryId;
        }
        this.itemsCount = ITEMS_PER_PAGE;
    }

    /**
     * Works like the first constructor but without search, and with a custom page size in place of
     * ITEMS_PER_PAGE, for example itemsCount 50 instead of 20.
     */
    public TakeAwayGadgetItemsRequest(long widgetId, Long categoryId, int itemsCount, int page, String elementType) {
        this(widgetId, categoryId, page, null, elementType);
        this.itemsCount = itemsCount;
    }

    public TakeAwayGadgetItemWrapper loadDataFromNetwork() throws Exception {
        // A search query looks through every level, not only the current category
        String scope = TextUtils.isEmpty(this.searchQuery) ? null : "all_levels";
        return getService().getTakeAwayGadgetItems(this.widgetId, this.categoryId, this.page, this.itemsCount, this.searchQuery, scope, this.elementType);
    }
}
