/*
 * Turns a gadget selection into a started screen or into an in-place fragment swap. Top-level
 * selections go through getStartIntent, which maps the gadget key to a fragment class name, packs
 * the ids into a Bundle and picks one of three host activities for that class. Child selections
 * instead replace two panes of the current activity in a single fragment transaction. Both paths
 * report a fragment that cannot be created with an error toast rather than a crash.
 */
package com.lannoren.appmakerstorenative

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.util.Log

import com.lannoren.appmakerstorenative.data.realm.RealmLong
import com.lannoren.appmakerstorenative.fragments.OnGadgetChildFragmentInteractionListener
import com.lannoren.appmakerstorenative.fragments.OnGadgetFragmentInteractionListener
import com.lannoren.appmakerstorenative.fragments.SubGadgetFragment
import com.lannoren.appmakerstorenative.gadgets.GadgetLoader
import com.lannoren.appmakerstorenative.gadgets.GadgetParentFragment
import com.lannoren.appmakerstorenative.gadgets.poi.PoiDetailFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import com.lannoren.appmakerstorenative.utils.Toaster

import org.jetbrains.anko.AnkoLogger

class GadgetTransactionImpl(private val activity: FragmentActivity)
    : OnGadgetFragmentInteractionListener,
        OnGadgetChildFragmentInteractionListener,
        AnkoLogger {

    /**
     * A top-level selection never targets an item, so it opens with item id 0 and isItem false.
     */
    override fun onNewGadgetSelected(key: String?, gadgetId: Long) {
        openGadget(key, gadgetId, 0, false)
    }

    /**
     * getStartIntent returns null for a null key or a fragment that cannot be created, and in that
     * case nothing is started.
     */
    fun openGadget(key: String?, gadgetId: Long, itemId: Long, isItem: Boolean) {
        val intent = getStartIntent(activity, key, gadgetId, itemId, isItem)
        if (intent != null) {
            activity.startActivity(intent)
        }
    }

    /**
     * The main content and the sub-gadget strip are replaced in the same transaction, so both
     * change together and one back press restores both.
     */
    override fun onGadgetChildSelected(fragment: Fragment,
                                       addToBackStack: Boolean,
                                       subGadgetIds: List<RealmLong>?) {
        try {
            val fragmentManager = activity.supportFragmentManager
            val ft = fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.ams_slide_from_right, R.anim.ams_fade_out, R.anim.ams_fade_in, R.anim.ams_slide_to_right)
                    .replace(R.id.container, fragment)
                    .replace(R.id.subgadgets, SubGadgetFragment.newInstance(subGadgetIds))

            if (addToBackStack) {
                // The fragment's class name becomes the back stack entry name.
                ft.addToBackStack(fragment.javaClass.name)
            }
            ft.commit()
        } catch (e: Fragment.InstantiationException) {
            Toaster.showError(activity, "This gadget is not implemented yet")
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            Log.e("GadgetTransactionImpl", "Fragment already lost state")
        }
    }

    companion object {
        /**
         * The fragment is instantiated only to check whether it is a GadgetParentFragment, and the
         * returned intent carries just the class name and the Bundle.
         */
        fun getStartIntent(context: Context, key: String?, gadgetId: Long, itemId: Long = 0, isItem: Boolean = false): Intent? {
            var intent: Intent? = null
            if (key != null) {
                try {
                    var fragmentClass: String
                    val bundle = Bundle()
                    // The target fragment receives the ids under the keys "gadget_id" and
                    // "param_id".
                    bundle.putLong("gadget_id", gadgetId)
                    bundle.putLong("param_id", itemId)

                    fragmentClass = GadgetLoader.getFragmentNameByKey(key)
                    val fragment = Fragment.instantiate(context, fragmentClass)
                    // Items of a parent gadget are shown by its child fragment
                    if (itemId > 0 && fragment is GadgetParentFragment) {
                        val contentClass = (fragment as GadgetParentFragment).getChildFragmentClass(isItem)
                        fragmentClass = contentClass.name
                    }
                    // This check runs after the child-class swap, so a parent gadget whose child
                    // class is PoiDetailFragment also gets the activity without an action bar. For
                    // example, itemId 5 with a parent fragment would route here if its child class
                    // were PoiDetailFragment.
                    if (fragmentClass == PoiDetailFragment::class.java.name) {
                        intent = GadgetActivityNoActionBar.getStartIntent(context, fragmentClass, bundle)
                    } else if (key == "take_away") {
                        intent = TakeAwayActivity.getStartIntent(context, fragmentClass, bundle)
                    } else {
                        intent = GadgetActivity.getStartIntent(context, fragmentClass, bundle)
                    }
                } catch (e: Fragment.InstantiationException) {
                    // Toaster only gets an Activity, so a plain Context gets just the stack trace.
                    if (context is Activity) {
                        Toaster.showError(context, "This gadget is not implemented yet")
                    }
                    e.printStackTrace()
                }
            }
            return intent
        }
    }
}
