/*
 * Picks the screen from the "mode" extra on a fresh start and puts it in R.id.container; a
 * recreated activity keeps the fragment it had. Each companion starter launches through the
 * calling fragment, so the result goes to that fragment's onActivityResult rather than to its host
 * activity's.
 */
package com.lannoren.appmakerstorenative

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import com.lannoren.appmakerstorenative.fragments.login.LoginEditProfile
import com.lannoren.appmakerstorenative.fragments.login.LoginFragment
import com.lannoren.appmakerstorenative.fragments.login.LoginProfileMenuFragment

/**
 * The user's screens: login, the profile menu, or profile editing. Login and editing answer
 * request code 10 with RESULT_OK; the profile menu (request code 11) answers 11 on logout.
 */
class ShowUserActivity : BaseAppActivity(), LoginFragment.LoginListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.host_themed)
        initToolbar()
        if (savedInstanceState == null) {
            // A missing or unknown mode falls back to login, since MODE_LOGIN is the default.
            val fragment: Fragment = when (intent.getIntExtra(EXTRA_MODE, MODE_LOGIN)) {
                MODE_PROFILE -> LoginProfileMenuFragment.newInstance()
                MODE_EDIT_PROFILE -> {
                    // The editor leaves with onBackPressed after saving, so the result is set
                    // before it opens.
                    setResult(Activity.RESULT_OK)
                    LoginEditProfile.newInstance()
                }
                else -> LoginFragment.newInstance(null, null)
            }
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
        }
    }

    override fun onLoginSuccess() {
        // The result is set before finish so that it is delivered with the finishing activity.
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object {
        private const val EXTRA_MODE = "mode"
        private const val MODE_LOGIN = 0
        private const val MODE_PROFILE = 1
        private const val MODE_EDIT_PROFILE = 2

        private fun start(fragment: Fragment, mode: Int, requestCode: Int) {
            // The fragment must be attached when a starter is called, because its activity
            // supplies the intent's context.
            val intent = Intent(fragment.activity, ShowUserActivity::class.java).putExtra(EXTRA_MODE, mode)
            fragment.startActivityForResult(intent, requestCode)
        }

        /**
         * Login and profile editing share request code 10, so the caller cannot tell them apart by
         * the code alone.
         */
        fun startWithLogin(fragment: Fragment) = start(fragment, MODE_LOGIN, 10)

        fun startShowProfile(fragment: Fragment) = start(fragment, MODE_PROFILE, 11)

        fun startWithEditProfile(fragment: Fragment) = start(fragment, MODE_EDIT_PROFILE, 10)
    }
}
