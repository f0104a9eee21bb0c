/*
 * Logs an end user in, stores the returned user through RealmUser.updateUser, and returns it.
 * Before the call, the push registration id and the device id are attached to the login model.
 * This happens only when both are non-empty, so without a registration the login goes out without
 * device data.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;
import android.text.TextUtils;

import com.lannoren.appmakerstorenative.data.entity.login.AndroidDevice;
import com.lannoren.appmakerstorenative.data.entity.login.LoginModel;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.gcm.DeviceRegister;
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter;

public class EndUserLoginRequest extends BaseRetrofitRequest<RealmUser> {

    private LoginModel loginModel;
    private Context context;

    public EndUserLoginRequest(Context context, LoginModel loginModel) {
        this.loginModel = loginModel;
        this.context = context;
    }

    @Override
    public RealmUser loadDataFromNetwork() throws Exception {

        String registrationId = DeviceRegister.getRegistrationId(context);
        String deviceId = AndroidIdDeviceParameter.generateAndroidId(context);

        if(!TextUtils.isEmpty(registrationId) && !TextUtils.isEmpty(deviceId)) {
            // This mutates the caller's LoginModel, so reusing that model later sends the same
            // device again.
            loginModel.setAndroidDevice(new AndroidDevice(registrationId, deviceId));
        }
        RealmUser loginUser = getService().endUserLogin(loginModel);
        // The user is persisted before it is returned, so callers receive a user that is already
        // stored.
        RealmUser.updateUser(loginUser);
        return loginUser;
    }

}
