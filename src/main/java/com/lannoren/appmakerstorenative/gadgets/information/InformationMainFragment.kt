/*
 * Shows one level of a gadget's information list and opens deeper levels by starting new instances
 * of itself as child fragments. onCreate reads the gadget settings and picks a network-backed or
 * Realm-backed provider. onViewCreated either fetches the header item first or goes straight to
 * initData, which builds the adapter and starts the first load, possibly after waiting for a
 * location. The provider reports back through setAdapterData, addAdapterData, updateGadgetInfo and
 * startLoading. Search text and tag-dialog results both end in loadData, and parentId, infoItem
 * and the provider's categoryId must stay in step because setAdapterData can switch category in
 * place.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Location
import android.os.Bundle
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.InformationDataRequest
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.gadgets.information.dataProvider.BaseDataProvider
import com.lannoren.appmakerstorenative.gadgets.information.dataProvider.DataProviderCallbacks
import com.lannoren.appmakerstorenative.gadgets.information.dataProvider.NetworkDataProvider
import com.lannoren.appmakerstorenative.gadgets.information.dataProvider.RealmDataProvider
import com.lannoren.appmakerstorenative.managers.LocationChecker
import com.lannoren.appmakerstorenative.utils.EndlessRecyclerViewScrollListener
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.SnapTopLinearLayoutManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_gadget_information.*

import org.jetbrains.anko.AnkoLogger

class InformationMainFragment : BaseRealmGadgetFragment(), InformationFragmentAdapter.OnItemClickListener,
		DataProviderCallbacks, AnkoLogger {

	/**
	 * These flags are copied from the gadget settings in readGadgetSettings and stay false when no
	 * settings exist.
	 */
	private var isCommentsEnabled = false
	private var isFilterActive = false
	private var hideQty = false
	private var isPagination = false
	private var isLocationFilter = false
	private var showMoreEnabled = false

	/**
	 * Assigned in onCreate; every later callback dereferences it, so nothing may touch it before
	 * onCreate has run.
	 */
	private lateinit var dataProvider: BaseDataProvider

	/**
	 * Kept so initMenu can be re-run when setAdapterData switches to another category.
	 */
	private var menu: Menu? = null
	private var routeMenuItem: MenuItem? = null
	private var adapter: InformationFragmentAdapter? = null
	private var locationChecker: LocationChecker? = null
	private var scrollListener: EndlessRecyclerViewScrollListener? = null

	private var searchDisposable: Disposable? = null
	private val searchSubject = PublishSubject.create<String>()

	/**
	 * Filled by initMapMenu only in pagination mode and handed to RouteActivity by showOnMap;
	 * otherwise it stays null.
	 */
	private var itemsWithCoordinates: List<RealmInformationItem>? = null
	/**
	 * The header item of this level; null means the root level, which isInCategory treats as a
	 * category.
	 */
	private var infoItem: RealmInformationItem? = null

	/**
	 * filterString is updated on every keystroke, but the reload goes through the debounced
	 * searchSubject.
	 */
	private val onQueryTextListener = object : SearchView.OnQueryTextListener {
		override fun onQueryTextSubmit(s: String) = false

		override fun onQueryTextChange(s: String?): Boolean {
			s?.let {
				dataProvider.filterString = it
				searchSubject.onNext(it)
			}

			return true
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		readGadgetSettings()

		// Must be read before initScrollListener, whose isInCategory check depends on infoItem.
		infoItem = arguments?.getParcelable(ARG_HEADER_ITEM) as RealmInformationItem?

		dataProvider = if (isPagination) {
			NetworkDataProvider(activity as Activity, spiceManager, gadgetId,
					this, isLocationFilter, showMoreEnabled)
		} else {
			RealmDataProvider(realm, gadgetId, this, isLocationFilter, showMoreEnabled)
		}

		initScrollListener()
		// parentId from the base fragment becomes the category the provider loads.
		dataProvider.categoryId = parentId
	}


	private fun readGadgetSettings() {
		gadgetSettings?.let {
			isFilterActive = it.isFilterActive
			isLocationFilter = it.isLocationFilter
			isCommentsEnabled = it.isCommentsEnabled
			showMoreEnabled = it.isShowMore
			hideQty = it.isHideQty
			isPagination = it.isPagination
		}
	}

	/**
	 * Typing "a", "ab" and "abc" within 800 ms causes one load for "abc"; distinctUntilChanged
	 * drops a settled query equal to the previous one. A subscription is created per view and
	 * disposed in onDestroyView, while the subject lives as long as the fragment.
	 */
	private fun initSearchDisposable() {
		searchDisposable = searchSubject.debounce(800, TimeUnit.MILLISECONDS)
				.distinctUntilChanged()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe { loadData() }
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_gadget_information, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// The provider is rebound on every view creation; only the network provider takes a
		// context.
		dataProvider.callbacks = this
		(dataProvider as? NetworkDataProvider)?.context = activity
		initSearchDisposable()

		// With an id but no header item (opened by id only), the item is fetched over the network
		// before the list is built.
		if (parentId > 0 && infoItem == null) {
			fetchCurrentItem()
		} else {
			initData()
		}
	}

	private fun fetchCurrentItem() {
		startProgress()

		spiceManager.execute(InformationDataRequest(gadgetId, parentId), object :
				BaseErrorRequestListener<RealmInformationItem>(activity as Activity) {

			// Progress stops whether or not the request succeeded.
			override fun onRequestFinished(success: Boolean) {
				super.onRequestFinished(success)
				stopProgress(false)
			}

			override fun onRequestSuccess(item: RealmInformationItem?) {
				super.onRequestSuccess(item)

				// initData runs only after a successful response while the fragment is still
				// attached.
				if (isAdded) {
					infoItem = item
					initData()
				}
			}
		})
	}

	/**
	 * The adapter is created once and survives view recreation; rating data is read from Realm
	 * only at that first creation, while the layout manager is rebuilt on every call.
	 */
	private fun initData() {
		val isFirstInit = adapter == null
		if (isFirstInit) {
			adapter = InformationFragmentAdapter(activity!!, this, showMoreEnabled,
					hideQty, isCommentsEnabled)
				.apply {
					ratingImageUrl = RatingBarUtils.getImageUrl(realm, gadgetId)
					setItemRated(RatingBarUtils.isItemRated(realm, parentId))
				}
		}

		adapter?.setRealmInformationItem(infoItem)
		recyclerView.adapter = adapter
		recyclerView.layoutManager = SnapTopLinearLayoutManager(activity as Context)

		if (isPagination) {
			scrollListener?.setLayoutManager(recyclerView.layoutManager)
			recyclerView.setOnScrollListener(scrollListener)
		}

		initSubgadgets()

		// With pagination, only the first call loads, and later calls reuse the adapter's rows;
		// without pagination every call reloads.
		if (isFirstInit || !isPagination) {
			// The location checker is started only once, only at a category level, and only with
			// pagination or at the root; otherwise loading starts at once.
			if (isLocationFilter && locationChecker == null && isInCategory && (isPagination || isRootLevel)) {
				initLocationChecker()
			} else {
				loadData()
			}
		}
	}

	override fun updateGadgetInfo(gadget: RealmGadget) {
		adapter?.let { adapter ->
			scrollListener?.headersCount = adapter.itemCount - adapter.dataSize - adapter.moreDataSize
			scrollListener?.totalPagesCount = gadget.totalPagesCount
			adapter.totalSearchResultsCount = gadget.totalItemsCount
		}
	}

	private fun initScrollListener() {
		// Outside pagination or at an article level the listener stays null, so the scroll calls
		// in initData do nothing.
		if (isPagination && isInCategory) {
			scrollListener = object : EndlessRecyclerViewScrollListener() {
				override fun onLoadMore(page: Int, totalItemsCount: Int) {
					dataProvider.load(page)
				}
			}
		}
	}

	private val isInCategory: Boolean
		get() = infoItem == null || infoItem?.isCategory() == true

	private fun initLocationChecker() {
		locationChecker = LocationChecker(activity!!)
		locationChecker?.connect(false, false)
		locationChecker?.setCallback(object : LocationChecker.LocationCheckerCallback {
			override fun onLocationChanged(location: Location) {
				// The location is handed to the provider before loading; an error still loads the
				// list without it.
				dataProvider.onLocationReady(location)
				loadData()
			}

			override fun onAddressReceived(address: Address?) {}

			override fun onError() {
				loadData()
			}
		})
	}

	override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
		super.onCreateOptionsMenu(menu, inflater)
		this.menu = menu

		// The menu is stored even when detached, but it is only inflated while attached.
		if (isAdded) {
			inflater?.inflate(R.menu.information_menu, menu)
			initMenu()
		}
	}

	private fun initMenu() {
		menu?.let {
			// Also reached from setAdapterData, so it re-checks attachment.
			if (!isAdded) return

			dataProvider.initMenu(it)
			initSearchMenu(it)
			initArticleMenu(it)

			routeMenuItem = it.findItem(R.id.route)
			initMapMenu()
		}
	}

	private fun initMapMenu() {
		// The route item is shown only if at least one loaded item has both latitude and
		// longitude.
		if (isPagination && routeMenuItem != null) {
			itemsWithCoordinates = adapter?.getData()?.filter {
				it.latitude != null && it.longitude != null
			}

			val isMapAvailable = itemsWithCoordinates?.isNotEmpty() ?: false
			routeMenuItem?.isVisible = isMapAvailable
		}
	}

	private fun initSearchMenu(menu: Menu) {
		val searchItem = menu.findItem(R.id.search)

		// Search is offered only with the filter enabled and at a category level.
		if (isFilterActive && isInCategory) {
			(searchItem?.actionView as SearchView).apply {
				queryHint = getString(R.string.information_menu_search)
				// The saved query is restored before the listener is attached, so restoring it
				// does not push a value to searchSubject.
				post {
					setQuery(dataProvider.filterString, true)
					setOnQueryTextListener(onQueryTextListener)
				}
			}
		} else {
			searchItem?.isVisible = false
		}
	}

	private fun initArticleMenu(menu: Menu) {
		infoItem?.let {
			// Only team members get either article action.
			if (!RealmUser.isUserTeamMember()) return

			// A category without team adding falls through to the edit check.
			if (it.isCategory() && it.isTeamAdding()) {
				menu.findItem(R.id.menu_item_add_article)?.isVisible = true
			} else if (it.isTeamEditing()) {
				menu.findItem(R.id.menu_item_edit_article)?.isVisible = true
			}
		}
	}

	private fun initSubgadgets() {
		// A header item supplies its own subgadgets and title; the root level uses the defaults.
		infoItem?.let {
			initSubgadgets(it.getSubGadgetIds())
			ActionBarUtils.setTitle(activity as Activity, it.title)
		} ?: run {
			initRootSubgadgets()
			setDefaultTitle()
		}
	}

	override fun addAdapterData(data: List<RealmInformationItem>) {
		adapter?.addData(data)
		// A new page can add items with coordinates, so route visibility is recomputed.
		initMapMenu()
	}

	override fun setAdapterData(data: List<RealmInformationItem>?) {
		adapter?.let {
			// Tags count as a deep search here, though updateAdapterData checks only the text
			// query.
			val isDeepSearch = dataProvider.hasSearchQuery() || dataProvider.hasCheckedTags()
			val isSingleItem = data != null && !isDeepSearch && data.size == 1

			if (isSingleItem) {
				val item = data?.first()
				val isMember = RealmUser.isUserTeamMember()

				// Example with no query or tags and one result X: if X is an article and the user
				// is a member, or X's id equals parentId, it is listed; otherwise the fragment
				// switches to X in place.
				val inFavorite = item?.let { !it.isCategory() && isMember } ?: false
				val inRoot = (item?.getId() ?: 0L) == parentId

				if (inFavorite || inRoot) {
					updateAdapterData(data)
				} else {
					// A lone category result is opened in place instead of being listed
					infoItem = item?.let { if (it.isManaged()) realm.copyFromRealm(it) else null }
							?: item
					// parentId and the provider's categoryId change together so the next load
					// fetches X's children.
					parentId = item?.getId() ?: 0L
					dataProvider.categoryId = parentId

					initMenu()
					it.setRealmInformationItem(infoItem)
					it.notifyDataSetChanged()

					initSubgadgets()
					loadData()
				}
			} else {
				updateAdapterData(data)
			}

			initMapMenu()
		}
	}

	private fun loadData() {
		if (isInCategory) {
			dataProvider.load()
		}
	}

	private fun updateAdapterData(data: List<RealmInformationItem>?) {
		val isDeepSearch = dataProvider.hasSearchQuery()

		// Example with parentId 5: a category whose parent is 5 or an article in category 5 stays
		// in the main list, while an article in category 7 goes to show-more.
		if (isDeepSearch && showMoreEnabled) {
			val searchData = ArrayList<RealmInformationItem>()
			val showMoreData = ArrayList<RealmInformationItem>()

			data?.forEach {
				val isInList = (it.isCategory() && it.getParentId() == parentId) ||
						(!it.isCategory() && it.getCategoryId() == parentId)

				if (isInList) searchData.add(it) else showMoreData.add(it)
			}

			// With pagination, the total comes from updateGadgetInfo instead of the local count.
			if (!isPagination) {
				adapter?.totalSearchResultsCount = searchData.size
			}

			adapter?.setData(searchData, showMoreData, isDeepSearch)
		} else {
			if (!isPagination) {
				adapter?.totalSearchResultsCount = data?.size ?: 0
			}

			adapter?.setData(data, null, isDeepSearch)
		}
	}

	override fun onOptionsItemSelected(item: MenuItem?): Boolean {
		when {
			item?.itemId == R.id.route -> showOnMap()
			item?.itemId == R.id.filter -> showFilterDialog()
			// Every branch still falls through to the superclass handler.
			item?.itemId == R.id.menu_item_add_article || item?.itemId == R.id.menu_item_edit_article -> createOrEditArticle()
		}

		return super.onOptionsItemSelected(item)
	}

	private fun createOrEditArticle() {
		infoItem?.let {
			openChildFragment(CreateItemFragment.newInstance(gadgetId, it), true)
		}
	}

	private fun showFilterDialog() {
		// With no tag list there is nothing to filter, so no dialog opens.
		dataProvider.tagsList?.let {
			val dialogFragment = InformationDialogTagsFragment
					.newInstance(it, dataProvider.selectedOrCondition)
			// The target fragment lets the dialog's result reach onActivityResult under
			// REQUEST_CODE_TAGS.
			dialogFragment.setTargetFragment(this, REQUEST_CODE_TAGS)
			dialogFragment.show(fragmentManager, InformationDialogTagsFragment::class.java.canonicalName)
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		if (requestCode == REQUEST_CODE_TAGS && resultCode == Activity.RESULT_OK) {
			data?.let { updateTags(it) }
		}
	}

	private fun updateTags(data: Intent) {
		// OR matching is assumed when the dialog sends no flag.
		dataProvider.selectedOrCondition = data
				.getBooleanExtra(InformationDialogTagsFragment.ARG_SELECTED_OR_CONDITION, true)
		dataProvider.tagsList = data.getParcelableArrayListExtra(InformationDialogTagsFragment.ARG_ARRAY_LIST_TAGS)
		loadData()
	}

	override fun onItemClick(item: RealmInformationItem) {
		// Managed items that are no longer valid are ignored; valid ones are detached so they can
		// go into the child's arguments.
		if (!item.isManaged() || item.isValid()) {
			val copyItem = if (item.isManaged()) realm.copyFromRealm(item) else item
			// Articles take the team-editing flag of the current header.
			if (!copyItem.isCategory() && infoItem != null) {
				copyItem.setTeamEditing(infoItem!!.isTeamEditing())
			}

			val fragment = newInstance(copyItem.getId(), gadgetId, copyItem)
			openChildFragment(fragment, true)
		}
	}

	override fun onRatingClick(item: RealmInformationItem) {
		// Category rows have no ratings list.
		if (!item.isCategory()) {
			val fragment = InfoRatingsListFragment.newInstance(gadgetId, item)
			openChildFragment(fragment, true)
		}
	}

	private fun showOnMap() {
		var categoryId: Long = 0
		var isAddArticle = false

		// Only a category header sets the category id and the add-article flag; the root level and
		// articles keep 0 and false.
		infoItem?.let {
			if (it.isCategory()) {
				categoryId = it.getId()
				isAddArticle = it.isTeamAdding() && RealmUser.isUserTeamMember()
			}
		}

		RouteActivity.start(activity!!, gadgetId, isPagination, categoryId, isAddArticle,
				null, itemsWithCoordinates)
	}

	override fun onShowMapClick() {
		// Passes the header item itself instead of a category or item list.
		RouteActivity.start(activity!!, gadgetId, isPagination, 0, false, infoItem)
	}

	override fun onShowMoreClick(scrollPosition: Int) {
		recyclerView.smoothScrollToPosition(scrollPosition)
	}

	override fun startLoading(start: Boolean) {
		rlProgress?.visibility = if (start) View.VISIBLE else View.GONE
	}

	override fun onDestroyView() {
		// The search subscription is disposed before the provider is destroyed, so a pending
		// debounced query cannot reach it.
		searchDisposable?.dispose()
		dataProvider.destroy()
		locationChecker?.disconnect()

		super.onDestroyView()
	}

	companion object {
		private val REQUEST_CODE_TAGS = 100
		val ARG_HEADER_ITEM = "arg_header_item"

		/**
		 * The item may be null; onViewCreated then fetches it when itemId is above zero.
		 */
		fun newInstance(itemId: Long, gadgetId: Long, item: RealmInformationItem?) : InformationMainFragment {
			val args = Bundle().apply {
				putLong("param_id", itemId)
				putLong("gadget_id", gadgetId)
				putParcelable(ARG_HEADER_ITEM, item)
			}

			return InformationMainFragment().apply {
				arguments = args
			}
		}
	}
}
