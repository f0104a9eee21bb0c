/*
 * Confirms a user's SMS code by posting {"token": confirmationToken}. The body is built once in
 * the constructor, and the call returns no data.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.google.gson.JsonObject;

public class ConfirmUserSmsRequest extends BaseRetrofitRequest<Void> {

    private JsonObject body;

    public ConfirmUserSmsRequest(String confirmationToken) {
        this.body = new JsonObject();
        body.addProperty("token", confirmationToken);
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        return getService().confirmUserSms(body);
    }

}
