// Stand-in for Anko 0.10 (org.jetbrains.anko, not served): the few helpers the app calls, written
// on plain Android APIs.
package org.jetbrains.anko

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.app.AlertDialog
import java.io.Serializable

interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName.take(23)
}

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun Context.indeterminateProgressDialog(message: CharSequence? = null, title: CharSequence? = null,
                                        init: (ProgressDialog.() -> Unit)? = null): ProgressDialog =
        ProgressDialog(this).apply {
            isIndeterminate = true
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
            message?.let { setMessage(it) }
            title?.let { setTitle(it) }
            init?.invoke(this)
            show()
        }

fun Context.selector(title: CharSequence? = null, items: List<CharSequence>,
                     onClick: (DialogInterface, Int) -> Unit) {
    // Builds a support AlertDialog, where Anko's selector uses the platform
    // android.app.AlertDialog.
    AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(items.toTypedArray()) { dialog, which -> onClick(dialog, which) }
            .show()
}

/**
 * Anko has more branches, for CharSequence, Float, arrays and others; here such values go in as
 * Serializable or throw.
 */
fun <T> Context.intentFor(clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent {
    val intent = Intent(this, clazz)
    for ((key, value) in params) {
        when (value) {
            null -> intent.putExtra(key, null as Serializable?)
            is String -> intent.putExtra(key, value)
            is Int -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            is Bundle -> intent.putExtra(key, value)
            is Parcelable -> intent.putExtra(key, value)
            is Serializable -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException("Intent extra $key has wrong type ${value.javaClass.name}")
        }
    }
    return intent
}
