/*
 * Shows the signed-in user's profile as an editable form and sends the changes to the server. On
 * view creation it starts two requests, for countries and the profile, then fills the form at once
 * from the locally stored RealmUser. RealmAppStatus.endUserFields decides which standard fields
 * are shown, validated and later sent, and appStatus.customFields adds extra text fields kept in a
 * TreeMap by id. Submit runs both validators, copies the configured fields into a LoginUser inside
 * a SignUpModel and posts UpdateUserRequest; success closes the screen. Avatar picking runs
 * through ChooseImageHelper and onActivityResult, and Facebook linking toggles mIsFacebookLinked
 * through EndUserAuthLinkRequest.
 */
package com.lannoren.appmakerstorenative.fragments.login

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
import com.lannoren.appmakerstorenative.data.entity.login.LoginUser
import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel
import com.lannoren.appmakerstorenative.data.entity.login.SocialModel
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.CountriesListRequest
import com.lannoren.appmakerstorenative.data.network.request.EndUserAuthLinkRequest
import com.lannoren.appmakerstorenative.data.network.request.LoginShowProfileRequest
import com.lannoren.appmakerstorenative.data.network.request.UpdateUserRequest
import com.lannoren.appmakerstorenative.data.realm.Country
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.managers.FacebookManager
import com.lannoren.appmakerstorenative.utils.BitmapUtils
import com.lannoren.appmakerstorenative.utils.CheckInternetConnection
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper
import com.lannoren.appmakerstorenative.utils.Glider
import com.lannoren.appmakerstorenative.utils.KeyboardUtil
import com.lannoren.appmakerstorenative.utils.METMassValidator
import com.lannoren.appmakerstorenative.utils.TagLog
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.CustomDatePicker
import com.lannoren.appmakerstorenative.view.ThemedButton
import com.lannoren.appmakerstorenative.view.ThemedEditText
import com.facebook.AccessToken
import com.facebook.AccessTokenTracker

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TreeMap

import org.jetbrains.anko.indeterminateProgressDialog

/**
 * Acts as the click listener for its own four buttons; onClick dispatches them by view id.
 */
class LoginEditProfile : BaseAppFragment(), View.OnClickListener {
    /**
     * Validators for the standard fields, built in prepareValidationFormAndValidate. It is created
     * only when initFields finds a stored user, and validateAndPost asserts it is non-null.
     */
    private var mValidator: METMassValidator? = null
    /**
     * The list given to the spinner adapter in initCountries; fillFields indexes it with the
     * spinner position, so both must refer to the same list.
     */
    private var mCountriesList: List<Country>? = null
    /**
     * Country id of the stored user, 0 until initFields reads it; initCountries selects the
     * spinner entry with this id.
     */
    private var mUserCountry: Long = 0
    /**
     * Maps each custom field id to its EditText, sorted by id, so the map built in fillFields
     * lists values in ascending id order. It stays null when there are no custom fields.
     */
    private var mSortedMapCustomFields: TreeMap<Long, EditText>? = null
    /**
     * Holds an empty-check for each required custom field; null when no custom fields exist, which
     * validateAndPost treats as valid.
     */
    private var mCustomFieldsValidator: METMassValidator? = null
    /**
     * Created in onViewCreated; permission and activity results are forwarded to it.
     */
    private var mChooseImageHelper: ChooseImageHelper? = null
    /**
     * File path of the image chosen for the avatar, set in onActivityResult; while null,
     * fillFields sends no profileImage.
     */
    private var mImageUri: String? = null


