/*
 * Request that sends a widget id and the session token to finish an order paid offline, and
 * returns the server's ErrorResponse reply.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;

/**
 * Finishes an order paid offline (cash, card on delivery, invoice...).
 */
public class TakeAwayRequestInvoiceRequest extends BaseRetrofitRequest<ErrorResponse> {

    private final long widgetId;
    private final String apiSessionToken;

    public TakeAwayRequestInvoiceRequest(long widgetId) {
        this.widgetId = widgetId;
        // The token is read when the request is built, not when it runs. A null token is sent on
        // unchanged.
        this.apiSessionToken = SessionToken.getSessionToken();
    }

    @Override
    public ErrorResponse loadDataFromNetwork() throws Exception {
        return getService().takeAwayRequestInvoice(widgetId, apiSessionToken);
    }
}
