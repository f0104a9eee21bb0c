// Stand-in for Anko 0.10's support-v4 commons (org.jetbrains.anko.support.v4, not served):
// starting activities and services from a support Fragment.
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.support.v4.app.Fragment
import org.jetbrains.anko.intentFor

inline fun <reified T : Activity> Fragment.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
        startActivityForResult(requireActivity().intentFor(T::class.java, params), requestCode)

inline fun <reified T : Service> Fragment.startService(vararg params: Pair<String, Any?>): ComponentName? =
        requireActivity().startService(requireActivity().intentFor(T::class.java, params))

inline fun <reified T : Service> Fragment.stopService(): Boolean =
        requireActivity().stopService(Intent(requireActivity(), T::class.java))
