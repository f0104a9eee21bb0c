/*
 * Text input field on a MaterialEditText whose checks are chosen in init from the item's flags and
 * run by isValid through one METMassValidator. Only non-empty text reaches the request.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.content.Context
import android.text.TextUtils
import android.view.View

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.utils.METMassValidator
import com.lannoren.appmakerstorenative.utils.METMassValidator.EmailValidator
import com.lannoren.appmakerstorenative.utils.METMassValidator.EmptyValidator
import com.rengwuxian.materialedittext.MaterialEditText

class InputForm(formItem: RealmFormEditorItem, context: Context) : BaseForm(formItem, context) {

    private var etInput: MaterialEditText? = null

    private val validator = METMassValidator()

    override fun getLayoutResId(): Int = R.layout.fragment_gadget_formeditor_input

    override fun init(rootView: View) {
        etInput = rootView.findViewById(R.id.edit_text_input)
        // The view id becomes the item id truncated to Int.
        etInput?.id = item.id.toInt()

        // Mandatory, address and sender-email items must be non-empty. Address and sender-email
        // items must also pass the email check, while other items add no checks.
        if (item.isMandatory || item.isAddress || item.isSenderEmail) validator.add(etInput, EmptyValidator(context.getString(R.string.formvalidations_empty)))
        if (item.isAddress || item.isSenderEmail) validator.add(etInput, EmailValidator(context.getString(R.string.formvalidations_not_email)))
    }

    override fun restoreValue(value: String) {
        etInput?.setText(value)
    }

    override fun isValid(): Boolean = validator.validate()

    override fun getValueToSave(): String? = etInput?.text?.toString()

    override fun fillRequestField(fieldString: String, fields: MutableMap<String, String?>) {
        val value = getValueToSave()
        // Empty or null text leaves the key absent from fields instead of writing an empty value.
        if (!TextUtils.isEmpty(value)) fields[fieldString] = value
    }

}
