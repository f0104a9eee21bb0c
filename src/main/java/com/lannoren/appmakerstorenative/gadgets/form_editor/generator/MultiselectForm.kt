/*
 * Builds one checkbox per select option of the form item and reports each user click through
 * checkChanged. The ids of the checked options, read from each box's tag, form the save string
 * that restoreValue parses back. meetCondition answers condition checks by testing whether a given
 * option's box is checked. init must run first, because every other method works from
 * checkBoxList.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.gadgets.form_editor.ConditionValidator
import com.lannoren.appmakerstorenative.view.ThemedCheckBox

class MultiselectForm(formItem: RealmFormEditorItem, context: Context, private val checkChanged: () -> Unit) :
        BaseForm(formItem, context), ConditionValidator {


    private var llCheckBoxContainer: LinearLayout? = null

    var checkBoxList: MutableList<CheckBox>? = null


    override fun getLayoutResId(): Int
        = R.layout.fragment_gadget_formeditor_multiselect

    override fun init(rootView: View) {
        llCheckBoxContainer = rootView.findViewById<View>(R.id.linear_layout_check_box) as LinearLayout?

        val selectOptions = item.selectOptions
        checkBoxList = ArrayList()
        for (selectOption in selectOptions) {
            val checkBox = ThemedCheckBox(context)
            checkBox.text = selectOption.title
            // The view id is the option id narrowed to Int; lookups use the tag, which keeps the
            // full Long.
            checkBox.id = selectOption.id.toInt()
            checkBox.tag = selectOption.id
            // Only clicks reach checkChanged; setting isChecked in restoreValue does not fire this
            // listener.
            checkBox.setOnClickListener { checkChanged() }
            checkBoxList!!.add(checkBox)
            llCheckBoxContainer?.addView(checkBox)
        }
    }

    override fun restoreValue(value: String) {
        // Splits on joinToString's default ", " separator; an empty string yields one empty piece,
        // which the filter drops. Example: "3, 7" gives [3, 7].
        val selectedItems = value.split(", ").filter { it.isNotEmpty() }.map { it.toLong() }
        checkBoxList?.forEach {
            val id = idFromTag(it)
            it.isChecked = selectedItems.contains(id)
        }
    }

    override fun getValueToSave(): String? {
        return checkBoxList
                ?.filter { it.isChecked }
                ?.map { idFromTag(it) }
                ?.joinToString()
    }

    private fun idFromTag(view: View): Long {
        val currentTag = view.tag
        // A box whose tag is not a Long counts as id 0.
        return if (currentTag is Long) currentTag else 0
    }

    override fun isValid(): Boolean {
        return true
    }

    override fun fillRequestField(fieldString: String, fields: MutableMap<String, String?>) {
        fields[fieldString] = getValueToSave()
    }

    override fun meetCondition(fieldId: Long, equalityRule: Boolean): Boolean {
        val box = checkBoxList?.firstOrNull { idFromTag(it) == fieldId }
        val checked = box != null && box.isChecked
        // True when the box's checked state equals equalityRule; an id with no box counts as
        // unchecked.
        return if (checked && equalityRule || !checked && !equalityRule) true else false
    }
}
