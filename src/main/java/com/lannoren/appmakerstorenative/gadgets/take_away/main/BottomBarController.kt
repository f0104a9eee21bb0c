/*
 * Drives a bottom bar of three image buttons (products, order history, cart) and a cart badge
 * count. All views are looked up during construction, so the activity's layout must already be
 * set. The constructor attaches the shared click listener and gives each button a highlight
 * background. setSelection marks one button selected by its view id, and onSaveInstanceState and
 * onCreate carry that id across activity recreation, defaulting to the products button.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.utils.AppContentSettings

class BottomBarController constructor(activity: Activity, onClickListener: View.OnClickListener) {

    /**
     * Holds the view id of the selected button; it starts at 0, so the first setSelection call
     * with any non-zero id takes effect.
     */
    var selectedId: Int = 0
        private set(selectedId) {
            field = selectedId
        }
    private val ARG_SELECTION = "arg_selection"
    private val tvBadgeCount: TextView = activity.findViewById<View>(R.id.tvCount) as TextView
    private val btnProducts: ImageButton = activity.findViewById<View>(R.id.btnProducts) as ImageButton
    private val btnOrderHistory: ImageButton = activity.findViewById<View>(R.id.btnHistory) as ImageButton
    private val btnCart: ImageButton = activity.findViewById<View>(R.id.btnCart) as ImageButton
    private val llBottomBar: View = activity.findViewById<View>(R.id.llBottomBar)

    init {
        btnProducts.setOnClickListener(onClickListener)
        btnCart.setOnClickListener(onClickListener)
        btnOrderHistory.setOnClickListener(onClickListener)

        // A separate drawable per button lets each one track its own selected and pressed state.
        btnProducts.background = generateStateListDrawable()
        btnOrderHistory.background = generateStateListDrawable()
        btnCart.background = generateStateListDrawable()
    }

    // White background that switches to the app's background color when selected or pressed
    @SuppressLint("NewApi")
    private fun generateStateListDrawable(): StateListDrawable {
        val unselectedColor = Color.WHITE
        val selectedColor = AppContentSettings.getInstance().backgroundColor
        val rect = RectShape()
        val shapeNormal = ShapeDrawable(rect)
        shapeNormal.paint.color = unselectedColor
        val shapePressed = ShapeDrawable(rect)
        shapePressed.paint.color = selectedColor
        val drawable = StateListDrawable()
        // StateListDrawable uses the first state set that matches, and the empty set matches
        // everything, so it must be added last.
        drawable.addState(intArrayOf(android.R.attr.state_selected), shapePressed)
        drawable.addState(intArrayOf(android.R.attr.state_pressed), shapePressed)
        drawable.addState(intArrayOf(), shapeNormal)
        return drawable
    }

    fun setVisible(visible: Boolean) {
        llBottomBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setSelection(resId: Int) {
        // Passing the current id does nothing. Otherwise all three buttons are cleared before one
        // is marked, so an id that matches no button leaves none selected but is still stored.
        if (resId != selectedId) {
            btnProducts.isSelected = false
            btnOrderHistory.isSelected = false
            btnCart.isSelected = false
            selectedId = resId
            when (resId) {
                R.id.btnProducts -> btnProducts.isSelected = true
                R.id.btnHistory -> btnOrderHistory.isSelected = true
                R.id.btnCart -> btnCart.isSelected = true
            }
        }
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(ARG_SELECTION, selectedId)
    }

    fun onCreate(state: Bundle?) {
        // Without saved state, the products button is selected, so a fresh launch shows products
        // highlighted.
        val selId = if (state != null) state.getInt(ARG_SELECTION) else R.id.btnProducts
        setSelection(selId)
    }

    fun updateBadgeCount(count: Int) {
        if (tvBadgeCount != null) {
            tvBadgeCount.text = count.toString()
            // A count of 0 or less hides the badge even though its text is still set; for example,
            // 0 sets the text "0" and hides it.
            tvBadgeCount.visibility = if ((count > 0)) View.VISIBLE else View.GONE
        }
    }

    fun applyFFG(applyFFG: Boolean) {
        if (applyFFG) {
            btnCart.setImageDrawable(ContextCompat.getDrawable(btnCart.context, R.drawable.ic_cart_selector_label))
        }
    }
}
