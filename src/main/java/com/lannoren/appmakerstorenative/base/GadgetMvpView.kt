package com.lannoren.appmakerstorenative.base

import android.support.annotation.StringRes
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import io.realm.Realm

/**
 * What a gadget screen offers its presenter: the gadget it shows, its Realm, its request manager,
 * progress and errors.
 */
interface GadgetMvpView {

    val gadgetId: Long

    /**
     * 0 at the top level of the gadget.
     */
    val parentId: Long

    /**
     * Nullable, so presenters must cope with a screen that has no Realm.
     */
    val realmInstance: Realm?

    val spiceManager: AppSpiceManager

    fun startProgress()

    /**
     * isEmptyData tells the screen that nothing was loaded, so it can show its empty state.
     */
    fun stopProgress(isEmptyData: Boolean)

    /**
     * Takes a string resource id; the other overload takes ready text.
     */
    fun showError(@StringRes error: Int)

    fun showError(error: String)
}
