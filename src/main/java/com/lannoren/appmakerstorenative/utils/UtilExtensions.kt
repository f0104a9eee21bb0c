/*
 * Extension that fills a possibly null TextView with text, or hides it with GONE when the text is
 * null or blank; a null view is left untouched.
 */
package com.lannoren.appmakerstorenative.utils

import android.view.View
import android.widget.TextView

fun TextView?.setTextOrHide(fillText: String?) {
    if (this != null) {
        if (fillText == null || fillText.isBlank()) {
            visibility = View.GONE
        } else {
            text = fillText
            visibility = View.VISIBLE
        }
    }
}
