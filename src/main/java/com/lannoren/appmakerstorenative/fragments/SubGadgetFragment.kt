/*
 * Shows a horizontal row of sub-gadgets whose ids arrive as a long array in the fragment
 * arguments. The ids drive an asynchronous query on the local database. Its change listener either
 * removes the fragment, when nothing matches, or rebuilds the adapter in the order the ids were
 * given. Tapping an item tells the hosting activity to switch to that gadget. onDestroyView
 * detaches the listener so later updates cannot reach a view that no longer exists.
 */
package com.lannoren.appmakerstorenative.fragments

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.SubGadgetAdapter
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.RealmLong

import io.realm.RealmChangeListener
import io.realm.RealmResults

import java.util.ArrayList

class SubGadgetFragment : BaseAppFragment() {

    private var mGadgetResults: RealmResults<RealmGadget>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dynamic_subgadgets, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val subGadgetIds = arguments?.getLongArray(SUBGADGET_ARG)
        // A null array comes from newInstance being called without a list, and in that case the
        // fragment removes itself.
        if (subGadgetIds == null || subGadgetIds.isEmpty()) {
            removeThisFragment()
        } else {
            loadGadgets(subGadgetIds)
        }
    }

    private fun removeThisFragment() {
        if (isAdded) {
            // The state-loss commit lets removal run from the asynchronous listener even after the
            // activity has saved its state.
            fragmentManager!!
                    .beginTransaction()
                    .remove(this)
                    .commitAllowingStateLoss()
        }
    }

    private fun loadGadgets(subgadgetIds: LongArray) {
        // findAllAsync returns at once, and the rows are delivered later through the change
        // listener.
        mGadgetResults = realm.where(RealmGadget::class.java)
                .`in`("id", subgadgetIds.toTypedArray())
                .findAllAsync()
        mGadgetResults?.addChangeListener(object : RealmChangeListener<RealmResults<RealmGadget>> {
            override fun onChange(results: RealmResults<RealmGadget>) {
                if (results.isEmpty()) {
                    removeThisFragment()
                } else {
                    view!!.findViewById<RecyclerView>(R.id.rvGadgets).visibility = View.VISIBLE
                    // keep the order of the requested ids
                    val gadgets = ArrayList<RealmGadget>()
                    // For example, ids [5, 2, 9] with results holding 2 and 5 produce [5, 2], and
                    // the missing 9 is skipped.
                    for (id in subgadgetIds) {
                        val gadget = results.firstOrNull { it.id == id }
                        if (gadget != null) {
                            gadgets.add(gadget)
                        }
                    }
                    view!!.findViewById<RecyclerView>(R.id.rvGadgets).adapter = SubGadgetAdapter(this@SubGadgetFragment, gadgets, this@SubGadgetFragment::onSubGadgetClick)
                }
            }
        })
        // This is set synchronously, so the list already has a layout manager when the first async
        // result attaches an adapter.
        view!!.findViewById<RecyclerView>(R.id.rvGadgets).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
    }

    internal fun onSubGadgetClick(gadget: RealmGadget) {
        // The isValid check skips a gadget that has been deleted from the database since the list
        // was built.
        if (activity is OnGadgetFragmentInteractionListener && gadget.isValid) {
            (activity as OnGadgetFragmentInteractionListener).onNewGadgetSelected(gadget.key, gadget.id)
        }
    }

    override fun onDestroyView() {
        mGadgetResults?.removeAllChangeListeners()
        super.onDestroyView()
    }

    companion object {

        val SUBGADGET_ARG = "subgadget_arg"

        fun newInstance(subGadgetList: List<RealmLong>? = null): SubGadgetFragment {
            val args = Bundle()
            val ls = subGadgetList?.map { it.value }?.toLongArray()
            args.putLongArray(SUBGADGET_ARG, ls)
            val fragment = SubGadgetFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
