/*
 * Adapts an ErrorRequestListener to RequestListener, sorting each failure into a no-network,
 * HTTP-status or generic case.
 */
package com.lannoren.appmakerstorenative.data.network

import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import retrofit.RetrofitError

class ProxyRequestListener<T>(private val mListener: ErrorRequestListener<T>?) : RequestListener<T> {

    override fun onRequestFailure(throwable: Throwable) {
        if (mListener == null) {
            return
        }

        try {
            if (throwable is RetrofitError) {
                val cause = throwable
                // Network-kind Retrofit errors go to onNoNetwork; other kinds pass the HTTP status
                // and an ErrorResponse parsed from the error.
                if (cause.kind === RetrofitError.Kind.NETWORK) {
                    mListener.onNoNetwork()
                } else {
                    val errorResponse = ErrorResponse.getFromRetrofitError(cause)
                    mListener.onRequestFailure(cause.response.status, errorResponse)
                }
            } else {
                // Failures that are not Retrofit errors report status 0 with the throwable's
                // localized message.
                mListener.onRequestFailure(0, ErrorResponse(throwable.localizedMessage))
            }
        } catch (e: NullPointerException) {
            mListener.onRequestFailure(0, ErrorResponse(throwable.localizedMessage))
        }

    }

    override fun onRequestSuccess(t: T?) {
        mListener?.onRequestSuccess(t)
    }
}
