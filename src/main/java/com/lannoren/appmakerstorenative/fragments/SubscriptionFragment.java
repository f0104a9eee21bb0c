/*
 * Gates the hosting activity behind a subscription using the anjlab BillingProcessor. The
 * processor is built in onCreate only when both the billing key and subscription id resources are
 * non-empty. Once it reports initialization, owned purchases are reloaded, and if the subscription
 * is not active a non-cancellable dialog offers subscribing or exiting. A purchase of the
 * configured id dismisses that dialog, activity results are forwarded to the processor, and the
 * processor is released in onDestroy.
 */
package com.lannoren.appmakerstorenative.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.lannoren.appmakerstorenative.R;

import java.util.Arrays;
import java.util.List;

public class SubscriptionFragment extends Fragment implements BillingProcessor.IBillingHandler {

    public static final String TAG = "SubscriptionFragment";
    /**
     * Null until showDialog runs, which is why onProductPurchased checks it before dismissing.
     */
    private AlertDialog alertDialog;
    private BillingProcessor mBillingProcessor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String billingKey = getString(R.string.billing_key);
        String productId = getString(R.string.subscription_id);
        if(!TextUtils.isEmpty(billingKey) && !TextUtils.isEmpty(productId)) {

            mBillingProcessor = new BillingProcessor(getActivity(), billingKey, this);
        }
    }


    private void showDialog() {

        alertDialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setPositiveButton(R.string.subscription_exit, null)
                .setNegativeButton(R.string.subscription_subscribe, null)
                .setMessage(R.string.subscription_message)
                .create();
        alertDialog.show();
        // Listeners are set on the buttons after show() because getButton returns null before the
        // dialog is shown. Setting them directly instead of through the builder keeps the dialog
        // open after a tap, so an abandoned purchase leaves the dialog in place until the user
        // exits or a purchase succeeds.
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> subscribe(getString(R.string.subscription_id)));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> getActivity().finish());

    }

    private void subscribe(String subscriptionId) {

        // The old ids from resources are passed along with the new id so the billing library
        // handles the purchase as a replacement of those subscriptions.
        List<String> oldIdsList = Arrays.asList(getResources().getStringArray(R.array.old_subscription_ids));
        mBillingProcessor.updateSubscription(getActivity(), oldIdsList, subscriptionId);
    }


    /*----- BillingProcessor.IBillingHandler implementation start---*/
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Log.d(TAG, "onProductPurchased " + details.toString());
        String subscriptionId = getString(R.string.subscription_id);
        if (productId.equals(subscriptionId) && alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.d(TAG, "onPurchaseHistoryRestored");
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Log.d(TAG, "onBillingError " + errorCode);
    }

    @Override
    public void onBillingInitialized() {
        // The callback can arrive after the fragment detaches, and both getString and showDialog
        // need an attached fragment and activity.
        if (isAdded()) {
            mBillingProcessor.loadOwnedPurchasesFromGoogle();

            String subscriptionId = getString(R.string.subscription_id);
            boolean isAlreadySubscribe = mBillingProcessor.isSubscribed(subscriptionId);
            Log.d(TAG, "onBillingInitialized " + isAlreadySubscribe);
            if(!isAlreadySubscribe) {

                showDialog();
            }

        }
    }

    /*----- BillingProcessor.IBillingHandler implementation end---*/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mBillingProcessor != null) {
            mBillingProcessor.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        if (mBillingProcessor != null) {
            mBillingProcessor.release();
        }
        super.onDestroy();
    }
}
