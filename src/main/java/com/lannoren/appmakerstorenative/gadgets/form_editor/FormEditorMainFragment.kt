/*
 * Builds and runs a data-entry form screen: it reads the form item definitions for the current
 * gadget from Realm, turns each one into a form widget by its element type, and stacks their views
 * in the gadget container. Conditional logic rules loaded with the gadget decide which widgets are
 * shown, and they are evaluated again whenever a select or multiselect changes or values are
 * restored. Values survive configuration changes through the instance-state Bundle. Fields marked
 * keep-after-submit are also stored in Realm under the gadget id and a token, so they refill the
 * form after a successful send or a reset. Image and location widgets call back into the fragment,
 * which runs the image picker or a GPS-based lookup for them.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.FormEditorSendRequest
import com.lannoren.appmakerstorenative.data.realm.FormEditorLocation
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.BaseForm
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.DateSelectForm
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.ImageSelectForm
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.InputForm
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.LocationSelectForm
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.MultiselectForm
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.SelectForm
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.StopWatchForm
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation
import com.lannoren.appmakerstorenative.managers.LocationChecker
import com.lannoren.appmakerstorenative.utils.CheckInternetConnection
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper
import com.lannoren.appmakerstorenative.utils.KeyboardUtil
import com.lannoren.appmakerstorenative.utils.setTextOrHide
import com.lannoren.appmakerstorenative.view.CustomWebView
import com.lannoren.appmakerstorenative.view.ThemedButton
import com.lannoren.appmakerstorenative.view.ThemedCheckBox
import com.bumptech.glide.Glide

import io.realm.Realm

class FormEditorMainFragment: BaseRealmGadgetFragment(), View.OnClickListener {

    /**
     * The element type strings are matched against each item's elementType in generateFormViews;
     * REQUEST_CODE_GPS_SETTINGS is the request code used to open the system location settings.
     */
    companion object {
        const val NOTHING_SELECTED = -1L
        const val REQUEST_CODE_GPS_SETTINGS = 1122

        const val TEXTAREA = "textarea"
        const val INPUT = "input"
        const val SELECT = "select"
        const val MULTISELECT = "multiselect"
        const val DATESELECT = "dateselect"
        const val STOP_WATCH = "stopwatch"
        const val IMAGE = "image"
        const val LOCATION = "location"
    }

    private val mConditionalLogicManager = ConditionalLogicManager()
    /**
     * Rebuilt on every generateFormViews call; its order sets the on-screen order, the Bundle and
     * Realm saving, and the order of the request fields.
     */
    private val mFormItems = arrayListOf<BaseForm>()
    private var mTitle: String? = null
    /**
     * Set once in onViewCreated and used with gadgetId as the key for kept values, so different
     * users keep separate values.
     */
    private var mToken: String? = null
    private var mChooseImageHelper: ChooseImageHelper? = null
    /**
     * Remembers which image widget last asked for a picture, so the result in onActivityResult
     * goes back to that widget; only one request can be pending.
     */
    private var mImageSelectForm: ImageSelectForm? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_gadget_formeditor_main, container, false)

    /**
     * Forwarded so the image helper can carry on with a camera or gallery action that was waiting
     * for a permission.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mChooseImageHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The image helper, token and conditional logic map are prepared here because fragments call
     * onViewStateRestored after onViewCreated, and the form generation there needs all three.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (UserToken.isAuthorized()) {
            view.findViewById<ThemedCheckBox>(R.id.chbSendCopy).visibility = View.VISIBLE
        }

        view.findViewById<ThemedButton>(R.id.btnReset).setOnClickListener(this)
        view.findViewById<ThemedButton>(R.id.btnSend).setOnClickListener(this)
        view.findViewById<ThemedButton>(R.id.btnCancel).setOnClickListener(this)
        mChooseImageHelper = ChooseImageHelper(this)
        initRootSubgadgets()
        initToken()
        initGadgetData()
    }

    /**
     * The widgets are generated first, so Realm-kept values are applied inside generateFormViews;
     * Bundle values restored afterwards override them for the same field.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        generateFormViews()
        restoreFormsSavedInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveFormsInstanceState(outState)
    }

    // Without a signed-in user a fixed token keys the locally kept values
    private fun initToken() {
        mToken = UserToken.getStaticToken() ?: "a1alw3i67fk8w9"
    }

    private fun initGadgetData() {
        realmGadget?.let { gadget ->
            gadget.formEditorInfo?.apply {
                view?.findViewById<TextView>(R.id.tvTitle)?.let {  tvTitle ->
                    tvTitle.setTextOrHide(title)
                }
                description?.let {
                    view?.findViewById<CustomWebView>(R.id.webViewDescription)?.loadData(it)
                }
            }
            mTitle = gadget.title
            Glide.with(activity).load(gadget.formEditorPhoto?.original).asBitmap()
                    .transform(LogoTransformation(activity))
                    .into(view!!.findViewById<ImageView>(R.id.ivPicture))
            // copyFromRealm gives unmanaged copies that can be read outside the Realm instance;
            // the map is keyed by rule id and is null when the gadget has no conditional logic
            // container.
            mConditionalLogicManager.conditionalLogicMap = (
                    gadget.conditionalLogicContainer?.conditionalLogicFormEditorArrayList?.associate {
                        it.id to realm.copyFromRealm(it)
                    })
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnCancel -> activity?.onBackPressed()
            R.id.btnReset -> showResetFormAlert()
            R.id.btnSend -> sendData()
        }
    }

    /**
     * Confirming only regenerates the widgets, which reloads the Realm-kept values, so
     * keep-after-submit fields come back filled while the others return to their defaults.
     */
    private fun showResetFormAlert() {
        AlertDialog.Builder(activity!!)
                .setTitle(mTitle)
                .setMessage(R.string.form_editor_reset_message)
                .setNegativeButton(android.R.string.cancel, { _, _ -> })
                .setPositiveButton(android.R.string.ok, { _, _ -> generateFormViews() })
                .show()
    }

    /**
     * Returns unmanaged copies of every form item whose gadgetId matches this gadget.
     */
    private fun getFormEditorItems(): List<RealmFormEditorItem> = realm.copyFromRealm<RealmFormEditorItem>(realm.where(RealmFormEditorItem::class.java)
            .equalTo("gadgetId", gadgetId).findAll())

    /**
     * Old widgets are destroyed before the list is cleared, so each widget gets its destroy call
     * before it is dropped.
     */
    private fun generateFormViews() {
        destroyFormsInternally()
        if (activity != null) {
            mFormItems.clear()
            // Unknown element types map to null and are filtered out, so they produce no widget
            // and are left out of saving and sending.
            getFormEditorItems().map { formEditorItem ->
                when (formEditorItem.elementType) {
                    TEXTAREA, INPUT -> InputForm(formEditorItem, activity)
                    // Select and multiselect widgets get a callback that evaluates the conditional
                    // logic again, since their choice can show or hide other fields.
                    SELECT -> SelectForm(formEditorItem, activity, { initItemsConditionalLogic() })
                    MULTISELECT -> MultiselectForm(formEditorItem, activity, { initItemsConditionalLogic() })
                    DATESELECT -> DateSelectForm(formEditorItem, activity)
                    STOP_WATCH -> StopWatchForm(formEditorItem, activity)
                    IMAGE -> ImageSelectForm(formEditorItem, activity, { imageSelectForm ->
                        mImageSelectForm = imageSelectForm
                        mChooseImageHelper?.selectImage()
                    })
                    LOCATION -> LocationSelectForm(formEditorItem, activity, { locationSelectForm, locationCheckerCallback ->
                        setCurrentLocation(locationSelectForm, locationCheckerCallback)
                    })
                    else -> null
                }
            }.filter {
                it != null
            }.forEach {
                mFormItems.add(it!!)
                it.createView(view!!.findViewById<LinearLayout>(R.id.llGadget))
            }
            // The container is emptied and each widget's rootView is appended in list order; kept
            // values and visibility are then applied to the views already attached.
            addViewsToContainer()
            restoreItemValues()
            initItemsConditionalLogic()
        }
    }

    private fun addViewsToContainer() {
        view?.findViewById<LinearLayout>(R.id.llGadget)?.removeAllViews()
        mFormItems.forEach {
            view?.findViewById<LinearLayout>(R.id.llGadget)?.addView(it.rootView)
        }
    }

    /**
     * A null Bundle means there is nothing to restore, and nothing happens. Otherwise, the
     * conditional logic runs again because restored selections can change which fields are
     * visible.
     */
    private fun restoreFormsSavedInstanceState(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            mFormItems.forEach {
                val stateToRestore = savedInstanceState.getString(getSaveInstanceKey(it))
                if (!stateToRestore.isNullOrEmpty()) {
                    it.restoreValue(stateToRestore)
                }
            }
            initItemsConditionalLogic()
        }
    }

    /**
     * Empty or null values are not written, and restoreFormsSavedInstanceState skips missing keys,
     * so such fields keep whatever they got from Realm.
     */
    private fun saveFormsInstanceState(outState: Bundle) {
        mFormItems.forEach {
            val stateToSave = it.getValueToSave()
            if (!stateToSave.isNullOrEmpty()) {
                outState.putString(getSaveInstanceKey(it), stateToSave)
            }
        }
    }

    /**
     * The element type and item id are joined; for example, an "input" item with id 5 gives the
     * key "input5".
     */
    private fun getSaveInstanceKey(form: BaseForm): String {
        return form.item.elementType + form.item.id
    }

    /**
     * Kept rows are matched by gadget, token and field id; only widgets flagged isKeepAfterSubmit
     * are refilled, and empty stored values are ignored.
     */
    private fun restoreItemValues() {
        val restorationMap = realm
                .where(FormEditorItemKeep::class.java)
                .equalTo("gadgetId", gadgetId)
                .equalTo("token", mToken)
                .findAll().associateBy(
                { it.fieldId }, { it.value })
        mFormItems.filter {
            it.item.isKeepAfterSubmit
        }.forEach {
            val valueToRestore = restorationMap[it.item.id]
            if (!valueToRestore.isNullOrEmpty()) {
                it.restoreValue(valueToRestore!!)
            }
        }
    }

    /**
     * After the manager evaluates the widgets, each widget's isShow decides whether its view is
     * VISIBLE or GONE.
     */
    private fun initItemsConditionalLogic() {
        mConditionalLogicManager.validateFormItems(mFormItems)
        checkFormsVisibility()
    }

    private fun checkFormsVisibility() {
        mFormItems.forEach {
            it.rootView.visibility = if (it.isShow) View.VISIBLE else View.GONE
        }
    }

    /**
     * Only RESULT_OK results for the pick-image or take-photo codes are handled; the helper turns
     * the result into an image for the widget that asked; other codes fall through the when.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when(requestCode) {
                ChooseImageHelper.REQUEST_PICK_IMAGE,
                ChooseImageHelper.REQUEST_TAKE_PHOTO -> {
                    mChooseImageHelper?.onActivityResult(requestCode, data)?.let {
                        mImageSelectForm?.loadImage(it)
                    }
                }
            }
        }
    }

    /**
     * When there is no connection, this method shows nothing and sends nothing.
     */
    private fun sendData() {
        var isValid = true
        if (CheckInternetConnection.isConnected(activity)) {
            // Only visible mandatory fields are checked; hidden fields are not sent, so they do
            // not block sending.
            isValid = mFormItems.count { it.isShow && it.item.isMandatory && !it.isValid() } == 0
            if (isValid) {
                // A LinkedHashMap keeps the insertion order, so the request fields follow the
                // widget order.
                val requestFields = LinkedHashMap<String, String?>()
                mFormItems.filter {
                    it.isShow
                }.forEach {
                    // Each visible widget adds its own entry under a key built from its item id;
                    // for example, item 7 gives "field[7]".
                    it.fillRequestField("field[${it.item.id}]", requestFields)
                }

                // The copy flag is added only for a signed-in user who has ticked the checkbox,
                // which is only made visible for such users.
                if (UserToken.isAuthorized()) {
                    if (view!!.findViewById<ThemedCheckBox>(R.id.chbSendCopy).isChecked) {
                    requestFields.put("send_copy_to_user", "true")
                    }
                }

                KeyboardUtil.hide(view)
                sendRequest(requestFields)
            } else {
                showErrorAlert()
            }
        }
    }

    private fun showErrorAlert() {
        AlertDialog.Builder(activity!!)
                .setMessage(R.string.please_fix_errors_and_try_again)
                .setPositiveButton(android.R.string.ok, { _, _ -> })
                .show()
    }

    /**
     * Old rows for this gadget and token are deleted first, so each send replaces the kept values
     * rather than adding to them; each field is then written in its own transaction, even when its
     * value is empty.
     */
    private fun saveKeepAfterSubmit() {
        clearSavedData()
        mFormItems.filter {
            it.item.isKeepAfterSubmit
        }.forEach {
            val formEditorItemKeep = FormEditorItemKeep(gadgetId,
                    mToken,
                    it.item.id,
                    it.item.elementType,
                    it.getValueToSave())
            realm.executeTransaction { transactionRealm -> transactionRealm.copyToRealm(formEditorItemKeep) }
        }
    }

    private fun clearSavedData() {
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                realm.where(FormEditorItemKeep::class.java)
                        .equalTo("gadgetId", gadgetId)
                        .equalTo("token", mToken)
                        .findAll().deleteAllFromRealm()
            }
        })
    }

    /**
     * A wrapper callback forwards the checker's events to the widget's callback and also handles
     * the progress indicator and retries on errors; nothing starts unless there is a connection
     * and GPS is on.
     */
    private fun setCurrentLocation(locationSelectForm: LocationSelectForm, callback: LocationChecker.LocationCheckerCallback) {
        if (checkConnectionAndGps()) {
            startProgress()
            val locationChecker = LocationChecker(activity!!)
                    .apply {
                        this.callback = object : LocationChecker.LocationCheckerCallback {
                            override fun onLocationChanged(location: Location) {
                                callback.onLocationChanged(location)
                            }

                            override fun onError() {
                                callback.onError()
                                stopProgress(false)
                                checkConnectionAndGps()
                            }

                            override fun onAddressReceived(address: Address?) {
                                stopProgress(false)
                                // Read into a local value so the null check holds for the
                                // coordinates used below; with no location yet, the connection and
                                // GPS checks run again instead.
                                val compLocation = currentLocation
                                if (compLocation != null) {
                                    callback.onAddressReceived(address)
                                    // The widget gets a labelled location made of the address text
                                    // and the latitude and longitude as strings.
                                    locationSelectForm.currentLocation = FormEditorLocation("Current location",
                                            LocationChecker.getAddressAsString(address),
                                            compLocation.latitude.toString(),
                                            compLocation.longitude.toString())
                                } else {
                                    checkConnectionAndGps()
                                }
                            }
                        }
                    }
            locationChecker.connect(false, true)
        }
    }

    /**
     * Returns true only when the fragment is added, the device is online and the GPS provider is
     * enabled. If GPS is off, a dialog offers the location settings and false is returned; when
     * offline or detached it returns false without a dialog.
     */
    private fun checkConnectionAndGps(): Boolean {
        if (isAdded && CheckInternetConnection.isConnected(activity)) {
            val lm = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                true
            } else {
                AlertDialog.Builder(activity!!)
                        .setTitle(R.string.setting)
                        .setMessage(R.string.now_gps_off_enable_it)
                        .setPositiveButton(android.R.string.ok, { _, _ ->
                            val gpsOptionsIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            startActivityForResult(gpsOptionsIntent, REQUEST_CODE_GPS_SETTINGS)
                        })
                        .setNegativeButton(android.R.string.cancel, { _, _ -> })
                        .show()
                false
            }
        }
        return false
    }

    private fun destroyFormsInternally() {
        mFormItems.forEach { it.destroy() }
    }

    /**
     * The widgets are released before the view hierarchy goes away; the list itself is cleared on
     * the next generateFormViews call.
     */
    override fun onDestroyView() {
        destroyFormsInternally()
        super.onDestroyView()
    }

    /**
     * On success, the kept values are saved before the form is rebuilt, because the rebuild reads
     * them back from Realm; then the success alert is shown. On failure, only the progress
     * indicator is stopped here.
     */
    private fun sendRequest(requestFields: MutableMap<String, String?>) {
        startProgress()
        spiceManager.execute(FormEditorSendRequest(gadgetId, requestFields),
                object: BaseErrorRequestListener<Void>(activity) {

                    override fun onRequestFinished(success: Boolean) {
                        super.onRequestFinished(success)
                        stopProgress(false)
                        if (success) {
                            saveKeepAfterSubmit()
                            generateFormViews()
                            showSuccessAlert()
                        }
                    }
        })
    }

    private fun showSuccessAlert() {
        AlertDialog.Builder(activity!!)
                .setMessage(R.string.data_sent_successfully)
                .setPositiveButton(android.R.string.ok, { _, _ ->

                })
                .show()
    }
}
