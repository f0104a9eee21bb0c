/*
 * Lists RealmGotowebItem links, searchable by title, and opens a link instead of showing a child
 * fragment. openLink parses the item's URL. For Play Store addresses that carry an id query
 * parameter, it asks the package manager for a launch intent for that package. If it gets none,
 * openDefaultIntent sends an ACTION_VIEW intent through IntentUtils. replaceOneItem uses the same
 * path and then finishes the host activity.
 */
package com.lannoren.appmakerstorenative.gadgets.gotoweb

import android.content.Intent
import android.net.Uri
import android.support.v4.app.Fragment
import android.text.TextUtils

import com.lannoren.appmakerstorenative.data.gadget_item.RealmGotowebItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment
import com.lannoren.appmakerstorenative.utils.IntentUtils

class GotowebMainFragment: BaseRealmGadgetListFragment<RealmGotowebItem>() {
    override fun getRealmClass(): Class<RealmGotowebItem> {
        return RealmGotowebItem::class.java
    }

    override fun getSearchableField(): String {
        return "title"
    }

    /**
     * No child fragment is built for any item; onItemClick below opens the link.
     */
    override fun getChildFragment(item: RealmGotowebItem): Fragment? {
        return null
    }

    override fun onItemClick(position: Int, item: RealmGotowebItem) {
        openLink(item)
    }

    private fun openLink(item: RealmGotowebItem) {
        val url = item.url
        val uri = Uri.parse(url)

        val host = uri.host
        val id = if (uri.isHierarchical) uri.getQueryParameter("id") else null
        var intent: Intent? = null
        // Play Store links launch the installed app directly when possible
        if (host?.contains("play.google.com") == true && !TextUtils.isEmpty(id)) {
            val activity = activity
            if (activity != null) {
                val pm = activity.packageManager
                intent = pm?.getLaunchIntentForPackage(id)
            }
        }

        // intent is still null in any of these cases: the host is not the Play Store, id is empty,
        // the fragment has no activity, or getLaunchIntentForPackage returns null because the
        // package is not installed. The URI is then opened with a plain view intent.
        if (intent == null) {
            openDefaultIntent(uri)
        } else {
            startActivity(intent)
        }
    }

    private fun openDefaultIntent(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        IntentUtils.startIntent(activity, intent)
    }

    /**
     * finish is called right after the launch request, so the host activity closes as the link's
     * target opens.
     */
    override fun replaceOneItem(item: RealmGotowebItem) {
        openLink(item)
        activity?.finish()
    }
}
