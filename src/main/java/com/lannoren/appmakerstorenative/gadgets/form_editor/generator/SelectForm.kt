/*
 * Presents a single-choice field as a button that opens a dialog with a filterable list of the
 * item's select options, and keeps the chosen option's id. Picking an option stores its id,
 * relabels the button, runs the checkChanged callback and closes the dialog. The stored id is used
 * three ways: as a plain string for saving and restoreValue, as a request field only when
 * something is chosen, and as the input to meetCondition when other fields depend on this one.
 * init must run before the dialog can be opened, since it wires the button.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.content.Context
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.data.realm.FormEditorSelectOption
import com.lannoren.appmakerstorenative.gadgets.form_editor.ConditionValidator
import com.lannoren.appmakerstorenative.gadgets.form_editor.FormEditorMainFragment
import com.lannoren.appmakerstorenative.gadgets.form_editor.FormEditorSpinnerAdapter
import com.lannoren.appmakerstorenative.utils.KeyboardUtil
import com.lannoren.appmakerstorenative.view.ThemedEditText
import org.jetbrains.anko.dip

class SelectForm(item: RealmFormEditorItem, context: Context, private val checkChanged: () -> Unit) : BaseForm(item, context), ConditionValidator {

    /**
     * Set in init and null until then, so restoreValue called before init changes only the stored
     * id, not the label.
     */
    private var btnSpinner: Button? = null

    /**
     * Holds NOTHING_SELECTED until the user picks an option or restoreValue sets it.
     */
    var selectedItemId: Long = FormEditorMainFragment.NOTHING_SELECTED

    override fun getLayoutResId(): Int {
        return R.layout.fragment_gadget_formeditor_select_autocomplete
    }

    override fun init(rootView: View) {
        btnSpinner = rootView.findViewById(R.id.btnSpinner)
        // The button takes the form item's id as its view id.
        btnSpinner?.id = item.id.toInt()
        btnSpinner?.setOnClickListener { showSpinner() }
    }

    private fun showSpinner() {
        val alert = AlertDialog.Builder(context).create()
        val view = getView {
            // A null option resets both the id and the button label to the "choose" state.
            selectedItemId = it?.id ?: FormEditorMainFragment.NOTHING_SELECTED
            btnSpinner?.text = it?.title ?: context.getString(R.string.spinner_choose)
            checkChanged()
            alert.dismiss()
        }
        alert.setView(view)
        alert.show()
    }

    /**
     * Builds the dialog content: a filter text field above a list of options. onSelectedUnit
     * receives the clicked option.
     */
    private fun getView(onSelectedUnit: (FormEditorSelectOption?) -> Unit): View {
        val linearLayout = LinearLayout(context)
        linearLayout.orientation = LinearLayout.VERTICAL
        val padding = context.dip(8)
        linearLayout.setPadding(padding, padding, padding, padding)
        val edtFilter = ThemedEditText(context)
        edtFilter.hint = context.getString(R.string.filter)
        val params = ViewGroup.MarginLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(padding, padding, padding, padding)
        edtFilter.layoutParams = params
        linearLayout.addView(edtFilter)
        val listView = ListView(context)
        // Starts with all options; the watcher below replaces this adapter as the filter text
        // changes.
        listView.adapter = FormEditorSpinnerAdapter(context, item.selectOptions)
        linearLayout.addView(listView)
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                // Each keystroke rebuilds the adapter from the full option list, keeping titles
                // that begin with the typed text, ignoring case. An empty filter matches every
                // title, so clearing the field shows all options again. Example: typing "ap" keeps
                // "Apple" and "apricot" but drops "Grape".
                listView.adapter = FormEditorSpinnerAdapter(context, item.selectOptions.filter { it.title.startsWith(charSequence.toString(), true) })
            }

            override fun afterTextChanged(s: Editable?) {

            }

        }
        edtFilter.addTextChangedListener(textWatcher)
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                KeyboardUtil.hide(edtFilter)
                // Detached before the selection is passed on, so text changes after the pick no
                // longer rebuild the list.
                edtFilter.removeTextChangedListener(textWatcher)
                // Reads the option from the list's current adapter, so the position refers to the
                // filtered list shown at the time of the click.
                onSelectedUnit(parent!!.adapter.getItem(position) as FormEditorSelectOption?)
            }
        }
        return linearLayout
    }

    /**
     * Expects the string written by getValueToSave; a non-numeric value makes toLong throw
     * NumberFormatException. If no option has that id, the id is still stored and the button keeps
     * its current text.
     */
    override fun restoreValue(value: String) {
        selectedItemId = value.toLong()
        val selected = item.selectOptions.firstOrNull { it.id == selectedItemId }
        selected?.title?.let {
            btnSpinner?.text = it
        }
    }

    /**
     * NOTHING_SELECTED is written as well, so restoreValue brings back the empty state.
     */
    override fun getValueToSave(): String? {
        return selectedItemId.toString()
    }

    /**
     * Any state passes, including no selection.
     */
    override fun isValid(): Boolean {
        return true
    }

    /**
     * Leaves the field out of the request entirely when nothing is selected.
     */
    override fun fillRequestField(fieldString: String, fields: MutableMap<String, String?>) {
        if (selectedItemId != FormEditorMainFragment.NOTHING_SELECTED) {
            fields[fieldString] = selectedItemId.toString()
        }
    }

    /**
     * Equivalent to (selectedItemId == fieldId) == equalityRule. When equalityRule is true, the
     * condition holds if this field's selection is fieldId; when it is false, the condition holds
     * for any other selection. Example: selected 5, fieldId 5 and equalityRule false give false.
     */
    override fun meetCondition(fieldId: Long, equalityRule: Boolean): Boolean {
        return when {
            selectedItemId == fieldId && equalityRule -> true
            selectedItemId == fieldId&& !equalityRule -> false
            selectedItemId != fieldId&& equalityRule -> false
            selectedItemId != fieldId&& !equalityRule -> true
            else -> true
        }
    }
}
