/*
 * Abstract base for take-away fragments. In onCreate it copies the gadget settings into public
 * fields that subclasses read. It also hands out the host TakeAwayActivity's single-thread spice
 * manager. Once the activity is created, it hides that activity's category picker.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.os.Bundle
import android.view.View

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity

abstract class TakeAwayBaseFragment : BaseRealmGadgetFragment() {

    /**
     * These defaults stay in place when gadgetSettings is null at creation.
     */
    var currency = ""
    var showSubProducts = false
    var showCategoryPhoto = false
    var applyFFG = false
    var allowPurchaseWithZeroPrice = false
    var jumpToNextItemWhileScrolling = false
    var hideQty = false

    /**
     * Throws IllegalStateException whenever the host is not a TakeAwayActivity, including when the
     * fragment is detached and activity is null.
     */
    val mSingleThreadSpiceManager: AppSpiceManager
        get() {
            val parent = activity
            if (parent !is TakeAwayActivity) {
                throw IllegalStateException("If you call getSingleThreadSpiceManager(), parent activity should extend TakeAwayActivity")
            }
            return parent.singleThreadSpiceManager
        }

    val singleThreadSpiceManager: AppSpiceManager
        get() = mSingleThreadSpiceManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initGadgetSettings()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


        // Does nothing if the fragment is detached or the activity has no llCategoryPicker view.
        activity?.findViewById<View>(R.id.llCategoryPicker)?.visibility = View.GONE
    }


    private fun initGadgetSettings() {
        val gadgetSettings = gadgetSettings
        // The fields are read from settings only once, in onCreate. Later changes to the settings
        // are not picked up.
        gadgetSettings ?: return
        currency = gadgetSettings.currency.code
        showSubProducts = gadgetSettings.isShowSubproducts
        showCategoryPhoto = gadgetSettings.isShowPhotoOnCategoryDetailsPage
        applyFFG = gadgetSettings.isApplyFFG
        allowPurchaseWithZeroPrice = gadgetSettings.isAllowPurchaseWithZeroPrice
        jumpToNextItemWhileScrolling = gadgetSettings.isJumpToNextItemWhileScrolling
        hideQty = gadgetSettings.isHideQty
    }
}
