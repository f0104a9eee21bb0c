/*
 * Runs BaseRetrofitRequest objects off the main thread with RxJava and delivers each result or
 * error to its listener on the Android main thread. start must supply the API before execute,
 * because each request is handed whatever api is set at that moment. shouldStop nulls the api and
 * clears all pending subscriptions so their callbacks no longer fire.
 */
package com.lannoren.appmakerstorenative.data.network

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class AppSpiceManager(private val singleThread: Boolean = false) {

    private var api: LannorenApi? = null
    private val compositeDisposable = CompositeDisposable()

    fun <T> execute(request: BaseRetrofitRequest<out T>, requestListener: ErrorRequestListener<T>?) {
        // Wraps an ErrorRequestListener in ProxyRequestListener so failures reach its error
        // callbacks.
        execute(request, if (requestListener == null) null else ProxyRequestListener(requestListener))
    }

    fun <T> execute(request: BaseRetrofitRequest<out T>, requestListener: RequestListener<in T>?) {
        request.service = api

        val single = Single.fromCallable {
            // The result is wrapped because an RxJava Single cannot emit null, and
            // loadDataFromNetwork may return null.
            val wrapper = ResponseWrapper<T>()
            wrapper.response = request.loadDataFromNetwork()
            wrapper
        }

        val disposable = single
            .subscribeOn(if (singleThread) Schedulers.single() else Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { t: ResponseWrapper<T> -> requestListener?.onRequestSuccess(t.response) },
                { t: Throwable ->
                    t.printStackTrace()
                    requestListener?.onRequestFailure(t)
                })

        compositeDisposable.add(disposable)
    }

    fun shouldStop() {
        api = null
        compositeDisposable.clear()
    }

    fun start(api: LannorenApi) {
        this.api = api
    }

    private data class ResponseWrapper<T>(var response: T? = null)
}
