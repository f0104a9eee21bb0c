package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.AppCredentials;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;

/**
 * Loads the app credentials and keeps them as the current AppCredentials instance.
 */
public class AppCredentialsRequest extends BaseRetrofitRequest<AppCredentials> {

    @Override
    public AppCredentials loadDataFromNetwork() throws Exception {
        AppCredentials appCredentials = getService().getAppCredentials();
        // The credentials are stored before returning, so they change even if nobody handles the
        // result.
        AppCredentials.update(appCredentials);
        return appCredentials;
    }
}
