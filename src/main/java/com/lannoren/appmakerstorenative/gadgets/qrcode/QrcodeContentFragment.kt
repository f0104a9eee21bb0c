/*
 * Shows one QR code item. The layout is inflated empty, and once the activity exists the item is
 * looked up through the base class. Its title goes to both the action bar and the title view, its
 * large image is shown if one exists, and its description is loaded as HTML into the web view.
 */
package com.lannoren.appmakerstorenative.gadgets.qrcode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmQrcodeItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.Glider
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.CustomWebView

/**
 * One entry of a QR code gadget, the row the list opened (its id is the parent id): the code's
 * image, its name and description.
 */
class QrcodeContentFragment : BaseRealmGadgetFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.content_item, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With no matching item the fragment returns early and the inflated layout stays blank.
        val item = getContentGadgetItem(RealmQrcodeItem::class.java) ?: return
        val view = view!!
        ActionBarUtils.setTitle(activity, item.listTitle)
        view.findViewById<TextView>(R.id.tvTitle).text = item.listTitle
        // The picture view is made visible only when a large image URL exists; otherwise it keeps
        // its layout default.
        item.qrImage?.large?.let {
            val imageView = view.findViewById<ImageView>(R.id.ivPicture)
            imageView.visibility = View.VISIBLE
            Glider.show(activity, it, imageView)
        }
        view.findViewById<CustomWebView>(R.id.webViewDescription).loadData(item.description)
    }

    companion object {
        fun newInstance(): QrcodeContentFragment {
            val fragment = QrcodeContentFragment()
            // The arguments start as an empty bundle rather than null.
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
