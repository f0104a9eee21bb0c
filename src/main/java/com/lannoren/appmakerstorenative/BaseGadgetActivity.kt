package com.lannoren.appmakerstorenative

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.view.View
import com.lannoren.appmakerstorenative.base.GadgetMvpView
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.RealmLong
import com.lannoren.appmakerstorenative.fragments.OnGadgetChildFragmentInteractionListener
import com.lannoren.appmakerstorenative.fragments.OnGadgetFragmentInteractionListener
import com.lannoren.appmakerstorenative.utils.Toaster
import io.realm.Realm

/**
 * Hosts the screens of one gadget: the fragment named in the intent goes into R.id.container,
 * children replace it there (with the sub-gadget strip in R.id.subgadgets), and sub-gadgets open
 * in their own activities.
 */
abstract class BaseGadgetActivity : BaseAppActivity(), OnGadgetFragmentInteractionListener,
        OnGadgetChildFragmentInteractionListener, GadgetMvpView {

    /**
     * The "gadget_id" of the intent's fragment arguments.
     */
    protected var mGadgetId: Long = 0
    /**
     * The "param_id" of the intent's fragment arguments.
     */
    private var mParentId: Long = 0
    private lateinit var mGadgetTransaction: GadgetTransactionImpl
    private val mSpiceManager = AppSpiceManager()
    private var mRealm: Realm? = null

    override val gadgetId: Long
        get() = mGadgetId

    override val parentId: Long
        get() = mParentId

    /**
     * Opened on first use and closed in onDestroy.
     */
    override val realmInstance: Realm
        get() = mRealm ?: Realm.getDefaultInstance().also { mRealm = it }

    override val spiceManager: AppSpiceManager
        get() = mSpiceManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = intent.getBundleExtra(EXTRA_BUNDLE)
        // With no bundle, or no such key, both ids are 0.
        mGadgetId = bundle?.getLong("gadget_id") ?: 0
        mParentId = bundle?.getLong("param_id") ?: 0
        mGadgetTransaction = GadgetTransactionImpl(this)
        // Runs inside super.onCreate of subclasses, so ids and requests are ready before their own
        // setup.
        mSpiceManager.start(AMSApplication[this].apiComponent.api)
    }

    /**
     * Called after initToolbar: titles the screen with the gadget's name until its fragment sets
     * its own title.
     */
    fun initBaseUI() {
        // Needs mGadgetId, so only after onCreate. With no stored gadget the title stays as it is.
        val gadget = realmInstance.where(RealmGadget::class.java).equalTo("id", mGadgetId).findFirst()
        if (gadget != null) {
            supportActionBar?.title = gadget.title
        }
    }

    /**
     * Puts the fragment named in the intent, with the intent's bundle as its arguments, into
     * R.id.container. Called only on a fresh start; a recreated activity gets its fragments back
     * from the fragment manager.
     */
    fun loadBundleFragment() {
        // Without a fragment name the container stays empty.
        val fragmentName = intent.getStringExtra(EXTRA_FRAGMENT) ?: return
        // The same bundle carries the ids read in onCreate and the fragment's arguments.
        val fragment = Fragment.instantiate(this, fragmentName, intent.getBundleExtra(EXTRA_BUNDLE))
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    override fun onNewGadgetSelected(key: String?, gadgetId: Long) {
        mGadgetTransaction.onNewGadgetSelected(key, gadgetId)
    }

    override fun onGadgetChildSelected(fragment: Fragment, addToBackStack: Boolean, subGadgetIds: List<RealmLong>?) {
        mGadgetTransaction.onGadgetChildSelected(fragment, addToBackStack, subGadgetIds)
    }

    override fun startProgress() {
        findViewById<View>(android.R.id.progress)?.visibility = View.VISIBLE
    }

    /**
     * The activity has no "no data" view, so isEmptyData is not used.
     */
    override fun stopProgress(isEmptyData: Boolean) {
        findViewById<View>(android.R.id.progress)?.visibility = View.GONE
    }

    override fun showError(@StringRes error: Int) {
        Toaster.showError(this, getString(error))
    }

    override fun showError(error: String) {
        Toaster.showError(this, error)
    }

    override fun onDestroy() {
        // Requests stop before the Realm closes, and both come before super.onDestroy.
        mSpiceManager.shouldStop()
        mRealm?.close()
        mRealm = null
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_FRAGMENT = "fragment_name"
        private const val EXTRA_BUNDLE = "fragment_bundle"

        /**
         * clazz picks the host, with or without an action bar. A null fragmentName gives an empty
         * container.
         */
        fun getStartIntent(context: Context, fragmentName: String?, bundle: Bundle?, clazz: Class<out BaseGadgetActivity>): Intent {
            return Intent(context, clazz)
                    .putExtra(EXTRA_FRAGMENT, fragmentName)
                    .putExtra(EXTRA_BUNDLE, bundle)
        }
    }
}
