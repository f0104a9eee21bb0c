package com.lannoren.appmakerstorenative.data.network

/**
 * Callback of AppSpiceManager.execute; both methods run on the main thread.
 */
interface RequestListener<T> {

    /**
     * The request's result, which may be null (e.g. for Void requests). A listener that ignores
     * the outcome overrides neither method.
     */
    fun onRequestSuccess(t: T?) {}

    /**
     * The default does nothing, so a failure the listener does not override is dropped silently.
     */
    fun onRequestFailure(throwable: Throwable) {}
}
