/*
 * Asks the server to send a program step's form results for one participation, addressed by
 * widget, participation and step ids, and returns nothing.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;
import android.text.TextUtils;

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.google.gson.JsonObject;

public class ProgramSendFormResultsToUserRequest extends BaseRetrofitRequest<Void> {
    private long addedWidgetId;
    private long participationId;
    private long stepId;
    private String email;

    public ProgramSendFormResultsToUserRequest(Context context, long addedWidgetId, long participationId, long stepId, String email) {
        this.addedWidgetId = addedWidgetId;
        this.stepId = stepId;
        this.participationId = participationId;
        this.email = email;
    }

    public Void loadDataFromNetwork() throws Exception {
        JsonObject body = new JsonObject();
        // A null or empty email leaves the body as {}, so the call is still made without an
        // address; otherwise it sends {"email": email}.
        if (!TextUtils.isEmpty(this.email)) {
            body.addProperty("email", this.email);
        }
        getService().sendProgramFormResultsToUser(this.addedWidgetId, this.participationId, this.stepId, body);
        return null;
    }
}
