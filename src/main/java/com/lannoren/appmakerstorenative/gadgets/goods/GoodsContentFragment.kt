package com.lannoren.appmakerstorenative.gadgets.goods

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmGoodsItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.view.ActionBarUtils

/**
 * One article of a goods gadget, the row the list opened (its id is the parent id).
 */
class GoodsContentFragment : BaseRealmGadgetFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.content_item, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val item = getContentGadgetItem(RealmGoodsItem::class.java) ?: return
        ActionBarUtils.setTitle(activity, item.listTitle)
        view!!.findViewById<TextView>(R.id.tvTitle).text = item.listTitle
    }

    companion object {
        fun newInstance(): GoodsContentFragment {
            val fragment = GoodsContentFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
