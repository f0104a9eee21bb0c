package com.lannoren.appmakerstorenative

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.AppContentRequest
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.fragments.AppLockedFragment
import com.lannoren.appmakerstorenative.fragments.GadgetListFragment
import com.lannoren.appmakerstorenative.fragments.SubscriptionFragment
import com.lannoren.appmakerstorenative.fragments.login.LoginFragment
import com.lannoren.appmakerstorenative.utils.Toaster

/**
 * The launcher: loads the app's status and content, then shows the locked screen, the login
 * (for a protected app and no signed-in user) or the gadget list. The subscription check runs
 * alongside, in its own headless fragment.
 */
class MainActivity : BaseAppActivity(), LoginFragment.LoginListener {

    private val mSpiceManager = AppSpiceManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.host_main)
        initToolbar()
        mSpiceManager.start(AMSApplication[this].apiComponent.api)

        // Looked up by tag so a recreated activity keeps one subscription fragment instead of
        // adding another.
        if (supportFragmentManager.findFragmentByTag(SubscriptionFragment.TAG) == null) {
            supportFragmentManager.beginTransaction()
                    .add(SubscriptionFragment(), SubscriptionFragment.TAG)
                    .commit()
        }
        // A recreated activity gets its screen back from the fragment manager.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            // The spinner is shown only when the first screen still has to be chosen.
            findViewById<View>(android.R.id.progress).visibility = View.VISIBLE
            loadContent(true)
        }
    }

    /**
     * When the load fails, the first screen is chosen from what is stored from the last run.
     */
    private fun loadContent(showFirstScreen: Boolean) {
        mSpiceManager.execute(AppContentRequest(this), object : RequestListener<RealmAppContent> {
            override fun onRequestSuccess(t: RealmAppContent?) {
                // Only the first load chooses a screen; the reload after login leaves the current
                // one in place.
                if (showFirstScreen) showFirstScreen()
            }

            override fun onRequestFailure(throwable: Throwable) {
                Toaster.showError(this@MainActivity, R.string.failed_to_download_data)
                // A failed load still shows a screen, chosen from the stored status.
                if (showFirstScreen) showFirstScreen()
            }
        })
    }

    private fun showFirstScreen() {
        // The response can arrive after the activity started finishing; no screen is put in then.
        if (isFinishing) return
        findViewById<View>(android.R.id.progress).visibility = View.GONE
        // The palette may have come with the content.
        initToolbar()
        val status = RealmAppStatus.getInstance()
        // Checked in order: a locked app shows the locked screen even to a signed-in user.
        val fragment = when {
            status.isLocked -> AppLockedFragment.newInstance()
            // The login screen gets the gadget list's class name as the screen to open after
            // signing in.
            status.isProtection && !UserToken.isAuthorized() ->
                LoginFragment.newInstance(GadgetListFragment::class.java.canonicalName, null)
            else -> GadgetListFragment.newInstance()
        }
        // The response can arrive after onSaveInstanceState, where a plain commit would throw
        // IllegalStateException.
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss()
    }

    /**
     * The login screen has already put the gadget list in place; the content is reloaded for the
     * signed-in user.
     */
    override fun onLoginSuccess() {
        loadContent(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Purchases are started from the activity, so their results reach the billing only
        // through here.
        supportFragmentManager.findFragmentByTag(SubscriptionFragment.TAG)?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Stopping drops pending callbacks, so none reaches this activity after it is destroyed.
        mSpiceManager.shouldStop()
        super.onDestroy()
    }
}
