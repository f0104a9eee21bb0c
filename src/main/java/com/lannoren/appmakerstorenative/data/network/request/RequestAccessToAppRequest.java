package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.entity.RequestAccessModel;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;

/**
 * Asks for access to a protected app; the captcha must match the one last shown.
 */
public class RequestAccessToAppRequest extends BaseRetrofitRequest<ErrorResponse> {

    /**
     * The model is sent as given, and the captcha answer inside it must be for the image last
     * shown.
     */
    private RequestAccessModel model;

    public RequestAccessToAppRequest(RequestAccessModel model) {
        this.model = model;
    }

    @Override
    public ErrorResponse loadDataFromNetwork() throws Exception {
        return getService().requestAccess(model);
    }
}
