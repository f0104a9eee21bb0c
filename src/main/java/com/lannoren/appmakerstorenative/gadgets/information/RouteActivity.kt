// Stand-in for a map renderer (none is here): the information gadget's map as rows, not a drawn map.
package com.lannoren.appmakerstorenative.gadgets.information

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.lannoren.appmakerstorenative.BaseGadgetActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.utils.IntentUtils

/**
 * The information gadget's map. No map renderer is here, so each item with coordinates is a row
 * (its pin); a tap shows the item's MapPopupFragment, whose route goes to the device's maps app.
 */
class RouteActivity : BaseGadgetActivity(), MapPopupFragment.MapPopupCallback {

    /**
     * The items shown as rows, limited to those with both a latitude and a longitude. The adapter
     * wraps this same list, so every change must be followed by notifyDataSetChanged, as
     * onItemRemove does.
     */
    private val pins = ArrayList<RealmInformationItem>()

    /**
     * Built on first use, by which time the activity exists as a context. getView replaces the
     * default text with the title in text1 and the address in text2.
     */
    private val adapter by lazy {
        object : ArrayAdapter<RealmInformationItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, pins) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                view.findViewById<TextView>(android.R.id.text1).text = pins[position].title
                view.findViewById<TextView>(android.R.id.text2).text = pins[position].address
                return view
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that the views are created with it.
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gadget)
        initToolbar()
        initBaseUI()

        val header = intent.getParcelableExtra<RealmInformationItem>(ARG_HEADER_ITEM)
        // Picks one source, in order: the header item alone; with pagination, the list passed in
        // the intent (empty if it is missing); otherwise a query for the category.
        val items = when {
            header != null -> listOf(header)
            intent.getBooleanExtra(ARG_PAGINATION, false) -> intent.getParcelableArrayListExtra<RealmInformationItem>(ARG_ITEMS).orEmpty()
            else -> {
                val categoryId = intent.getLongExtra(ARG_CATEGORY_ID, 0)
                // Selects the gadget's rows that are either of type item in the category or of
                // type category whose parent is the category, ordered by position. A missing
                // category extra means 0. copyFromRealm detaches them so pins can hold them.
                realmInstance.copyFromRealm(realmInstance.where(RealmInformationItem::class.java)
                        .equalTo("gadgetId", mGadgetId)
                        .beginGroup()
                        .equalTo("type", "item").equalTo("categoryId", categoryId)
                        .or().equalTo("type", "category").equalTo("parentId", categoryId)
                        .endGroup()
                        .sort("position").findAll())
            }
        }
        pins.addAll(items.filter { it.latitude != null && it.longitude != null })

        val listView = ListView(this)
        listView.adapter = adapter
        // The position indexes pins directly because the adapter shows that same list.
        listView.setOnItemClickListener { _, _, position, _ -> showPopup(pins[position]) }
        findViewById<ViewGroup>(R.id.container).addView(listView)
    }

    /**
     * The popup is added over the list in the same container and put on the back stack, so Back
     * removes it.
     */
    private fun showPopup(item: RealmInformationItem) {
        supportFragmentManager.beginTransaction()
                .add(R.id.container, MapPopupFragment.newInstance(mGadgetId, item))
                .addToBackStack(null)
                .commit()
    }

    /**
     * The coordinates go in both as the location and as the query. For example, 48.85 and 2.35
     * give "geo:48.85,2.35?q=48.85,2.35".
     */
    override fun route(latitude: Double, longitude: Double) {
        IntentUtils.startIntent(this, Intent(Intent.ACTION_VIEW, Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude")))
    }

    /**
     * Drops every pin with that id and refreshes the rows.
     */
    override fun onItemRemove(itemId: Long) {
        pins.removeAll { it.id == itemId }
        adapter.notifyDataSetChanged()
    }

    companion object {
        private const val ARG_PAGINATION = "arg_pagination"
        private const val ARG_CATEGORY_ID = "arg_category_id"
        private const val ARG_HEADER_ITEM = "arg_header_item"
        private const val ARG_ITEMS = "arg_items"

        fun start(activity: Activity, gadgetId: Long, isPagination: Boolean, categoryId: Long, isAddArticle: Boolean,
                  headerItem: RealmInformationItem?, items: List<RealmInformationItem>? = null) {
            // The gadget id goes under "gadget_id". items is read only with pagination and no
            // header; null becomes an absent extra, which onCreate treats as empty.
            val bundle = Bundle().apply { putLong("gadget_id", gadgetId) }
            activity.startActivity(BaseGadgetActivity.getStartIntent(activity, null, bundle, RouteActivity::class.java)
                    .putExtra(ARG_PAGINATION, isPagination)
                    .putExtra(ARG_CATEGORY_ID, categoryId)
                    .putExtra(ARG_HEADER_ITEM, headerItem)
                    .putParcelableArrayListExtra(ARG_ITEMS, items?.let { ArrayList(it) }))
        }
    }
}
