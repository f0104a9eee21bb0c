/*
 * Submits the take-away cart for processing with the chosen payment solution, sending form fields
 * and returning nothing.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;

import java.util.HashMap;
import java.util.Map;

public class TakeAwayProcessCartRequest extends BaseRetrofitRequest<Void> {
    private Map<String, String> fields;
    private final long widgetId;

    public TakeAwayProcessCartRequest(long widgetId, String payment) {
        this.widgetId = widgetId;
        this.fields = new HashMap<>();
        this.fields.put("cart[payment_solution]", payment);
        // The session token is read once here, so the order uses the token current when the
        // request was built, which may be null.
        this.fields.put("api_session_token", SessionToken.getSessionToken());
    }

    public Void loadDataFromNetwork() throws Exception {
        getService().takeAwayProcessOrder(this.widgetId, this.fields);
        return null;
    }
}
