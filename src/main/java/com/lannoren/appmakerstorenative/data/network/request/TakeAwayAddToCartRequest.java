/*
 * Adds a configured product to the take-away cart, posting the caller's entity with the current
 * session token attached.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartEntity;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;
import com.lannoren.appmakerstorenative.utils.ListUtils;
import com.lannoren.appmakerstorenative.utils.TagLog;

public class TakeAwayAddToCartRequest extends BaseRetrofitRequest<TakeAwayAddToCartResponse> {
    private final TakeAwayAddToCartEntity request;
    private final long widgetId;

    public TakeAwayAddToCartRequest(long widgetId, TakeAwayAddToCartEntity request) {
        this.widgetId = widgetId;
        this.request = request;
        // This writes the token into the caller's own entity object at construction time.
        this.request.apiSessionToken = SessionToken.getSessionToken();
    }

    public TakeAwayAddToCartResponse loadDataFromNetwork() throws Exception {
        TagLog.d(this, "api session token " + (this.request.apiSessionToken != null ? "set" : "missing"));
        // request.item must be non-null here. An item with any sub-product ids is flagged isNew
        // before sending, and an empty list leaves the flag as the caller set it.
        if (!ListUtils.isEmpty(this.request.item.subProductIds)) {
            this.request.item.isNew = true;
        }
        return getService().takeAwayAddToCart(this.widgetId, this.request);
    }
}
