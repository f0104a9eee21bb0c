/*
 * Base fragment for gadget screens backed by Realm. onCreate reads the gadget id and the parent id
 * from the fragment arguments, and every later lookup filters the fragment's Realm instance by
 * those two ids. realmGadget, gadgetSettings and gadgetItem run a fresh query on each read instead
 * of caching. Sub-gadget lists go into the R.id.subgadgets container, and child screens are passed
 * to the hosting activity when it implements OnGadgetChildFragmentInteractionListener. Both ids
 * stay 0 until onCreate runs, so earlier queries match id 0.
 */
package com.lannoren.appmakerstorenative.gadgets

import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import com.lannoren.appmakerstorenative.BaseAppActivity
import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.base.GadgetMvpView
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.RealmGadgetItem
import com.lannoren.appmakerstorenative.data.realm.RealmLong
import com.lannoren.appmakerstorenative.fragments.OnGadgetChildFragmentInteractionListener
import com.lannoren.appmakerstorenative.fragments.SubGadgetFragment
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import io.realm.Realm
import io.realm.RealmObject

abstract class BaseRealmGadgetFragment : BaseAppFragment(), GadgetMvpView {
    private var mGadgetId: Long = 0
    private var mParentId: Long = 0

    /**
     * Finds the first RealmGadget whose id equals mGadgetId and returns null when none matches;
     * each read queries again.
     */
    protected val realmGadget: RealmGadget?
        get() {
            val realm = realm
            val query = realm.where(RealmGadget::class.java)
            return query.equalTo("id", mGadgetId).findFirst()
        }

    protected val gadgetSettings: GadgetSettings?
        get() {
            val realmGadget = realmGadget
            return realmGadget?.settings
        }

    protected val gadgetItem: RealmGadgetItem?
        get() = getGadgetItem(mGadgetId, mParentId)

    /**
     * True only when the fragment is attached and its host is a BaseAppActivity that reports it is
     * popping the back stack; a detached fragment or any other host gives false.
     */
    val isPoppingBackStack: Boolean
        get() {
            if (isAdded) {
                if (activity is BaseAppActivity) {
                    if ((activity as BaseAppActivity).isPoppingBackStack) {
                        return true
                    }
                }
            }
            return false
        }

    /**
     * A parent id of 0 marks the top level.
     */
    val isRootLevel: Boolean
        get() = mParentId == 0L

    override val gadgetId: Long
        get() = mGadgetId

    override var parentId: Long
        get() = mParentId
        protected set(parentId) {
            this.mParentId = parentId
        }

    override val realmInstance: Realm
        get() = realm

    override val spiceManager: AppSpiceManager
        get() = super.getSpiceManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        mGadgetId = GadgetParamBundle.getGadgetId(arguments)
        mParentId = GadgetParamBundle.getParentId(arguments)
    }

    private inline fun <reified T : RealmObject> getContentGadgetItem() = getContentGadgetItem(T::class.java)

    /**
     * Filters rows of clazz by gadgetId and by id equal to mParentId, so the parent id also serves
     * as the content row's own id; returns the first match or null.
     */
    protected fun <T : RealmObject> getContentGadgetItem(clazz: Class<T>): T? {
        val results = realm
                .where(clazz)
                .equalTo("gadgetId", mGadgetId)
                .equalTo("id", mParentId)
                .findFirst()
        return results
    }

    /**
     * Returns an unmanaged copy that no longer tracks Realm, or null when the row is missing; the
     * isValid check keeps a deleted object from reaching copyFromRealm.
     */
    private inline fun <reified T : RealmObject> getContentGadgetItemCopy():T? {
        val realmItem = getContentGadgetItem<T>()

        return realmItem?.let { it ->
            if (it.isValid) realm.copyFromRealm(it) as T else null
        }
    }

    /**
     * The mGadgetId parameter shadows the field, so callers must pass the gadget id themselves.
     */
    protected fun getGadgetItem(mGadgetId: Long, itemId: Long): RealmGadgetItem? {
        return realm
                .where(RealmGadgetItem::class.java)
                .equalTo("gadgetId", mGadgetId)
                .equalTo("id", itemId)
                .findFirst()
    }

    fun setDefaultTitle() {
        val realmGadget = realmGadget
        if (realmGadget != null) {
            ActionBarUtils.setTitle(activity, realmGadget.title)
        }
    }

    /**
     * getString and activity need an attached fragment; when it is detached the error is silently
     * dropped.
     */
    override fun showError(@StringRes error: Int) {
        if (isAdded) {
            Toaster.showError(activity, getString(error))
        }
    }

    override fun showError(error: String) {
        if (isAdded) {
            Toaster.showError(activity, error)
        }
    }

    open fun initRootSubgadgets() {
        val realmGadget = realmGadget
        if (realmGadget != null) {
            initSubgadgets(realmGadget.subGadgetIds)
        }
    }

    /**
     * Replaces whatever is in R.id.subgadgets. commitAllowingStateLoss lets this run after state
     * has been saved, but the change can then be lost on restore; fragmentManager!! throws if the
     * fragment is not attached.
     */
    fun initSubgadgets(subGadgets: List<RealmLong>?) {
        val subGadgetsFragment = SubGadgetFragment.newInstance(subGadgets)
        fragmentManager!!.beginTransaction().replace(R.id.subgadgets, subGadgetsFragment).commitAllowingStateLoss()
    }

    /**
     * Does nothing when fragment is null or when the host does not implement the listener.
     */
    fun openChildFragment(fragment: Fragment?, addToBackStack: Boolean, subGadgetIds: List<RealmLong>? = null) {
        if (activity is OnGadgetChildFragmentInteractionListener && fragment != null) {
            (activity as OnGadgetChildFragmentInteractionListener)
                .onGadgetChildSelected(fragment, addToBackStack, subGadgetIds)
        }
    }
}
