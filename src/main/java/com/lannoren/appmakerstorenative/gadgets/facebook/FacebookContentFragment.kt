/*
 * Shows a Facebook page's feed for a stored gadget item. When the activity is ready, it reads the
 * page URL and wires a button that opens it. It then takes the URL's last segment as the page name
 * and, if the device is online, fetches that page's name and posts through RestFB. Each post
 * becomes a FacebookItem, and FacebookContentFragmentAdapter shows the list in the RecyclerView.
 * startProgress is called before the request, and both listener callbacks end it with
 * stopProgress.
 */
package com.lannoren.appmakerstorenative.gadgets.facebook

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFacebookItem
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.CheckInternetConnection
import com.lannoren.appmakerstorenative.utils.IntentUtils
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.ThemedButton
import com.restfb.DefaultFacebookClient
import com.restfb.Parameter
import com.restfb.types.Post
import com.restfb.types.User
import java.util.StringTokenizer

class FacebookContentFragment : BaseRealmGadgetFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_facebook_content, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without a stored Facebook item the fragment stops here, leaving only the inflated layout
        // with no title, button listener or request.
        val realmFacebookItem = getContentGadgetItem(RealmFacebookItem::class.java) ?: return
        ActionBarUtils.setTitle(activity, realmFacebookItem.title)


        val url = realmFacebookItem.url

        view!!.findViewById<ThemedButton>(R.id.btnGo).setOnClickListener { IntentUtils.openLink(activity, url) }

        // The page name is the last path segment of the URL
        var userName: String? = null
        val tok = StringTokenizer(url.trim(), "/")
        while (tok.hasMoreElements()) {
            userName = tok.nextToken()
        }

        // When offline, no request is made and the progress indicator is never started.
        if (CheckInternetConnection.isConnected(activity)) {
            fetchFacebookItems(userName)
        }

    }

    private fun fetchFacebookItems(fbUserName: String?) {
        startProgress()
        // The token is read here, before the request object is built, so loadDataFromNetwork does
        // not need the fragment's resources.
        val faceBookToken = getString(R.string.facebook_access_token)
        getSpiceManager().execute(object : BaseRetrofitRequest<FacebookItem.FacebookItemsList>() {
            override fun loadDataFromNetwork(): FacebookItem.FacebookItemsList? {
                val facebookClient = DefaultFacebookClient(faceBookToken)
                // A system property named by GRAPH_URL, when set, replaces the client's default
                // Graph endpoint.
                System.getProperty(GRAPH_URL)?.let { facebookClient.setFacebookGraphEndpointUrl(it) }

                // Only the page's name is requested; it becomes the title of any post that has no
                // name of its own.
                val user = facebookClient.fetchObject<User>(
                        fbUserName,
                        User::class.java,
                        Parameter.with("fields", "name")
                )

                val connection = facebookClient.fetchConnection(
                        "$fbUserName/feed",
                        Post::class.java,
                        Parameter.with("fields", "name,link,description,full_picture,updated_time,message,object_id")
                )

                val facebookItemsList = FacebookItem.FacebookItemsList()

                connection.data?.let {
                    for (post in it) {
                        var urlImage: String? = null
                        var urlTitle: String? = null
                        var urlDate: String? = null
                        val description: String

                        urlImage = post.fullPicture
                        val date = post.updatedTime
                        // The first action's link becomes the link on the row's date; posts
                        // without actions get no date link.
                        if (post.actions.size > 0) {
                            val action = post.actions[0]
                            urlDate = action.link
                        }

                        var title: String? = post.name
                        if (title == null) {
                            title = user.name
                        }
                        // Unnamed posts get a photo URL built from the page name and objectId only
                        // when they have a picture, and their text is the message. Named posts
                        // link to their own link and use the message, falling back to the
                        // description when the message is empty.
                        if (post.name == null) {
                            if (urlImage != null) {
                                urlTitle = "https://www.facebook.com/" + fbUserName + "/photos/" + post.objectId
                            }
                            description = post.message
                        } else {
                            urlTitle = post.link
                            description = if (!TextUtils.isEmpty(post.message)) post.message else post.description
                        }


                        facebookItemsList.add(FacebookItem(urlImage, title, urlTitle, description, date, urlDate))
                    }
                }

                return facebookItemsList
            }
        }, object : RequestListener<FacebookItem.FacebookItemsList> {
            // Any failure, including an unknown page name, shows the incorrect-address text in the
            // empty view; the view may already be gone, hence the safe calls.
            override fun onRequestFailure(throwable: Throwable) {
                view?.findViewById<TextView>(android.R.id.empty)?.setText(R.string.incorrect_address_of_the_page)
                stopProgress(true)
            }

            override fun onRequestSuccess(facebookItemsList: FacebookItem.FacebookItemsList?) {
                // Whether the result is empty is passed to stopProgress. The adapter is set only
                // while the fragment is still added, because initAdapter dereferences view and
                // activity with !!.
                stopProgress(ListUtils.isEmpty(facebookItemsList))
                if (facebookItemsList != null && isAdded) {
                    initAdapter(facebookItemsList)
                }
            }
        })
    }

    private fun initAdapter(facebookItemsList: FacebookItem.FacebookItemsList) {
        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity)
        val adapter = FacebookContentFragmentAdapter(activity!!, facebookItemsList)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }


    companion object {
        /** Setting (system property) for the Graph API server; by default RestFB's own. */
        const val GRAPH_URL = "ams.facebook_graph_url"

        /**
         * The arguments bundle stays empty; the item to show comes from getContentGadgetItem
         * instead.
         */
        fun newInstance(): FacebookContentFragment {
            val args = Bundle()
            val fragment = FacebookContentFragment()
            fragment.arguments = args
            return fragment
        }
    }


}
