/*
 * Runs the sign-up form. Remote app settings in RealmAppStatus decide which fields show, which are
 * required and which extra custom fields are built. On submit, METMassValidator checks the form,
 * the entered values are copied into a SignUpModel, and the model is sent through spiceManager as
 * a SignUpRequest. On success the screen either starts phone confirmation or leaves the back stack
 * and opens the screen named in the arguments. Several flows share the avatar path and the phone
 * code: image picking, Facebook prefill, the country lookup and the phone code chooser. Setup in
 * onViewCreated must finish before submit, because validateAndSend relies on the validators it
 * creates.
 */
package com.lannoren.appmakerstorenative.fragments.login

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.LoginCountriesSpinnerAdapter
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.fb.FacebookUser
import com.lannoren.appmakerstorenative.data.entity.login.AndroidDevice
import com.lannoren.appmakerstorenative.data.entity.login.LoginUser
import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel
import com.lannoren.appmakerstorenative.data.entity.login.SocialModel
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.SignUpRequest
import com.lannoren.appmakerstorenative.data.realm.Country
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.fragments.GadgetListFragment
import com.lannoren.appmakerstorenative.fragments.privacy_policy.PrivacyPolicyFragment
import com.lannoren.appmakerstorenative.gcm.DeviceRegister
import com.lannoren.appmakerstorenative.managers.FacebookManager
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter
import com.lannoren.appmakerstorenative.utils.BitmapUtils
import com.lannoren.appmakerstorenative.utils.CheckInternetConnection
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper
import com.lannoren.appmakerstorenative.utils.Glider
import com.lannoren.appmakerstorenative.utils.KeyboardUtil
import com.lannoren.appmakerstorenative.utils.METMassValidator
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.CustomDatePicker
import com.lannoren.appmakerstorenative.view.ThemedButton
import com.lannoren.appmakerstorenative.view.ThemedEditText
import com.lannoren.appmakerstorenative.view.ThemedProgressBar
import com.lannoren.appmakerstorenative.view.ThemedSwitch
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.google.gson.Gson
import com.rengwuxian.materialedittext.MaterialEditText

import io.realm.Case
import io.realm.RealmChangeListener
import io.realm.RealmResults

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TreeMap

import org.json.JSONObject

/**
 * Acts as the single click listener for its buttons, and onClick tells them apart by view id.
 */
class LoginSignUpFragment : BaseAppFragment(), View.OnClickListener {

    /**
     * Async query over every Country row. The same list feeds the spinner adapter and the lookup
     * by index in fillFields, so a spinner position is an index into these results.
     */
    private var mCountriesResults: RealmResults<Country>? = null
    /**
     * Created in onCreate rather than with the view, so it survives view recreation and can still
     * receive forwarded permission and activity results.
     */
    private var mChooseImageHelper: ChooseImageHelper? = null
    /**
     * Local file path of the chosen avatar, or null when there is none. The picker result or
     * saveImage sets it, and removeAvatar clears it. Only fillFields reads it, to encode the
     * upload.
     */
    private var mAvatarPath: String? = null
    /**
     * Holds the checks for the fixed form fields. It is built in initValidators, and
     * validateAndSend dereferences it with !!, so submit depends on onViewCreated having run.
     */
    private var mValidator: METMassValidator? = null
    /**
     * Stays null when there are no custom fields, and validateAndSend treats null as valid.
     */
    private var mCustomFieldsValidator: METMassValidator? = null
    /**
     * Custom field inputs keyed by field id. TreeMap keeps the ids ascending, so fillFields sends
     * the values in that order. It is null when the settings list no custom fields.
     */
    private var mSortedMapCustomFields: TreeMap<Long, EditText>? = null
    private var mCountriesAdapter: LoginCountriesSpinnerAdapter? = null
    /**
     * Dialing prefix shown on tvPhoneCode and put in front of the typed number in fillFields. It
     * may be null or empty, and then only the number is sent.
     */
    private var mCurrentPhoneCode: String? = null
    /**
     * Keeps the Facebook profile request to at most once per fragment instance, even if the view
     * is created again.
     */
    private var mIsFBAlreadyLoading: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The helper takes this fragment so it can start pick or capture activities whose results
        // come back to onActivityResult here.
        mChooseImageHelper = ChooseImageHelper(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login_sign_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // maxDate set to the current moment keeps birthdates from being picked in the future.
        val datePickerBirthdate = view.findViewById<CustomDatePicker>(R.id.datePickerBirthdate)
        datePickerBirthdate.maxDate = Date().time
        view.findViewById<View>(R.id.btnSubmit).setOnClickListener(this)
        view.findViewById<View>(R.id.btnAvatar).setOnClickListener(this)
        view.findViewById<View>(R.id.tvPhoneCode).setOnClickListener(this)
        view.findViewById<View>(R.id.btnForgotPassword).setOnClickListener(this)
        // A long press asks to remove the avatar. Returning false reports the long click as not
        // consumed.
        view.findViewById<ImageView>(R.id.ivAvatar).setOnLongClickListener {
            removeAvatar()
            false
        }
        // initValidators runs after these steps and sets which sections are visible. The Facebook
        // photo check reads that visibility later, when its async callback arrives.
        initPrivacyPolicy()
        loadFBUser()
        initCountries()
        initValidators()
        initCustomFields()
    }