    /**
     * Created in onCreate; fetchUser and connectFacebook dereference it with !!.
     */
    private var mFacebookManager: FacebookManager? = null
    /**
     * True while the account has a "facebook" social model; flipped after a successful link or
     * unlink request.
     */
    private var mIsFacebookLinked: Boolean = false
    /**
     * Social models from the last profile response; read by isSocialModelLinked.
     */
    private var mSocialModels: List<SocialModel>? = null
    /**
     * Shown while UpdateUserRequest runs; dismissed in both of its listener callbacks.
     */
    private var progressDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built once per fragment instance, before the view exists, so it is ready for fetchUser
        // and onActivityResult.
        mFacebookManager = FacebookManager(activity as Activity?)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login_edit_profile, container, false)
    }

    /**
     * Both fetches are asynchronous, so initFields fills the form from local data first; countries
     * are rebuilt again when their request succeeds.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fetchCountries()
        fetchUser()
        requireView().findViewById<ThemedButton>(R.id.btnCancel).setOnClickListener(this)
        requireView().findViewById<ThemedButton>(R.id.btnSubmit).setOnClickListener(this)
        requireView().findViewById<ThemedButton>(R.id.btnAvatar).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnFacebook).setOnClickListener(this)
        val datePicker = requireView().findViewById<CustomDatePicker>(R.id.datePickerBirthdate)
        // Capping the picker at the current time keeps a future birth date from being picked.
        datePicker.maxDate = Date().time
        mChooseImageHelper = ChooseImageHelper(this)
        initFields()
    }


    /**
     * The response body is not read; on success initCountries rebuilds the spinner from the
     * Country rows in realm. A failure is ignored, leaving the list built in initFields.
     */
    private fun fetchCountries() {
        spiceManager.execute(
            CountriesListRequest(),
            object : RequestListener<Country.CountryList> {
                override fun onRequestFailure(throwable: Throwable) {
                }

                override fun onRequestSuccess(countryList: Country.CountryList?) {
                    // Skipping the update once the fragment is detached keeps requireView from
                    // throwing.
                    if (isAdded) {
                        initCountries()
                    }
                }
            })
    }


    /**
     * Only the Facebook controls depend on this response; all form fields are filled in initFields
     * from RealmUser.getUser().
     */
    private fun fetchUser() {
        spiceManager.execute(
            LoginShowProfileRequest(), object : RequestListener<RealmUser> {
                override fun onRequestFailure(throwable: Throwable) {
                }

                override fun onRequestSuccess(loginUser: RealmUser?) {
                    if (isAdded && loginUser != null) {
                        // The Facebook button is made visible only when the manager reports an
                        // active app id; otherwise it stays in its layout state.
                        if (mFacebookManager!!.hasActiveAppId()) {
                            requireView().findViewById<Button>(R.id.btnFacebook).visibility = View.VISIBLE
                        }
                        mSocialModels = loginUser.socialModelsList
                        // Link state comes from whether any social model has the provider
                        // "facebook".
                        mIsFacebookLinked = isSocialModelLinked("facebook")
                        setFacebookBtnText()
                    }
                }
            })
    }

    /**
     * Fills every form field from the stored user, then sets up countries, validation and custom
     * fields. With no stored user nothing is filled and mValidator stays null.
     */
    private fun initFields() {
        val loginUser = RealmUser.getUser()
        if (loginUser != null) {
            //Get country
            mUserCountry = loginUser.countryId
            //Fields
            requireView().findViewById<ThemedEditText>(R.id.etLogin)
                .setText(loginUser.login)
            requireView().findViewById<ThemedEditText>(R.id.etEmail)
                .setText(loginUser.email)
            requireView().findViewById<ThemedEditText>(R.id.etFirstName)
                .setText(loginUser.firstName)
            requireView().findViewById<ThemedEditText>(R.id.etLastName)
                .setText(loginUser.lastName)
            requireView().findViewById<ThemedEditText>(R.id.etPhone)
                .setText(loginUser.phone)
            requireView().findViewById<ThemedEditText>(R.id.etCity)
                .setText(loginUser.city)
            requireView().findViewById<ThemedEditText>(R.id.etZipCode)
                .setText(loginUser.zip)
            requireView().findViewById<ThemedEditText>(R.id.etAddress)
                .setText(loginUser.address)
            requireView().findViewById<ThemedEditText>(R.id.etContactEmail)
                .setText(loginUser.contactEmail)
            // With a stored avatar, the button shows the "change" label and the original image is
            // loaded into ivAvatar.
            if (loginUser.avatar != null) {
                setButtonAvatarName(false)
                Glider.show(
                    activity as Context?, loginUser.avatar!!.original,
                    requireView().findViewById(R.id.ivAvatar)
                )
            }
            // A null isFemale leaves both radio buttons unchecked.
            if (loginUser.isFemale != null) {
                requireView().findViewById<RadioGroup>(R.id.rgGender).check(
                    if (loginUser.isFemale!!) R.id.radio_button_female else R.id.radio_button_male
                )
            }
            // birth holds epoch milliseconds; 0 or below counts as unset and the picker keeps its
            // default date.
            if (loginUser.birth > 0) {
                try {
                    val calendar = Calendar.getInstance(Locale.getDefault())
                    calendar.timeInMillis = loginUser.birth
                    // Calendar months are zero-based like the picker's, so the three values pass
                    // straight through; March 7 arrives as month 2.
                    requireView().findViewById<CustomDatePicker>(R.id.datePickerBirthdate)
                        .updateDate(
                            calendar.get(
                                Calendar.YEAR
                            ), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
                        )
                } catch (e: NumberFormatException) {
                }

            }
            initCountries()
            // Runs after the fields are filled and after mUserCountry feeds initCountries, so the
            // country check sees the restored selection.
            prepareValidationFormAndValidate()
            initCustomFields()
        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forwarded so the image helper can act on the result of the permission dialog.
        mChooseImageHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Applies the obligatory hint and floating label text to the field.
     *
     * @param view        View on which hint will be applied
     * @param originTitle Title of the entity
     */
    private fun setObligatoryHint(view: ThemedEditText, originTitle: Int) {
        // Every trailing colon is removed before the suffix is added: a title "Phone:" with
        // obligatory text "required" becomes "Phone (required)", used as both hint and floating
        // label.
        var originTitle = getString(originTitle)
        originTitle = originTitle.trimEnd(':')
        val hint = originTitle + " (" + getString(R.string.obligatory) + ")"

        view.hint = hint
        view.setFloatingLabelText(hint)
    }

    /**
     * Prepare dynamic form.
     */
    private fun prepareValidationFormAndValidate() {
        // Builds a new validator each call. Fields whose key is absent from endUserFields keep
        // their layout visibility and get no validator. Obligatory email gets both an empty check
        // and an email check, while contact email gets only the email check. Gender, avatar and
        // birth date are only made visible, never validated.
        mValidator = METMassValidator()
        val emptyValidator = METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty))
        val emailValidator = METMassValidator.EmailValidator(getString(R.string.formvalidations_not_email))
        // The empty and email validators are each created once and shared by every field they are
        // added to.
        val appStatus = RealmAppStatus.getInstance()
        val fields = appStatus.endUserFields
        if (fields != null) {
            for (item in fields) {
                val key = item.getKey()
                val isObligatory = item.isObligatory
                if (key == LoginSignUpFragment.REG_FIELD_EMAIL) {
                    if (isObligatory) {
                        mValidator!!.add(
                            requireView().findViewById(R.id.etEmail),
                            emptyValidator
                        )
                        mValidator!!.add(
                            requireView().findViewById(R.id.etEmail),
                            emailValidator
                        )
                        //Set obligatory hint
                        setObligatoryHint(requireView().findViewById(R.id.etEmail), R.string.email)
                    }
                    requireView().findViewById<ThemedEditText>(R.id.etEmail).visibility = View.VISIBLE
                } else if (key == LoginSignUpFragment.REG_FIELD_GENDER) {
                    requireView().findViewById<LinearLayout>(R.id.llGender).visibility = View.VISIBLE
                } else if (key == LoginSignUpFragment.REG_FIELD_AVATAR) {
                    requireView().findViewById<LinearLayout>(R.id.llPhoto).visibility = View.VISIBLE
                } else if (key == LoginSignUpFragment.REG_FIELD_NAME) {
                    requireView().findViewById<ThemedEditText>(R.id.etFirstName).visibility = View.VISIBLE
                    requireView().findViewById<ThemedEditText>(R.id.etLastName).visibility = View.VISIBLE
                    if (isObligatory) {
                        setObligatoryHint(
                            requireView().findViewById(R.id.etFirstName),
                            R.string.first_name
                        )
                        setObligatoryHint(
                            requireView().findViewById(R.id.etLastName),
                            R.string.last_name
                        )
                        mValidator!!.add(
                            requireView().findViewById(R.id.etFirstName),
                            emptyValidator
                        )
                        mValidator!!.add(
                            requireView().findViewById(R.id.etLastName),
                            emptyValidator
                        )
                    }
                } else if (key == LoginSignUpFragment.REG_FIELD_PHONE) {
                    requireView().findViewById<ThemedEditText>(R.id.etPhone).visibility = View.VISIBLE
                    if (isObligatory) {
                        setObligatoryHint(
                            requireView().findViewById(R.id.etPhone),
                            R.string.phone
                        )
                        mValidator!!.add(
                            requireView().findViewById(R.id.etPhone),
                            emptyValidator
                        )
                    }
                } else if (key == LoginSignUpFragment.REG_FIELD_CONTACT_EMAIL) {
                    requireView().findViewById<ThemedEditText>(R.id.etContactEmail).visibility = View.VISIBLE
                    if (isObligatory) {
                        setObligatoryHint(
                            requireView().findViewById(R.id.etContactEmail),
                            R.string.contact_email
                        )
                        mValidator!!.add(
                            requireView().findViewById(R.id.etContactEmail),
                            emailValidator
                        )

                    }
                } else if (key == LoginSignUpFragment.REG_FIELD_LOGIN) {
                    requireView().findViewById<ThemedEditText>(R.id.etLogin).visibility = View.VISIBLE
                    if (isObligatory) {
                        setObligatoryHint(
                            requireView().findViewById(R.id.etLogin),
                            R.string.login
                        )
                        mValidator!!.add(
                            requireView().findViewById(R.id.etLogin),
                            emptyValidator
                        )

                    }
                } else if (key == LoginSignUpFragment.REG_FIELD_BIRTHDATE) {
                    requireView().findViewById<LinearLayout>(R.id.llBirthdate).visibility = View.VISIBLE
                } else if (key == LoginSignUpFragment.REG_FIELD_ZIP) {
                    requireView().findViewById<ThemedEditText>(R.id.etZipCode).visibility = View.VISIBLE
                    if (isObligatory) {
                        setObligatoryHint(
                            requireView().findViewById(R.id.etZipCode),
                            R.string.zip_code
                        )
                        mValidator!!.add(
                            requireView().findViewById(R.id.etZipCode),
                            emptyValidator
                        )
                    }
                } else if (key == LoginSignUpFragment.REG_FIELD_COUNTRY) {
                    requireView().findViewById<LinearLayout>(R.id.llCountry).visibility = View.VISIBLE
                    // Selection index -1 means nothing is selected. Country is never added to
                    // mValidator, so this mark does not block validateAndPost.
                    if (isObligatory && requireView().findViewById<Spinner>(R.id.spinnerCountry).selectedItemPosition == -1) {
                        val errorText =
                            requireView().findViewById<Spinner>(R.id.spinnerCountry).selectedView as TextView?
                        errorText?.error = "Nothing selected"
                    }
                } else if (key == LoginSignUpFragment.REG_FIELD_CITY) {
                    requireView().findViewById<ThemedEditText>(R.id.etCity).visibility = View.VISIBLE
                    if (isObligatory) {
                        setObligatoryHint(
                            requireView().findViewById(R.id.etCity),
                            R.string.city
                        )
                        mValidator!!.add(
                            requireView().findViewById(R.id.etCity),
                            emptyValidator
                        )
                    }
                } else if (key == LoginSignUpFragment.REG_FIELD_ADDRESS) {
                    requireView().findViewById<ThemedEditText>(R.id.etAddress).visibility = View.VISIBLE
                    if (isObligatory) {
                        setObligatoryHint(
                            requireView().findViewById(R.id.etAddress),
                            R.string.address
                        )
                        mValidator!!.add(
                            requireView().findViewById(R.id.etAddress),
                            emptyValidator
                        )
                    }
                }
            }
        }
    }


    /**
     * Initialise countries spinner.
     */
    private fun initCountries() {
        // Reads every Country row stored in realm and hands that same list to the spinner adapter.
        mCountriesList = realm.where(Country::class.java).findAll()
        //Populate list
        requireView().findViewById<Spinner>(R.id.spinnerCountry).adapter = LoginCountriesSpinnerAdapter(
            activity, mCountriesList
        )
        //Set default selected item
        var pos = -1
        if (mCountriesList != null) {
            // indexOfFirst returns -1 when no country has the user's id, for example while
            // mUserCountry is still 0.
            pos = mCountriesList!!.indexOfFirst { it.id == mUserCountry }
        }
        // setSelection runs only for a positive index; otherwise the adapter's default selection
        // stays.
        if (pos > 0) {
            requireView().findViewById<Spinner>(R.id.spinnerCountry).setSelection(pos)
        }
    }

    /**
     * Initialise custom fields.
     */
    private fun initCustomFields() {
        // Early return hides the container when there is no app status or custom field, leaving
        // the map and its validator null. Otherwise it rebuilds all rows, keys each EditText by
        // field id, and adds an empty check for required ones. A repeated id replaces the earlier
        // EditText in the map, while both rows stay on screen.
        val loginUser = RealmUser.getUser()
        val appStatus = RealmAppStatus.getInstance()
        //If there's no custom fields - hide place
        if (appStatus == null || appStatus.customFields == null || appStatus.customFields!!.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.llCustomFields).visibility = View.GONE
            return
        }
        //If there's custom fields
        requireView().findViewById<LinearLayout>(R.id.llCustomFields).visibility = View.VISIBLE
        // Clearing the container first keeps a second call from adding each row twice.
        requireView().findViewById<LinearLayout>(R.id.llCustomFields).removeAllViews()
        mSortedMapCustomFields = TreeMap()
        mCustomFieldsValidator = METMassValidator()
        val emptyValidator = METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty))
        val fields = appStatus.customFields
        for (item in fields) {
            // The row layout's root is cast to ThemedEditText; it is inflated with attachToRoot
            // false and added to the container below.
            val inflater = activity!!.layoutInflater
            val view = inflater.inflate(
                R.layout.fragment_login_sign_up_edit_custom_field,
                requireView().findViewById(R.id.llCustomFields),
                false
            )
            val editText = view as ThemedEditText
            var hint = item.getTitle()
            val idItem = item.getId()
            val isRequired = item.isObligatory
            if (isRequired) {
                // Required titles get the obligatory suffix, e.g. "Company" becomes "Company
                // (required)" if that is the obligatory text.
                hint = "$hint (${getString(R.string.obligatory)})"
            }
            editText.hint = hint
            editText.setFloatingLabelText(hint)
            editText.setFloatingLabel(1)
            // The initial text is the stored user's value for the same field id, or null when the
            // user has none, which leaves the field empty.
            val initValue = loginUser?.customFields?.firstOrNull { it.id == idItem }?.value
            editText.setText(initValue)
            //Map
            mSortedMapCustomFields!![idItem] = editText
            //Validator
            if (isRequired) {
                mCustomFieldsValidator!!.add(editText, emptyValidator)
            }
            requireView().findViewById<LinearLayout>(R.id.llCustomFields).addView(editText)
        }
    }

    /**
     * Change text of the update picture button
     *
     * @param isEmpty If empty
     */
    private fun setButtonAvatarName(isEmpty: Boolean) {
        // true picks the "add avatar" label and false the "change avatar" label; this screen calls
        // it only with false.
        requireView().findViewById<ThemedButton>(R.id.btnAvatar).text = if (isEmpty)
            getString(R.string.button_edit_text_add_avatar_title)
        else
            getString(R.string.button_edit_text_change_avatar_title)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Cancel leaves through the activity's back handling without sending anything.
            R.id.btnCancel -> activity?.onBackPressed()
            R.id.btnSubmit -> validateAndPost()
            R.id.btnAvatar -> mChooseImageHelper?.selectImage()
            R.id.btnFacebook -> connectFacebook()
        }
    }

    /**
     * Disables the button until a request listener re-enables it, so taps cannot stack. A linked
     * account sends an unlink request with a "facebook" model carrying no id or token. Otherwise
     * it waits for a Facebook access token, and for the first non-null token sends a link request
     * with its user id and token.
     */
    private fun connectFacebook() {
        requireView().findViewById<Button>(R.id.btnFacebook).isEnabled = false
        if (mIsFacebookLinked) {
            val socialModel = SocialModel("facebook", null, null)
            spiceManager.execute(
                EndUserAuthLinkRequest(socialModel, false),
                getFacebookRequestListener(false)
            )
            return
        }
        mFacebookManager!!.startTracking(this, object : AccessTokenTracker() {
            override fun onCurrentAccessTokenChanged(
                oldAccessToken: AccessToken?,
                currentAccessToken: AccessToken?
            ) {
                if (currentAccessToken != null) {
                    val socialModel = SocialModel(
                        "facebook",
                        currentAccessToken.userId,
                        currentAccessToken.token
                    )
                    spiceManager.execute(
                        EndUserAuthLinkRequest(socialModel, true),
                        getFacebookRequestListener(true)
                    )
                    // Tracking stops after the first non-null token, so later token changes send
                    // no second link request.
                    stopTracking()
                }
            }
        })
    }

    /**
     * The flag is the link state to adopt on success, true after linking and false after
     * unlinking; a failure only re-enables the button and keeps the old state.
     */
    private fun getFacebookRequestListener(mIsConnectedToFacebook: Boolean): RequestListener<SocialModel> {
        return object : RequestListener<SocialModel> {
            override fun onRequestFailure(throwable: Throwable) {
                requireView().findViewById<Button>(R.id.btnFacebook).isEnabled = true
            }

            /**
             * The returned SocialModel is not read; only the flag passed in decides the new state.
             */
            override fun onRequestSuccess(socialModel: SocialModel?) {
                requireView().findViewById<Button>(R.id.btnFacebook).isEnabled = true
                this@LoginEditProfile.mIsFacebookLinked = mIsConnectedToFacebook
                setFacebookBtnText()
            }
        }
    }

    private fun setFacebookBtnText() {
        // Linked accounts show the "disconnect" text and unlinked ones the "connect" text.
        val facebookBtnText = if (mIsFacebookLinked)
            getString(R.string.facebook_disconnect_account)
        else
            getString(R.string.facebook_connect_account)
        requireView().findViewById<Button>(R.id.btnFacebook).text = facebookBtnText
    }

    private fun isSocialModelLinked(provider: String): Boolean {
        // Provider names must match exactly; a null list counts as not linked.
        return mSocialModels?.any { it.provider == provider } ?: false
    }

    /**
     * Validates the form and sends the profile update.
     */
    private fun validateAndPost() {
        // The custom-field check is evaluated before the if, so both validators always run and
        // mark every invalid field at once.
        val customFieldsAreValid = if (mCustomFieldsValidator != null) mCustomFieldsValidator!!.validate() else true
        if (mValidator!!.validate() && customFieldsAreValid) {
            //Fill parameters
            val signUpModel = SignUpModel()
            // A fresh LoginUser is filled by fillFields with only the configured fields; the rest
            // keep their defaults.
            val loginUser = LoginUser()
            signUpModel.endUser = loginUser
            fillFields(loginUser)
            // The progress dialog below is created and shown only when the request is sent; with
            // no connection both are skipped.
            if (CheckInternetConnection.isConnected(activity as Activity?)) {
                KeyboardUtil.hide(requireView())
                updateUser(signUpModel)
                // The dialog title is the string title_activity_gadget.
                progressDialog = activity!!.indeterminateProgressDialog(
                    getActivity()!!.getString(R.string.title_activity_gadget)
                )
                progressDialog?.show()
            }
        } else {
            Toaster.showError(activity as Activity?, R.string.please_fix_errors_and_try_again)
        }
    }

    /**
     * Walks endUserFields with the same keys as prepareValidationFormAndValidate and copies each
     * configured field from the form into loginUser. Fields not configured are not sent, even if
     * visible.
     */
    private fun fillFields(loginUser: LoginUser) {
        //Get fields depend on appStatus
        val appStatus = RealmAppStatus.getInstance()
        val fields = appStatus.endUserFields
        if (fields != null) {
            for (item in fields) {
                val key = item.getKey()
                if (key == LoginSignUpFragment.REG_FIELD_EMAIL) {
                    loginUser.email = requireView().findViewById<ThemedEditText>(R.id.etEmail).text.toString()
                } else if (key == LoginSignUpFragment.REG_FIELD_GENDER) {
                    // Only a checked female button gives true; male or no selection gives false.
                    loginUser.isFemale =
                        requireView().findViewById<RadioGroup>(R.id.rgGender).checkedRadioButtonId == R.id.radio_button_female
                } else if (key == LoginSignUpFragment.REG_FIELD_AVATAR) {
                    // The avatar is sent only when a new image was chosen in this session.
                    val imageUrl = mImageUri
                    if (imageUrl != null) {
                        // The image is resized and cropped to 512 by 512, compressed as JPEG at
                        // quality 90 and encoded with Base64.DEFAULT, which adds line breaks to
                        // the text.
                        val bitmap = BitmapUtils.resizeAndCrop(imageUrl, 512, 512)
                        if (bitmap != null) {
                            val out = ByteArrayOutputStream()
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                            loginUser.profileImage = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
                        }
                    }
                } else if (key == LoginSignUpFragment.REG_FIELD_NAME) {
                    loginUser.firstName = requireView().findViewById<ThemedEditText>(R.id.etFirstName).text.toString()
                    loginUser.lastName = requireView().findViewById<ThemedEditText>(R.id.etLastName).text.toString()
                } else if (key == LoginSignUpFragment.REG_FIELD_PHONE) {
                    loginUser.phone = requireView().findViewById<ThemedEditText>(R.id.etPhone).text.toString()
                } else if (key == LoginSignUpFragment.REG_FIELD_CONTACT_EMAIL) {
                    loginUser.contactEmail =
                        requireView().findViewById<ThemedEditText>(R.id.etContactEmail).text.toString()
                } else if (key == LoginSignUpFragment.REG_FIELD_LOGIN) {
                    loginUser.login = requireView().findViewById<ThemedEditText>(R.id.etLogin).text.toString()
                } else if (key == LoginSignUpFragment.REG_FIELD_BIRTHDATE) {
                    val dateMs =
                        LoginSignUpFragment.datePickerToDate(requireView().findViewById<CustomDatePicker>(R.id.datePickerBirthdate))
                    // The birth date is sent as text in yyyy-MM-dd form, for example 1990-03-07,
                    // formatted with Latin digits regardless of the device locale.
                    val df = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(dateMs))
                    loginUser.setBirthdate(df)
                } else if (key == LoginSignUpFragment.REG_FIELD_ZIP) {
                    loginUser.zip = requireView().findViewById<ThemedEditText>(R.id.etZipCode).text.toString()
                } else if (key == LoginSignUpFragment.REG_FIELD_COUNTRY) {
                    // Reads the spinner position straight into the cached country list, so it
                    // relies on initCountries having set mCountriesList; with no selection the
                    // country is left unset.
                    val countryPos = requireView().findViewById<Spinner>(R.id.spinnerCountry).selectedItemPosition
                    if (countryPos >= 0) {
                        loginUser.countryId = mCountriesList!![countryPos]!!.id
                    }
                } else if (key == LoginSignUpFragment.REG_FIELD_CITY) {
                    loginUser.city = requireView().findViewById<ThemedEditText>(R.id.etCity).text.toString()
                } else if (key == LoginSignUpFragment.REG_FIELD_ADDRESS) {
                    loginUser.address = requireView().findViewById<ThemedEditText>(R.id.etAddress).text.toString()
                }
            }
        }
        // Sends every custom field's text by id, including empty strings for blank optional ones;
        // null when there are no custom fields.
        loginUser.customFields = mSortedMapCustomFields?.mapValues { it.value.text.toString() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Once the fragment is detached, results are dropped; otherwise the Facebook manager
        // receives every result before the image codes are handled.
        if (isAdded) {
            mFacebookManager?.deliverActivityResult(requestCode, resultCode, data)
        } else {
            return
        }

        when (requestCode) {
            ChooseImageHelper.REQUEST_PICK_IMAGE, ChooseImageHelper.REQUEST_TAKE_PHOTO -> {
                // A null result clears any image chosen earlier, so fillFields then sends no new
                // avatar and the preview stays.
                mImageUri = mChooseImageHelper?.onActivityResult(requestCode, data)
                TagLog.d(this, "Chosen image url $mImageUri")
                if (mImageUri != null) {
                    Glider.show(activity as Context?, File(mImageUri!!), requireView().findViewById<ImageView>(R.id.ivAvatar))
                    setButtonAvatarName(false)
                }
            }
        }
    }

    /**
     * Perform actual change on the user.
     */
    private fun updateUser(signUpModel: SignUpModel) {
        // On success the dialog is dismissed, a toast is shown and the screen closes through back
        // handling. On failure the server errors are shown first, then the dialog is dismissed if
        // the fragment is still added.
        spiceManager.execute(UpdateUserRequest(signUpModel),
            object : BaseErrorRequestListener<RealmUser>(activity) {
                override fun onRequestSuccess(loginUser: RealmUser?) {
                    if (isAdded) {
                        progressDialog?.dismiss()
                        Toaster.showShort(activity, getString(R.string.profile_updated))
                        activity!!.onBackPressed()
                    }
                }

                override fun onRequestFailure(
                    statusCode: Int,
                    errorResponse: ErrorResponse
                ) {
                    showError(errorResponse)
                    if (isAdded) {
                        progressDialog?.dismiss()
                    }
                }
            })
    }

    /**
     * Show error(s)
     *
     * @param errorResponse Server error
     */
    private fun showError(errorResponse: ErrorResponse?) {
        // Server errors with a message are shown as one multiline error; otherwise the generic
        // fix-errors text is shown.
        if (errorResponse?.error != null) {
            errorResponse.showMultilineError(activity as Activity?)
        } else {
            Toaster.showError(activity as Activity?, getString(R.string.please_fix_errors_and_try_again))
        }
    }

    companion object {

        /**
         * Takes no arguments; the fragment reads all its data from Realm and its own requests.
         */
        fun newInstance(): LoginEditProfile {
            return LoginEditProfile()
        }
    }
}
