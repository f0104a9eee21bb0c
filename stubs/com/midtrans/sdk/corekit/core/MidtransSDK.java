// Stand-in for the Midtrans core kit (not served). The payment screens are Midtrans' own and are
// not rebuilt: startPaymentUiFlow only records the flow; whoever plays Midtrans (a test) ends it
// with finishTransaction, which reaches the app's callback as the real UI would.
package com.midtrans.sdk.corekit.core;

import android.content.Context;

import com.midtrans.sdk.corekit.callback.TransactionFinishedCallback;
import com.midtrans.sdk.corekit.models.snap.TransactionResult;

public class MidtransSDK {
    public static MidtransSDK instance;

    public String clientKey;
    public String merchantBaseUrl;
    public TransactionFinishedCallback callback;
    public String snapToken;
    private final UIKitCustomSetting uiKitCustomSetting = new UIKitCustomSetting();
    private TransactionRequest transactionRequest;

    public static MidtransSDK getInstance() {
        return instance;
    }

    public UIKitCustomSetting getUIKitCustomSetting() {
        return uiKitCustomSetting;
    }

    public TransactionRequest getTransactionRequest() {
        return transactionRequest;
    }

    public void setTransactionRequest(TransactionRequest transactionRequest) {
        this.transactionRequest = transactionRequest;
    }

    public void startPaymentUiFlow(Context context, String snapToken) {
        this.snapToken = snapToken;
    }

    public void finishTransaction(TransactionResult result) {
        callback.onTransactionFinished(result);
    }
}
