/*
 * Shows a form dialog that registers an attendee for an event by collecting a name, an email, a
 * message and, for guests, an optional photo, then posts them to the server. newInstance stores
 * the gadget and item ids in the arguments and sets the caller as the target fragment, and
 * onCreate reads those ids back along with the user token. onCreateDialog builds the form and its
 * validators. When a token exists it hides the photo section and prefills the fields from the
 * stored user. onStart takes over the positive button so the dialog stays open until validation
 * passes. attendRequest then builds the form map, sends it, and on success notifies the target and
 * dismisses the dialog.
 */
package com.lannoren.appmakerstorenative.gadgets.events

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.lannoren.appmakerstorenative.BaseDialogFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.EventsCreateAttendeeRequest
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.fragments.login.LoginUpdateUserInfo
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter
import com.lannoren.appmakerstorenative.utils.BitmapUtils
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper
import com.lannoren.appmakerstorenative.utils.Glider
import com.lannoren.appmakerstorenative.utils.METMassValidator
import com.rengwuxian.materialedittext.MaterialEditText

import java.io.ByteArrayOutputStream
import java.util.HashMap

class EventsAttendDialogFragment : BaseDialogFragment() {

    /**
     * Both ids stay 0 until onCreate runs, and become -1 if the matching argument is missing.
     */
    private var mGadgetId: Long = 0
    private var mItemId: Long = 0
    private var mInflater: LayoutInflater? = null

    private var mNameView: MaterialEditText? = null
    private var mEmailView: MaterialEditText? = null
    private var mMessageView: MaterialEditText? = null

    private var mLayoutPhoto: LinearLayout? = null
    private var mButtonAddPhoto: Button? = null
    private var mImageViewPhoto: ImageView? = null

    private var mProgressBar: ProgressBar? = null

    private var mValidator: METMassValidator? = null

    /**
     * A null value means no photo, which sets the button title and means no photo is attached to
     * the request.
     */
    private var mImageUri: String? = null

    /**
     * The token is read once in onCreate, and null selects the guest path: the photo section is
     * shown, nothing is prefilled and any chosen photo is uploaded.
     */
    private var mUserToken: String? = null

    private var mChooseImageHelper: ChooseImageHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The inflater comes from the activity because onCreateDialog inflates the layout with no
        // parent.
        mInflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mItemId = arguments!!.getLong("current_item_id", -1)
        mGadgetId = arguments!!.getLong("gadget_id", -1)
        mUserToken = UserToken.getStaticToken()
        // The helper is bound to this fragment so that permission and activity results, forwarded
        // at 73 and 143, return to it.
        mChooseImageHelper = ChooseImageHelper(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mChooseImageHelper!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity!!)

        val viewRoot = mInflater!!.inflate(R.layout.fragment_gadget_events_attend, null)

        mNameView = viewRoot.findViewById<View>(R.id.events_name) as MaterialEditText
        mEmailView = viewRoot.findViewById<View>(R.id.events_email) as MaterialEditText

        mLayoutPhoto = viewRoot.findViewById<View>(R.id.events_layout_photo) as LinearLayout
        mButtonAddPhoto = viewRoot.findViewById<View>(R.id.events_button_add_photo) as Button
        mImageViewPhoto = viewRoot.findViewById<View>(R.id.events_image_view_photo) as ImageView

        mMessageView = viewRoot.findViewById<View>(R.id.events_message) as MaterialEditText
        mProgressBar = viewRoot.findViewById<View>(R.id.progressBar) as ProgressBar

