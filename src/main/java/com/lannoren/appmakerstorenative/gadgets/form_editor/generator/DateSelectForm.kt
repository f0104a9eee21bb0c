/*
 * Date field backed by a CustomDatePicker. Its value travels as "day.month.year" text with a
 * 1-based month, while the picker holds a 0-based month, so restoreValue and getValueToSave
 * convert in opposite directions.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.content.Context
import android.view.View

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.view.CustomDatePicker

import java.util.StringTokenizer

class DateSelectForm(item: RealmFormEditorItem, context: Context) : BaseForm(item, context) {

    private var datePicker: CustomDatePicker? = null

    override fun getLayoutResId(): Int = R.layout.fragment_gadget_formeditor_dateselect

    override fun init(rootView: View) {
        datePicker = rootView.findViewById(R.id.date_picker)
        datePicker?.id = item.id.toInt()
    }

    override fun restoreValue(value: String) {
        val stringTokenizer = StringTokenizer(value, ".")
        // Needs at least three dot-separated numeric tokens: fewer throws NoSuchElementException,
        // and non-numbers throw NumberFormatException.
        val day = stringTokenizer.nextToken().toInt()
        val month = stringTokenizer.nextToken().toInt()
        val year = stringTokenizer.nextToken().toInt()

        datePicker?.updateDate(year, month - 1, day)
    }

    override fun isValid(): Boolean = true

    override fun getValueToSave(): String? = datePicker?.let { "${it.dayOfMonth}.${it.month + 1}.${it.year}" }

    override fun fillRequestField(fieldString: String, fields: MutableMap<String, String?>) {
        // Writes the key even when the value is null, which happens only if datePicker is null.
        fields[fieldString] = getValueToSave()
    }

}
