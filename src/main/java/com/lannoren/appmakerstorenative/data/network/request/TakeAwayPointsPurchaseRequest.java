/*
 * Request that pays for a widget's processed cart. It names the cart through the session token
 * read when the request is built, and returns the server's ErrorResponse reply.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;

/**
 * Pays the processed cart with the user's loyalty points; the context argument is not used.
 */
public class TakeAwayPointsPurchaseRequest extends BaseRetrofitRequest<ErrorResponse> {

    private final long widgetId;
    private final String apiSessionToken;

    public TakeAwayPointsPurchaseRequest(Context context, long widgetId) {
        this.widgetId = widgetId;
        // Read at construction, so a sign-out or a new session afterwards does not change what
        // this request sends.
        this.apiSessionToken = SessionToken.getSessionToken();
    }

    @Override
    public ErrorResponse loadDataFromNetwork() throws Exception {
        return getService().takeAwayPointsPurchase(widgetId, apiSessionToken);
    }
}
