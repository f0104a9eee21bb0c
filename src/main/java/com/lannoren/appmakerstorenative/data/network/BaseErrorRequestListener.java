/*
 * Turns request outcomes into user feedback. Success and both failure paths first call the
 * onRequestFinished hook with the outcome. Failures then show an error toast if the activity is
 * still reachable. The activity is held through a WeakReference, so a pending request does not
 * keep it from being collected; getActivity can therefore return null.
 */
package com.lannoren.appmakerstorenative.data.network;

import android.app.Activity;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.utils.Toaster;

import java.lang.ref.WeakReference;

public abstract class BaseErrorRequestListener<T> implements ErrorRequestListener<T> {

    private WeakReference<Activity> mActivityRef;

    public BaseErrorRequestListener(Activity activity){
        mActivityRef = new WeakReference<>(activity);
    }

    @Override
    public void onRequestSuccess(T result) {
        onRequestFinished(true);
    }

    @Override
    public void onRequestFailure(int status, ErrorResponse result) {
        // The hook runs before the toast, and it runs even when the activity is already gone.
        onRequestFinished(false);
        Activity activity = mActivityRef.get();
        if(activity != null){
            Toaster.showError(activity, result.error.message);
        }
    }

    @Override
    public void onNoNetwork() {
        onRequestFinished(false);
        Activity activity = mActivityRef.get();
        if(activity != null){
            Toaster.showError(activity, R.string.error_no_connection);
        }
    }

    /**
     * Empty by default. Subclasses override it to react to success or failure; it receives only
     * the flag, never the result.
     */
    public void onRequestFinished(boolean isSuccess){}

    protected Activity getActivity(){
        return mActivityRef.get();
    }
}
