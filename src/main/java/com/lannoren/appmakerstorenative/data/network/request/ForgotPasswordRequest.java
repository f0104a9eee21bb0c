/*
 * Asks the server to start password recovery for an end user identified by email or phone, posting
 * {"end_user": {"email": value}} or the phone variant, and returns nothing.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.google.gson.JsonObject;

public class ForgotPasswordRequest extends BaseRetrofitRequest<Void> {
    public static final int TYPE_EMAIL = 0;
    public static final int TYPE_PHONE = 1;
    private JsonObject body = new JsonObject();

    public ForgotPasswordRequest(int type, String value) {
        JsonObject endUser = new JsonObject();
        this.body.add("end_user", endUser);
        // Only 0 (TYPE_EMAIL) selects email, so 1 and any other value send the value as phone.
        if (type == 0) {
            endUser.addProperty("email", value);
        } else {
            endUser.addProperty("phone", value);
        }
    }

    public Void loadDataFromNetwork() throws Exception {
        getService().restorePassword(this.body);
        return null;
    }
}
