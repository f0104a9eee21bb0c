/*
 * Shows a non-cancelable notice that using the app means agreeing to the privacy policy, unless
 * the app status reports protection or acceptance is already stored in Prefs. The in-memory
 * isVerified flag makes later calls in the same process return null at once. Tapping OK sets that
 * flag and persists the acceptance under POLICY_ACCEPTED.
 */
package com.lannoren.appmakerstorenative.utils

import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.View
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.fragments.privacy_policy.PrivacyPolicyFragment
import com.lannoren.appmakerstorenative.gcm.Prefs

object PrivacyPolicyVerifier {

    const val POLICY_ACCEPTED = "PrivacyPolicyVerifier.POLICY_ACCEPTED"
    private var isVerified = false

    /**
     * Returns the dialog it just showed, or null when no dialog was needed.
     */
    fun verify(context: Context): AlertDialog? {
        var dialog: AlertDialog? = null
        if (!isVerified) {
            val status = RealmAppStatus.getInstance()
            if (status.isProtection || isAccepted(context)) {
                isVerified = true
            } else {
                dialog = AlertDialog.Builder(context)
                        .setMessage(R.string.by_using_app_you_agree_policy)
                        .setNeutralButton(R.string.privacy_policy, null) // listener is attached after show() so the dialog stays open
                        .setPositiveButton(android.R.string.ok) { dialogInterface, i ->
                            isVerified = true
                            markAsVerified(context)
                        }
                        .setCancelable(false)
                        .show()

                // getButton works only after show(), so the neutral listener is set here; it opens
                // the policy screen and leaves the dialog up.
                var button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                button.setOnClickListener(
                        object : View.OnClickListener {
                            override fun onClick(view: View) {
                                PrivacyPolicyFragment.startInActivity(context, 1)
                            }
                        })
            }
        }
        return dialog
    }

    /**
     * Defaults to false when the key was never written.
     */
    fun isAccepted(context: Context): Boolean {
        val preferences = Prefs.get(context)
        return preferences.getBoolean(POLICY_ACCEPTED, false)
    }

    fun markAsVerified(context: Context) {
        val preferences = Prefs.get(context)
        preferences.edit().putBoolean(POLICY_ACCEPTED, true).apply()
    }
}
