/*
 * Shows one employee's details and builds an add-to-contacts action. onViewCreated takes the
 * gadget's content item, detaches a copy from Realm and passes it to setViews. setViews fills the
 * header, photo, position and description, wires the QR and contact buttons, and records the name,
 * photo URL, email and phone in fields. addContact later reads those fields, optionally loads the
 * photo as a PNG payload, and hands everything to the system contact-insert screen through
 * putExtraAndStartActivity. Contacts beyond the email and phone slots become clickable rows in an
 * expandable list.
 */
package com.lannoren.appmakerstorenative.gadgets.employees

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.ContactsContract
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TwoLineListItem

import com.andexert.expandablelayout.library.ExpandableLayout
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmEmployeesItem
import com.lannoren.appmakerstorenative.data.realm.RealmContact
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation
import com.lannoren.appmakerstorenative.utils.IntentUtils
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.CustomWebView
import com.lannoren.appmakerstorenative.view.ThemedButton
import com.lannoren.appmakerstorenative.view.ThemedImageButton
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import java.io.ByteArrayOutputStream

class EmployeesContentFragment : BaseRealmGadgetFragment() {

    private var name: String? = null
    private var phone: String? = null
    private var email: String? = null
    private var urlImage: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_employees_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val item = getContentGadgetItem(RealmEmployeesItem::class.java)
        if (item != null) {
            // copyFromRealm gives an unmanaged copy, so the values read below do not depend on the
            // Realm instance staying open.
            val copiedItem = realm.copyFromRealm(item)
            setViews(copiedItem)
        }
    }

    /**
     * Must run after the view exists, since every lookup goes through view!!; it also sets the
     * name and urlImage fields that addContact reads.
     */
    private fun setViews(item: RealmEmployeesItem) {
        name = item.name
        ActionBarUtils.setTitle(activity, name)
        val tvName = view!!.findViewById<TextView>(R.id.textViewNameEmployeesContent)
        tvName.text = name
        urlImage = item.photo?.large
        Glide.with(activity).load(urlImage).asBitmap()
                .transform(LogoTransformation(activity))
                .into(view!!.findViewById<ImageView>(R.id.imageViewEmployeesContent))

        val tvPosition = view!!.findViewById<TextView>(R.id.textViewEmployeesPositionEmployeesContent)
        tvPosition.text = item.employeePosition

        val description = item.description
        // An empty or null description hides the web view rather than loading empty content.
        if (TextUtils.isEmpty(description))
            view!!.findViewById<CustomWebView>(R.id.htmlTextViewDescriptionEmployeesContent).visibility = View.GONE
        else
            view!!.findViewById<CustomWebView>(R.id.htmlTextViewDescriptionEmployeesContent).loadData(description)

        view!!.findViewById<ThemedButton>(R.id.buttonAddToAddressBookEmployeesContent).setOnClickListener { addContact() }

        val qrcode = item.qrCode?.original
        // Without a QR original the button is hidden; otherwise clicking it opens a dialog built
        // from that image.
        if (qrcode == null) {
            view!!.findViewById<ThemedButton>(R.id.buttonQrcodeEmployeesContent).visibility = View.GONE
        } else {
            view!!.findViewById<ThemedButton>(R.id.buttonQrcodeEmployeesContent).setOnClickListener { EmployeesQrcodeDialogFragment.newInstance(qrcode).show(fragmentManager, "qrcode") }
        }

        val employeeContacts = item.contacts
        // An empty contact list leaves email and phone null, so the contact-insert intent then
        // carries only the name and possibly the photo.
        if (!employeeContacts.isEmpty()) {
            initContacts(employeeContacts)
        }
    }

    // The first contact is the email, the second the phone (if typed so); the rest go to the expandable list
    private fun initContacts(contacts: List<RealmContact>) {
        // Example: contacts [email, link, phone] give the email button first. The link becomes row
        // one of the list, because index 1 is not typed phone, and the phone becomes row two.
        for ((i, contact) in contacts.withIndex()) {
            when (i) {
                0 -> {
                    val email = contact.value
                    // this.email is stored even when empty, because putExtraAndStartActivity skips
                    // empty values.
                    if (!TextUtils.isEmpty(email)) {
                        val emailButton = view!!.findViewById<ThemedImageButton>(R.id.buttonEmailEmployeesContent)
                        setEmailClick(emailButton, email)
                    }
                    this.email = email
                }
                1 -> {
                    if ("phone" == contact.itemType) {
                        val phone = contact.value
                        if (!TextUtils.isEmpty(phone)) {
                            // The phone button is made visible only here, for a non-empty contact
                            // typed phone in the second slot.
                            view!!.findViewById<ThemedImageButton>(R.id.buttonPhoneEmployeesContent).visibility = View.VISIBLE
                            view!!.findViewById<ThemedImageButton>(R.id.buttonPhoneEmployeesContent).let { setPhoneClick(it, phone) }
                        }
                        this.phone = phone
                    } else {
                        showAdditionalContact(contact)
                    }
                }
                else -> showAdditionalContact(contact)
            }
        }
    }

    private fun showAdditionalContact(contact: RealmContact) {
        view!!.findViewById<ExpandableLayout>(R.id.expandableLayout).visibility = View.VISIBLE
        val contentLayout = view!!.findViewById<ExpandableLayout>(R.id.expandableLayout).contentLayout
        val contentContainer = contentLayout.findViewById<LinearLayout>(R.id.content_layout)
        val contactValue = contact.value
        // Each call inflates a fresh two-line row and appends it, so contacts appear in list
        // order; the expandable layout becomes visible on the first call.
        val row = activity!!.layoutInflater.inflate(android.R.layout.simple_list_item_2, null) as TwoLineListItem
        row.text1.text = contact.label
        row.text2.text = contactValue

        // A null or unrecognised itemType leaves the row without a click action.
        when {
            contact.itemType != null -> when (contact.itemType) {
                "email" -> setEmailClick(row, contactValue)
                "phone" -> setPhoneClick(row, contactValue)
                "link" -> setLinkClick(row, contactValue)
            }
        }

        contentContainer.addView(row)
    }

    private fun addContact() {
        val intent = Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)

        // With a photo URL, the intent is started only from a Glide callback, after the load
        // finishes or fails; without one, it starts at once.
        if (!TextUtils.isEmpty(urlImage)) {
            Glide.with(this).load(urlImage).asBitmap()
                    .listener(object : RequestListener<String, Bitmap> {
                        override fun onException(e: Exception, model: String, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                            putExtraAndStartActivity(intent)
                            // Returning false lets Glide carry on with its default handling; the
                            // intent has already been started without the photo.
                            return false
                        }

                        override fun onResourceReady(resource: Bitmap, model: String, target: Target<Bitmap>, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                            val stream = ByteArrayOutputStream()
                            // The bitmap is encoded as PNG at quality 100 and attached as a Photo
                            // data row in the Insert.DATA extra.
                            resource.compress(Bitmap.CompressFormat.PNG, 100, stream)
                            val avatar = stream.toByteArray()

                            val contentList = ArrayList<ContentValues>()
                            val data = ContentValues()
                            data.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            data.put(ContactsContract.CommonDataKinds.Photo.PHOTO, avatar)
                            contentList.add(data)
                            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contentList)

                            putExtraAndStartActivity(intent)
                            return false
                        }
                    }).into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
        } else {
            putExtraAndStartActivity(intent)
        }
    }

    private fun setPhoneClick(itemById: View?, phone: String) {
        itemById?.setOnClickListener { IntentUtils.callPhone(activity, phone) }
    }

    private fun setLinkClick(row: View?, url: String) {
        row?.setOnClickListener { IntentUtils.openLink(activity, url) }
    }

    private fun setEmailClick(row: View?, email: String) {
        row?.setOnClickListener { IntentUtils.sendEmail(activity, email) }
    }

    private fun putExtraAndStartActivity(intent: Intent) {
        // Phone and email are added only when non-empty, so missing contact slots do not create
        // blank entries.
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name)
        if (!TextUtils.isEmpty(phone))
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone)
        if (!TextUtils.isEmpty(email))
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email)
        IntentUtils.startIntent(activity, intent)
    }

    companion object {

        /**
         * The arguments bundle is empty; the employee shown is whichever item getContentGadgetItem
         * returns in onViewCreated.
         */
        fun newInstance(): EmployeesContentFragment {
            val args = Bundle()

            val fragment = EmployeesContentFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
