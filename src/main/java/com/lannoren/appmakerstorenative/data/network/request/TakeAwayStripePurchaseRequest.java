/*
 * Request that pays for the processed cart with a Stripe card token, sending the widget id, the
 * card token and the session token, and returns the ErrorResponse reply.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;

/**
 * Pays the processed cart with a Stripe card token.
 */
public class TakeAwayStripePurchaseRequest extends BaseRetrofitRequest<ErrorResponse> {

    private final long widgetId;
    private final String stripeToken;
    private final String apiSessionToken;

    public TakeAwayStripePurchaseRequest(long widgetId, String stripeToken) {
        this.widgetId = widgetId;
        this.stripeToken = stripeToken;
        // The session token is taken at construction, so it reflects the session that was current
        // when the purchase was started.
        this.apiSessionToken = SessionToken.getSessionToken();
    }

    @Override
    public ErrorResponse loadDataFromNetwork() throws Exception {
        return getService().takeAwayStripePurchase(widgetId, stripeToken, apiSessionToken);
    }
}
