/*
 * Runs the search carried by an ACTION_SEARCH intent, both at start and when a new intent reaches
 * the running activity, and lists the hits. Each search sends one request through the activity's
 * request manager; its listener hides the progress view and then fills the count and list, or
 * shows an error. Tapping a hit hands its gadget key, gadget id and item id to
 * GadgetTransactionImpl to open it.
 */
package com.lannoren.appmakerstorenative

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.lannoren.appmakerstorenative.data.entity.SearchItem
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.utils.Toaster

/**
 * Results of the app-wide search box of the gadget list (the searchable activity of the
 * manifest).
 */
class SearchActivity : BaseAppActivity() {

    private val mSpiceManager = AppSpiceManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.host_search)
        initToolbar()
        mSpiceManager.start(AMSApplication[this].apiComponent.api)
        search(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the latest search, so later reads of the activity's intent
        // see the new query rather than the launching one.
        setIntent(intent)
        search(intent)
    }

    private fun search(intent: Intent) {
        // Any other intent shows nothing and sends no request.
        if (Intent.ACTION_SEARCH != intent.action) return
        val query = intent.getStringExtra(SearchManager.QUERY)
        supportActionBar?.title = query
        findViewById<View>(android.R.id.progress).visibility = View.VISIBLE
        // The request's loadDataFromNetwork calls the search endpoint with the query; with no
        // service it yields null, which the success branch treats as no hits.
        mSpiceManager.execute(object : BaseRetrofitRequest<SearchItem.SearchItemsList>() {
            override fun loadDataFromNetwork(): SearchItem.SearchItemsList? = service?.getSearchItems(query)
        }, object : RequestListener<SearchItem.SearchItemsList> {
            override fun onRequestSuccess(t: SearchItem.SearchItemsList?) {
                findViewById<View>(android.R.id.progress).visibility = View.GONE
                // A null result counts as 0 hits and gets an empty list, so the count and the list
                // agree.
                findViewById<TextView>(android.R.id.text1).text = getString(R.string.search_results_count, (t?.size ?: 0).toString())
                showResults(t ?: SearchItem.SearchItemsList())
            }

            override fun onRequestFailure(throwable: Throwable) {
                findViewById<View>(android.R.id.progress).visibility = View.GONE
                // The previous count and results stay on screen.
                Toaster.showError(this@SearchActivity, R.string.error_request_error)
            }
        })
    }

    /**
     * A hit opens its item in its gadget the way a banner does; a category hit opens as a list.
     */
    private fun showResults(items: List<SearchItem>) {
        val list = findViewById<ListView>(android.R.id.list)
        // Passing text1 lets the base adapter fill it with toString first; getView then overwrites
        // it with the hit's title and puts its gadget's title in text2.
        list.adapter = object : ArrayAdapter<SearchItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                view.findViewById<TextView>(android.R.id.text1).text = getItem(position).title
                view.findViewById<TextView>(android.R.id.text2).text = getItem(position).gadgetTitle
                return view
            }
        }
        list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val item = items[position]
            // A new GadgetTransactionImpl is made per tap; its last argument is true for every
            // type except "category".
            GadgetTransactionImpl(this).openGadget(item.gadgetKey, item.gadgetId, item.id, "category" != item.type)
        }
    }

    override fun onDestroy() {
        mSpiceManager.shouldStop()
        super.onDestroy()
    }
}
