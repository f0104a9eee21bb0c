/*
 * Builds colors and drawables from the theme values in the AppContentSettings singleton. Each call
 * reads the settings again, so results follow the current theme. There are two palettes: the main
 * one (isMainLight and the main*BackgroundColor values), chosen when isMain is true or the context
 * is a MainActivity, and the other one (isLight and the plain *BackgroundColor values). Bordered
 * drawables stack a border-colored shape under an inset fill of the same shape, so one dp of the
 * lower layer shows as an outline.
 */
package com.lannoren.appmakerstorenative.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RectShape
import android.graphics.drawable.shapes.RoundRectShape
import android.graphics.drawable.shapes.Shape
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.view.View
import com.lannoren.appmakerstorenative.MainActivity
import com.lannoren.appmakerstorenative.R
import org.jetbrains.anko.dip

object AppThemeUtils {

    /**
     * isMain picks isMainLight or isLight; a light palette gets black text, a dark one white.
     */
    fun getInverseTextColor(isMain: Boolean): Int {
        val isLightTheme = if (isMain) AppContentSettings.getInstance().isMainLight else AppContentSettings.getInstance().isLight
        return if (isLightTheme)
            Color.BLACK
        else
            Color.WHITE
    }

    fun getStateListDrawable(): StateListDrawable {
        val settings = AppContentSettings.getInstance()
        val rectShape = RectShape()
        // The three drawables share one RectShape; the shape holds no color, so each
        // ShapeDrawable's own paint sets its fill.
        val disabledDrawable = ShapeDrawable(rectShape).apply {
            paint.color = Color.LTGRAY
        }
        val normalDrawable = ShapeDrawable(rectShape).apply {
            paint.color = settings.backgroundColor
        }
        val pressedDrawable = ShapeDrawable(rectShape).apply {
            paint.color = settings.secondaryBackgroundColor
        }
        // StateListDrawable uses the first entry that matches, so disabled comes first, pressed
        // and checked share the secondary color, and the empty set must stay last as the
        // catch-all.
        return StateListDrawable().apply {
            // A negated attribute matches when the state is absent, so this entry applies to a
            // disabled view.
            addState(intArrayOf(-android.R.attr.state_enabled), disabledDrawable)
            addState(intArrayOf(android.R.attr.state_pressed), pressedDrawable)
            addState(intArrayOf(android.R.attr.state_checked), pressedDrawable)
            addState(intArrayOf(), normalDrawable) // default drawable
        }
    }