    /**
     * Builds the policy link label. When the settings hold non-blank policy text the longer
     * combined label is used, otherwise the plain one. Tapping the label opens the policy dialog.
     */
    private fun initPrivacyPolicy() {
        val status = RealmAppStatus.getInstance()
        val privacyPolicyText = status.privacyPolicyText
        val privacyPolicyTextIsExists = !privacyPolicyText.isNullOrBlank()
        view!!.findViewById<View>(R.id.tvPrivacyPolicyLink).setOnClickListener {
            PrivacyPolicyFragment.showStartDialog(activity!!)
        }
        val privacyPolicyLinkTxt = SpannableString(getString(
            if (privacyPolicyTextIsExists) R.string.privacy_policy_and_user_agreement
            else R.string.privacy_policy))
        // The span runs from 0 to the full length, so the whole label is underlined, not only part
        // of it.
        privacyPolicyLinkTxt.setSpan(UnderlineSpan(), 0, privacyPolicyLinkTxt.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        (view!!.findViewById(R.id.tvPrivacyPolicyLink) as TextView).text = privacyPolicyLinkTxt
        (view!!.findViewById(R.id.tvPrivacyPolicyLink) as TextView).setTextColor(Color.BLUE)
    }

    /**
     * Does something only when the parent is a LoginFragment. Any other parent ignores the tap.
     */
    private fun showForgotPasswordDialog() {
        val target = parentFragment
        if (target is LoginFragment) {
            target.showForgotPasswordDialog()
        }
    }

    /**
     * Removal happens only after the user confirms. OK clears the path and the image and resets
     * the button title, and cancel changes nothing.
     */
    private fun removeAvatar() {
        AlertDialog.Builder(activity!!)
                .setMessage(R.string.remove_avatar)
                .setNegativeButton(android.R.string.cancel) { dialog, which -> }
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    mAvatarPath = null
                    view!!.findViewById<ImageView>(R.id.ivAvatar).setImageDrawable(null)
                    changeButtonAvatarTitle()
                }
                .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result on so the helper can carry on its camera or gallery flow once
        // permission is granted.
        mChooseImageHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Prefills from Facebook only when the SDK is initialized, the SocialModel argument's provider
     * is "facebook", and no request has been made yet. The callback is dropped on a Graph error,
     * on a null object, or when the fragment is no longer attached.
     */
    private fun loadFBUser() {
        if (FacebookSdk.isInitialized()) {
            val socialModel: SocialModel? = arguments?.getParcelable(SOCIAL_MODEL_KEY)
            if (!mIsFBAlreadyLoading && socialModel?.provider == "facebook") {
                mIsFBAlreadyLoading = true
                FacebookManager.getUserInfo(GraphRequest.GraphJSONObjectCallback { fbObject, response ->
                    if (response.error == null && fbObject != null && isAdded) {
                        fillFacebookFields(fbObject)
                    }
                })
            }
        }
    }

    private fun fillFacebookFields(fbObject: JSONObject) {
        // Gson maps the raw Graph JSON onto FacebookUser. The gender check below puts "male" on
        // the male button and any other value, null included, on the female button.
        val fbUser = Gson().fromJson<FacebookUser>(fbObject.toString(), FacebookUser::class.java)
        (view!!.findViewById(R.id.etFirstName) as ThemedEditText).setText(fbUser.firstName)
        (view!!.findViewById(R.id.etLastName) as ThemedEditText).setText(fbUser.lastName)
        (view!!.findViewById(R.id.etEmail) as ThemedEditText).setText(fbUser.email)
        (view!!.findViewById(R.id.rgGender) as RadioGroup).check(if (fbUser.gender == "male")
            R.id.radio_button_male else R.id.radio_button_female)
        val ll_photo = view!!.findViewById<LinearLayout>(R.id.llPhoto)
        // The profile picture is fetched only while the photo section is visible, that is, when
        // the settings enable the avatar field.
        if (ll_photo.visibility == View.VISIBLE) {
            Glide.with(this).load(FacebookManager.getUserPictureURL())
                    .asBitmap()
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, glideAnimation: GlideAnimation<in Bitmap>) {
                            saveImage(resource)
                        }
                    })
        }
    }

    /**
     * Keeps a downloaded Facebook picture as the avatar, but only while the fragment is attached
     * and no avatar path is set yet, so an image the user picked first is not replaced.
     */
    private fun saveImage(resource: Bitmap) {
        if (isAdded && TextUtils.isEmpty(mAvatarPath)) {
            val ivAvatar = view!!.findViewById<ImageView>(R.id.ivAvatar)
            if (ivAvatar != null) {
                ivAvatar.setImageBitmap(resource)
                // The fixed name means each Facebook save writes over the earlier file in the
                // app's internal files folder.
                val fileName = activity!!.filesDir.toString() + "/avatar_fb.jpg"
                val file = File(fileName)
                var out: FileOutputStream? = null
                try {
                    out = FileOutputStream(file)
                    resource.compress(Bitmap.CompressFormat.JPEG, 100, out)
                    // The path is recorded only once compress has returned without throwing. If it
                    // throws, mAvatarPath stays empty and the preview still shows the bitmap.
                    mAvatarPath = file.canonicalPath
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // The stream is closed whether or not writing worked. A failure to close is
                    // only logged.
                    try {
                        out?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    /**
     * Builds one input per configured custom field inside llCustomFields. With no custom fields
     * the container is hidden and the map is set to null, so fillFields sends no custom values.
     */
    private fun initCustomFields() {
        val status = RealmAppStatus.getInstance()
        val customFields = status.customFields
        if (customFields == null || customFields.isEmpty()) {
            mSortedMapCustomFields = null
            view!!.findViewById<LinearLayout>(R.id.llCustomFields).visibility = View.GONE
        } else {
            view!!.findViewById<LinearLayout>(R.id.llCustomFields).visibility = View.VISIBLE
            // Clears any earlier inputs so a second call does not add the fields twice.
            view!!.findViewById<LinearLayout>(R.id.llCustomFields).removeAllViews()
            mSortedMapCustomFields = TreeMap()
            val emptyValidator = METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty))
            mCustomFieldsValidator = METMassValidator()
            for (customField in customFields) {
                val isObligatory = customField.isObligatory
                val editText = ThemedEditText(activity)
                editText.inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE
                var title = customField.title
                // A required field gets the obligatory suffix, so a required "Company" shows as
                // "Company (" + obligatory text + ")".
                if (isObligatory) {
                    title += " (" + getString(R.string.obligatory) + ")"
                }
                editText.hint = title
                editText.setFloatingLabelText(title)
                editText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_NORMAL)
                // If two fields share an id, the map keeps only the later input, yet both inputs
                // are still added to the layout.
                mSortedMapCustomFields?.put(customField.id, editText)
                if (isObligatory) {
                    // Only required custom fields get a check, and the check rejects empty input.
                    mCustomFieldsValidator?.add(editText, emptyValidator)
                }
                view!!.findViewById<LinearLayout>(R.id.llCustomFields).addView(editText)
            }
        }
    }

    /**
     * The password is always required, with an empty check and a length check of 6. Each field key
     * listed in the settings then makes its view visible, and a required field also gets the
     * obligatory hint and its validators. Keys that match no branch are ignored.
     */
    private fun initValidators() {
        mValidator = METMassValidator()
        val emptyValidator = METMassValidator.EmptyValidator((getString(R.string.formvalidations_empty)))
        val emailValidator = METMassValidator.EmailValidator((getString(R.string.formvalidations_not_email)))
        val lengthValidator = METMassValidator.LengthValidator((getString(R.string.formvalidations_length_min, 6)), 6)
        mValidator?.add(view!!.findViewById(R.id.etPassword), emptyValidator)
        mValidator?.add(view!!.findViewById(R.id.etPassword), lengthValidator)
        setObligatoryHint(view!!.findViewById(R.id.etPassword), R.string.password)
        val status = RealmAppStatus.getInstance()
        val endUserFields = status.endUserFields
        if (endUserFields != null) {
            for (endUserField in endUserFields) {
                val isObligatory = endUserField.isObligatory
                val key = endUserField.key
                when (key) {
                    LoginSignUpFragment.REG_FIELD_NAME -> {
                        view!!.findViewById<ThemedEditText>(R.id.etFirstName).visibility = View.VISIBLE
                        view!!.findViewById<ThemedEditText>(R.id.etLastName).visibility = View.VISIBLE
                        if (isObligatory) {
                            setObligatoryHint(view!!.findViewById(R.id.etFirstName), R.string.first_name)
                            setObligatoryHint(view!!.findViewById(R.id.etLastName), R.string.last_name)
                            mValidator?.add(view!!.findViewById(R.id.etFirstName), emptyValidator)
                            mValidator?.add(view!!.findViewById(R.id.etLastName), emptyValidator)
                        }
                    }
                    LoginSignUpFragment.REG_FIELD_EMAIL -> {
                        view!!.findViewById<ThemedEditText>(R.id.etEmail).visibility = View.VISIBLE
                        if (isObligatory) {
                            setObligatoryHint(view!!.findViewById(R.id.etEmail), R.string.email)
                            mValidator?.add(view!!.findViewById(R.id.etEmail), emptyValidator)
                            mValidator?.add(view!!.findViewById(R.id.etEmail), emailValidator)
                        }
                    }
                    LoginSignUpFragment.REG_FIELD_LOGIN -> {
                        view!!.findViewById<ThemedEditText>(R.id.etLogin).visibility = View.VISIBLE
                        if (isObligatory) {
                            setObligatoryHint(view!!.findViewById(R.id.etLogin), R.string.login)
                            mValidator?.add(view!!.findViewById(R.id.etLogin), emptyValidator)
                        }
                    }
                    LoginSignUpFragment.REG_FIELD_ADDRESS -> {
                        view!!.findViewById<ThemedEditText>(R.id.etAddress).visibility = View.VISIBLE
                        if (isObligatory) {
                            setObligatoryHint(view!!.findViewById(R.id.etAddress), R.string.address)
                            mValidator?.add(view!!.findViewById(R.id.etAddress), emptyValidator)
                        }
                    }
                    LoginSignUpFragment.REG_FIELD_ZIP -> {
                        view!!.findViewById<ThemedEditText>(R.id.etZipCode).visibility = View.VISIBLE
                        if (isObligatory) {
                            setObligatoryHint(view!!.findViewById(R.id.etZipCode), R.string.zip_code)
                            mValidator?.add(view!!.findViewById(R.id.etZipCode), emptyValidator)
                        }
                    }
                    LoginSignUpFragment.REG_FIELD_CITY -> {
                        view!!.findViewById<ThemedEditText>(R.id.etCity).visibility = View.VISIBLE
                        if (isObligatory) {
                            setObligatoryHint(view!!.findViewById(R.id.etCity), R.string.city)
                            mValidator?.add(view!!.findViewById(R.id.etCity), emptyValidator)
                        }
                    }
                    // Country is never added to mValidator, so submit does not block on it. This
                    // check runs only once, here, when it marks the selected spinner view if
                    // nothing is selected.
                    LoginSignUpFragment.REG_FIELD_COUNTRY -> {
                        view!!.findViewById<ViewGroup>(R.id.llCountry).visibility = View.VISIBLE
                        if (isObligatory) {
                            val spinnerCountry = view!!.findViewById<Spinner>(R.id.spinnerCountry)
                            if (spinnerCountry.selectedItemPosition == AdapterView.INVALID_POSITION) {
                                val errorText = spinnerCountry.selectedView as TextView?
                                errorText?.error = "Nothing selected"
                            }
                        }
                    }
                    LoginSignUpFragment.REG_FIELD_PHONE -> {
                        view!!.findViewById<ViewGroup>(R.id.llPhone).visibility = View.VISIBLE
                        if (isObligatory) {
                            setObligatoryHint(view!!.findViewById(R.id.etPhone), R.string.phone)
                            mValidator?.add(view!!.findViewById(R.id.etPhone), emptyValidator)
                        }
                    }
                    // Birthdate, gender and avatar only become visible and get no validation, even
                    // when marked obligatory.
                    LoginSignUpFragment.REG_FIELD_BIRTHDATE -> view!!.findViewById<ViewGroup>(R.id.llBirthdate).visibility = View.VISIBLE
                    LoginSignUpFragment.REG_FIELD_GENDER -> view!!.findViewById<ViewGroup>(R.id.llGender).visibility = View.VISIBLE
                    LoginSignUpFragment.REG_FIELD_AVATAR -> view!!.findViewById<ViewGroup>(R.id.llPhoto).visibility = View.VISIBLE
                    // A required contact email gets only the email format check, unlike the main
                    // email, which also has the empty check.
                    LoginSignUpFragment.REG_FIELD_CONTACT_EMAIL -> {
                        view!!.findViewById<ThemedEditText>(R.id.etContactEmail).visibility = View.VISIBLE
                        if (isObligatory) {
                            setObligatoryHint(view!!.findViewById(R.id.etContactEmail), R.string.contact_email)
                            mValidator?.add(view!!.findViewById(R.id.etContactEmail), emailValidator)
                        }
                    }
                }
            }
        }
    }

    /**
     * Trailing colons are removed before the suffix is added, so a label "Phone:" becomes "Phone
     * (" + obligatory text + ")". The hint and the floating label are set to the same text.
     */
    private fun setObligatoryHint(editText: MaterialEditText, originalTextRes: Int) {
        val originalText = getString(originalTextRes).trimEnd(':')
        val hint = ("$originalText (${getString(R.string.obligatory)})")
        editText.hint = hint
        editText.setFloatingLabelText(hint)
    }

    /**
     * The adapter is attached while the async query is still loading. The change listener runs
     * when loading completes and on later changes: it refreshes the spinner and applies the device
     * country again. onDestroyView removes the listener.
     */
    private fun initCountries() {
        val realmFields = getRealm().where(Country::class.java)
        mCountriesResults = realmFields.findAllAsync()
        mCountriesAdapter = LoginCountriesSpinnerAdapter(activity, mCountriesResults)
        view!!.findViewById<Spinner>(R.id.spinnerCountry).adapter = mCountriesAdapter
        mCountriesResults!!.addChangeListener(RealmChangeListener<RealmResults<Country>> {
            mCountriesAdapter?.notifyDataSetChanged()
            initCurrentPhoneCode()
        })
    }

    /**
     * Finds the Country whose iso2 matches the device country code, ignoring case. It then takes
     * that country's phone code and selects it in the spinner. If the code is empty or no row
     * matches, nothing changes.
     */
    private fun initCurrentPhoneCode() {
        val code = PhoneCodeChooserFragment.getDeviceCountryIso(activity)
        if (!TextUtils.isEmpty(code)) {
            val currentCountry = getRealm().where(Country::class.java)
                    .equalTo("iso2", (code), Case.INSENSITIVE)
                    .findFirst()
            if (currentCountry != null) {
                // Runs on every Realm change notification, so a code picked earlier in the chooser
                // is replaced by the device country's code.
                mCurrentPhoneCode = currentCountry.phoneCode
                if (!TextUtils.isEmpty(mCurrentPhoneCode)) {
                    (view!!.findViewById(R.id.tvPhoneCode) as TextView).text = mCurrentPhoneCode
                }
                // indexOfFirst gives -1 when there is no match. The ?: -1 also covers a missing
                // adapter or data.
                val currentCountryPosition = mCountriesAdapter?.data?.indexOfFirst { it.iso2.equals(currentCountry.iso2, ignoreCase = true) } ?: -1
                // Only positions above 0 are applied. A match at index 0 or no match at all leaves
                // the spinner selection as it is.
                if (currentCountryPosition > 0) {
                    view!!.findViewById<Spinner>(R.id.spinnerCountry).setSelection(currentCountryPosition)
                }
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnAvatar -> mChooseImageHelper?.selectImage()
            R.id.btnForgotPassword -> showForgotPasswordDialog()
            R.id.btnSubmit -> validateAndSend()
            R.id.tvPhoneCode -> PhoneCodeChooserFragment.startInActivityForResult(this)
        }
    }

    /**
     * Refuses to go on until the privacy switch is checked. The custom validator runs first and
     * mValidator runs after it no matter what, so errors appear on both sets of fields at once.
     */
    private fun validateAndSend() {
        val privacyPolicySwitch = view!!.findViewById<ThemedSwitch>(R.id.switchPrivacyPolicy)
        if (!privacyPolicySwitch.isChecked) {
            Toaster.showError(activity, R.string.privacy_policy_is_not_accepted)
        } else {
            val customFieldsIsValid = mCustomFieldsValidator == null || mCustomFieldsValidator!!.validate()
            if (mValidator!!.validate() && customFieldsIsValid) {
                val signUpModel = SignUpModel()
                val endUser = LoginUser()
                signUpModel.endUser = endUser
                fillFields(endUser)
                // Device info is attached only when both the registration id and the Android id
                // are non-empty, otherwise androidDevice stays unset.
                val deviceId = DeviceRegister.getRegistrationId(activity)
                val androidId = AndroidIdDeviceParameter.generateAndroidId(activity)
                if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(androidId)) {
                    val androidDevice = AndroidDevice(deviceId, androidId)
                    signUpModel.androidDevice = androidDevice
                }
                // When offline the method ends without sending and without any message.
                if (CheckInternetConnection.isConnected(activity)) {
                    KeyboardUtil.hide(view)
                    signUp(signUpModel)
                    // The progress bar is shown and submit is disabled to stop duplicate requests.
                    // Only the failure path turns submit back on.
                    view!!.findViewById<ThemedProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                    view!!.findViewById<View>(R.id.btnSubmit).isEnabled = false
                }
            } else {
                Toaster.showError(activity, R.string.please_fix_errors_and_try_again)
            }
        }
    }

    /**
     * Copies the password, then only the fields listed in the current settings, so hidden fields
     * are never sent. The custom values keep their field ids as keys, and a null map sends null.
     * privacyPolicyAccepted is set to true because only validateAndSend, after checking the
     * switch, calls this.
     */
    private fun fillFields(endUser: LoginUser) {
        endUser.password = (view!!.findViewById(R.id.etPassword) as ThemedEditText).text.toString()
        val status = RealmAppStatus.getInstance()
        val endUserFields = status.endUserFields
        if (endUserFields != null) {
            for (endUserField in endUserFields) {
                val key = endUserField.key
                when (key) {
                    LoginSignUpFragment.REG_FIELD_NAME -> {
                        endUser.firstName = (view!!.findViewById(R.id.etFirstName) as ThemedEditText).text.toString()
                        endUser.lastName = (view!!.findViewById(R.id.etLastName) as ThemedEditText).text.toString()
                    }
                    LoginSignUpFragment.REG_FIELD_EMAIL -> endUser.email = (view!!.findViewById(R.id.etEmail) as ThemedEditText).text.toString()
                    LoginSignUpFragment.REG_FIELD_LOGIN -> endUser.login = (view!!.findViewById(R.id.etLogin) as ThemedEditText).text.toString()
                    LoginSignUpFragment.REG_FIELD_ADDRESS -> endUser.address = (view!!.findViewById(R.id.etAddress) as ThemedEditText).text.toString()
                    LoginSignUpFragment.REG_FIELD_ZIP -> endUser.zip = (view!!.findViewById(R.id.etZipCode) as ThemedEditText).text.toString()
                    LoginSignUpFragment.REG_FIELD_CITY -> endUser.city = (view!!.findViewById(R.id.etCity) as ThemedEditText).text.toString()
                    LoginSignUpFragment.REG_FIELD_COUNTRY -> {
                        val countrySpinner = view!!.findViewById<Spinner>(R.id.spinnerCountry)
                        // The bounds check against the results size avoids indexing past the
                        // loaded rows. If nothing valid is selected, countryId is not set.
                        if (countrySpinner.selectedItemPosition != AdapterView.INVALID_POSITION && countrySpinner.selectedItemPosition < mCountriesResults!!.size) {
                            val countryResponse = mCountriesResults!![countrySpinner.selectedItemPosition]
                            endUser.countryId = countryResponse!!.id
                        }
                    }
                    // The code and the number are joined: code "+44" and number "7700" give
                    // "+447700". An empty number sends null even when a code is set.
                    LoginSignUpFragment.REG_FIELD_PHONE -> {
                        var phone = ""
                        if (!TextUtils.isEmpty(mCurrentPhoneCode)) {
                            phone += mCurrentPhoneCode
                        }
                        val number = (view!!.findViewById(R.id.etPhone) as MaterialEditText).text.toString()
                        phone += number
                        endUser.phone = if (number.isEmpty()) null else phone
                    }
                    // Always sends the picker's current date when this field is configured, even
                    // if the user never touched it. The format is yyyy-MM-dd with Locale.US, for
                    // example "1990-05-12".
                    LoginSignUpFragment.REG_FIELD_BIRTHDATE -> {
                        val dateTimestamp = datePickerToDate(view!!.findViewById(R.id.datePickerBirthdate) as CustomDatePicker)
                        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        endUser.birthdate = format.format(Date(dateTimestamp))
                    }
                    // True only when the female button is checked. No choice, or the male choice,
                    // sends false.
                    LoginSignUpFragment.REG_FIELD_GENDER -> endUser.female = (view!!.findViewById(R.id.rgGender) as RadioGroup).checkedRadioButtonId == R.id.radio_button_female
                    LoginSignUpFragment.REG_FIELD_AVATAR -> {
                        if (mAvatarPath != null) {
                            // The avatar is resized and cropped to 512 by 512, compressed as JPEG
                            // at quality 90, and sent as a Base64 string. If the bitmap cannot be
                            // made, no image is sent.
                            val bitmap = BitmapUtils.resizeAndCrop(mAvatarPath, 512, 512)
                            if (bitmap != null) {
                                val stream = ByteArrayOutputStream()
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                                endUser.profileImage = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
                            }
                        }
                    }
                    LoginSignUpFragment.REG_FIELD_CONTACT_EMAIL -> endUser.contactEmail = (view!!.findViewById(R.id.etContactEmail) as ThemedEditText).text.toString()
                }
            }
        }
        endUser.customFields = mSortedMapCustomFields?.mapValues { it.value.text.toString() }
        endUser.privacyPolicyAccepted = true
        // A SocialModel passed in the arguments is sent as a one-element list, which links the
        // social account to the new user.
        val socialModel: SocialModel? = arguments?.getParcelable(SOCIAL_MODEL_KEY)
        if (socialModel != null) {
            val socialModels = ArrayList<SocialModel>(1)
            socialModels.add(socialModel)
            endUser.socialModelsList = socialModels
        }
    }

    /**
     * Ignores results that are not OK or that arrive while detached. A phone code result updates
     * the label, and an empty code brings back the default "code" text.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && activity != null) {
            when (requestCode) {
                // phone code chosen
                PhoneCodeChooserFragment.REQUEST_CODE -> {
                    mCurrentPhoneCode = data!!.getStringExtra(PhoneCodeChooserFragment.ARG_PHONE_CODE)
                    if (!TextUtils.isEmpty(mCurrentPhoneCode)) {
                        (view!!.findViewById(R.id.tvPhoneCode) as TextView).text = mCurrentPhoneCode
                    } else {
                        (view!!.findViewById(R.id.tvPhoneCode) as TextView).setText(R.string.code)
                    }
                }
                // phone confirmed
                PhoneConfirmFragment.REQUEST_CODE -> moveToNextFragment()
                // avatar picked or taken
                ChooseImageHelper.REQUEST_PICK_IMAGE, ChooseImageHelper.REQUEST_TAKE_PHOTO -> {
                    if (mChooseImageHelper != null) {
                        // The path the helper returns replaces mAvatarPath, and the preview and
                        // button update only when that path is non-null.
                        mAvatarPath = mChooseImageHelper!!.onActivityResult(requestCode, data)
                        if (mAvatarPath != null) {
                            Glider.show(activity, File(mAvatarPath), view!!.findViewById(R.id.ivAvatar))
                            view!!.findViewById<ImageView>(R.id.ivAvatar).visibility = View.VISIBLE
                            changeButtonAvatarTitle()
                        }
                    }
                }
            }
        }
    }

    /**
     * The button reads "add" when there is no avatar path and "change" when there is one. It is
     * called after every change to mAvatarPath made from the UI.
     */
    private fun changeButtonAvatarTitle() {
        val btnAvatar = view!!.findViewById<ThemedButton>(R.id.btnAvatar)
        btnAvatar.text = if (mAvatarPath == null)
            getString(R.string.button_edit_text_add_avatar_title)
        else
            getString(R.string.button_edit_text_change_avatar_title)
    }

    /**
     * On failure the progress bar is hidden and submit is enabled again before the error is shown.
     * Success goes to finishSignUp.
     */
    private fun signUp(signUpModel: SignUpModel) {
        spiceManager.execute(SignUpRequest(signUpModel), object : BaseErrorRequestListener<RealmUser>(activity) {
            override fun onRequestSuccess(result: RealmUser?) {
                finishSignUp(result)
            }

            override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                this@LoginSignUpFragment.view!!.findViewById<ThemedProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                this@LoginSignUpFragment.view!!.findViewById<View>(R.id.btnSubmit).isEnabled = true
                showError(errorResponse)
            }
        })
    }

    /**
     * Submit stays disabled after success. A user that needs SMS confirmation opens the phone
     * confirm screen, whose OK result calls moveToNextFragment through onActivityResult. A null
     * result shows the success toast but does not navigate.
     */
    private fun finishSignUp(endUser: RealmUser?) {
        val progressBar = view!!.findViewById<ThemedProgressBar>(R.id.progressBar)
        progressBar?.visibility = View.INVISIBLE
        Toaster.showShort(activity, getString(R.string.registration_is_successful))
        if (endUser != null) {
            if (endUser.isSmsConfirmation) {
                PhoneConfirmFragment.startInActivityForResult(this)
            } else {
                moveToNextFragment()
            }
        }
    }

    /**
     * Uses the response's own multiline message when it has an error field, otherwise a generic
     * message.
     */
    private fun showError(errorResponse: ErrorResponse?) {
        if (errorResponse?.error != null) {
            errorResponse.showMultilineError(activity)
        } else {
            Toaster.showError(activity, R.string.please_fix_errors_and_try_again)
        }
    }

    /**
     * Pops the back stack at once, then replaces the container with the fragment class named in
     * the arguments, passing its bundle. With arguments but no name, nothing replaces the
     * container. Without arguments, the gadget list is shown. Last, the activity is told the login
     * succeeded if it is a LoginListener.
     */
    private fun moveToNextFragment() {
        val fragmentManager = activity?.supportFragmentManager
        fragmentManager?.popBackStackImmediate()
        val args = arguments
        if (args != null) {
            val bundle = args.getBundle("bundle")
            val fragmentToShow = args.getString("fragment")
            if (fragmentToShow != null) {
                fragmentManager!!.beginTransaction()
                        .replace(R.id.container, Fragment.instantiate(activity, fragmentToShow, bundle))
                        .commit()
            }
        } else {
            // newInstance always sets arguments, so this branch runs only for instances made some
            // other way.
            fragmentManager!!.beginTransaction()
                    .replace(R.id.container, GadgetListFragment.newInstance())
                    .commit()
        }

        val loginListener = activity
        if (loginListener is LoginFragment.LoginListener) {
            loginListener.onLoginSuccess()
        }
    }

    override fun onDestroyView() {
        // Removed before the view is gone, because the listener's work reads views through view!!.
        mCountriesResults?.removeAllChangeListeners()
        super.onDestroyView()
    }

    /**
     * The REG_FIELD values are matched against each endUserField.key from the settings in
     * initValidators and fillFields.
     */
    companion object {
        val REG_FIELD_EMAIL = "email"
        val REG_FIELD_NAME = "name"
        val REG_FIELD_LOGIN = "login"
        val REG_FIELD_ADDRESS = "address"
        val REG_FIELD_ZIP = "zip"
        val REG_FIELD_CITY = "city"
        /**
         * The country key is "country_id", not "country".
         */
        val REG_FIELD_COUNTRY = "country_id"
        val REG_FIELD_PHONE = "phone"
        val REG_FIELD_BIRTHDATE = "birthdate"
        val REG_FIELD_GENDER = "gender"
        val REG_FIELD_CONTACT_EMAIL = "contact_email"
        val REG_FIELD_AVATAR = "avatar"
        val SOCIAL_MODEL_KEY = "social_model_key"

        /**
         * Null arguments are stored as null entries, and moveToNextFragment and loadFBUser handle
         * their absence.
         */
        fun newInstance(fragmentNameAfterLogin: String?, fragmentBundleAfterLogin: Bundle?,
                        socialModel: SocialModel?): LoginSignUpFragment {
            val args = Bundle()
            args.putBundle("bundle", fragmentBundleAfterLogin)
            args.putString("fragment", fragmentNameAfterLogin)
            args.putParcelable(SOCIAL_MODEL_KEY, socialModel)
            val fragment = LoginSignUpFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Only the year, month and day are set on a calendar that starts at now, so the current
         * time of day and the default time zone remain. Both month fields are 0-based, so picker
         * month 4 maps to May. A null picker throws.
         */
        fun datePickerToDate(datePicker: DatePicker?): Long {
            val calendar = Calendar.getInstance(Locale.getDefault())
            calendar.set(Calendar.YEAR, datePicker!!.year)
            calendar.set(Calendar.MONTH, datePicker.month)
            calendar.set(Calendar.DAY_OF_MONTH, datePicker.dayOfMonth)
            return calendar.timeInMillis
        }
    }
}
