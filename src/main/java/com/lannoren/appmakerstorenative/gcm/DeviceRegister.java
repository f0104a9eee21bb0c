package com.lannoren.appmakerstorenative.gcm;

import android.content.Context;

import com.lannoren.appmakerstorenative.AMSApplication;
import com.lannoren.appmakerstorenative.data.entity.rpc.JsonRpcRequest;
import com.lannoren.appmakerstorenative.data.entity.rpc.JsonRpcResponse;
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.network.RequestListener;
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * The push registration id of this device, sent with sign-in and sign-up so the server can reach
 * the device.
 */
public class DeviceRegister {

    /**
     * Key in the Prefs file. register() writes it only after the server has accepted the id.
     */
    static final String PREF_REGISTRATION_ID = "DeviceRegister.REGISTRATION_ID";

    /**
     * The stored registration id, or "" when the device was never registered for pushes; callers
     * then send no device data. A null context gives "".
     */
    public static String getRegistrationId(Context context) {
        if (context == null) {
            return "";
        }
        return Prefs.get(context).getString(PREF_REGISTRATION_ID, "");
    }

    /**
     * Hands the id the push service gave this device to the server (registerForPushes), with the
     * device id; the id is kept once the server has accepted it.
     */
    public static void register(Context context, String registrationId) {
        // The callback holds the application context, not the caller's service or activity.
        Context appContext = context.getApplicationContext();
        Map<String, String> params = new HashMap<>();
        params.put("registration_id", registrationId);
        // The device id travels with the token so the server can tie both to this device.
        params.put("device_id", AndroidIdDeviceParameter.generateAndroidId(appContext));
        params.put("platform", "android");
        AppSpiceManager spiceManager = new AppSpiceManager(false);
        // A fresh manager per call, started on the app's API.
        spiceManager.start(AMSApplication.get(appContext).getApiComponent().getApi());
        spiceManager.execute(new BaseRetrofitRequest<JsonRpcResponse>() {
            @Override
            public JsonRpcResponse loadDataFromNetwork() {
                return getService().registerForPushes(new JsonRpcRequest("register", params));
            }
        }, new RequestListener<JsonRpcResponse>() {
            @Override
            public void onRequestSuccess(JsonRpcResponse response) {
                // A reply that carries an error keeps the old value, so getRegistrationId still
                // returns the previous id or "".
                if (response != null && response.getError() == null) {
                    Prefs.get(appContext).edit().putString(PREF_REGISTRATION_ID, registrationId).apply();
                }
            }

            @Override
            public void onRequestFailure(Throwable throwable) {
            }
        });
    }
}
