/*
 * String helpers for turning keys between underscore and camel case.
 */
package com.lannoren.appmakerstorenative.utils

object WordUtils {

    /**
     * E.g. news_feed becomes NewsFeed.
     */
    fun capitalizeGadgetKey(input: String): String {
        return input
                .split("_")
                .joinToString("", transform = { it.capitalize() })
    }

    fun capitalize(input: String) = input.capitalize()

    /**
     * E.g. fooBar becomes foo_Bar, then foo_bar after lowercasing.
     */
    fun camelToUnderscore(str: String) = str.replace(Regex("([a-z])([A-Z])+"), "$1_$2").toLowerCase()
}
