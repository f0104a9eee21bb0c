package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.utils.setTextOrHide

/**
 * Base class to manage form display and validation
 */
abstract class BaseForm(val item: RealmFormEditorItem, val context: Context) {

    /**
     * Set only by createView; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var rootView: View

    /**
     * Written by ConditionalLogicManager according to the form's conditional rules; true by
     * default, so forms without rules stay visible.
     */
    var isShow: Boolean = true

    /**
     * Create view which will display form item
     * @param container view to which item should be attached
     */
    fun createView(container: ViewGroup?) {
        // Inflated without attaching to the container, so the caller must add rootView itself.
        rootView = LayoutInflater.from(context).inflate(getLayoutResId(), container, false)
        // init runs before the header lookups so subclasses see the full layout first; tvHeader
        // and tvHelp are optional in a layout.
        init(rootView)

        // Init headers
        val tvHeader = rootView.findViewById<TextView>(R.id.tvHeader)
        tvHeader?.setTextOrHide(item.title)

        val tvHelp = rootView.findViewById<TextView>(R.id.tvHelp)
        tvHelp?.setTextOrHide(item.titleHelp)
    }

    /**
     * Called when view is destroyed
     */
    open fun destroy() {}

    /**
     * Resource id of field layout
     */
    abstract fun getLayoutResId(): Int

    /**
     * Init component from layout
     * @param rootView View which includes layout with resource id from [getLayoutResId]
     */
    abstract fun init(rootView: View)

    /**
     * Restore form element value
     * @param value Form field value
     */
    abstract fun restoreValue(value: String)

    /**
     * Check whether form field is has correct value or not. When value is invalid error message should be displayed.
     * @return true when value is correct
     */
    abstract fun isValid(): Boolean

    /**
     * Form field value
     * @return Form field value
     */
    abstract fun getValueToSave(): String?

    /**
     * Fill request with value from field
     * @param fieldString Field name to which value should be inserted
     * @param fields Collection of fields with values from other form fields
     */
    abstract fun fillRequestField(fieldString: String, fields: MutableMap<String, String?>)
}