    fun getRoundedButtonDrawable(context: Context): Drawable {
        val settings = AppContentSettings.getInstance()
        val isMainActivity = context is MainActivity
        val mainColor = if (isMainActivity) {
            settings.mainBackgroundColor
        } else {
            settings.backgroundColor
        }
        val secondaryColor = if (isMainActivity) {
            settings.secondaryMainBackgroundColor
        } else {
            settings.secondaryBackgroundColor
        }
        val tertiaryColor = if (isMainActivity) {
            settings.tertiaryMainBackgroundColor
        } else {
            settings.tertiaryBackgroundColor
        }
        val shape = getRoundRectShape(context)
        val grayDrawable = ShapeDrawable(shape).apply {
            paint.color = ContextCompat.getColor(context, android.R.color.darker_gray)
        }
        val mainDrawable = ShapeDrawable(shape).apply {
            paint.color = mainColor
        }
        // One dp in pixels, for example 2 px at density 2.0, so a gray ring that wide shows around
        // the colored fill.
        val insetPx = context.dip(1)
        val normalLayerDrawable = LayerDrawable(arrayOf(grayDrawable, InsetDrawable(mainDrawable, insetPx)))
        // On Lollipop and later, the layered drawable becomes ripple content; the ripple is
        // secondary while pressed and tertiary otherwise. Older versions instead swap to a second
        // layered drawable with a secondary fill when pressed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val states = arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf())
            val colors = intArrayOf(secondaryColor, tertiaryColor)
            val rippleColor = ColorStateList(states, colors)
            RippleDrawable(rippleColor, normalLayerDrawable.mutate(), null)
        } else {
            val secondaryDrawable = ShapeDrawable(shape).apply {
                paint.color = secondaryColor
            }
            val secondaryLayerDrawable = LayerDrawable(arrayOf(grayDrawable, InsetDrawable(secondaryDrawable, insetPx)))
            StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_pressed), secondaryLayerDrawable)
                addState(intArrayOf(), normalLayerDrawable)
            }
        }
    }

    /**
     * All eight radii (x and y for each of the four corners) share one value from
     * rounded_button_corner; with no inner rectangle the shape is fully filled.
     */
    private fun getRoundRectShape(context: Context): Shape {
        val radius = context.resources.getDimension(R.dimen.rounded_button_corner)
        val roundedRadius = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
        return RoundRectShape(roundedRadius, null, null)
    }

    /**
     * Always uses the main palette, whatever the context: the border is
     * secondaryMainBackgroundColor, not darker gray, and the inset comes from the one_dp resource.
     * The padding is read before setBackground and reapplied after, because setting a background
     * can replace the view's padding with the drawable's.
     */
    fun setMainRoundedDrawable(context: Context, view: View) {
        val settings = AppContentSettings.getInstance()
        val resources = context.resources
        val roundRectShape = getRoundRectShape(context)
        val grayDrawable = ShapeDrawable(roundRectShape).apply {
            paint.color = settings.secondaryMainBackgroundColor
        }
        val mainColorDrawable = ShapeDrawable(roundRectShape).apply {
            paint.color = settings.mainBackgroundColor
        }
        val insetPx = resources.getDimensionPixelSize(R.dimen.one_dp)
        val layerDrawable = LayerDrawable(arrayOf(grayDrawable, InsetDrawable(mainColorDrawable, insetPx)))
        val paddingStart = view.paddingLeft
        val paddingEnd = view.paddingRight
        val paddingBottom = view.paddingBottom
        val paddingTop = view.paddingTop
        ViewCompat.setBackground(view, layerDrawable)
        view.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom)
    }

    /**
     * A single GradientDrawable gives the outline as a stroke: the fill is
     * secondaryMainBackgroundColor, the stroke is one_dp wide in ams_light_gray, and the corners
     * match the rounded buttons.
     */
    fun getBadgeDrawable(context: Context): Drawable {
        val settings = AppContentSettings.getInstance()
        val radius = context.resources.getDimension(R.dimen.rounded_button_corner)
        val insetPx = context.resources.getDimensionPixelSize(R.dimen.one_dp)
        return GradientDrawable().apply {
            cornerRadius = radius
            setColor(settings.secondaryMainBackgroundColor)
            setStroke(insetPx, ContextCompat.getColor(context, R.color.ams_light_gray))
        }
    }

    /**
     * The caller supplies the color; all corners use the default_margin_small radius.
     */
    fun getColoredBadge(context: Context, color: Int): Drawable {
        val radius = context.resources.getDimension(R.dimen.default_margin_small)
        val round = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
        return ShapeDrawable(RoundRectShape(round, null, null)).apply {
            paint.color = color
        }
    }

    /**
     * A light theme gets the secondary background color, a dark theme the primary one.
     */
    fun getBackgroundColor(): Int {
        return with(AppContentSettings.getInstance()) {
            if (isLight) secondaryBackgroundColor else backgroundColor
        }
    }

    /**
     * Within the palette that isMain selects, a light theme returns the tertiary color and a dark
     * theme the primary color.
     */
    fun getContrastToWhiteColor(isMain: Boolean): Int {
        return with(AppContentSettings.getInstance()) {
            if ((if (isMain) isMainLight else isLight)) {
                (if (isMain) tertiaryMainBackgroundColor else tertiaryBackgroundColor)
            } else {
                (if (isMain) mainBackgroundColor else backgroundColor)
            }
        }
    }
}
