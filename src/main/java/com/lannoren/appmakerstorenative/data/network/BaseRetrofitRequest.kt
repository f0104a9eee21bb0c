/*
 * Base for requests that AppSpiceManager runs after setting service; PRIORITY_HIGH is 0 and
 * PRIORITY_LOW is 100.
 */
package com.lannoren.appmakerstorenative.data.network

abstract class BaseRetrofitRequest<T> {
    open var priority: Int = PRIORITY_NORMAL

    var service: LannorenApi? = null

    @Throws(Exception::class)
    abstract fun loadDataFromNetwork(): T?

    companion object {
        const val PRIORITY_NORMAL = 50
        const val PRIORITY_LOW = 100
        const val PRIORITY_HIGH = 0
    }
}
