/*
 * Request that loads the promo cart of one gadget for the current session.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.PromoCarts;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;

public class PromoShowCartItemsRequest extends BaseRetrofitRequest<PromoCarts> {

    private long gadgetId;
    private String apiSessionToken;

    public PromoShowCartItemsRequest(long gadgetId) {
        this.gadgetId = gadgetId;
        // The session token is read once, at construction. A token that changes before the request
        // runs is not seen, and a null token is passed on as null.
        this.apiSessionToken = SessionToken.getSessionToken();
    }

    @Override
    public PromoCarts loadDataFromNetwork() throws Exception {
        return getService().promoShowCartItems(gadgetId, apiSessionToken);
    }
}
