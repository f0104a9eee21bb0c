/*
 * Request that stamps the current session token onto a cart entity and posts that entity for one
 * widget, returning nothing.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.TakeAwayUpdateCartEntity;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;

/**
 * Sends the whole cart state (quantities and checkout choices) of the current session.
 */
public class TakeAwayUpdateCartItemsRequest extends BaseRetrofitRequest<Void> {

    private final long widgetId;
    private final TakeAwayUpdateCartEntity entity;

    public TakeAwayUpdateCartItemsRequest(long widgetId, TakeAwayUpdateCartEntity entity) {
        this.widgetId = widgetId;
        this.entity = entity;
        // Writes into the caller's entity object itself and overwrites any token it held. A null
        // session token is stored as null.
        this.entity.apiSessionToken = SessionToken.getSessionToken();
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        getService().takeAwayUpdateCartItems(widgetId, entity);
        return null;
    }
}
