package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;
import com.google.gson.JsonObject;

/**
 * Puts the items of a past order into the current cart and returns that cart.
 */
public class TakeAwayReorderRequest extends BaseRetrofitRequest<TakeAwayOrder> {

    private final long widgetId;
    private final long orderId;
    private JsonObject body;

    public TakeAwayReorderRequest(long widgetId, long orderId) {
        this.widgetId = widgetId;
        this.orderId = orderId;
        // The body is built once here, so it carries the token current at creation, and running
        // the request again sends the same body.
        this.body = new JsonObject();
        // The token tells the server which cart to fill; with none the body stays empty.
        String apiSessionToken = SessionToken.getSessionToken();
        if (apiSessionToken != null) {
            this.body.addProperty("api_session_token", apiSessionToken);
        }
    }

    @Override
    public TakeAwayOrder loadDataFromNetwork() throws Exception {
        // body is never null; at worst it is {}.
        return getService().takeAwayReorder(widgetId, orderId, body);
    }
}
