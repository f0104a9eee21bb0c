/*
 * Provides a form that either creates a new information item inside a category or edits an
 * existing item, then sends the result to the server as JSON. The arguments carry a gadget id and
 * a RealmInformationItem. If that item is a category, the form starts blank and the new item is
 * created under it; otherwise the form is prefilled from the item and edits it. Picture, place and
 * tag choices come back through onActivityResult and are kept in fields, while contact rows are
 * tracked in mContactHolders. Saving validates the title and contacts, builds
 * widget_information_data plus an optional remove_contacts list, runs InfoCreateUpdateItemRequest
 * through the spice manager and goes back on success.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.InfoCreateUpdateItemRequest
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper
import com.lannoren.appmakerstorenative.utils.Glider
import com.lannoren.appmakerstorenative.utils.KeyboardUtil
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.METMassValidator
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.places.ui.PlacePicker
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.rengwuxian.materialedittext.MaterialEditText

import java.io.File

class CreateItemFragment : BaseAppFragment(), View.OnClickListener {

    /**
     * Address and coordinates are set together, either from the edited item or from the place
     * picker, and are always written to the request body.
     */
    private var mAddress: String? = null
    private var mLatitude: Double? = null
    private var mLongitude: Double? = null
    /**
     * Tag text as returned by the tags dialog, or the item's getTagsFromList() rendered with
     * toString(); it is sent as tag_list only when not empty.
     */
    private var mTags: String? = null
    /**
     * True when the argument item is not a category. It selects the screen title, prefilling, how
     * removed contacts are handled and which request constructor is used.
     */
    private var mIsEdit: Boolean = false

    private var mChooseImageHelper: ChooseImageHelper? = null
    /**
     * Local path of a newly chosen picture; null means no new picture and is passed to the request
     * unchanged.
     */
    private var mPicturePath: String? = null

    private var mGadgetId: Long = 0
    /**
     * Assigned in extractArgs during onCreate. In create mode it is the parent category, whose id
     * is sent as category_id; in edit mode it is the item being updated.
     */
    private lateinit var item: RealmInformationItem

    /**
     * Rows currently or formerly shown. In edit mode, rows removed by the user stay here, flagged,
     * so their server ids can be listed in remove_contacts.
     */
    private val mContactHolders = ArrayList<ContactHolder>()

    companion object {
        // Request code for the place picker activity, checked in onActivityResult before the tag
        // and image codes.
        private val PLACE_PICKER_REQUEST = 1
        val ARG_ITEM = "arg_item"

        // The fragment must be built here, because extractArgs force-unwraps arguments and reads
        // both keys.
        fun newInstance(gadgetId: Long, item: RealmInformationItem): CreateItemFragment {
            val args = Bundle()
            args.putLong("gadget_id", gadgetId)
            args.putParcelable(ARG_ITEM, item)
            val fragment = CreateItemFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The helper is created before any view exists because the click, permission and result
        // handlers all delegate to it.
        mChooseImageHelper = ChooseImageHelper(this)
        extractArgs()
        setHasOptionsMenu(true)
    }

    private fun extractArgs() {
        val args = arguments!!
        mGadgetId = args.getLong("gadget_id")
        item = args.getParcelable(ARG_ITEM)
        // A category argument means create mode; any other item means that item is being edited.
        mIsEdit = !item.isCategory()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_information_create_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every tappable control routes to onClick, which switches on the view id.
        requireView().findViewById<ImageView>(R.id.ivPicture).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvCreateLocation).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvTags).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvAddPhone).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvAddEmail).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvAddLink).setOnClickListener(this)
        // Prefilling happens here rather than in onCreate because initViews needs the inflated
        // view.
        if (mIsEdit) {
            ActionBarUtils.setTitle(getActivity(), getString(R.string.edit_article))
            initViews()
        } else {
            ActionBarUtils.setTitle(getActivity(), getString(R.string.create_article))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mChooseImageHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    private fun initViews() {
        requireView().findViewById<TextInputEditText>(R.id.etTitle).setText(item.getTitle())
        requireView().findViewById<EditText>(R.id.etDescription).setText(item.getDescription())

        // Tags are shown only for a non-empty list; otherwise the label keeps its layout text and
        // mTags stays null.
        if (!ListUtils.isEmpty(item.getTags())) {
            mTags = item.getTagsFromList()!!.toString()
            requireView().findViewById<TextView>(R.id.tvTags).text = mTags
        }
        // Each stored contact becomes a row. An unknown type falls back to a phone-style row, but
        // view.type is then overwritten with the stored type, so the original type is sent back. A
        // stored id above zero lets saveItem update or delete that contact.
        item.getContacts()?.forEach { contact ->
            var contactType: Int = R.id.tvAddPhone
            val itemType = contact.getItemType();
            when (itemType) {
                "email" -> contactType = R.id.tvAddEmail
                "link" -> contactType = R.id.tvAddLink
                "phone" -> contactType = R.id.tvAddPhone
            }
            val view = addContactView(contactType)
            view.etTitle.setText(contact.getLabel())
            view.etValue.setText(contact.getValue())
            view.type = contact.getItemType()
            view.id = contact.getId()
        }
        if (item.getOriginalPhoto() != null) {
            Glider.show(getActivity(), item.getOriginalPhoto(), requireView().findViewById<ImageView>(R.id.ivPicture))
        }
        if (!TextUtils.isEmpty(item.getAddress())) {
            mAddress = item.getAddress()
            requireView().findViewById<TextView>(R.id.tvCreateLocation).text = mAddress
        }
        // Coordinates are copied even when the address is empty, so they are resent unchanged on
        // save.
        mLatitude = item.getLatitude()
        mLongitude = item.getLongitude()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Non-OK results are ignored, so cancelling a picker or dialog keeps the previous values.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PLACE_PICKER_REQUEST) {
                processPlacePickerResults(data)
            } else if (requestCode == InformationDialogAddTagsFragment.REQUEST_CODE) {
                processTagsResults(data)
            } else if (requestCode == ChooseImageHelper.REQUEST_PICK_IMAGE || requestCode == ChooseImageHelper.REQUEST_TAKE_PHOTO) {
                processImageChooserResults(requestCode, data)
            }
        }
    }

    private fun processTagsResults(data: Intent?) {
        // An empty or missing extra resets the label to the default prompt and leaves mTags empty
        // or null, so tag_list is omitted on save.
        mTags = data?.getStringExtra(InformationDialogAddTagsFragment.TAGS_ARG)
        if (TextUtils.isEmpty(mTags)) {
            requireView().findViewById<TextView>(R.id.tvTags).setText(R.string.tags_title)
        } else {
            requireView().findViewById<TextView>(R.id.tvTags).text = mTags
        }
    }

    private fun processPlacePickerResults(data: Intent?) {
        val place = PlacePicker.getPlace(getActivity(), data!!)
        // A null place leaves the earlier address and coordinates in place.
        if (place != null) {
            mAddress = place.address.toString()
            val placeLatitude = place.latLng.latitude
            val placeLngLat = place.latLng.longitude
            mLatitude = placeLatitude
            mLongitude = placeLngLat
            requireView().findViewById<TextView>(R.id.tvCreateLocation).text = mAddress
        }
    }

    private fun processImageChooserResults(requestCode: Int, data: Intent?) {
        // If the helper returns null, mPicturePath becomes null while the preview keeps showing
        // the previous image.
        mPicturePath = mChooseImageHelper?.onActivityResult(requestCode, data)
        mPicturePath?.let {
            Glider.show(getActivity(), File(it), requireView().findViewById<ImageView>(R.id.ivPicture))
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivPicture -> {
                if (mChooseImageHelper != null) {
                    mChooseImageHelper?.selectImage()
                }
            }
            // The clicked button's id doubles as the contact type selector in addContactView.
            R.id.tvAddPhone,
            R.id.tvAddEmail,
            R.id.tvAddLink -> addContactView(v.id)
            R.id.tvCreateLocation -> runPlacePicker()
            R.id.tvTags -> showTagsDialog()
        }
    }

    private fun showTagsDialog() {
        val dialog = InformationDialogAddTagsFragment.newInstance(mTags)
        // Setting the target fragment routes the dialog's result back through onActivityResult
        // under REQUEST_CODE.
        dialog.setTargetFragment(this, InformationDialogAddTagsFragment.REQUEST_CODE)
        dialog.show(fragmentManager, null)
    }

    private fun runPlacePicker() {
        val builder = PlacePicker.IntentBuilder()
        // Play services failures are only logged, and the picker simply does not open.
        try {
            startActivityForResult(builder.build(getActivity()), PLACE_PICKER_REQUEST)
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        }

    }

    private fun addContactView(id: Int): ContactHolder {
        // Inflated against the container to get layout params but not attached, so the holder can
        // be configured before addView.
        val view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_gadget_information_contact, requireView().findViewById<LinearLayout>(R.id.llContactsContainer), false)
        val contactHolder = ContactHolder(view)

        val error = getString(R.string.formvalidations_empty)
        // One EmptyValidator instance is shared by both fields of the row.
        val emptyValidator = METMassValidator.EmptyValidator(error)
        contactHolder.etTitle.addValidator(emptyValidator)
        contactHolder.etValue.addValidator(emptyValidator)

        // For an id not matched below, iconId stays 0, so no icon is set and type stays null.
        var iconId = 0
        when (id) {
            R.id.tvAddEmail -> {
                contactHolder.type = "email"
                iconId = R.drawable.ic_email_dark
                contactHolder.etValue.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                contactHolder.etValue.addValidator(METMassValidator.EmailValidator(getString(R.string.formvalidations_not_email)))
            }
            R.id.tvAddLink -> {
                contactHolder.type = "link"
                iconId = R.drawable.ic_link_dark
                contactHolder.etValue.inputType = InputType.TYPE_TEXT_VARIATION_URI
                contactHolder.etValue.setText("http://")
                contactHolder.etValue.addValidator(METMassValidator.LinkValidator(getString(R.string.formvalidations_not_link)))
            }
            R.id.tvAddPhone -> {
                contactHolder.type = "phone"
                iconId = R.drawable.ic_phone_dark
                contactHolder.etValue.inputType = InputType.TYPE_CLASS_PHONE
            }
        }
        if (iconId > 0) {
            contactHolder.etValue.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0)
        }

        requireView().findViewById<LinearLayout>(R.id.llContactsContainer).addView(view)
        mContactHolders.add(contactHolder)
        // Removing a row only detaches its view; what happens to the holder depends on the mode.
        view.findViewById<View>(R.id.ivRemove).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.llContactsContainer).removeView(contactHolder.view)
            // When editing, removed contacts are kept so their ids can be sent for deletion
            if (mIsEdit) {
                contactHolder.isMarkedForDestroy = true
            } else {
                // In create mode nothing is stored on the server yet, so the row is simply
                // dropped.
                mContactHolders.remove(contactHolder)
            }
        }

        return contactHolder
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.information_create_item_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == R.id.menu_item_save) {
            saveItem()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun saveItem() {
        // The keyboard is hidden first so the Snackbar or validation errors are not covered.
        KeyboardUtil.hide(requireView().findViewById<EditText>(R.id.etDescription))
        val title = requireView().findViewById<TextInputEditText>(R.id.etTitle).text.toString()
        // Only a zero-length title is rejected; a whitespace-only title passes this check.
        if (title.isEmpty()) {
            requireView().findViewById<TextInputLayout>(R.id.tilTitle).error = getString(R.string.formvalidations_empty)
            return
        }
        // Clears an error left from an earlier failed attempt.
        requireView().findViewById<TextInputLayout>(R.id.tilTitle).isErrorEnabled = false

        var contactsHasErrors = false
        // Every visible row is validated without stopping at the first failure, so each bad row
        // shows its own error.
        mContactHolders.forEach { contact ->
            if (!contact.isMarkedForDestroy && !contact.validate()) {
                contactsHasErrors = true
            }
        }
        if (contactsHasErrors) {
            Snackbar.make(requireView(), R.string.please_fix_errors_and_try_again, Snackbar.LENGTH_SHORT).show()
            return
        }

        // Body shape: an object with widget_information_data holding the fields, plus a top-level
        // remove_contacts array of ids when any exist.
        val infoItem = JsonObject()
        val widgetInfo = JsonObject()
        infoItem.add("widget_information_data", widgetInfo)

        widgetInfo.addProperty("title", title)
        if (!TextUtils.isEmpty(mTags)) {
            widgetInfo.addProperty("tag_list", mTags)
        }
        // Gson stores a null String or Double as JSON null, so unset location values are still
        // sent as explicit nulls.
        widgetInfo.addProperty("address", mAddress)
        widgetInfo.addProperty("latitude", mLatitude)
        widgetInfo.addProperty("longitude", mLongitude)

        val description = requireView().findViewById<EditText>(R.id.etDescription).text.toString()
        if (!TextUtils.isEmpty(description)) {
            widgetInfo.addProperty("description", description)
        }

        // Example in edit mode with rows id 5 kept, id 7 removed and a new row added:
        // contacts_attributes gets two objects, the first carrying id 5, and remove_contacts
        // becomes [7]. A new row that was removed has id 0 and is skipped entirely.
        if (mContactHolders.isNotEmpty()) {
            val insertContacts = JsonArray()
            val removeContacts = ArrayList<Long>()

            mContactHolders.forEach { contactHolder ->
                if (contactHolder.isMarkedForDestroy) {
                    if (contactHolder.id > 0) {
                        removeContacts.add(contactHolder.id)
                    }
                } else {
                    val label = contactHolder.etTitle.text.toString()
                    val value = contactHolder.etValue.text.toString()
                    val contactItem = JsonObject()
                    if (contactHolder.id > 0) {
                        contactItem.addProperty("id", contactHolder.id)
                    }
                    contactItem.addProperty("item_type", contactHolder.type)
                    contactItem.addProperty("label", label)
                    contactItem.addProperty("value", value)
                    contactItem.addProperty("as_typed", true)
                    insertContacts.add(contactItem)
                }
            }
            if (insertContacts.size() != 0) {
                widgetInfo.add("contacts_attributes", insertContacts)
            }

            if (!removeContacts.isEmpty()) {
                val removeContactsArray = JsonArray()
                removeContacts.forEach { contactId -> removeContactsArray.add(JsonPrimitive(contactId)) }
                infoItem.add("remove_contacts", removeContactsArray)
            }
        }


        startProgress()
        val request: InfoCreateUpdateItemRequest
        // Edit mode passes the item's id to update it; create mode instead links the new item to
        // the category through category_id.
        if (mIsEdit) {
            request = InfoCreateUpdateItemRequest(mGadgetId, infoItem, mPicturePath, item.getId())
        } else {
            widgetInfo.addProperty("category_id", item.getId())
            request = InfoCreateUpdateItemRequest(mGadgetId, infoItem, mPicturePath)
        }
        getSpiceManager().execute(request, object : BaseErrorRequestListener<RealmInformationItem>(getActivity()) {
            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                stopProgress(false)
                // The isAdded check avoids touching the activity if the fragment was detached
                // while the request was running.
                if (success && isAdded) {
                    getActivity()!!.onBackPressed()
                }
            }
        })
    }

    /**
     * Holds one inflated contact row together with the data needed to serialise it.
     */
    private class ContactHolder(internal var view: View) {
        val etTitle: MaterialEditText = view.findViewById(R.id.etTitle)
        val etValue: MaterialEditText = view.findViewById(R.id.etValue)
        var type: String? = null
        var isMarkedForDestroy: Boolean = false
        /**
         * Zero means the contact has no server id yet; any value above zero is sent as id or added
         * to remove_contacts.
         */
        var id:Long=0;

        /**
         * The && short-circuits, so the value field is not validated and shows no error while the
         * title field is failing.
         */
        fun validate(): Boolean {
            return etTitle.validate() && etValue.validate()
        }

    }


}
