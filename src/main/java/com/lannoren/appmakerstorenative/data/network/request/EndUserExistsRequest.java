/*
 * Asks the server whether the end user exists and reads the "exist" field of the reply. On errors
 * it returns TRUE, FALSE or null depending on the HTTP status.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;

import retrofit.RetrofitError;

public class EndUserExistsRequest extends BaseRetrofitRequest<Boolean> {

    public EndUserExistsRequest() {
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        Boolean result;
        try {
            result = getService().isUserExists().get("exist").getAsBoolean();
        } catch (RetrofitError e) {
            // Status mapping: 404 gives FALSE, 422 gives null, and any other error status gives
            // TRUE.
            int error = e.getResponse().getStatus();
            if (error == 404) {
                result = Boolean.FALSE;
            } else if (error == 422) {
                result = null;
            } else {
                result = Boolean.TRUE;
            }
        }

        return result;
    }

}
