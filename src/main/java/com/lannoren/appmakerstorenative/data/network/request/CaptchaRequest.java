/*
 * Fetches a captcha for this device, using the device id from AndroidIdDeviceParameter. The id is
 * computed when the request loads, so the Context is kept until then.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.data.entity.Captcha;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter;

public class CaptchaRequest extends BaseRetrofitRequest<Captcha> {

    private Context context;

    public CaptchaRequest(Context context) {
        this.context = context;
    }

    @Override
    public Captcha loadDataFromNetwork() throws Exception {
        String uuid = AndroidIdDeviceParameter.generateAndroidId(context);
        return getService().getCaptcha(uuid);
    }

}
