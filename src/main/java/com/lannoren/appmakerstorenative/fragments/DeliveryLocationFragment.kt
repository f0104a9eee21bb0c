/*
 * Shows a form where the user creates or edits a delivery address and sends the result back to the
 * activity that started it. The form can be filled from the location passed in the arguments, from
 * a Places autocomplete pick, or from the device location that LocationChecker resolves. Required
 * fields are registered with a single mass validator: all eight built-in fields when not opened
 * from the cart, otherwise only the fields listed in the gadget settings plus any obligatory
 * custom fields. Saving or removing returns the data at once when there is no user token;
 * otherwise it sends a network request whose listener ends in setResult. setResult finishes the
 * host activity.
 */
package com.lannoren.appmakerstorenative.fragments

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.ThemedActivity
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.CreateDeliveryLocationRequest
import com.lannoren.appmakerstorenative.data.network.request.RemoveDeliveryLocationRequest
import com.lannoren.appmakerstorenative.data.network.request.UpdateDeliveryLocationRequest
import com.lannoren.appmakerstorenative.data.realm.DeliveryCustomField
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.managers.LocationChecker
import com.lannoren.appmakerstorenative.utils.KeyboardUtil
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.METMassValidator
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.ThemedEditText
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.places.Place
import com.google.android.gms.location.places.ui.PlaceAutocomplete
import com.rengwuxian.materialedittext.MaterialEditText
import kotlinx.android.synthetic.main.fragment_new_delivery_address.*

/**
 * This Fragment represents the screen for create or update [DeliveryLocation]
 */
class DeliveryLocationFragment : BaseRealmGadgetFragment(), View.OnClickListener {
    // Is adding new delivery location or edit existing one
    private var mIsEditMode: Boolean = false
    // Comes from the arguments. When true, initData takes required and custom fields from the
    // gadget settings; when false, all eight built-in fields are required and no custom fields are
    // built.
    private var mIsOpenedFromCart: Boolean = false
    // [DeliveryLocation] to be edited
    private var mDeliveryLocation: DeliveryLocation? = null
    // Holds one of RESULT_CODE_UPDATE, CREATE or REMOVE. It is set before the request is sent, so
    // that the shared listener's later call to setResult reports the right action to the caller.
    private var mResultCode: Int = 0

    // Created in onCreate and used by requestSingleLocationUpdate.
    private lateinit var mLocationChecker: LocationChecker

    // Replaced by a detached Realm copy in initCustomFields. setResult writes the typed values
    // into these objects and attaches the list to the returned location.
    private var mCustomFields: List<DeliveryCustomField>? = ArrayList()
    // Maps a custom field id to its generated edit text. If two custom fields share an id, the
    // later one replaces the earlier in this map.
    private val mCustomEditTextsMap = HashMap<Long, MaterialEditText>()

