/*
 * Builds the profile menu as a RecyclerView backed by LoginProfileMenuAdapter, adding items
 * according to take_away gadget settings, app status and the stored user. The user realm opened in
 * onCreateView feeds a live RealmUser query set up in onViewCreated, whose change listener re-runs
 * the points item logic. Both are released in onDestroyView, so the listener is removed before the
 * realm closes. Taps come back through onClick as numeric ids and either swap the container
 * fragment or start the privacy screen. The options menu's logout sets result 11 and finishes the
 * activity.
 */
package com.lannoren.appmakerstorenative.fragments.login

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.adapters.LoginProfileMenuAdapter
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.fragments.MyDeliveryLocationsFragment
import com.lannoren.appmakerstorenative.fragments.privacy_policy.PrivacyPolicyFragment
import com.lannoren.appmakerstorenative.managers.RealmUtils
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.R

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults

class LoginProfileMenuFragment : BaseAppFragment(), LoginProfileMenuAdapter.OnItemClickListener {

    private var mUserRealm: Realm? = null
    private var mUserRealmResults: RealmResults<RealmUser>? = null

    private var mAdapter: LoginProfileMenuAdapter? = null

    /**
     * Checks every take_away gadget that has settings and returns true if any lists
     * "delivery_type" in its obligatory-fields order. A null obligatory-fields object or null
     * order makes the chain null, which the == true check turns into false.
     */
    private fun isDeliveryMenuVisible(): Boolean {
        return realm.where(RealmGadget::class.java)
                .equalTo("key", "take_away")
                .findAll()
                .mapNotNull { it.settings }
                .any {
                    it.settingsObligatoryFields
                            ?.order
                            ?.any { it.value == "delivery_type" } == true
                }
    }

    /**
     * Returns true only when some take_away gadget's settings have both pointsReward and
     * amountForPoints above zero. For example, a reward of 5 with an amount of 0 hides the points
     * item.
     */
    private fun isPointsMenuVisible(): Boolean {
        return realm.where(RealmGadget::class.java)
                .equalTo("key", "take_away")
                .findAll()
                .mapNotNull { it.settings }
                .any {
                    val pointsReward = it.pointsReward
                    val amountForPoints = it.amountForPoints
                    pointsReward > 0 && amountForPoints > 0
                }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This realm is closed in onDestroyView. initPointsMenuItem needs it to be non-null,
        // otherwise the !! on its results throws.
        mUserRealm = RealmUtils.getUserRealm()

        setHasOptionsMenu(true)

        val recyclerView = RecyclerView(activity)
        recyclerView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.itemAnimator = DefaultItemAnimator()
        val itemDecoration = DividerItemDecoration(activity, LinearLayoutManager.VERTICAL)
        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.isNestedScrollingEnabled = false

        mAdapter = LoginProfileMenuAdapter(activity)
        // The fragment receives item taps through its onClick override.
        mAdapter!!.setOnItemClickListener(this)

        recyclerView.adapter = mAdapter

        return recyclerView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Items are added in this order: points, then delivery when enabled, then the privacy
        // entries.
        initPointsMenuItem()

        if (isDeliveryMenuVisible()) {
            initDeliveryMenuItem()
        }

        initPrivacyItems()

    }

    private fun initPrivacyItems() {
        // 3 = privacy policy item
        val menuItemPrivacy = LoginProfileMenuAdapter.ProfileMenuItem(3,
                getString(R.string.privacy_policy))
        mAdapter?.addMenuItem(menuItemPrivacy)

        // The user agreement item is added only when privacyPolicyText is non-null and not blank.
        val userAgreement = RealmAppStatus.getInstance().privacyPolicyText
        if (!userAgreement.isNullOrBlank()) {
            // 4 = user agreement item
            val menuItemUserAgreement = LoginProfileMenuAdapter.ProfileMenuItem(4,
                    getString(R.string.user_agreement))
            mAdapter?.addMenuItem(menuItemUserAgreement)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        ActionBarUtils.setTitle(activity, getString(R.string.profile))
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // The inflater is force-unwrapped, so a null inflater throws here.
        inflater!!.inflate(R.menu.profile_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.menu_item_user_logout -> {
                // 11 = logout result code
                activity?.setResult(11)
                activity?.finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun openMenuItem(fragment: Fragment) {
        // The transaction replaces whatever is in R.id.container and is added to the back stack,
        // so Back returns to this menu.
        fragmentManager!!.beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit()
    }

    private fun initDeliveryMenuItem() {
        // Without a stored user no delivery item is added. The subtitle formats locationsCount
        // into the my_delivery_addresses plural text.
        val user: RealmUser? = RealmUser.getUser()
        if (user != null) {
            val locationsCount = user.locationsCount
            // 1 = delivery addresses item
            val menuItem = LoginProfileMenuAdapter.ProfileMenuItem(
                    1, getString(R.string.my_delivery_addresses)
            )
            menuItem.subtitle = getString(R.string.you_have_delivery_addresses, locationsCount)
            mAdapter!!.addMenuItem(menuItem)
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume through the fragment's spiceManager.
        LoginUpdateUserInfo.updateUserFromServer(spiceManager)
    }

    /**
     * Rebuilds the title from the first user's totalPoints, falling back to 0 when the results are
     * empty. For example, 12 points gives the my_points text followed by " (12)".
     */
    private fun updatePointsMenuItem(realmUsers: RealmResults<RealmUser>) {
        if (isPointsMenuVisible()) {
            val user = realmUsers.firstOrNull()
            val i = user?.totalPoints ?: 0

            val btnPointsTitle = getString(R.string.my_points) + " (" + i + ")"

            // 2 = points item
            mAdapter?.addMenuItem(LoginProfileMenuAdapter.ProfileMenuItem(
                    2, btnPointsTitle))

        }
    }

    private fun initPointsMenuItem() {
        // The query results are live, and the listener fires when RealmUser data in this realm
        // changes. The direct call that follows fills the item for the current state.
        mUserRealmResults = mUserRealm?.where(RealmUser::class.java)?.findAll()
        mUserRealmResults?.addChangeListener(object : RealmChangeListener<RealmResults<RealmUser>> {
            override fun onChange(it: RealmResults<RealmUser>) {
                updatePointsMenuItem(it)
            }
        })
        updatePointsMenuItem(mUserRealmResults!!)
    }


    override fun onClick(menuId: Int) {
        // 0 = profile, 1 = delivery, 2 = points, 3 = privacy policy, 4 = user agreement
        when (menuId) {
            0 -> openMenuItem(LoginShowProfile.newInstance())
            1 -> openMenuItem(MyDeliveryLocationsFragment.newInstance())
            2 -> {
                val fragment = LoginPointsListFragment.newInstance()
                openMenuItem(fragment)
            }
            // Ids 3 and 4 both start PrivacyPolicyFragment in an activity. They differ only in the
            // second argument: 1 for the privacy policy and 0 for the user agreement.
            3 -> PrivacyPolicyFragment.startInActivity(
                    activity!!, 1)
            4 -> PrivacyPolicyFragment.startInActivity(
                    activity!!, 0)
        }
    }

    override fun onDestroyView() {
        // Listeners are removed before the realm that owns these results is closed.
        mUserRealmResults?.removeAllChangeListeners()
        mUserRealm?.close()
        super.onDestroyView()
    }

    companion object {

        fun newInstance(): LoginProfileMenuFragment {
            // The arguments bundle is empty, since the fragment reads all its state from the
            // realms.
            val args = Bundle()
            val fragment = LoginProfileMenuFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
