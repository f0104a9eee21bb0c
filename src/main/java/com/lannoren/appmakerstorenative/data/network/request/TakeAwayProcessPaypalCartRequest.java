/*
 * Request that sends the widget id, the PayPal payment id and the session token to confirm an
 * order, and returns the ErrorResponse reply.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;

/**
 * Confirms the processed cart with the PayPal payment id.
 */
public class TakeAwayProcessPaypalCartRequest extends BaseRetrofitRequest<ErrorResponse> {

    private final long widgetId;
    private final String paypalIdentifier;
    private final String apiSessionToken;

    public TakeAwayProcessPaypalCartRequest(long widgetId, String paypalIdentifier) {
        this.widgetId = widgetId;
        this.paypalIdentifier = paypalIdentifier;
        // Fixed at construction like the other two fields, so running the same instance again
        // resends the same session and payment id.
        this.apiSessionToken = SessionToken.getSessionToken();
    }

    @Override
    public ErrorResponse loadDataFromNetwork() throws Exception {
        return getService().takeAwayConfirmPaypalOrder(widgetId, paypalIdentifier, apiSessionToken);
    }
}
