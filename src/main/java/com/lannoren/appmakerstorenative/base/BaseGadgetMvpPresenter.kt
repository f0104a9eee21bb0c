/*
 * Gives gadget presenters the attached view's gadget and parent ids, falling back to 0 when no
 * view is attached, and queries the view's Realm on each access for the RealmGadget with that id
 * and its settings.
 */
package com.lannoren.appmakerstorenative.base

import com.lannoren.appmakerstorenative.data.realm.GadgetSettings
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import io.realm.Realm

abstract class BaseGadgetMvpPresenter<V : GadgetMvpView> : BaseMvpPresenter<V>() {

    val gadgetId: Long
        get() = view?.gadgetId ?: 0

    val parentId: Long
        get() = view?.parentId ?: 0

    /**
     * A parent id of 0, including the no-view fallback, counts as root level.
     */
    val isRootLevel: Boolean
        get() = parentId == 0L

    /**
     * Runs f with the Realm as receiver, or returns null without running it when the Realm is
     * null.
     */
    fun <R> Realm?.execute(f: Realm.() -> R): R? {
        if (this != null) {
            return f()
        }
        return null
    }

    val realmGadget: RealmGadget?
        get() {
            view?.realmInstance
                ?.where(RealmGadget::class.java)
                ?.equalTo("id", gadgetId)
                ?.findFirst()?.let { return it }
            return null
        }

    val gadgetSettings: GadgetSettings?
        get() = realmGadget?.settings
}
