// Stand-in for the Midtrans UI kit (not served): builds the SDK object the app configures.
// Midtrans' payment screens and servers are not rebuilt here.
package com.midtrans.sdk.uikit;

import android.content.Context;

import com.midtrans.sdk.corekit.callback.TransactionFinishedCallback;
import com.midtrans.sdk.corekit.core.MidtransSDK;

public class SdkUIFlowBuilder {
    private final MidtransSDK sdk = new MidtransSDK();

    public static SdkUIFlowBuilder init() {
        return new SdkUIFlowBuilder();
    }

    public SdkUIFlowBuilder setClientKey(String clientKey) {
        sdk.clientKey = clientKey;
        return this;
    }

    public SdkUIFlowBuilder setContext(Context context) {
        // The context is ignored here; Midtrans' builder keeps it for its SDK.
        return this;
    }

    public SdkUIFlowBuilder setTransactionFinishedCallback(TransactionFinishedCallback callback) {
        sdk.callback = callback;
        return this;
    }

    public SdkUIFlowBuilder setMerchantBaseUrl(String merchantBaseUrl) {
        sdk.merchantBaseUrl = merchantBaseUrl;
        return this;
    }

    public SdkUIFlowBuilder enableLog(boolean enabled) {
        return this;
    }

    public MidtransSDK buildSDK() {
        MidtransSDK.instance = sdk;
        return sdk;
    }
}
