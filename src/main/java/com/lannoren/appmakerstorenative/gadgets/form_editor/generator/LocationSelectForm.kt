/*
 * Shows a form field for picking a location, either from the form item's preset locations in a
 * spinner or through a button that hands a callback to the host via onSetCurrentLocation to look
 * up the device location. Both paths feed currentLocation, which isValid checks and
 * fillRequestField turns into request entries, while selectedItemId is the value saved and
 * restored as a string. init must run before restoreValue, because restoring looks the id up in
 * the adapter list built there.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.content.Context
import android.location.Address
import android.location.Location
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.data.realm.FormEditorLocation
import com.lannoren.appmakerstorenative.gadgets.form_editor.FormEditorMainFragment
import com.lannoren.appmakerstorenative.managers.LocationChecker
import com.lannoren.appmakerstorenative.utils.setTextOrHide

class LocationSelectForm(item: RealmFormEditorItem, context: Context,
                         private val onSetCurrentLocation: (LocationSelectForm, LocationChecker.LocationCheckerCallback) -> Unit) :
        BaseForm(item, context) {

    /**
     * Saved id of the spinner choice; it is NOTHING_SELECTED while the placeholder row is shown.
     */
    private var selectedItemId: Long = FormEditorMainFragment.NOTHING_SELECTED

    /**
     * Public and mutable, so code outside this class can assign it; isValid passes only while it
     * is non-null.
     */
    var currentLocation: FormEditorLocation? = null

    /**
     * Spinner backing list with the placeholder at index 0 and the item's locations after it, so a
     * list index equals a spinner position; it stays null when the item has no locations.
     */
    private var adapterData: MutableList<FormEditorLocation>? = null

    private var spinner: Spinner? = null
    private var tvCurrentLocation: TextView? = null
    private var tvError: TextView? = null


    override fun getLayoutResId(): Int
        = R.layout.fragment_gadget_formeditor_location

    override fun init(rootView: View) {

        spinner = rootView.findViewById<View>(R.id.spinner) as Spinner?
        tvCurrentLocation = rootView.findViewById<View>(R.id.tvCurrentLocation) as TextView?
        tvError = rootView.findViewById<View>(R.id.tvError) as TextView?

        rootView.findViewById<View>(R.id.btnUseMyLocation)!!.setOnClickListener {

            // Moving the spinner back to the placeholder makes its listener reset selectedItemId.
            spinner?.setSelection(0)

            // Cleared so the form stays invalid until a device location is assigned.
            currentLocation = null

            setError(false)

            onSetCurrentLocation(this@LocationSelectForm, object : LocationChecker.LocationCheckerCallback {
                override fun onLocationChanged(location: Location) {}

                override fun onAddressReceived(address: Address?) {

                    tvCurrentLocation.setTextOrHide(LocationChecker.getAddressAsString(address))
                }

                override fun onError() {
                    setError(true)
                }


            })
        }

        val locations = item.locations
        if (!locations.isEmpty()) {

            // Position 0 is the "choose place" placeholder
            adapterData = ArrayList()
            // The id -1 marks the placeholder row; fillRequestField leaves out the id entry for
            // that value.
            adapterData!!.add(FormEditorLocation(-1, context.getString(R.string.choose_place)))
            adapterData!!.addAll(item.locations)

            val arrayAdapter = ArrayAdapter(context,
                    android.R.layout.simple_spinner_dropdown_item, adapterData)

            spinner?.adapter = arrayAdapter

            spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // Only positions after the placeholder map to a real location.
                    if (position > 0) {
                        val formEditorLocation = arrayAdapter.getItem(position)!!

                        currentLocation = formEditorLocation

                        selectedItemId = formEditorLocation.id
                    } else {

                        selectedItemId = FormEditorMainFragment.NOTHING_SELECTED
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        } else {

            // With no preset locations the chooser container is hidden.
            val view: View = rootView.findViewById<View>(R.id.llChoosePlaceContainer)
            view.visibility = View.GONE
        }

    }

    private fun setError(isError: Boolean) {
        tvError?.apply {
            if (isError) {
                error = null
                text = context.getString(R.string.form_editor_location_error)
                visibility = View.VISIBLE
            } else {
                error = ""
                visibility = View.GONE
            }
        }
    }

    /**
     * value must parse as a Long or toLong throws. An unknown id gives -1 and a null list gives 0,
     * so neither changes the selection. Example: ids 5 and 9 give the list [-1, 5, 9]; "9" finds
     * index 2 and selects that row, and the spinner listener then sets currentLocation.
     */
    override fun restoreValue(value: String) {
        val selectedItemId = value.toLong()
        val index = adapterData?.indexOfFirst { it.id == selectedItemId } ?: 0
        if (index > 0) {
            this.selectedItemId = selectedItemId
            spinner?.setSelection(index)
        }
    }

    /**
     * Only the spinner choice is saved; a location set through the button is not part of this
     * string.
     */
    override fun getValueToSave(): String? {
        return selectedItemId.toString()
    }

    override fun isValid(): Boolean {
        val valid = currentLocation != null
        setError(!valid)
        return valid
    }

    /**
     * For a field named "loc" this writes loc[title], loc[latitude], loc[longitude] and
     * loc[address], plus loc[id] for preset locations; nothing is written while currentLocation is
     * null.
     */
    override fun fillRequestField(fieldString: String, fields: MutableMap<String, String?>) {

        if (currentLocation != null) {
            fields[fieldString + "[title]"] = currentLocation!!.title
            fields[fieldString + "[latitude]"] = currentLocation!!.latitude
            fields[fieldString + "[longitude]"] = currentLocation!!.longitude
            fields[fieldString + "[address]"] = currentLocation!!.address
            if (currentLocation!!.id != -1L) {
                fields[fieldString + "[id]"] = currentLocation!!.id.toString()
            }
        }
    }
}
