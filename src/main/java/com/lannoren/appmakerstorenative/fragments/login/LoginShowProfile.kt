/*
 * Shows the signed-in user's stored profile and unhides only the rows that have data. After the
 * layout inflates, onViewCreated wires the edit and change-password buttons. It then calls
 * setViews, which walks the end-user field keys from the app status and lets setNotEmptyView fill
 * the matching row for each key. Last, initCustomFields rebuilds the custom-field list. Both
 * methods fetch the user again with RealmUser.getUser(), and the standard rows are only ever
 * switched to VISIBLE here, never hidden.
 */
package com.lannoren.appmakerstorenative.fragments.login

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.network.RealmUserDeserializer
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.fragments.login.LoginSignUpFragment.Companion.REG_FIELD_ADDRESS
import com.lannoren.appmakerstorenative.fragments.login.LoginSignUpFragment.Companion.REG_FIELD_AVATAR
import com.lannoren.appmakerstorenative.fragments.login.LoginSignUpFragment.Companion.REG_FIELD_BIRTHDATE
import com.lannoren.appmakerstorenative.fragments.login.LoginSignUpFragment.Companion.REG_FIELD_CITY
import com.lannoren.appmakerstorenative.fragments.login.LoginSignUpFragment.Companion.REG_FIELD_CONTACT_EMAIL
import com.lannoren.appmakerstorenative.fragments.login.LoginSignUpFragment.Companion.REG_FIELD_COUNTRY
import com.lannoren.appmakerstorenative.fragments.login.LoginSignUpFragment.Companion.REG_FIELD_EMAIL
import com.lannoren.appmakerstorenative.fragments.login.LoginSignUpFragment.Companion.REG_FIELD_GENDER
import com.lannoren.appmakerstorenative.fragments.login.LoginSignUpFragment.Companion.REG_FIELD_LOGIN
import com.lannoren.appmakerstorenative.fragments.login.LoginSignUpFragment.Companion.REG_FIELD_NAME
import com.lannoren.appmakerstorenative.fragments.login.LoginSignUpFragment.Companion.REG_FIELD_PHONE
import com.lannoren.appmakerstorenative.fragments.login.LoginSignUpFragment.Companion.REG_FIELD_ZIP
import com.lannoren.appmakerstorenative.utils.Glider

import kotlinx.android.synthetic.main.fragment_login_show_profile.*

import java.util.Date

