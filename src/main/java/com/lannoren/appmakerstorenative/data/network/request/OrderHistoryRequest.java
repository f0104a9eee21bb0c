/*
 * Request that loads the user's take-away orders for one period string.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrdersResponse;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;

/**
 * Loads the user's orders of one period: "week", "month" or "all".
 */
public class OrderHistoryRequest extends BaseRetrofitRequest<TakeAwayOrdersResponse> {

    /**
     * Sent as given; nothing here checks it against the allowed period values.
     */
    private String period;

    public OrderHistoryRequest(String period) {
        this.period = period;
    }

    @Override
    public TakeAwayOrdersResponse loadDataFromNetwork() throws Exception {
        return getService().getOrderHistory(period);
    }
}
