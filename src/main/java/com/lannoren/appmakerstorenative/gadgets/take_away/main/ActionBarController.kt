/*
 * Shows a category title and subtitle in a clickable picker view inside the activity, in place of
 * the standard action bar title. The constructor finds the picker, makes it visible and attaches
 * the click listener. setActionBarTitle then hides the bar's own title and fills or hides the two
 * text views. If the activity has no picker view, both text views stay null and title updates do
 * nothing.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.lannoren.appmakerstorenative.R

class ActionBarController(
        private val activity: AppCompatActivity,
        private val gadgetName: String?,
        listener: View.OnClickListener) {
    private var tvCategoryTitle: TextView? = null
    private var tvCategorySubtitle: TextView? = null

    init {
        val actionBar = activity.supportActionBar
        actionBar?.setDisplayShowCustomEnabled(false)
        val llCategoryPicker = activity.findViewById<View>(R.id.llCategoryPicker)
        if (llCategoryPicker != null) {
            llCategoryPicker.visibility = View.VISIBLE
            tvCategoryTitle = llCategoryPicker.findViewById<View>(R.id.tvTitle) as TextView?
            tvCategorySubtitle = llCategoryPicker.findViewById<View>(R.id.tvSubtitle) as TextView?
            llCategoryPicker.setOnClickListener(listener)
        }
    }

    fun setActionBarTitle(categoryName: String?, subCategoryName: String?) {
        val actionBar = activity.supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)
        // Falls back to gadgetName only when categoryName is null; an empty categoryName is passed
        // on and hides the title view.
        val title = if (categoryName != null) categoryName else gadgetName
        val subtitle = subCategoryName
        setTextOrHide(tvCategoryTitle, title)
        setTextOrHide(tvCategorySubtitle, subtitle)
    }

    private fun setTextOrHide(textView: TextView?, text: String?) {
        if (textView != null){
            if (TextUtils.isEmpty(text)) {
            textView.visibility = View.GONE
        } else {
            textView.text = text
            textView.visibility = View.VISIBLE
            }
        }
    }
}
