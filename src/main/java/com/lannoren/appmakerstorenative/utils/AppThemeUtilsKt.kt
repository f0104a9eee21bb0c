/*
 * Holds top-level helpers that apply the AppThemeUtils palettes to drawables, search icons and
 * text; JvmName puts them in class AppThemeUtilsKt for Java callers. The Context extensions choose
 * the main palette only when the receiver is a MainActivity, the same test
 * getRoundedButtonDrawable uses.
 */
@file:JvmName("AppThemeUtilsKt")

package com.lannoren.appmakerstorenative.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.SearchView
import android.widget.ImageView
import android.widget.TextView
import com.lannoren.appmakerstorenative.MainActivity
import com.lannoren.appmakerstorenative.R

/**
 * Returns null when context is null. The resource must resolve to a drawable, since !! throws
 * otherwise. mutate() is called before tinting so the tint doesn't reach other drawables loaded
 * from the same resource.
 */
fun getCompatTintedDrawable(context: Context?, @DrawableRes drawableRes: Int, isMain: Boolean = false): Drawable? {
    return context?.let {
        val drawable = ContextCompat.getDrawable(it, drawableRes)?.mutate()!!
        DrawableCompat.wrap(drawable)!!.apply {
            DrawableCompat.setTint(this, AppThemeUtils.getContrastToWhiteColor(isMain))
        }
    }
}

/**
 * If no view with id search_button is found, nothing changes; a light theme gets the dark icon and
 * a dark theme the light one.
 */
fun SearchView.setThemedIcon(isMain: Boolean) {
    AppContentSettings.getInstance().apply {
        val isLightTheme = if (isMain) isMainLight else isLight
        val searchIcon = findViewById<ImageView>(R.id.search_button)
        searchIcon?.setImageResource(if (isLightTheme) R.drawable.ic_search_dark else R.drawable.ic_search_light)
    }
}

fun TextView.setThemedTextColor(isMain: Boolean) {
    setTextColor(AppThemeUtils.getContrastToWhiteColor(isMain))
}

/**
 * The shadow is the opposite of the text color, with radius 2 and offset (1, 1), so the text stays
 * readable on either background.
 */
fun TextView.setInverseTextColorWithShadow(isLight: Boolean) {
    val textColor = if (isLight) Color.BLACK else Color.WHITE
    val shadowColor = if (isLight) Color.WHITE else Color.BLACK
    setTextColor(textColor)
    setShadowLayer(2f, 1f, 1f, shadowColor)
}

/**
 * Colors for themed button and another icons
 */
fun Context.getThemedPrimaryColor() = if (this is MainActivity) AppContentSettings.getInstance().mainBackgroundColor else AppContentSettings.getInstance().backgroundColor

fun Context.getThemedSecondaryColor() = if (this is MainActivity) AppContentSettings.getInstance().secondaryMainBackgroundColor else AppContentSettings.getInstance().secondaryBackgroundColor

fun Context.getThemedTertiaryColor() = if (this is MainActivity) AppContentSettings.getInstance().tertiaryMainBackgroundColor else AppContentSettings.getInstance().tertiaryBackgroundColor

/**
 * Passes true, selecting the main palette, only when the receiver is a MainActivity.
 */
fun Context.getContrastToWhiteColor() = AppThemeUtils.getContrastToWhiteColor(this is MainActivity)
