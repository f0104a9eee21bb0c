/*
 * Shows the app's main screen: a themed list of top-level gadgets read from Realm, with a header
 * (logo, photo, rotating banners, loading badge) and a footer (powered-by link, optional Facebook
 * Like). onCreateView picks the layout for the mobile theme and builds the header and footer. It
 * then starts async Realm queries whose change listeners refresh the list and header as data
 * arrives. Each onResume starts GadgetUpdateService. When the service reports success and stamp or
 * POI items exist, the fragment asks for location permission and adds the geofence retain
 * fragments. Login state drives the profile and privacy menu items, and logout clears user data in
 * both Realm databases.
 */
package com.lannoren.appmakerstorenative.fragments

import android.Manifest
import android.app.Activity
import android.app.SearchManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.GadgetTransactionImpl
import com.lannoren.appmakerstorenative.GadgetUpdateService
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.SearchActivity
import com.lannoren.appmakerstorenative.ShowUserActivity
import com.lannoren.appmakerstorenative.adapters.gadget_list.GadgetListAdapterHongKong
import com.lannoren.appmakerstorenative.adapters.gadget_list.GadgetListAdapterLondon
import com.lannoren.appmakerstorenative.adapters.gadget_list.GadgetListAdapterMonteCarlo
import com.lannoren.appmakerstorenative.adapters.gadget_list.GadgetListAdapterNewYork
import com.lannoren.appmakerstorenative.adapters.gadget_list.GadgetListAdapterSydney
import com.lannoren.appmakerstorenative.adapters.gadget_list.GadgetListBaseAdapter
import com.lannoren.appmakerstorenative.adapters.gadget_list.OnGadgetItemClickListener
import com.lannoren.appmakerstorenative.data.entity.AppCredentials
import com.lannoren.appmakerstorenative.data.gadget_item.RealmAdmobItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPoiItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.EndUserExistsRequest
import com.lannoren.appmakerstorenative.data.realm.Banner
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings
import com.lannoren.appmakerstorenative.data.realm.Photo
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.realm.RealmCart
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.RealmIssuance
import com.lannoren.appmakerstorenative.data.realm.RealmStampHistory
import com.lannoren.appmakerstorenative.data.user_realm.BookingFields
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.fragments.login.LoginFragment
import com.lannoren.appmakerstorenative.fragments.login.PhoneConfirmFragment
import com.lannoren.appmakerstorenative.fragments.privacy_policy.PrivacyPolicyFragment
import com.lannoren.appmakerstorenative.gadgets.poi.PoiGeofencesRetainFragment
import com.lannoren.appmakerstorenative.gadgets.stamp.StampGeofencesRetainFragment
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation
import com.lannoren.appmakerstorenative.managers.BannerSwitcher
import com.lannoren.appmakerstorenative.managers.FacebookManager
import com.lannoren.appmakerstorenative.managers.RealmContentManager
import com.lannoren.appmakerstorenative.managers.RealmUtils
import com.lannoren.appmakerstorenative.utils.AppContentSettings
import com.lannoren.appmakerstorenative.utils.AppThemeUtils
import com.lannoren.appmakerstorenative.utils.CustomAppVerifier
import com.lannoren.appmakerstorenative.utils.IntentUtils
import com.lannoren.appmakerstorenative.utils.LocationSettingsApiResolver
import com.lannoren.appmakerstorenative.utils.PermissionUtils
import com.lannoren.appmakerstorenative.utils.PrivacyPolicyVerifier
import com.lannoren.appmakerstorenative.utils.setInverseTextColorWithShadow
import com.lannoren.appmakerstorenative.utils.setThemedIcon
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.BookingPopupView
import com.bumptech.glide.Glide
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.share.widget.LikeView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import io.realm.RealmChangeListener
import io.realm.RealmResults

import java.util.Random

/**
 * Serves as the gadget adapter's click listener, the change listener for the gadget query, and the
 * banner switcher's click listener, so all three callbacks run here.
 */
