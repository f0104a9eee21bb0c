/*
 * Reports whether the build's application ID equals one fixed ID.
 */
package com.lannoren.appmakerstorenative.utils

import com.lannoren.appmakerstorenative.BuildConfig

class CustomAppVerifier {
    companion object {
        fun isWeGou() = BuildConfig.APPLICATION_ID == "com.example.customer.app"
    }
}
