/*
 * Shows a form that either creates a new event or edits an existing one, then sends it to the
 * server. newInstance stores the gadget and item ids as arguments, and onViewCreated reads them; a
 * positive item id turns on edit mode, which fills the form from the stored Realm record. Tapping
 * the picture, location or date opens the image chooser, the place picker or the date dialog, and
 * their results are kept in mPicturePath, mAddress and mDateMillis. The save menu item checks the
 * title and date, builds a JSON body nested under "widget_guestlist_data", and sends it with the
 * picture path through spiceManager.
 */
package com.lannoren.appmakerstorenative.gadgets.events

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.EventsCreateUpdateItemRequest
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper
import com.lannoren.appmakerstorenative.utils.Glider
import com.lannoren.appmakerstorenative.utils.KeyboardUtil
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.DateTimePickerDialog
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.places.ui.PlacePicker
import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.fragment_gadget_events_create_item.*

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CreateEventFragment : BaseAppFragment(), View.OnClickListener {
    private var mChooseImageHelper: ChooseImageHelper? = null

    private var mGadgetId: Long = 0
    /**
     * Stays 0 when creating; extractArgs sets mIsEdit only when this is greater than 0.
     */
    private var mItemId: Long = 0
    private var mIsEdit = false

    /**
     * Null until a place is picked or an edited item has an address; a null value is still added
     * to the request, which Gson records as JSON null.
     */
    private var mAddress: String? = null
    /**
     * Local path of a newly chosen image; in edit mode the existing photo is only displayed, so
     * this stays null unless the user picks another.
     */
    private var mPicturePath: String? = null

    /**
     * Epoch milliseconds; 0 means no date, which shows the placeholder text and blocks saving.
     */
    private var mDateMillis: Long = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_events_create_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Created before the click listeners are set, because selectImage and the forwarded
        // permission and activity results all go through this helper.
        mChooseImageHelper = ChooseImageHelper(this)
        // Must run before mIsEdit is checked just below.
        extractArgs()
        setHasOptionsMenu(true)

        ivPicture.setOnClickListener(this)
        tvCreateLocation.setOnClickListener(this)
        tvDate.setOnClickListener(this)

        if (mIsEdit) {
            ActionBarUtils.setTitle(activity, getString(R.string.edit_event))
            initViews()
        } else {
            ActionBarUtils.setTitle(activity, getString(R.string.create_event))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mChooseImageHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun initViews() {
        // If no record matches mItemId, the form stays empty but keeps the edit title.
        val realmItem = realm.where(RealmEventsItem::class.java).equalTo("id", mItemId).findFirst()
        if (realmItem != null) {
            etTitle.setText(realmItem.name)
            etDescription.setText(realmItem.description)

            if (realmItem.photo != null) {
                val photo = realmItem.photo
                if (!TextUtils.isEmpty(photo!!.original)) {
                    Glider.show(activity, photo.original, ivPicture)
                }
            }
            if (!TextUtils.isEmpty(realmItem.address)) {
                mAddress = realmItem.address
                tvCreateLocation.text = mAddress
            }
            // startAt is stored in seconds, so 1700000000 becomes 1700000000000 ms; the 1000L
            // factor keeps the multiplication in Long.
            setDate(realmItem.startAt * 1000L)
            chbAutoApprove.isChecked = realmItem.isAutoApprove
        }
    }

    private fun extractArgs() {
        // Throws if the fragment was built without arguments, so it should be created through
        // newInstance.
        mGadgetId = arguments!!.getLong("gadget_id")
        mItemId = arguments!!.getLong("current_item_id")
        mIsEdit = mItemId > 0
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Canceled results are ignored, so earlier choices remain.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                PLACE_PICKER_REQUEST -> processPlacePickerResults(data)
                ChooseImageHelper.REQUEST_PICK_IMAGE, ChooseImageHelper.REQUEST_TAKE_PHOTO -> {
                    processImageChooserResults(requestCode, data)
                }
            }
        }
    }

    private fun pickDate() {
        val dateTimePickerDialog = DateTimePickerDialog(activity)
        dateTimePickerDialog.setOnDateTimePickedListener(object : DateTimePickerDialog.OnDateTimePickedListener {
            override fun onDateTimePicked(millis: Long) {
                setDate(millis)
            }

            override fun onCanceled() {
                // Canceling clears any earlier date, so saving is refused until a date is picked
                // again.
                setDate(0)
            }
        })
        dateTimePickerDialog.show()
    }

    private fun setDate(millis: Long) {
        mDateMillis = millis
        if (mDateMillis > 0) {
            // Day/month/two-digit year with a 24-hour time in the device locale.
            val simpleDateFormat = SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.getDefault())
            tvDate.text = simpleDateFormat.format(Date(millis))
        } else {
            tvDate.setText(R.string.date)
        }
    }

    private fun processPlacePickerResults(data: Intent?) {
        val place = PlacePicker.getPlace(activity!!, data!!)
        if (place != null) {
            // Only the address text is kept and sent; latLng is not stored.
            mAddress = place.address.toString()
            // coordinates are read but not used yet
            place.latLng
            tvCreateLocation.text = mAddress
        }
    }

    private fun processImageChooserResults(requestCode: Int, data: Intent?) {
        // A null result replaces any earlier path, so a failed pick drops the previous picture
        // from the upload.
        mPicturePath = mChooseImageHelper?.onActivityResult(requestCode, data)

        if (mPicturePath != null) {
            Glider.show(activity, File(mPicturePath!!), ivPicture)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivPicture -> mChooseImageHelper?.selectImage()
            R.id.tvCreateLocation -> runPlacePicker()
            R.id.tvDate -> pickDate()
        }
    }

    private fun runPlacePicker() {
        val builder = PlacePicker.IntentBuilder()
        try {
            // If Play services is missing or needs repair, the stack trace is printed and no
            // picker opens.
            startActivityForResult(builder.build(activity!!), PLACE_PICKER_REQUEST)
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.information_create_item_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            when (item.itemId) {
                R.id.menu_item_save -> {
                    saveItem()
                    return true
                }
            }
        }
        // Items other than save fall through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    private fun saveItem() {
        // hide keyboard
        KeyboardUtil.hide(view)

        /* validate inputs */
        val title = etTitle.text.toString()
        // Only an empty string is rejected; a title of spaces passes.
        if (title.isEmpty()) {
            etTitle.error = getString(R.string.formvalidations_empty)
            return
        } else {
            etTitle.error = null
        }

        // The date is required, but the location and picture are not.
        if (mDateMillis <= 0) {
            Toaster.showError(activity, R.string.error_set_event_date)
            return
        }

        /* API request */
        val requestObject = JsonObject()
        val map = JsonObject()

        // The nested object is attached first; properties added to map afterwards still appear
        // inside it because the request holds the same object.
        requestObject.add("widget_guestlist_data", map)
        map.addProperty("name", title)
        map.addProperty("auto_approve", chbAutoApprove.isChecked)
        map.addProperty("address", mAddress)
        // Milliseconds are truncated to whole seconds, for example 1700000000123 becomes
        // 1700000000.
        map.addProperty("start_at", (mDateMillis / 1000).toInt())

        /* Preparing optional parameters */
        val description = etDescription!!.text.toString()
        // An empty description is left out instead of being sent as a blank string.
        if (!TextUtils.isEmpty(description)) {
            map.addProperty("description", description)
        }

        // Every callback below calls stopProgress, so the indicator ends on success, failure or no
        // network.
        startProgress()
        // mItemId is 0 when creating, which tells the request apart from an update of an existing
        // item.
        spiceManager.execute(EventsCreateUpdateItemRequest(activity, mGadgetId, requestObject,
                mPicturePath, mItemId),
                object : BaseErrorRequestListener<RealmEventsItem>(activity) {
                    override fun onRequestSuccess(realmEventsItem: RealmEventsItem?) {
                        stopProgress(false)
                        // On success the screen closes and the user returns to the previous
                        // fragment.
                        fragmentManager?.popBackStack()
                    }

                    override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                        // The base listener handles the error first, then the progress indicator
                        // is removed.
                        super.onRequestFailure(statusCode, errorResponse)
                        stopProgress(false)
                    }

                    override fun onNoNetwork() {
                        super.onNoNetwork()
                        stopProgress(false)
                    }
                })
    }

    companion object {
        /**
         * Tells place-picker results apart from the image helper's request codes in
         * onActivityResult.
         */
        private const val PLACE_PICKER_REQUEST = 1

        /**
         * Pass an itemId of 0 to create an event; any positive id opens that event for editing.
         */
        fun newInstance(gadgetId: Long, itemId: Long): CreateEventFragment {
            val args = Bundle()
            args.putLong("gadget_id", gadgetId)
            args.putLong("current_item_id", itemId)

            val fragment = CreateEventFragment()
            fragment.arguments = args

            return fragment
        }
    }
}
