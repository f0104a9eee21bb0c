/*
 * Spinner adapter over select options. The closed spinner shows each option's title through a
 * cached TextView, and item ids are the options' own ids rather than their positions.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.lannoren.appmakerstorenative.data.realm.FormEditorSelectOption

class FormEditorSpinnerAdapter(context: Context, objects: List<FormEditorSelectOption>)
    : ArrayAdapter<FormEditorSelectOption>(context, android.R.layout.simple_dropdown_item_1line, objects) {

    /**
     * Recycled views reuse the ViewHolder stored in their tag. getDropDownView is not overridden,
     * so the open list uses the constructor's layout and ArrayAdapter's own binding.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val viewHolder: ViewHolder

        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
            viewHolder = ViewHolder()
            viewHolder.textView = view.findViewById<View>(android.R.id.text1) as TextView
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = view.tag as ViewHolder
        }

        viewHolder.textView!!.text = getItem(position)!!.title

        return view
    }

    override fun getItemId(position: Int): Long {
        // Throws if the option at this position is null.
        return getItem(position)!!.id;
    }

    private inner class ViewHolder {
        internal var textView: TextView? = null
    }
}