class LoginShowProfile : BaseAppFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login_show_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btnEditProfile.setOnClickListener {
            val fragment = LoginEditProfile.newInstance()
            // Replaces the fragment in R.id.container and records the step on the back stack under
            // LOGIN, so going back returns to this profile.
            fragmentManager!!.beginTransaction().replace(R.id.container, fragment).addToBackStack(LOGIN).commit()
        }

        btnChangePassword.setOnClickListener {
            // Opened with show and the LOGIN tag instead of a replace transaction, so this
            // fragment is not swapped out of the container.
            LoginChangePassword.newInstance().show(fragmentManager, LOGIN)
        }


        setViews()
        initCustomFields()
    }

    /**
     * Hides the whole section when there is no user or the user has no custom fields. Otherwise it
     * clears old rows first, so calling it again does not add duplicates.
     */
    private fun initCustomFields() {
        val realmUser = RealmUser.getUser()

        if (realmUser == null || (realmUser.customFields.isEmpty())) {
            llCustomFields!!.visibility = View.GONE
        } else {

            llCustomFields!!.visibility = View.VISIBLE
            llCustomFields!!.removeAllViews()
            for (customField in realmUser.customFields) {
                // Inflated with attachToRoot false because a row is attached below only when its
                // value is non-empty.
                val linearLayoutField = activity!!.layoutInflater.inflate(R.layout.fragment_login_show_profile_custom_field, llCustomFields, false) as LinearLayout
                val title: String? = customField.title

                if (title != null) {
                    var tvCustomFieldTitle: TextView = linearLayoutField.findViewById(R.id.text_view_custom_field_title)
                    // Adds a colon after the title, so "Size" becomes "Size:". A null title leaves
                    // the layout's default text.
                    tvCustomFieldTitle.text = "$title:"

                }
                val value: String? = customField.value
                if (value != null) {
                    var tvCustomField: TextView = linearLayoutField.findViewById(R.id.text_view_custom_field)
                    tvCustomField.text = value
                }


                // A field with title "Size" and value "" is inflated but never added, while a null
                // title with value "M" is added without a title set.
                if (!TextUtils.isEmpty(value))
                    llCustomFields!!.addView(linearLayoutField)

            }

        }


    }


    /**
     * Shows nothing unless both the user and the app status field list exist. Only keys listed in
     * the app status can unhide a row.
     */
    private fun setViews() {
        val user = RealmUser.getUser()

        val status = RealmAppStatus.getInstance()
        val fields = status.endUserFields
        if (user != null && fields != null) {
            for (endUserField in fields) {
                setNotEmptyView(user, endUserField.key)
            }
        }
    }

    private fun setNotEmptyView(user: RealmUser, fieldKey: String?) {

        // Has no else branch, so null or unknown keys are ignored. The name key fills both the
        // first-name and last-name rows.
        when (fieldKey) {
            REG_FIELD_EMAIL -> setNotEmptyText(llEmail, tvEmail, user.email)
            REG_FIELD_GENDER -> {
                // A null isFemale means the gender is unset, so the row is left as it is.
                if (user.isFemale != null) {
                    tvGender!!.setText(if (user.isFemale) R.string.female else R.string.male)
                    llGender.visibility = View.VISIBLE
                }
            }
            REG_FIELD_AVATAR -> {
                val avatar = user.avatar
                if (avatar != null) {
                    llShowProfileAvatar.visibility = View.VISIBLE
                    Glider.show(activity, avatar.original, ivShowProfileAvatar)
                }
            }
            REG_FIELD_NAME -> {
                setNotEmptyText(llFirstName, tvFirstName, user.firstName)
                setNotEmptyText(llLastName, tvLastName, user.lastName)
            }
            REG_FIELD_PHONE -> setNotEmptyText(llPhone, tvPhone, user.phone)
            REG_FIELD_CONTACT_EMAIL -> setNotEmptyText(llContactEmail, tvContactEmail, user.contactEmail)
            REG_FIELD_LOGIN -> setNotEmptyText(llLogin, tvLogin, user.login)
            REG_FIELD_BIRTHDATE -> {
                val birthdate = user.birth
                // A value of 0 counts as no birthdate. Otherwise the value is read as epoch
                // milliseconds and formatted with the deserializer's shared date format.
                if (birthdate != 0L) {
                    llBirthdate.visibility = View.VISIBLE
                    tvBirthdate.text = RealmUserDeserializer.DATE_FORMAT.format(Date(birthdate))
                }
            }
            REG_FIELD_ZIP -> setNotEmptyText(llZipCode, tvZipCode, user.zip)
            REG_FIELD_COUNTRY -> setNotEmptyText(llCountry, tvCountry, user.countryName)
            REG_FIELD_CITY -> setNotEmptyText(llCity, tvCity, user.city)
            REG_FIELD_ADDRESS -> setNotEmptyText(llAddress, tvAddress, user.address)
        }
    }

    /**
     * A null or empty text leaves the container untouched rather than hiding it. The safe calls
     * let missing views pass without error.
     */
    private fun setNotEmptyText(container: View?, textView: TextView?, text: String?) {
        if (!TextUtils.isEmpty(text)) {
            container?.visibility = View.VISIBLE
            textView?.text = text
        }
    }

    companion object {
        /**
         * Serves as both the back-stack name for the edit screen and the tag for the password
         * screen.
         */
        val LOGIN = "login"

        fun newInstance(): LoginShowProfile {
            return LoginShowProfile()
        }
    }


}
