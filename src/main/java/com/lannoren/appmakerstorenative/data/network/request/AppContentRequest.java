/*
 * Refreshes the app's content: it fetches the status, credentials and publish data, stores the
 * status and content in the default Realm, and returns the content. Credentials and publish data
 * are best-effort, so a RetrofitError there is printed and skipped. Failures of the status or
 * content calls are not caught and end the whole request.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.app.Activity;

import com.lannoren.appmakerstorenative.data.entity.AppCredentials;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.realm.AppPublishData;
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.managers.RealmContentManager;
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter;

import io.realm.Realm;

import retrofit.RetrofitError;

public class AppContentRequest extends BaseRetrofitRequest<RealmAppContent> {

    private Activity context;

    public AppContentRequest(Activity context) {
        this.context = context;
    }

    @Override
    public RealmAppContent loadDataFromNetwork() {
        // Not inside a try, so a failure here stops the load before anything is written.
        RealmAppStatus appStatusSettings = getService().getAppStatusRequest();

        try {
            AppCredentials appCredentials = getService().getAppCredentials();
            AppCredentials.update(appCredentials);
        } catch (RetrofitError er) {
            er.printStackTrace();
        }

        try {
            AppPublishData appPublishData = getService().getAppPublishData();
            // Publish data is attached to the status object so updateAppStatus below stores it
            // together with the status.
            appStatusSettings.setAppPublishData(appPublishData);
        } catch (RetrofitError er) {
            er.printStackTrace();
        }

        RealmContentManager contentManager;
        RealmAppContent appContent;

        Realm realm = Realm.getDefaultInstance();

        try {
            contentManager = RealmContentManager.INSTANCE;
            contentManager.updateAppStatus(realm, appStatusSettings);
            // A device id is sent only for users without a token; authorized users send null.
            String uuid = UserToken.isAuthorized() ? null : AndroidIdDeviceParameter.generateAndroidId(context);
            appContent = getService().getAppContent(uuid, "[]");
            contentManager.updateAppContent(realm, appContent);
        } finally {
            // The Realm is closed even when the content call or a store step throws.
            realm.close();
        }

        return appContent;
    }

}
