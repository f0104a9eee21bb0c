package com.lannoren.appmakerstorenative.data.network

import com.lannoren.appmakerstorenative.data.entity.ErrorResponse

/**
 * Callback that gets failures already sorted by ProxyRequestListener: an HTTP status with the
 * parsed error body (status 0 when there was no HTTP response), or no network.
 */
interface ErrorRequestListener<T> {

    fun onRequestSuccess(t: T?)

    /**
     * statusCode is 0 when no HTTP response came, and errorResponse is non-null even then.
     */
    fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse)

    fun onNoNetwork()
}
