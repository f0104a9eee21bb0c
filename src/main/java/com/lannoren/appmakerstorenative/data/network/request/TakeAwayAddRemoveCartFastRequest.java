/*
 * Adds or removes one product in the take-away cart in a single call, without item details. The
 * session token is read when the request is built, so a token that changes later is not used.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartEntity;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;
import com.lannoren.appmakerstorenative.utils.TagLog;

public class TakeAwayAddRemoveCartFastRequest extends BaseRetrofitRequest<TakeAwayAddToCartResponse> {
    private boolean isAdd;
    private long productId;
    private final TakeAwayAddToCartEntity request;
    private final long widgetId;

    public TakeAwayAddRemoveCartFastRequest(long widgetId, long productId, boolean isAdd) {
        this.widgetId = widgetId;
        this.isAdd = isAdd;
        this.productId = productId;
        this.request = new TakeAwayAddToCartEntity();
        // The entity carries no item, so only the session token goes with the add call.
        this.request.item = null;
        this.request.apiSessionToken = SessionToken.getSessionToken();
    }

    public int getPriority() {
        return 0;
    }

    public TakeAwayAddToCartResponse loadDataFromNetwork() throws Exception {
        // Logs only whether the token is present, never its value.
        TagLog.d(this, "api session token " + (this.request.apiSessionToken != null ? "set" : "missing"));
        if (this.isAdd) {
            return getService().takeAwayAddToCartFast(this.widgetId, this.productId, this.request);
        }
        // Removal sends the bare token instead of the entity.
        return getService().takeAwayRemoveFromCartFast(this.widgetId, this.productId, this.request.apiSessionToken);
    }
}