class GadgetListFragment : BaseAppFragment(), OnGadgetItemClickListener,
        RealmChangeListener<RealmResults<RealmGadget>>,
        BannerSwitcher.BannerClickListener {

    /**
     * Made in onCreate from the host activity; every navigation to a gadget, from a list click or
     * a banner, goes through it.
     */
    private var mGadgetTransactionImpl: GadgetTransactionImpl? = null
    private var rvGadgets: RecyclerView? = null
    /**
     * Set in onCreateView before initAppContentUpdates registers the listener that uses it, so
     * that listener never sees it uninitialised.
     */
    private lateinit var mImageLoader: ImageLoader
    /**
     * Null until the first setListData call for a view, and reset to null in onDestroyView so a
     * new view gets a new adapter.
     */
    private var mGadgetsAdapter: GadgetListBaseAdapter<*>? = null
    /**
     * Read once per view in onCreateView; it chooses both the layout and, in setListData, the
     * adapter and layout manager.
     */
    private var mMobileTheme: String? = null
    private var mAppContentResults: RealmResults<RealmAppContent>? = null
    private var mGadgetResults: RealmResults<RealmGadget>? = null
    /**
     * For theme3 these views come from the fragment layout itself; for other themes they are
     * inflated separately and handed to the adapter.
     */
    private var headerView: View? = null
    private var llLoading: View? = null
    private var footerView: View? = null
    private var bookingPopup: BookingPopupView? = null
    private var mCallbackManager: CallbackManager? = null
    private var ivLogo: ImageView? = null
    private var ivPhoto: ImageView? = null
    private var mPrivacyPolicyDialog: AlertDialog? = null
    private var mBannerSwitcher: BannerSwitcher? = null
    private var mProfileMenuItem: MenuItem? = null
    private var mPrivacyMenuItem: MenuItem? = null
    /**
     * Makes sure the location-settings check runs at most once for this fragment instance, however
     * many times the update service reports success.
     */
    private var mLocationRequested: Boolean = false
    /**
     * Makes sure the runtime permission dialog is shown at most once, so a denial does not trigger
     * an endless request loop through onRequestPermissionsResult.
     */
    private var mPermissionRequested: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The activity must already be attached here; the `!!` throws if onCreate ever runs
        // without one.
        mGadgetTransactionImpl = GadgetTransactionImpl(activity!!)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View
        ActionBarUtils.show(activity, true)
        val appContentSettings = AppContentSettings.getInstance()
        mMobileTheme = appContentSettings.mobileTheme
        // Only "theme3" uses the horizontal layout, which already contains the header and footer
        // containers.
        if (mMobileTheme == "theme3") {
            rootView = inflater.inflate(R.layout.fragment_gadget_list_new_york, container, false)
            rootView.findViewById<View>(R.id.horizont_layout).setBackgroundColor(appContentSettings.mainBackgroundColor)
            headerView = rootView.findViewById(R.id.headerContainer)
            footerView = rootView.findViewById(R.id.footerContainer)
        } else {
            rootView = inflater.inflate(R.layout.fragment_gadget_list, container, false)
            rootView.findViewById<View>(R.id.rvGadgets).setBackgroundColor(appContentSettings.mainBackgroundColor)
            headerView = inflater.inflate(R.layout.fragment_gadget_list_header, container, false)
            footerView = inflater.inflate(R.layout.fragment_gadget_list_footer, container, false)
        }

        rvGadgets = rootView.findViewById(R.id.rvGadgets)

        // The loader keeps per-view URL memory, so it is recreated with each view to match that
        // view's new ImageViews.
        mImageLoader = ImageLoader(this)
        ivLogo = headerView!!.findViewById(R.id.logo)
        ivPhoto = headerView!!.findViewById(R.id.photo)
        val ivFreeBanner = headerView!!.findViewById<ImageView>(R.id.free_banner)
        mBannerSwitcher = BannerSwitcher(activity, ivFreeBanner)
        mBannerSwitcher!!.setBannerClickListener(this)

        bookingPopup = rootView.findViewById(R.id.bookingPopup)

        val layout = rootView.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
        bookingPopup!!.init(layout, true)

        // Order matters: initLoadingDialog must run before loadGadgets, because setListData
        // dereferences llLoading. bookingPopup and the header views must exist before the later
        // init calls use them.
        checkWhetherUserExists()
        initLoadingDialog()
        adjustPoweredByAms()
        adjustFacebookLike()
        adjustAdmob()
        loadGadgets()
        initBookingPopup()
        initAppContentUpdates()

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A dialog shown on a finishing activity would leak its window, so it is skipped. The
        // returned dialog is kept so onDestroyView can dismiss it.
        if (activity != null && !activity!!.isFinishing) {
            mPrivacyPolicyDialog = PrivacyPolicyVerifier.verify(activity!!)
        }
    }

    private fun initAppContentUpdates() {
        // findAllAsync returns at once with empty results. The listener fires when the query first
        // loads and again after every change to RealmAppContent.
        mAppContentResults = realm.where(RealmAppContent::class.java).findAllAsync()
        mAppContentResults?.addChangeListener(RealmChangeListener<RealmResults<RealmAppContent>> {
            // The listener ignores the result set itself and reads the current values from the
            // AppContentSettings singleton each time.
            val appContentSettings = AppContentSettings.getInstance()
            bookingPopup!!.setBackgroundColor(appContentSettings.mainBackgroundColor)
            // The third argument picks the logo transformation for the logo and a plain load for
            // the photo.
            mImageLoader.glideLoad(appContentSettings.logo, ivLogo, true)
            mImageLoader.glideLoad(appContentSettings.photo, ivPhoto, false)
            mBannerSwitcher!!.initBanners(appContentSettings.banners)
        })
    }

    private fun initLoadingDialog() {
        val appContentSettings = AppContentSettings.getInstance()
        llLoading = headerView!!.findViewById(R.id.llLoading)
        // Text goes black on a light main color and white otherwise, so the loading label stays
        // readable on the rounded background.
        AppThemeUtils.setMainRoundedDrawable(activity!!, llLoading!!)
        val tvLoadingLabel = headerView!!.findViewById<TextView>(R.id.tvLoadingLabel)
        tvLoadingLabel.setTextColor(if (appContentSettings.isMainLight) Color.BLACK else Color.WHITE)
    }

    private fun adjustAdmob() {
        val realmAdmobSettings = realm.where(RealmAdmobItem::class.java).findFirst()
        if (realmAdmobSettings != null) {
            // If either ID is empty, no ad is requested. When there is no settings row at all, the
            // outer null check skips the whole block.
            if (TextUtils.isEmpty(realmAdmobSettings.mainAdUnitId) || TextUtils.isEmpty(realmAdmobSettings.appId)) {
                return
            }
            // Both IDs are trimmed, so stray whitespace in the stored settings still gives valid
            // IDs.
            MobileAds.initialize(activity!!.applicationContext, realmAdmobSettings.appId.trim())
            val interstitialAd = InterstitialAd(activity)
            interstitialAd.adUnitId = realmAdmobSettings.mainAdUnitId.trim()
            val adRequest = AdRequest.Builder().build()
            interstitialAd.loadAd(adRequest)
            // The interstitial is shown as soon as it loads, so it appears over this screen with
            // no user action.
            interstitialAd.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    interstitialAd.show()
                }
            }
        }
    }

    private fun adjustFacebookLike() {
        // Only a count is needed: if at least one gadget has key "fblike", the Like button is set
        // up.
        val facebookLikeCount = realm.where(RealmGadget::class.java)
                .equalTo("key", "fblike")
                .count()
        if (facebookLikeCount != 0L) {
            val credentials = AppCredentials.getInstance()
            if (credentials != null) {
                // Falls back to the domain-level Facebook app ID when the app's own ID is empty.
                // If both are empty, the SDK is not initialised and the Like stub stays hidden.
                var facebookAppId = credentials.facebookAppId
                if (TextUtils.isEmpty(facebookAppId)) {
                    facebookAppId = credentials.domainFbAppId
                }
                if (!TextUtils.isEmpty(facebookAppId)) {
                    FacebookSdk.setApplicationId(facebookAppId)
                    FacebookSdk.sdkInitialize(activity!!.applicationContext, object : FacebookSdk.InitializeCallback {
                        override fun onInitialized() {
                            // SDK initialisation finishes asynchronously, so the fragment may
                            // already be detached. isAdded guards the resources and footer access
                            // below.
                            if (isAdded) {
                                // Created only once the SDK is ready. onActivityResult forwards
                                // results to it only when it is non-null.
                                mCallbackManager = CallbackManager.Factory.create()
                                val stub = footerView!!.findViewById<View>(R.id.stubFbLike)
                                stub.visibility = View.VISIBLE
                                val likeView = footerView!!.findViewById<LikeView>(R.id.likeView)
                                // Binding the LikeView to this fragment sends its activity results
                                // back through this fragment's onActivityResult.
                                likeView.setFragment(this@GadgetListFragment)
                                val padding = resources.getDimension(R.dimen.facebook_like_button_padding).toInt()
                                likeView.setPadding(padding, padding, padding, padding)
                                val link = "http://apps.whitelabel.example/sites/app/APP_ID"
                                likeView.setObjectIdAndType(link, LikeView.ObjectType.DEFAULT)
                            }
                        }
                    })
                }
            }
        }
    }

    private fun adjustPoweredByAms() {
        val isPoweredByAms = RealmAppStatus.getInstance().isPoweredByAms
        // Only when the app status flag is set does the footer show the powered-by block, which
        // otherwise stays in its layout's default visibility.
        if (isPoweredByAms) {
            val tvPoweredBy = footerView!!.findViewById<TextView>(R.id.tvPoweredBy)
            val tvPoweredByAms = footerView!!.findViewById<TextView>(R.id.tvPoweredByLannoren)
            val ivPoweredByLogo = footerView!!.findViewById<ImageView>(R.id.ivPoweredByLogo)
            // Text color is chosen from whether the main background is light, so the label
            // contrasts with it.
            tvPoweredBy.setInverseTextColorWithShadow(AppContentSettings.getInstance().isMainLight)
            tvPoweredByAms.setInverseTextColorWithShadow(AppContentSettings.getInstance().isMainLight)

            val apiUri = Uri.parse("http://apps.whitelabel.example")
            // isAmsDomain decides whether the label keeps its layout text or shows the API host,
            // and whether a custom powered-by logo may replace it.
            val isAmsDomain = "http://apps.whitelabel.example".contains("storebuilder.example")
            if (!isAmsDomain) {
                tvPoweredByAms.text = " " + apiUri.host
            }
            val llContainerPoweredByAms = footerView!!.findViewById<LinearLayout>(R.id.llContainerPoweredByAms)
            llContainerPoweredByAms.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    IntentUtils.openLink(activity, "http://apps.whitelabel.example")
                }
            })

            val poweredByUrl = RealmAppStatus.getInstance().poweredByUrl
            // A custom logo is used only for a non-AMS domain with a non-empty URL; the image then
            // replaces the text label.
            if (!isAmsDomain && !TextUtils.isEmpty(poweredByUrl)) {
                Glide.with(this).load(poweredByUrl).into(ivPoweredByLogo)
                tvPoweredByAms.visibility = View.GONE
                ivPoweredByLogo.visibility = View.VISIBLE
            }
            llContainerPoweredByAms.visibility = View.VISIBLE
        }
    }

    private fun initSearchView() {
        val appStatusSettings = RealmAppStatus.getInstance()
        // If search is not available, the action bar keeps its normal title and no custom view is
        // set.
        if (appStatusSettings.isSearchInAppAvailable) {
            val searchView = SearchView(activity)
            val actionBar = supportActivity.supportActionBar
            // The SearchView becomes the action bar's custom view; logout later turns custom
            // display off, which hides it again.
            actionBar!!.customView = searchView
            actionBar.setDisplayShowCustomEnabled(true)

            searchView.gravity = Gravity.LEFT
            val searchManager = activity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager
            // Searchable info for SearchActivity makes submitted queries launch that activity.
            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(ComponentName(activity,
                            SearchActivity::class.java)))
            searchView.visibility = View.VISIBLE
            // search_src_text is the SearchView's inner EditText; it is restyled directly because
            // SearchView exposes no setter for these colors.
            val searchText = searchView.findViewById<EditText>(R.id.search_src_text)
            searchText.setTextColor(Color.BLACK)
            searchText.setHintTextColor(Color.GRAY)
            searchText.background = ContextCompat.getDrawable(
                    activity!!, R.drawable.background_searchview
            )
            searchView.setBackgroundColor(Color.TRANSPARENT)
            searchView.setThemedIcon(true)
        }
    }

    override fun onResume() {
        super.onResume()
        // Only shows the profile item when logged in; hiding it happens in logout, not here.
        checkUserMenuStatus()
        updateGadgets()
    }

    private fun updateGadgets() {
        // A Handler made with no arguments binds to the current thread's Looper. onResume runs on
        // the main thread, so the result callback also runs there.
        val updateResultReceiver = UpdateServiceResultReceiver(
                Handler(),
                resultUnit = { processUpdateResults() }
        )
        // Starts on every resume, so the gadget data is refreshed each time the screen comes back.
        GadgetUpdateService.start(activity!!, updateResultReceiver)
    }

    private fun loadGadgets() {
        // Only top-level gadgets (isSub false) that are finished are listed, sorted by position.
        mGadgetResults = realm.where(RealmGadget::class.java)
                .equalTo("isSub", false)
                .equalTo("isFinished", true)
                .sort("position")
                .findAllAsync()

        // The async results are still empty here, so this call builds the adapter and shows the
        // loading badge. The change listener fills the list once the query completes.
        setListData(mGadgetResults!!)
        mGadgetResults!!.addChangeListener(this)
    }

    private fun initBookingPopup() {
        // Synchronous query; when several settings have bannerIsOnMain set, one is chosen at
        // random. For example, with 3 matches nextInt(3) returns 0, 1 or 2.
        val bannerSettingsList = realm.where(GadgetSettings::class.java)
                .equalTo("bannerIsOnMain", true)
                .findAll()

        if (!bannerSettingsList.isEmpty()) {
            val random = Random()
            val randomBannerPosition = random.nextInt(bannerSettingsList.size)
            bookingPopup!!.setFromSettings(bannerSettingsList[randomBannerPosition])
        }
    }

    /**
     * Realm calls this after the async query first loads and after each later change to matching
     * gadgets.
     */
    override fun onChange(gadgets: RealmResults<RealmGadget>) {
        setListData(gadgets)
    }

    private fun setListData(gadgets: List<RealmGadget>) {
        // The loading badge shows while the list is empty, which covers the gap before the async
        // query delivers.
        llLoading!!.visibility=if (gadgets.isEmpty())View.VISIBLE else View.GONE
        // The adapter is built once per view, on the first call. Later calls only notify it, because the
        // adapter holds the same live RealmResults that Realm updates in place.
        if (mGadgetsAdapter != null) {
            mGadgetsAdapter!!.notifyDataSetChanged()
        } else {
            rvGadgets!!.itemAnimator = DefaultItemAnimator()
            rvGadgets!!.isNestedScrollingEnabled = false
            when (mMobileTheme) {
                "theme1" -> {
                    rvGadgets!!.layoutManager = LinearLayoutManager(activity)
                    mGadgetsAdapter = GadgetListAdapterSydney(activity)
                }
                "theme2" -> {
                    mGadgetsAdapter = GadgetListAdapterMonteCarlo(activity)
                    val gridLayoutManager = GridLayoutManager(activity, 2)
                    // In the two-column grid, the first and last adapter positions take both
                    // columns. For example, with 6 items, positions 0 and 5 span 2 and positions
                    // 1–4 span 1.
                    gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            // The adapter is read when a span is asked for, not captured at build
                            // time, so the current item count is used.
                            val adapter = mGadgetsAdapter
                            val count = adapter!!.itemCount
                            return if (position == 0 || position == count - 1)
                                2
                            else
                                1
                        }
                    }
                    rvGadgets!!.layoutManager = gridLayoutManager
                }
                "theme3" -> {
                    rvGadgets!!.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                    mGadgetsAdapter = GadgetListAdapterNewYork(activity)
                }
                "hong_kong" -> {
                    rvGadgets!!.layoutManager = LinearLayoutManager(activity)
                    mGadgetsAdapter = GadgetListAdapterHongKong(activity)
                }
                else -> {
                    rvGadgets!!.layoutManager = LinearLayoutManager(activity)
                    mGadgetsAdapter = GadgetListAdapterLondon(activity)
                }
            }

            mGadgetsAdapter!!.setOnGadgetItemClickListener(this)

            // theme3's header and footer are already in the fragment layout, so only other themes
            // pass them to the adapter.
            if (mMobileTheme != "theme3") {
                mGadgetsAdapter!!.headerView = headerView
                mGadgetsAdapter!!.footerView = footerView
            }

            rvGadgets!!.adapter = mGadgetsAdapter

            // Data is set after the adapter is attached; since the list is the live RealmResults,
            // later changes need only notifyDataSetChanged.
            mGadgetsAdapter!!.data = gadgets
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_gadget_list, menu)
        // Held so setUserMenuVisible can switch them later; they stay null until the menu is
        // created, and calls before that do nothing.
        mProfileMenuItem = menu?.findItem(R.id.menu_item_profile)
        mPrivacyMenuItem = menu?.findItem(R.id.menu_item_info)
        checkUserMenuStatus()
        // Each time the options menu is built, a new SearchView replaces the action bar's custom
        // view.
        initSearchView()
    }

    private fun checkUserMenuStatus() {
        if (UserToken.isAuthorized()) {
            setUserMenuVisible(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.menu_item_info ->
                PrivacyPolicyFragment.showStartDialog(activity!!)
            R.id.menu_item_profile ->
                viewProfile()
            R.id.menu_item_share ->
                share()
        }
        // Returns true for every item, handled or not, so the selection is always reported as
        // consumed.
        return true
    }

    private fun viewProfile() {
        if (!UserToken.isAuthorized()) {
            // A logged-out user is sent to login first; a logged-in user goes straight to the
            // profile.
            ShowUserActivity.startWithLogin(this)
        } else {
            ShowUserActivity.startShowProfile(this)
        }
    }

    private fun share() {
        var shareText = SHARE_TEXT
        val sharingText = RealmAppStatus.getInstance()?.sharingText
        // A non-empty custom sharing text replaces the default, with a trailing space added. For
        // example, "Try this" becomes "Try this " + SHARE_ADDRESS + package name.
        if (!TextUtils.isEmpty(sharingText)) {
            shareText = "$sharingText "
        }
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"
        share.putExtra(Intent.EXTRA_TEXT, shareText + SHARE_ADDRESS + activity!!.packageName)
        startActivity(Intent.createChooser(share, getString(R.string.share_title)))
    }

    private fun checkWhetherUserExists() {
        // Runs only for a logged-in user. A null result opens phone confirmation, false logs out,
        // and true changes nothing.
        if (UserToken.isAuthorized()) {
            spiceManager.execute(EndUserExistsRequest(),
                    object : RequestListener<Boolean?> {
                        override fun onRequestSuccess(result: Boolean?) {
                            if (result == null) {
                                // Started for a result, so a cancelled confirmation reaches
                                // onActivityResult and triggers logout.
                                PhoneConfirmFragment.startInActivityForResult(this@GadgetListFragment)
                            } else if (!result) {
                                logout()
                            }
                        }

                        override fun onRequestFailure(spiceException: Throwable) {

                        }
                    })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // request/result combinations that require logging the user out
        if (requestCode == PhoneConfirmFragment.REQUEST_CODE && resultCode == Activity.RESULT_CANCELED
                || requestCode == 11 && resultCode == 11) {
            logout()
        }
        if (mCallbackManager != null) {
            mCallbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Re-checks after the dialog closes. If granted, the geofence setup runs; if denied,
        // mPermissionRequested stops a second request.
        checkPermissions()
    }

    private fun logout() {
        val actionBar = supportActivity.supportActionBar
        // Turning off custom display hides the search view that initSearchView placed in the
        // action bar.
        actionBar?.setDisplayShowCustomEnabled(false)
        UserToken.setStaticToken(null)
        SessionToken.clearStaticToken()
        RealmCart.clear()
        FacebookManager.logout(activity!!.applicationContext)
        // Issuances and stamp history are always deleted from the main Realm; gadgets are deleted
        // too unless CustomAppVerifier.isWeGou() is true.
        realm.executeTransaction {
            it.delete(RealmIssuance::class.java)
            it.delete(RealmStampHistory::class.java)
            if (!CustomAppVerifier.isWeGou()) {
                RealmContentManager.deleteAllGadgets(it)
            }
        }
        // User data lives in a separate Realm. The instance opened here is closed once its
        // transaction ends.
        val userRealm = RealmUtils.getUserRealm()
        userRealm.executeTransaction {
            it.delete(UserToken::class.java)
            it.delete(BookingFields::class.java)
            val realmUser = it.where(RealmUser::class.java).findFirst()
            // Safe call: when no user row exists, nothing more is deleted.
            realmUser?.deleteCascade()
        }
        userRealm.close()
        RealmUser.clear()

        val isProtectAppByLogin = RealmAppStatus.getInstance()?.isProtection
        // With login protection on, the update service stops and this screen is replaced by the
        // login fragment. That fragment gets this class's canonical name as its first argument.
        if (isProtectAppByLogin == true) {
            GadgetUpdateService.stop(activity!!)
            val fragment = LoginFragment.newInstance(GadgetListFragment::class.java.canonicalName, null)
            fragmentManager!!.beginTransaction().replace(R.id.container, fragment).commit()
        } else {
            // Without protection the user stays on this screen: gadgets are refreshed and the menu
            // switches back to the logged-out items.
            updateGadgets()
            setUserMenuVisible(false)
        }
    }

    private fun setUserMenuVisible(visible: Boolean) {
        // The profile and privacy items are always shown in opposite states.
        mProfileMenuItem?.isVisible = visible
        mPrivacyMenuItem?.isVisible = !visible
    }

    override fun onGadgetClicked(gadget: RealmGadget?) {
        gadget?.apply {
            // A listed RealmGadget can be deleted, for example by logout, while still on screen.
            // Reading fields of an invalid Realm object throws, so the click is dropped.
            if (!isValid) return

            mGadgetTransactionImpl?.onNewGadgetSelected(key, id)
        }
    }

    override fun onBannerClick(banner: Banner) {
        // A banner with no type is treated as a URL banner; an empty URL does nothing.
        if (banner.type == null || "url" == banner.type) {
            val url = banner.url
            if (!TextUtils.isEmpty(url)) {
                IntentUtils.openLink(activity, url)
            }
        } else if (banner.gadgetId > 0 && !TextUtils.isEmpty(banner.gadgetKey)) {
            // A positive itemId opens that item directly, with the last argument true only for
            // type "item". For example, type "item" with itemId 7 calls openGadget(key, id, 7,
            // true).
            if (banner.itemId > 0) {
                mGadgetTransactionImpl?.openGadget(
                        banner.gadgetKey,
                        banner.gadgetId,
                        banner.itemId,
                        "item" == banner.type
                )
            } else
                mGadgetTransactionImpl?.onNewGadgetSelected(banner.gadgetKey, banner.gadgetId)
        }
    }

    private fun processUpdateResults() {
        // The service result can arrive after the fragment is detached, so nothing runs unless it
        // is still added.
        if (isAdded) {
            val isStampsGadgetsExist = realm.where(RealmStampItem::class.java)
                    .count() > 0
            val isPoiGadgetsExist = realm.where(RealmPoiItem::class.java)
                    .count() > 0

            // Location permission is needed only when stamp or POI items exist; otherwise no
            // permission is requested.
            if (isStampsGadgetsExist || isPoiGadgetsExist) {
                checkPermissions()
            }
        }
    }

    private fun checkPermissions() {
        // Both fine and coarse location must be granted before geofencing starts.
        if (PermissionUtils.hasPermission(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION) &&
                PermissionUtils.hasPermission(activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
            initGeofenceComponents()
        } else if (!mPermissionRequested) {
            mPermissionRequested = true
            requestPermissions(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION),
                    0)
        }
    }

    private fun initGeofenceComponents() {
        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
            // Tag lookups keep repeated calls, one per successful update, from adding duplicate
            // retain fragments.
            if (fragmentManager.findFragmentByTag("PoiGeofencesFragment") == null) {
                fragmentManager.beginTransaction()
                        .add(PoiGeofencesRetainFragment(), "PoiGeofencesFragment")
                        .commitAllowingStateLoss()
            }
            if (fragmentManager.findFragmentByTag("StampGeofencesFragment") == null) {
                fragmentManager.beginTransaction()
                        .add(StampGeofencesRetainFragment(), "StampGeofencesFragment")
                        .commitAllowingStateLoss()
            }
        }
        if (!mLocationRequested) {
            mLocationRequested = true
            // Once per fragment instance, it asks the location-settings resolver to check the
            // device's location settings, with a null argument.
            LocationSettingsApiResolver(activity).connectAndResolve(null)
        }
    }

    override fun onDestroyView() {
        // Listeners are removed so Realm callbacks no longer touch the views being destroyed.
        mAppContentResults?.removeAllChangeListeners()
        mGadgetResults?.removeAllChangeListeners()
        // Clearing the adapter makes setListData build a new one for the next view's RecyclerView.
        mGadgetsAdapter = null
        mBannerSwitcher?.destroy()
        // Dismissing here stops the dialog from leaking its window when the view goes away.
        dismissPrivacyDialog()
        super.onDestroyView()
    }

    private fun dismissPrivacyDialog() {
        if (mPrivacyPolicyDialog != null && mPrivacyPolicyDialog!!.isShowing) {
            mPrivacyPolicyDialog!!.dismiss()
        }
    }

    /**
     * Loads header images with Glide, remembering the last URL per view ID so repeated content
     * notifications do not reload an unchanged image.
     */
    private class ImageLoader(private val fragment: Fragment) {

        /**
         * Keyed by view ID, so two views with the same ID would share one entry.
         */
        val linksMap = mutableMapOf<Int, String>()

        /**
         * Returns true only when a new load starts. A null image, null view, null URL, or the same
         * URL as last time returns false and leaves the view unchanged.
         */
        fun glideLoad(image: Photo?, view: ImageView?, logo: Boolean): Boolean {
            if (image != null && view != null) {
                val imageUrl = image.original
                if (imageUrl != null && linksMap[view.id] != imageUrl) {
                    linksMap[view.id] = imageUrl

                    // The view becomes visible only when a URL is loaded into it, so a view with
                    // no image keeps its layout visibility.
                    view.visibility = View.VISIBLE

                    if (logo) {
                        Glide.with(fragment)
                                .load(imageUrl)
                                .asBitmap()
                                .transform(
                                        LogoTransformation(view.context)
                                )
                                .into(view)
                    } else {
                        Glide.with(fragment)
                                .load(imageUrl)
                                .into(view)
                    }
                    return true
                }
            }
            return false
        }
    }

    /**
     * Connects GadgetUpdateService's result back to the fragment through the given callback.
     */
    private class UpdateServiceResultReceiver(
            handler: Handler,
            val resultUnit: () -> Unit) : ResultReceiver(handler) {

        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            super.onReceiveResult(resultCode, resultData)
            // Any result code other than RESULT_OK is ignored, so the permission and geofence step
            // runs only after a successful update.
            if (resultCode == Activity.RESULT_OK) {
                resultUnit()
            }
        }
    }

    companion object {
        /**
         * Default share text, used when the app status has no custom sharing text; share() adds
         * SHARE_ADDRESS and the package name after it.
         */
        const val SHARE_TEXT = "Check out this cool app! "
        const val SHARE_ADDRESS = "https://play.google.com/store/apps/details?id="

        const val TAG = "GadgetList"

        /**
         * Creates the fragment with no arguments; all its setup comes from singletons and Realm
         * when the view is created.
         */
        fun newInstance(): GadgetListFragment {
            return GadgetListFragment()
        }
    }
}
