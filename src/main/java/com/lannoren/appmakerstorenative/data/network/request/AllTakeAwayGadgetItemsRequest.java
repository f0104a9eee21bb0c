/*
 * Fetches one page of take-away gadget items, filtered by searchQuery, and returns the service's
 * wrapper unchanged.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayGadgetItemWrapper;

public class AllTakeAwayGadgetItemsRequest extends BaseRetrofitRequest<TakeAwayGadgetItemWrapper> {

    /**
     * Fixed page size sent with every call; callers choose only the page number and the query.
     */
    private static final int ITEMS_PER_PAGE = 10;

    private int page;
    private String searchQuery;

    public AllTakeAwayGadgetItemsRequest(int page, String searchQuery) {
        this.page = page;
        this.searchQuery = searchQuery;
    }

    @Override
    public TakeAwayGadgetItemWrapper loadDataFromNetwork() throws Exception {
        return getService().getTakeAwayGadgetItems(page, ITEMS_PER_PAGE, searchQuery);
    }
}
