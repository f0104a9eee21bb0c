/*
 * Posts a rating for one information item of an added gadget, wrapping the given JSON as
 * {"rating": infoJson}, and returns the server's InfoRating without caching it.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.realm.InfoRating;
import com.google.gson.JsonObject;

public class InfoRatingCreateRequest extends BaseRetrofitRequest<InfoRating> {
    private long addedGadgetId;
    private JsonObject body;
    private long itemId;

    public InfoRatingCreateRequest(Context context, long addedGadgetId, long itemId, JsonObject infoJson) {
        this.addedGadgetId = addedGadgetId;
        this.itemId = itemId;
        // The caller's JSON becomes the value of the rating key rather than the top-level body.
        this.body = new JsonObject();
        this.body.add("rating", infoJson);
    }

    public InfoRating loadDataFromNetwork() throws Exception {
        return getService().createRating(this.addedGadgetId, this.itemId, this.body);
    }
}
