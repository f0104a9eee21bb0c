/*
 * Shows a checklist of tags, each with a checked state, together with an OR/AND choice, and
 * returns both to the target fragment. The tag objects and the condition come in as arguments. The
 * list view shows a name-sorted copy of the list, but its rows hold the same TagInfoHolder
 * objects, so ticking a checkbox changes the entries of mTagsStateList directly. Show sends that
 * list, still in its original order, along with the selected condition; Cancel closes without
 * sending anything.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView

import com.lannoren.appmakerstorenative.BaseDialogFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.view.ThemedButton

class InformationDialogTagsFragment : BaseDialogFragment(), View.OnClickListener {

    private var mTagsStateList: ArrayList<TagInfoHolder>? = null
    private var selectedOrCondition: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mTagsStateList = arguments!!.getParcelableArrayList(ARG_ARRAY_LIST_TAGS)
        // If no flag was stored, the condition defaults to OR.
        selectedOrCondition = arguments!!.getBoolean(ARG_SELECTED_OR_CONDITION, true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_information_dialog_tags, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ThemedButton>(R.id.btnCancel).setOnClickListener(this)

        requireView().findViewById<ThemedButton>(R.id.btnShow).setOnClickListener(this)

        // sortedBy builds a new list, so sorting changes only the display order. A null list gives
        // an empty adapter, because getCount then returns 0.
        requireView().findViewById<ListView>(R.id.listView).adapter = TagsCheckAdapter(activity!!, mTagsStateList?.sortedBy { it.name })
        // The radio group mirrors the flag: true checks rbOr and false checks rbAnd.
        requireView().findViewById<RadioGroup>(R.id.radioGroup).check(if (selectedOrCondition) R.id.rbOr else R.id.rbAnd)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnCancel -> dismiss()
            R.id.btnShow -> showResults()
        }
    }

    private fun showResults() {
        val data = Intent().apply {
            // This is true only when rbOr is the checked button. rbAnd, or no selection at all,
            // gives false.
            putExtra(ARG_SELECTED_OR_CONDITION, requireView().findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId == R.id.rbOr)
            // The list carries the isChecked values set by the row checkboxes, since the adapter
            // edited these same objects.
            putExtra(ARG_ARRAY_LIST_TAGS, mTagsStateList)
        }
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, data)
        dismiss()
    }

    private inner class TagsCheckAdapter(val context: Context, val mTagsStateList: List<TagInfoHolder>?) : BaseAdapter() {
        private val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getCount(): Int {
            return mTagsStateList?.size ?: 0
        }

        override fun getItem(position: Int): TagInfoHolder? {
            return mTagsStateList?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            val vh: ViewHolder
            // Rows are recycled. A row is inflated, and its ViewHolder stored in the view's tag,
            // only when there is no convertView; otherwise the stored holder is reused.
            val view = if (convertView == null) {
                val v = layoutInflater.inflate(R.layout.fragment_information_dialog_tags_item, parent, false)
                vh = ViewHolder(v)
                v.tag = vh
                v
            } else {
                vh = convertView.tag as ViewHolder
                convertView
            }
            val info = getItem(position)
            if (info != null) {
                vh.title.text = info.name
                vh.checkBox.isChecked = info.isChecked
                // The listener is set again on every bind, so a recycled checkbox writes to the
                // item it now shows and not to the one it showed before.
                vh.checkBox.setOnClickListener { info.isChecked = vh.checkBox.isChecked }
            }
            return view
        }

        private inner class ViewHolder(view: View) {
            val title: TextView = view.findViewById(R.id.text_view_title) as TextView
            val checkBox: CheckBox = view.findViewById(R.id.check_box) as CheckBox
        }
    }

    companion object {

        val ARG_SELECTED_OR_CONDITION = "arg_selected_or_condition"
        val ARG_ARRAY_LIST_TAGS = "arg_array_list_tags"

        fun newInstance(tagsList: ArrayList<TagInfoHolder>, orCondition: Boolean): InformationDialogTagsFragment {
            return InformationDialogTagsFragment().apply {
                arguments = Bundle(2).apply {
                    putParcelableArrayList(ARG_ARRAY_LIST_TAGS, tagsList)
                    putBoolean(ARG_SELECTED_OR_CONDITION, orCondition)
                }
            }
        }
    }

}
