/*
 * Click handler for one contact entry. It normalizes the stored value for its contact type, then
 * passes the result to IntentUtils.openLink with the captured activity.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.app.Activity
import android.view.View

import com.lannoren.appmakerstorenative.gadgets.about_us.ContactsValueNormalizer
import com.lannoren.appmakerstorenative.utils.IntentUtils

class ContactClickListener(private val mActivity: Activity, private val mValue: String, private val mType: String) : View.OnClickListener {

    override fun onClick(v: View) {
        var value = mValue
        // If valueOf or normalize throws IllegalArgumentException, value keeps the raw mValue and
        // that is opened instead.
        try {
            val validatorValue = ContactsValueNormalizer.valueOf(mType)
            value = validatorValue.normalize(mValue)
        } catch (ignored: IllegalArgumentException) {
        }

        IntentUtils.openLink(mActivity, value)
    }
}