    // Created in initData. Every makeFieldObligatory overload dereferences it with !!, so fields
    // can only be made required after initData has run.
    private var mMassValidator: METMassValidator? = null
    private var mEmptyValidator: METMassValidator.EmptyValidator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        extractArgs()
        // activity!! needs the fragment to be attached when onCreate runs.
        mLocationChecker = LocationChecker(activity!!)
    }

    private fun extractArgs() {
        val args = arguments
        if (args != null) {
            mIsOpenedFromCart = args.getBoolean(ARG_IS_OPENED_FROM_CART)
            mDeliveryLocation = args.getParcelable(ARG_DELIVERY_LOCATION)
        }

        // Edit mode depends only on whether a location was passed. With missing arguments the
        // screen opens in create mode.
        mIsEditMode = mDeliveryLocation != null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_new_delivery_address, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setListeners also registers the delete button, and initViews hides that button again in
        // create mode.
        setListeners()

        initViews()
        // Runs after initViews has prefilled the built-in fields. generateCustomFields then
        // prefills the custom fields from the same mDeliveryLocation.
        initData()
    }

    private fun initViews() {
        if (!mIsEditMode) {
            btnDeleteAddress.visibility = View.GONE
        } else {
            btnDeleteAddress.setOnClickListener(this)
            fillFieldsFromObject(mDeliveryLocation!!)
        }
    }

    private fun initData() {
        mMassValidator = METMassValidator()
        mEmptyValidator = METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty))
        // From the cart, only the fields listed in the settings become required. Otherwise all
        // eight keys are registered.
        if (mIsOpenedFromCart) {
            initSettings()
        } else {
            makeFieldObligatory(OBLIGATORY_FIELD_ADDRESS)
            makeFieldObligatory(OBLIGATORY_FIELD_TITLE)
            makeFieldObligatory(OBLIGATORY_FIELD_COUNTRY)
            makeFieldObligatory(OBLIGATORY_FIELD_CITY)
            makeFieldObligatory(OBLIGATORY_FIELD_ZIPCODE)
            makeFieldObligatory(OBLIGATORY_FIELD_PHONE)
            makeFieldObligatory(OBLIGATORY_FIELD_COMPANY_NUMBER)
            makeFieldObligatory(OBLIGATORY_FIELD_REGION)
        }
    }

    private fun initSettings() {
        // If there are no settings, no field is registered with the validator and no custom fields
        // are generated.
        val settings = gadgetSettings
        if (settings != null) {
            initObligatoryFields(settings)
            initCustomFields(settings)
        }
    }

    private fun fillFieldsFromObject(location: DeliveryLocation) {
        etAddress.setText(location.address)
        etRegion.setText(location.region)
        etZip.setText(location.zipcode)
        etPhone.setText(location.phone)
        etCountry.setText(location.country)
        etCompanyNumber.setText(location.companyNumber)
        etTitle.setText(location.title)
        etCity.setText(location.city)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (mIsEditMode) {
            ActionBarUtils.setTitle(activity, getString(R.string.edit_delivery_location))
        } else {
            ActionBarUtils.setTitle(activity, getString(R.string.add_delivery_location))
        }
    }

    private fun openAutocompleteActivity() {
        try {
            // The chosen place comes back in onActivityResult under REQUEST_CODE_AUTOCOMPLETE.
            val intent = PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY).build(activity)
            startActivityForResult(intent, REQUEST_CODE_AUTOCOMPLETE)
        } catch (e: GooglePlayServicesRepairableException) {
            // The repairable case shows the Play Services error dialog so the user can resolve it.
            // The non-repairable case only logs the error and shows a toast.
            GoogleApiAvailability.getInstance()
                    .getErrorDialog(activity, e.connectionStatusCode, 0)
                    .show()
        } catch (e: GooglePlayServicesNotAvailableException) {
            val message = "Google Play Services is not available: " + GoogleApiAvailability.getInstance().getErrorString(e.errorCode)
            Log.e(DeliveryLocationFragment.TAG, message)
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_AUTOCOMPLETE) {
            if (resultCode == Activity.RESULT_OK) {
                // With RESULT_OK the result intent is taken to be non-null.
                val place = PlaceAutocomplete.getPlace(activity, data!!)
                setFieldsFromPlace(place)
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                val status = PlaceAutocomplete.getStatus(activity, data!!)
                Log.e(TAG, "Error: Status = " + status.toString())
            }
        } else if (requestCode == REQUEST_CODE_GPS_SETTINGS) {
            // Coming back from the location settings retries whatever the result code is. If the
            // user still enabled no provider, the settings dialog appears again.
            resolveCoordinates()
        }
    }

    private fun setFieldsFromPlace(place: Place?) {
        // A place supplies only the address, title and phone. The other fields are cleared so
        // values from an earlier pick or geocode are not mixed in.
        clearFields()
        if (place != null) {
            etAddress.setText(place.getAddress())
            etTitle.setText(place.getName())
            etPhone.setText(place.getPhoneNumber())
        }
    }

    private fun clearFields() {
        etAddress.setText(null)
        etRegion.setText(null)
        etZip.setText(null)
        etPhone.setText(null)
        etCountry.setText(null)
        etCompanyNumber.setText(null)
        etTitle.setText(null)
        etCity.setText(null)
    }

    private fun setFieldsFromGeocoderAddress(address: Address) {
        clearFields()
        etCity.setText(address.locality)
        etCountry.setText(address.countryName)
        etPhone.setText(address.phone)
        etZip.setText(address.postalCode)
        etRegion.setText(address.adminArea)
        // Example: thoroughfare "Main St" with subThoroughfare "12" gives "Main St, 12". A null
        // thoroughfare leaves the address empty even when subThoroughfare is set.
        var addressValue = address.thoroughfare
        if (addressValue != null && address.subThoroughfare != null) {
            addressValue += ", " + address.subThoroughfare
        }
        etAddress.setText(addressValue)
    }

    private fun setListeners() {
        etSearchPlaces.setOnClickListener(this)
        btnNavigation.setOnClickListener(this)
        btnDeleteAddress.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.getId()) {
            R.id.etSearchPlaces -> openAutocompleteActivity()
            R.id.btnNavigation -> resolveCoordinates()
            R.id.btnDeleteAddress -> showRemoveAddressAlert()
        }
    }

    private fun resolveCoordinates() {
        // Without an activity, nothing happens.
        val locationManager = if (activity != null) activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager else null
        if (locationManager != null) {
            // The network provider is preferred over GPS. When neither is enabled, a dialog offers
            // the location settings, which return as REQUEST_CODE_GPS_SETTINGS.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                requestSingleLocationUpdate(LocationManager.NETWORK_PROVIDER)
            } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                requestSingleLocationUpdate(LocationManager.GPS_PROVIDER)
            } else {
                if (activity != null) {
                    AlertDialog.Builder(activity!!)
                            .setTitle(getString(R.string.setting))
                            .setMessage(getString(R.string.now_gps_off_enable_it))
                            .setNegativeButton(getString(R.string.cancel), object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    // ignore
                                }
                            })
                            .setPositiveButton(getString(R.string.ok), object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    val gpsOptionsIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                    startActivityForResult(gpsOptionsIntent, REQUEST_CODE_GPS_SETTINGS)
                                }
                            })
                            .show()
                }
            }
        }
    }

    private fun requestSingleLocationUpdate(provider: String) {
        // The callback is replaced on each request. Only onAddressReceived fills the form, and it
        // checks isAdded because the address can arrive after the fragment has been detached.
        mLocationChecker.setCallback(object : LocationChecker.LocationCheckerCallback {
            override fun onError() {
                stopProgress(false)
                showError()
            }

            override fun onLocationChanged(location: Location) {
                // nothing to do
            }

            override fun onAddressReceived(address: Address?) {
                if (isAdded) {
                    stopProgress(false)
                    if (address != null) {
                        setFieldsFromGeocoderAddress(address)
                    } else {
                        showError()
                    }
                }
            }
        })
        mLocationChecker.connect(false, true)
        // The progress started here is stopped by onError, or by onAddressReceived while the
        // fragment is still added.
        startProgress()
    }

    private fun initObligatoryFields(settings: GadgetSettings) {
        // Each obligatory value is a key compared against the OBLIGATORY_FIELD_* constants. The
        // when ignores any unknown key.
        if (!ListUtils.isEmpty(settings.locationObligatories)) {
            for (obligatory in settings.locationObligatories) {
                makeFieldObligatory(obligatory.value)
            }
        }
    }

    private fun makeFieldObligatory(key: String) {
        when (key) {
            DeliveryLocationFragment.OBLIGATORY_FIELD_ADDRESS -> makeFieldObligatory(etAddress, R.string.delivery_address)
            DeliveryLocationFragment.OBLIGATORY_FIELD_TITLE -> makeFieldObligatory(etTitle, R.string.delivery_address_title)
            DeliveryLocationFragment.OBLIGATORY_FIELD_REGION -> makeFieldObligatory(etRegion, R.string.delivery_address_region)
            DeliveryLocationFragment.OBLIGATORY_FIELD_PHONE -> makeFieldObligatory(etPhone, R.string.delivery_address_phone)
            DeliveryLocationFragment.OBLIGATORY_FIELD_CITY -> makeFieldObligatory(etCity, R.string.delivery_address_city)
            DeliveryLocationFragment.OBLIGATORY_FIELD_COMPANY_NUMBER -> makeFieldObligatory(etCompanyNumber, R.string.delivery_address_company_number)
            DeliveryLocationFragment.OBLIGATORY_FIELD_COUNTRY -> makeFieldObligatory(etCountry, R.string.delivery_address_country)
            DeliveryLocationFragment.OBLIGATORY_FIELD_ZIPCODE -> makeFieldObligatory(etZip, R.string.delivery_address_zip)
        }
    }

    // The hint is rebuilt from the given text plus " *", so a second call does not stack
    // asterisks, but it does add the field to the validator again. The field is also made visible.
    private fun makeFieldObligatory(materialEditText: MaterialEditText, hint: String) {
        mMassValidator!!.add(materialEditText, mEmptyValidator)
        materialEditText.setHint(hint + " *")
        materialEditText.visibility = View.VISIBLE
    }

    private fun makeFieldObligatory(materialEditText: MaterialEditText, @StringRes hintResId: Int) {
        val string = getString(hintResId)
        makeFieldObligatory(materialEditText, string)
    }

    private fun initCustomFields(settings: GadgetSettings) {
        if (!ListUtils.isEmpty(settings.deliveryCustomFields)) {
            // copyFromRealm gives unmanaged objects, so setResult can later assign their values
            // without a Realm transaction.
            mCustomFields = realm.copyFromRealm(settings.deliveryCustomFields)
            generateCustomFields()
        }
    }

    private fun generateCustomFields() {
        // Clearing the container first keeps the views from being duplicated if this runs again.
        // The map entries are overwritten by id.
        llCustomViewsContainer.removeAllViews()

        if (mCustomFields != null) {
            for (customField in mCustomFields!!) {
                val etCustomField = ThemedEditText(activity)
                mCustomEditTextsMap[customField.id] = etCustomField
                etCustomField.setHint(customField.title)
                llCustomViewsContainer.addView(etCustomField)
                if (customField.isObligatory) {
                    makeFieldObligatory(etCustomField, customField.title)
                }

                // In edit mode, a custom field whose id matches one stored on the edited location
                // is prefilled with that stored value.
                val field = mDeliveryLocation?.customFields?.firstOrNull { it.id == customField.id }
                if (field != null) {
                    etCustomField.setText(field.value)
                }
            }
        }
    }

    private fun showError() {
        Toaster.showError(activity, R.string.take_away_error_location)
    }

    private fun showRemoveAddressAlert() {
        AlertDialog.Builder(context!!)
                .setMessage(R.string.message_delivery_address_will_be_removed)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        removeDeliveryLocation()
                    }
                })
                .show()
    }

    private fun removeDeliveryLocation() {
        // Set before the branch, so setResult returns the original mDeliveryLocation for a removal
        // whatever the server response is. The delete button is hidden in create mode, so
        // mDeliveryLocation is present whenever this is reached from the dialog.
        mResultCode = DeliveryLocationFragment.RESULT_CODE_REMOVE
        if (TextUtils.isEmpty(UserToken.getStaticToken())) {
            setResult(mDeliveryLocation)
        } else {
            startProgress()
            spiceManager.execute(RemoveDeliveryLocationRequest(mDeliveryLocation!!.id), mRequestListener)
        }
    }

    // Shared by the create, update and remove requests. A success hands the server's location to
    // setResult, and onRequestFinished stops the progress whether the request succeeded or failed.
    private val mRequestListener = object : BaseErrorRequestListener<DeliveryLocation>(activity as Activity?) {
        override fun onRequestSuccess(deliveryLocation: DeliveryLocation?) {
            super.onRequestSuccess(deliveryLocation)

            setResult(deliveryLocation)
        }

        override fun onRequestFinished(success: Boolean) {
            super.onRequestFinished(success)

            stopProgress(false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater!!.inflate(R.menu.delivery_location_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Save is handled here, and the base implementation's return value is passed through for
        // every item.
        when (item!!.itemId) {
            R.id.action_save -> saveDeliveryLocation()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun saveDeliveryLocation() {
        // A blank title takes the address text before validation, so a required title is met
        // whenever an address is entered.
        if (etTitle.getText().isBlank()) {
            etTitle.setText(etAddress.getText())
        }

        // When validation fails, nothing is returned or sent.
        if (mMassValidator!!.validate()) {
            val deliveryLocation = updatedDeliveryLocation()

            if (mIsEditMode) {
                // The code is chosen before the request so the shared listener's setResult reports
                // update or create.
                mResultCode = DeliveryLocationFragment.RESULT_CODE_UPDATE
            } else {
                mResultCode = DeliveryLocationFragment.RESULT_CODE_CREATE
            }
            if (!UserToken.isAuthorized()) {
                setResult(deliveryLocation)
            } else {
                startProgress()
                if (mIsEditMode) {
                    spiceManager.execute(UpdateDeliveryLocationRequest(deliveryLocation, mDeliveryLocation!!.id),
                            mRequestListener)
                } else {
                    spiceManager.execute(CreateDeliveryLocationRequest(deliveryLocation), mRequestListener)
                }
            }
        }
    }

    // Builds a new object rather than changing mDeliveryLocation. Blank fields keep
    // DeliveryLocation's defaults, and the id is not set here; the update request gets the id
    // separately.
    private fun updatedDeliveryLocation(): DeliveryLocation {
        val deliveryLocation = DeliveryLocation()
        if (!etAddress.getText().isBlank()) deliveryLocation.address = etAddress.getText().toString()
        if (!etCity.getText().isBlank())deliveryLocation.city = etCity.getText().toString()
        if (!etCompanyNumber.getText().isBlank()) deliveryLocation.companyNumber = etCompanyNumber.getText().toString()
        if (!etCountry.getText().isBlank()) deliveryLocation.country = etCountry.getText().toString()
        if (!etPhone.getText().isBlank()) deliveryLocation.phone = etPhone.getText().toString()
        if (!etZip.getText().isBlank()) deliveryLocation.zipcode = etZip.getText().toString()
        if (!etRegion.getText().isBlank()) deliveryLocation.region = etRegion.getText().toString()
        if (!etTitle.getText().isBlank()) deliveryLocation.title = etTitle.getText().toString()
        return deliveryLocation
    }

    private fun setResult(location: DeliveryLocation?) {
        var deliveryLocation = location
        KeyboardUtil.hide(view)
        // For removal, the location being edited is returned instead of the argument.
        if (mResultCode == DeliveryLocationFragment.RESULT_CODE_REMOVE) {
            deliveryLocation = mDeliveryLocation
        }
        // Copies the current text of each generated view into its custom field object. A field
        // with no view keeps its earlier value.
        if (mCustomFields != null) {
            for (customField in mCustomFields!!) {
                val customView = mCustomEditTextsMap[customField.id]
                if (customView != null) {
                    customField.value = customView.text.toString()
                }
            }
        }
        val data = Intent()
        deliveryLocation!!.customFields = mCustomFields
        // The caller reads the location under ARG_DELIVERY_LOCATION, and mResultCode tells it
        // whether the location was created, updated or removed.
        data.putExtra(ARG_DELIVERY_LOCATION, deliveryLocation)
        if (activity != null) {
            activity!!.setResult(mResultCode, data)
        }
        if (activity != null) {
            activity!!.finish()
        }
    }

    companion object {

        val TAG = "TakeAwayCartFragment"

        /**
         * The result codes the caller receives for REQUEST_CODE.
         */
        val RESULT_CODE_UPDATE = 3
        val RESULT_CODE_CREATE = 4
        val RESULT_CODE_REMOVE = 5

        /**
         * These codes tell apart the two activity results this fragment handles itself.
         */
        private val REQUEST_CODE_GPS_SETTINGS = 1
        private val REQUEST_CODE_AUTOCOMPLETE = 23

        /**
         * The request code that startInActivityForResult uses, so the caller can recognise this
         * screen's result.
         */
        val REQUEST_CODE = 45

        val ARG_DELIVERY_LOCATION = "delivery_location_arg"
        val ARG_IS_OPENED_FROM_CART = "is_opened_from_cart"

        /**
         * The keys accepted in the settings' locationObligatories. They also drive the default
         * list in initData.
         */
        val OBLIGATORY_FIELD_TITLE = "title"
        val OBLIGATORY_FIELD_COUNTRY = "country"
        val OBLIGATORY_FIELD_CITY = "city"
        val OBLIGATORY_FIELD_ADDRESS = "address"
        val OBLIGATORY_FIELD_ZIPCODE = "zipcode"
        val OBLIGATORY_FIELD_PHONE = "phone"
        val OBLIGATORY_FIELD_COMPANY_NUMBER = "company_number"
        val OBLIGATORY_FIELD_REGION = "region"

        /**
         * Starts a ThemedActivity that hosts this fragment by class name, passing the gadget id,
         * the location and the cart flag as arguments. A null location opens create mode, and the
         * result arrives in fragmentContext's onActivityResult with REQUEST_CODE.
         */
        fun startInActivityForResult(fragmentContext: Fragment, gadgetId: Long, deliveryLocation: DeliveryLocation?,
                                     isOpenedFromCart: Boolean) {
            val args = Bundle()
            args.putLong("gadget_id", gadgetId)
            args.putParcelable(ARG_DELIVERY_LOCATION, deliveryLocation)
            args.putBoolean(ARG_IS_OPENED_FROM_CART, isOpenedFromCart)
            val intent = ThemedActivity.getStartIntent(fragmentContext.activity!!,
                    DeliveryLocationFragment::class.java.name, args)
            fragmentContext.startActivityForResult(intent, DeliveryLocationFragment.REQUEST_CODE)
        }
    }
}
