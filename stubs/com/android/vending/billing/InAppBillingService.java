// Stand-in for Google Play's in-app billing service (the one bound with the action
// com.android.vending.billing.InAppBillingService.BIND in package com.android.vending), which is not
// here: billing is supported, nothing has been bought, and a purchase request is answered as not
// bought (item unavailable), which the anjlab library reports through onBillingError. It answers unpaid.
package com.android.vending.billing;

import android.os.Bundle;

import com.anjlab.android.iab.v3.Constants;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingService extends IInAppBillingService.Stub {

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return Constants.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return Constants.BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Always reports nothing owned, with empty lists, while Play's service lists the items the
     * account owns.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = answer(Constants.BILLING_RESPONSE_RESULT_OK);
        answer.putStringArrayList(Constants.INAPP_PURCHASE_DATA_LIST, new ArrayList<>());
        answer.putStringArrayList(Constants.INAPP_DATA_SIGNATURE_LIST, new ArrayList<>());
        return answer;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    /**
     * Gives no product details, unlike Play's service.
     */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        return answer(Constants.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
    }

    /**
     * Never gives a buy intent, nor do the other buy-intent methods below, while Play's service
     * returns one for a product it sells.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return answer(Constants.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return answer(Constants.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return answer(Constants.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return Constants.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return Constants.BILLING_RESPONSE_RESULT_OK;
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt(Constants.RESPONSE_CODE, responseCode);
        return answer;
    }
}
