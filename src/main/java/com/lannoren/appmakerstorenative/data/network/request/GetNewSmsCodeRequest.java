package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.google.gson.JsonObject;

/**
 * Asks the server to send a new confirmation code to the signed-in user's phone.
 */
public class GetNewSmsCodeRequest extends BaseRetrofitRequest<Void> {

    @Override
    public Void loadDataFromNetwork() throws Exception {
        // The body is an empty object, {}; no phone number is sent from the device.
        getService().requestNewSmsCode(new JsonObject());
        return null;
    }
}