        mValidator = METMassValidator()
        // One EmptyValidator instance is shared by the email and name fields, and the message
        // field gets no validator, so it may be empty.
        val emptyValidator = METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty))
        mValidator!!.add(mEmailView, emptyValidator)
        // Email is checked for emptiness first and then for format.
        mValidator!!.add(mEmailView, METMassValidator.EmailValidator(getString(R.string.formvalidations_not_email)))
        mValidator!!.add(mNameView, emptyValidator)

        mButtonAddPhoto!!.setOnClickListener { v -> if (mChooseImageHelper != null) mChooseImageHelper!!.selectImage() }

        if (mUserToken == null) {
            mLayoutPhoto!!.visibility = View.VISIBLE
            //show image placeholder
            mNameView!!.requestFocus()
        } else {
            //hide image placeholder
            mLayoutPhoto!!.visibility = View.GONE
            mMessageView!!.requestFocus()
            LoginUpdateUserInfo.updateUserFromServer(spiceManager)
            // Prefilling is skipped when no stored user is returned, which leaves both fields
            // blank.
            val user = RealmUser.getUser()
            if (user != null) {
                mEmailView!!.setText(user.email)
                mNameView!!.setText(user.login)
            }
        }

        // A long press asks for confirmation, and OK clears the uri and the preview, so no photo
        // is sent and the button goes back to its add title.
        mImageViewPhoto!!.setOnLongClickListener {
            AlertDialog.Builder(activity!!)
                    .setMessage(R.string.events_remove_photo)
                    .setNegativeButton(android.R.string.cancel) { dialog, which -> }
                    .setPositiveButton(android.R.string.ok) { dialog, which ->
                        mImageUri = null
                        mImageViewPhoto!!.setImageDrawable(null)
                        changeButtonAvatarTitle()
                    }
                    .show()
            // Returns false, so the long click is not reported as consumed.
            false
        }

        // The positive listener is null here on purpose, because onStart installs the real one on
        // the shown button; that listener replaces the default, which would dismiss the dialog
        // even when validation fails.
        builder.setPositiveButton(R.string.events_attend, null)
                .setNegativeButton(R.string.events_cancel) { dialog, which -> }
                .setView(viewRoot)
                .setTitle(R.string.events_attend)

        return builder.create()
    }

    private fun changeButtonAvatarTitle() {
        // After a photo is picked, mImageUri is non-null and the button reads the change-photo
        // string; once it is cleared the add-photo string returns.
        mButtonAddPhoto!!.text = if (mImageUri == null) getString(R.string.events_add_photo) else getString(R.string.events_change_photo)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick leaves the previous uri, preview and title as they were.
        if (Activity.RESULT_OK == resultCode) {
            mImageUri = mChooseImageHelper!!.onActivityResult(requestCode, data)
            Glider.show(activity, mImageUri, mImageViewPhoto)
            changeButtonAvatarTitle()
        }
    }

    override fun onStart() {
        super.onStart()
        val d = dialog as AlertDialog?
        if (d != null) {
            // The button exists only once the dialog is shown, which DialogFragment's onStart does
            // inside super.onStart.
            val positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE)
            positiveButton?.setOnClickListener(View.OnClickListener {
                // If validation fails, no request is sent and the dialog stays open.
                if (mValidator!!.validate())
                    attendRequest()
            })
        }
    }

    /**
     * NET request
     */
    private fun attendRequest() {
        val name = mNameView!!.text.toString()
        val email = mEmailView!!.text.toString()
        val message = mMessageView!!.text.toString()

        val map = HashMap<String, String>()
        // The bracketed keys place the fields under event and event[attendee] in the form body.
        map["event[attendee][email]"] = email
        map["event[attendee][fullname]"] = name
        map["event[attendee][message]"] = message
        // The event id is mItemId as text, so it is "-1" when the argument was missing.
        map["event[event_id]"] = mItemId.toString()
        map["event[uuid]"] = AndroidIdDeviceParameter.generateAndroidId(activity)

        // The photo is sent only on the guest path, which matches the photo section being hidden
        // for signed-in users.
        if (mUserToken == null) {
            if (mImageUri != null) {
                // The image is scaled and cropped to 512 by 512, and if that returns null the
                // request goes out with no photo.
                val bm = BitmapUtils.resizeAndCrop(mImageUri!!, 512, 512)
                if (bm != null) {
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream)
                    val byteArray = byteArrayOutputStream.toByteArray()
                    // The JPEG is encoded at quality 90 with Base64.DEFAULT, which puts line
                    // breaks into the encoded text.
                    map["event[attendee][photo_base64]"] = Base64.encodeToString(byteArray, Base64.DEFAULT)
                }
            }
        }

        // The progress bar stays visible until onRequestFinished hides it, whether the request
        // succeeds or fails.
        mProgressBar!!.visibility = View.VISIBLE
        spiceManager.execute(EventsCreateAttendeeRequest(mGadgetId, map),
                object : BaseErrorRequestListener<Void>(activity) {
                    override fun onRequestFinished(success: Boolean) {
                        super.onRequestFinished(success)
                        if (mProgressBar != null)
                            mProgressBar!!.visibility = View.GONE
                        val targetFragment = targetFragment
                        // The dialog closes only on success while the fragment is still added, and
                        // only if the target is absent or implements the listener; with a
                        // non-listener target, the dialog stays open even after success.
                        if (success && isAdded && (targetFragment == null || targetFragment is AttendeeActionsListener)) {
                            if (targetFragment != null)
                                (targetFragment as AttendeeActionsListener).onAttendeeCreated()
                            dialog!!.dismiss()
                        }
                    }
                })
    }

    interface AttendeeActionsListener {
        fun onAttendeeCreated()
    }

    companion object {

        val TAG = EventsAttendDialogFragment::class.java.simpleName

        /**
         * This value is the request code passed to setTargetFragment in newInstance.
         */
        var REQUEST_CODE = 22
            private set

        /**
         * The generic bound requires the listener to be both a Fragment and an
         * AttendeeActionsListener, so the cast in onRequestFinished holds for instances made here.
         */
        fun <T> newInstance(gadgetId: Long, itemId: Long, listener: T): EventsAttendDialogFragment where T : Fragment, T : AttendeeActionsListener {
            val fragment = EventsAttendDialogFragment()
            fragment.setTargetFragment(listener, REQUEST_CODE)

            // The bundle is sized for the two ids that onCreate reads back.
            val args = Bundle(2)
            args.putLong("gadget_id", gadgetId)
            args.putLong("current_item_id", itemId)
            fragment.arguments = args

            return fragment
        }
    }
}
