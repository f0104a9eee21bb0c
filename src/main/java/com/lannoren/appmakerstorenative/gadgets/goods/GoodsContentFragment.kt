/*
 * Shows one goods article, fetched through the base fragment's getContentGadgetItem. Its list
 * title goes to both the action bar and tvTitle, the large photo and the price appear only when
 * present, and the description is loaded into a CustomWebView. The layout is inflated in
 * onCreateView and filled in onActivityCreated.
 */
package com.lannoren.appmakerstorenative.gadgets.goods

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmGoodsItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.Glider
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.CustomWebView
import java.util.Locale

/**
 * One article of a goods gadget, the row the list opened (its id is the parent id): photo, name,
 * price (when set) and description.
 */
class GoodsContentFragment : BaseRealmGadgetFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.content_item, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // If no item is found, the inflated layout is left unfilled.
        val item = getContentGadgetItem(RealmGoodsItem::class.java) ?: return
        // Non-null here, since onCreateView returned the inflated layout.
        val view = view!!
        ActionBarUtils.setTitle(activity, item.listTitle)
        view.findViewById<TextView>(R.id.tvTitle).text = item.listTitle
        // The picture stays in its layout visibility unless a large photo URL exists.
        item.photo?.large?.let {
            val imageView = view.findViewById<ImageView>(R.id.ivPicture)
            imageView.visibility = View.VISIBLE
            Glider.show(activity, it, imageView)
        }
        // A price of 0 or less counts as unset and keeps tvSubtitle hidden. Otherwise it shows two
        // decimals in the device locale, e.g. 12.5 becomes "12.50", or "12,50" where a comma is
        // the decimal separator.
        if (item.price > 0) {
            val tvPrice = view.findViewById<TextView>(R.id.tvSubtitle)
            tvPrice.visibility = View.VISIBLE
            tvPrice.text = String.format(Locale.getDefault(), "%.2f", item.price)
        }
        view.findViewById<CustomWebView>(R.id.webViewDescription).loadData(item.description)
    }

    companion object {
        fun newInstance(): GoodsContentFragment {
            val fragment = GoodsContentFragment()
            // An empty Bundle is set so that arguments is not null.
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
