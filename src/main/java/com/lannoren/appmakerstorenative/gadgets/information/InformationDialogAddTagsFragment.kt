/*
 * Lets the user build a list of text tags in a dialog and returns them to the fragment that opened
 * it. The starting tags arrive as one comma-separated string argument and are split into mTags.
 * That same list object is handed to the adapter, so adds from the input field and removals from
 * row buttons both edit it and then notify the RecyclerView. Pressing OK joins mTags back into one
 * string, passes it to the target fragment's onActivityResult, and dismisses the dialog.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lannoren.appmakerstorenative.BaseDialogFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.utils.KeyboardUtil
import com.lannoren.appmakerstorenative.view.ThemedButton
import com.lannoren.appmakerstorenative.view.ThemedEditText

class InformationDialogAddTagsFragment : BaseDialogFragment(), View.OnClickListener {

    private lateinit var mAdapter: InformationTagsAdapter
    /**
     * Also serves as the adapter's backing list. It is created in onCreate, which must run before
     * onViewCreated hands it to InformationTagsAdapter.
     */
    private lateinit var mTags: ArrayList<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val commaSeparatedTags = arguments?.getString(TAGS_ARG, "")
        // A null or empty argument gives an empty list. Otherwise the string is split on "," and
        // each part is trimmed, so "a, b" becomes ["a", "b"].
        mTags = if (commaSeparatedTags.isNullOrEmpty()) ArrayList() else ArrayList(commaSeparatedTags!!.split(",").map { it.trim() })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_information_dialog_add_tags, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.rvTags).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rvTags).itemAnimator = DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.rvTags).addItemDecoration(DividerItemDecoration(activity, LinearLayoutManager.VERTICAL))
        // The adapter receives mTags itself, not a copy, so later add and remove calls on mTags
        // change what it shows. Only the notify calls tell the RecyclerView to redraw.
        mAdapter = InformationTagsAdapter(mContext = activity!!, data = mTags)
        requireView().findViewById<RecyclerView>(R.id.rvTags).adapter = mAdapter

        requireView().findViewById<ThemedButton>(R.id.btnAdd).setOnClickListener(this)
        requireView().findViewById<ThemedButton>(R.id.btnOk).setOnClickListener(this)

        KeyboardUtil.show(requireView().findViewById(R.id.etTag))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnAdd -> addCurrentTag()
            R.id.btnOk -> showResults()
        }
    }

    private fun addCurrentTag() {
        val tag = requireView().findViewById<ThemedEditText>(R.id.etTag).text.toString()
        // A tag is added only if it is non-empty and not already in the list. The check is exact
        // and case-sensitive with no trimming, so "a" and "a " both get in. The input field is
        // cleared only when a tag is added.
        if (!TextUtils.isEmpty(tag) && !mTags.contains(tag)) {
            mTags.add(tag)
            requireView().findViewById<ThemedEditText>(R.id.etTag).setText(null)
            // The tag was appended, so its position is the new size minus one. With two tags,
            // adding a third gives itemCount 3 and position 2.
            mAdapter.notifyItemInserted(mAdapter.itemCount - 1)
        }
    }

    private fun showResults() {
        KeyboardUtil.hide(requireView().findViewById(R.id.etTag))
        val data = Intent().apply {
            // joinToString uses ", " as its default separator, so ["a", "b"] becomes "a, b". The
            // split and trim in onCreate turn that back into the same list.
            putExtra(TAGS_ARG, mTags.joinToString())
        }
        // The result goes straight to the target fragment with the request code it was registered
        // under. If there is no target fragment, nothing is delivered, but the dialog still
        // closes.
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, data)
        dismiss()
    }

    inner class InformationTagsAdapter(private val mContext: Context, val data: List<String>) : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(mContext).inflate(R.layout.fragment_gadget_information_tags_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val tag = data[position]
            holder.tvTitle.text = tag
            holder.btnRemove.setOnClickListener {
                // The live adapter position is read at click time instead of the bound position,
                // because earlier removals shift rows without rebinding this one. NO_POSITION
                // means the row is already leaving the list, so the click is ignored.
                val adapterPosition = holder.adapterPosition
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                mTags.removeAt(adapterPosition)
                notifyItemRemoved(adapterPosition)
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle) as TextView
        val btnRemove: View = itemView.findViewById(R.id.btnRemove)
    }

    companion object {

        val REQUEST_CODE = 22
        val TAGS_ARG = "tags_arg"

        /**
         * The string is stored as given, including null, which onCreate treats as no tags.
         */
        fun newInstance(commaSeparatedTags: String?): InformationDialogAddTagsFragment {
            val fragment = InformationDialogAddTagsFragment()
            val args = Bundle()
            args.putString(TAGS_ARG, commaSeparatedTags)
            fragment.arguments = args
            return fragment
        }
    }

}
