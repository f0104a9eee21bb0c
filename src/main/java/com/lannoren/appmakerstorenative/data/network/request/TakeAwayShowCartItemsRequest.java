/*
 * Fetches the take-away cart contents for a widget as a TakeAwayOrder, passing the widget id and a
 * session token taken at construction.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;

public class TakeAwayShowCartItemsRequest extends BaseRetrofitRequest<TakeAwayOrder> {
    private final long widgetId;
    private String apiSessionToken;

    public TakeAwayShowCartItemsRequest(long widgetId) {
        this.widgetId = widgetId;
        // The token is captured here, so a token that changes after construction is not seen by
        // the later network call.
        this.apiSessionToken = SessionToken.getSessionToken();
    }

    @Override
    public int getPriority() {
        return 100;
    }

    @Override
    public TakeAwayOrder loadDataFromNetwork() throws Exception {
        return getService().takeAwayShowCartItems(widgetId, apiSessionToken);
    }
}
