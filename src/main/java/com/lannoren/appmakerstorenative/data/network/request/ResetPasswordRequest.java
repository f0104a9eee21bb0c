/*
 * Completes a password reset by posting the new password and the received code under end_user,
 * optionally with the phone number.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.text.TextUtils;

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.google.gson.JsonObject;

public class ResetPasswordRequest extends BaseRetrofitRequest<Void> {
    private JsonObject body;

    public ResetPasswordRequest(String password, String code, String phone) {
        this.body = new JsonObject();
        JsonObject endUser = new JsonObject();
        this.body.add("end_user", endUser);
        endUser.addProperty("password", password);
        endUser.addProperty("code", code);
        // The phone key is added only for a non-empty value, so null or "" sends just password and
        // code.
        if (!TextUtils.isEmpty(phone)) {
            endUser.addProperty("phone", phone);
        }
    }

    public Void loadDataFromNetwork() throws Exception {
        getService().resetPassword(this.body);
        return null;
    }
}
