/*
 * Lets the user choose pickup or delivery for a take-away order and, for delivery, a saved
 * location, then hands that choice to the hosting activity. onCreate copies the delivery price,
 * the obligatory field keys and the custom field definitions out of the Realm gadget settings.
 * onViewCreated wires the buttons, builds the location list and replays any earlier choice from
 * the arguments. Two fields hold the current type and location, and checkViewsVisibility and
 * selectLocation turn them into view states. Continue runs sendResult, which checks type, location
 * and required fields before passing an Intent to DeliveryChooserListener and popping the back
 * stack.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.process_order

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.DeliveryLocationsAdapter
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.DeliveryLocationsRequest
import com.lannoren.appmakerstorenative.data.realm.DeliveryCustomField
import com.lannoren.appmakerstorenative.data.realm.RealmString
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.fragments.DeliveryLocationFragment
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import kotlinx.android.synthetic.main.fragment_take_away_delivery_chooser.*

class TakeAwayDeliveryChooserFragment : BaseRealmGadgetFragment(), View.OnClickListener {


    // Implemented by the hosting activity. sendResult calls it with the result Intent, and
    // onDestroy calls it with null every time the fragment is destroyed, so a listener can receive
    // an Intent followed by null.
    interface DeliveryChooserListener {
        fun onDeliveryChosen(intent: Intent?)
    }

    companion object {

        /**
         * Internal state codes for the chosen type, where TYPE_NONE means nothing is chosen. The
         * arguments carry the type as the strings "pick_up" or "delivery", but the result Intent
         * carries these ints.
         */
        val TYPE_NONE = 0
        val TYPE_PICKUP = 1
        val TYPE_DELIVERY = 2

        /**
         * The same keys are used for the creation arguments (type as a String) and for the result
         * Intent (type as an Int, plus the location and the price).
         */
        val ARG_DELIVERY_TYPE = "arg_delivery_type"
        val ARG_DELIVERY_LOCATION = "arg_delivery_location"
        val ARG_DELIVERY_PRICE = "arg_delivery_price"

        /**
         * initDeliveryType only has an effect when it is "pick_up" or "delivery"; restoreLastState
         * ignores any other value, and null leaves nothing chosen.
         */
        fun newInstance(gadgetId: Long, initDeliveryType: String?, initLocation: DeliveryLocation?): TakeAwayDeliveryChooserFragment {
            val fragment = TakeAwayDeliveryChooserFragment()
            val args = Bundle()
            args.putLong("gadget_id", gadgetId)
            args.putString(ARG_DELIVERY_TYPE, initDeliveryType)
            args.putParcelable(ARG_DELIVERY_LOCATION, initLocation)
            fragment.arguments  = args

            return fragment
        }
    }


    // Created once by initAdapter and kept across view re-creation, so a list that was already
    // fetched stays filled.
    private var mAdapter: DeliveryLocationsAdapter? = null
    // Stays null until a location is picked; it is not cleared when the type changes, only when
    // the editor reports RESULT_CODE_REMOVE.
    private var mCurrentDeliveryLocation: DeliveryLocation? = null
    private var mCurrentDeliveryType = TYPE_NONE
    // Stays 0 when the settings are missing or have no delivery option named "delivery".
    private var mDeliveryPrice = 0f
    // Stay null when the settings lists are empty, which makes emptyObligatoryFieldLabels skip the
    // matching check.
    private var mObligatoryFields: List<RealmString>? = null
    private var mCustomFields: List<DeliveryCustomField>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadSettings()
    }

    private fun loadSettings() {

        val settings = gadgetSettings

        if (settings != null) {

            val deliveryOptions = settings.deliveryOptions
            // Only the first option named "delivery" supplies the price.
            val delivery = deliveryOptions?.firstOrNull { it.name == "delivery" }

            if (delivery != null) {
                mDeliveryPrice = delivery.price
            }

            if (!ListUtils.isEmpty(settings.locationObligatories)) {
                // copyFromRealm gives detached copies, so these lists can be read later without
                // the Realm instance.
                mObligatoryFields = realm.copyFromRealm(settings.locationObligatories)
            }

            if (!ListUtils.isEmpty(settings.deliveryCustomFields)) {
                mCustomFields = realm.copyFromRealm(settings.deliveryCustomFields)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns no view while the back stack is popping, so onViewCreated does not run and no
        // view state is set up.
        return if (isPoppingBackStack) {
            null
        } else inflater.inflate(R.layout.fragment_take_away_delivery_chooser, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        btnContinue.setOnClickListener(this)
        view.findViewById<View>(R.id.btnCreateLocation).setOnClickListener(this)
        view.findViewById<View>(R.id.btnDeliveryType).setOnClickListener(this)
        view.findViewById<View>(R.id.btnPickupType).setOnClickListener(this)

        // Order matters here: restoreLastState dereferences mAdapter with !!, so initRecyclerView
        // must create the adapter first.
        initRecyclerView()
        restoreLastState()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        ActionBarUtils.setTitle(activity, getString(R.string.take_away_delivery_type))
    }

    // Replays the type and location passed to newInstance. Because setCurrentDeliveryType toggles,
    // this selects the stored type only while the current type is still TYPE_NONE.
    private fun restoreLastState() {
        val args = arguments

        val deliveryType = args?.getString(ARG_DELIVERY_TYPE)
        if (deliveryType != null) {
            when (deliveryType) {
                "pick_up" -> setCurrentDeliveryType(TYPE_PICKUP)
                "delivery" -> {
                    setCurrentDeliveryType(TYPE_DELIVERY)
                    val lastDeliveryLocation = args!!.getParcelable<DeliveryLocation>(ARG_DELIVERY_LOCATION)
                    if (lastDeliveryLocation != null) {
                        // Unauthorized users get no fetched list, so the list is filled with just
                        // the previous location. This lets checkViewsVisibility show Continue and
                        // autoSelectOneLocation find exactly one entry.
                        if (!UserToken.isAuthorized()) {
                            mAdapter!!.data = DeliveryLocation.DeliveryLocationList().apply { add(lastDeliveryLocation) }
                        }
                        // Must come after setCurrentDeliveryType, because checkViewsVisibility
                        // hides the details container and selectLocation then shows it again.
                        selectLocation(lastDeliveryLocation)
                    }
                }
            }
        }
    }


    private fun initAdapter() {
        if (mAdapter == null) {
            // Requires the fragment to be attached; the adapter calls the lambda with the tapped
            // location.
            val activity = activity!!
            mAdapter = DeliveryLocationsAdapter(activity) { deliveryLocation ->
                selectLocation(deliveryLocation)
            }
        }
    }

    // Swaps the list for the details panel and always shows Continue. With null, the panel is
    // shown but setDeliveryDetails leaves its earlier text in place.
    private fun selectLocation(deliveryLocation: DeliveryLocation?) {
        mCurrentDeliveryLocation = deliveryLocation
        rvDeliveryLocations!!.visibility = View.GONE
        rlDetailsContainer!!.visibility = View.VISIBLE
        btnContinue!!.visibility = View.VISIBLE
        setDeliveryDetails(deliveryLocation)
    }

    private fun setDeliveryDetails(deliveryLocation: DeliveryLocation?) {
        if (deliveryLocation != null) {
            // Tapping the details opens the editor for this location, and the edited result comes
            // back through onActivityResult.
            tvDeliveryDetails!!.setOnClickListener { startDeliveryLocationFragment(deliveryLocation) }

            // Empty values are skipped. For example, a title "Home", an empty address and a city
            // "Paris" give two lines: the title label followed by ": Home", and the city label
            // followed by ": Paris".
            val stringBuilder = DetailsBuilder()
                    .add(R.string.delivery_address_title, deliveryLocation.title)
                    .add(R.string.delivery_address, deliveryLocation.address)
                    .add(R.string.delivery_address_city, deliveryLocation.city)
                    .add(R.string.delivery_address_region, deliveryLocation.region)
                    .add(R.string.delivery_address_country, deliveryLocation.country)
                    .add(R.string.delivery_address_zip, deliveryLocation.zipcode)
                    .add(R.string.delivery_address_phone, deliveryLocation.phone)
                    .add(R.string.delivery_address_company_number, deliveryLocation.companyNumber)

            val customFields = deliveryLocation.customFields

            // Custom fields come after the fixed ones and use their own title as the label.
            customFields?.forEach { stringBuilder.add( it.title, it.value) }

            tvDeliveryDetails!!.text = stringBuilder.text()
        }
    }

    private fun initRecyclerView() {
        initAdapter()
        rvDeliveryLocations.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        rvDeliveryLocations.itemAnimator = DefaultItemAnimator()
        rvDeliveryLocations.layoutManager = LinearLayoutManager(activity)
        rvDeliveryLocations.adapter = mAdapter
        rvDeliveryLocations.isNestedScrollingEnabled = false

        // Only authorized users fetch saved locations; otherwise the list keeps whatever
        // restoreLastState or the editor result placed in it.
        if (UserToken.isAuthorized()) {
            fetchDeliveryLocations()
        }
    }

    private fun fetchDeliveryLocations() {
        spiceManager.execute(DeliveryLocationsRequest(), object : RequestListener<DeliveryLocation.DeliveryLocationList> {
            // Failures are ignored, so the list keeps its previous contents.
            override fun onRequestFailure(throwable: Throwable) {

            }

            override fun onRequestSuccess(deliveryLocations: DeliveryLocation.DeliveryLocationList?) {
                // The response arrives asynchronously. checkViewsVisibility is not rerun here, so
                // Continue keeps the visibility it got at the last type change.
                mAdapter?.data = deliveryLocations
            }
        })
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnContinue -> sendResult()
            R.id.btnCreateLocation -> startDeliveryLocationFragment(null)
            R.id.btnDeliveryType -> setCurrentDeliveryType(TYPE_DELIVERY)
            R.id.btnPickupType -> setCurrentDeliveryType(TYPE_PICKUP)
        }
    }

    // Each change re-renders through checkViewsVisibility, which hides the details panel but keeps
    // mCurrentDeliveryLocation.
    private fun setCurrentDeliveryType(deliveryType: Int) {
        // Choosing the already selected type clears the selection
        mCurrentDeliveryType = if (mCurrentDeliveryType == deliveryType) TYPE_NONE else deliveryType
        checkViewsVisibility()
    }

    // Selects the only entry when the list holds exactly one location and returns true. With zero
    // or two or more entries it changes nothing and returns false.
    private fun autoSelectOneLocation(): Boolean {
        val data = mAdapter?.data
        if (data != null && data.size == 1) {
            selectLocation(mAdapter?.data?.first())

            return true
        } else {
            return false
        }
    }

    // Checks run in order: a type must be chosen, then delivery needs a location, then every
    // required field must be filled. Only when all three pass is the result sent.
    private fun sendResult() {

        if (mCurrentDeliveryType == TYPE_NONE) {
            Toaster.showError(activity, R.string.delivery_type_is_not_selected)
        } else if (mCurrentDeliveryType == TYPE_DELIVERY && mCurrentDeliveryLocation == null) {

            // With exactly one saved location, that location is selected and shown, but nothing is
            // sent yet; the user has to press Continue again.
            if (!autoSelectOneLocation()) {
                Toaster.showError(activity, R.string.delivery_location_is_not_selected)
            }

        } else {
            // Pickup also reaches this check. It passes when no location is set, but a location
            // picked earlier is still validated and sent with the pickup choice.
            val emptyObligatoryFieldLabels = emptyObligatoryFieldLabels()
            if (emptyObligatoryFieldLabels.isNotEmpty()) {
                showEditLocationDialog(emptyObligatoryFieldLabels)
            } else {
                val intent = Intent()
                intent.putExtra(ARG_DELIVERY_TYPE, mCurrentDeliveryType)
                intent.putExtra(ARG_DELIVERY_LOCATION, mCurrentDeliveryLocation)

                if (mCurrentDeliveryType == TYPE_PICKUP) {
                    // Pickup always reports a price of 0, and delivery reports the configured
                    // mDeliveryPrice.
                    intent.putExtra(ARG_DELIVERY_PRICE, 0)
                } else {
                    intent.putExtra(ARG_DELIVERY_PRICE, mDeliveryPrice)
                }


                val activity = activity
                // If the activity does not implement the listener, the result is dropped but the
                // back stack is still popped.
                if (activity is DeliveryChooserListener) {
                        activity.onDeliveryChosen(intent)
                }


                activity?.supportFragmentManager?.popBackStack()
            }
        }
    }

    // Builds the labels of required values missing from the current location, each on its own line
    // starting with "\n" so the text can follow the error message directly. For example, with
    // obligatory keys address and phone, a filled address and an empty phone, the result is "\n"
    // plus the phone label. It returns an empty string when there is no location or no obligatory
    // list.
    private fun emptyObligatoryFieldLabels(): String {
        val stringBuilder = StringBuilder()
        val location = mCurrentDeliveryLocation
        val obligatoryFields = mObligatoryFields

        if (obligatoryFields != null && location != null) {
            for (field in obligatoryFields.map { it.value }) {
                // Keys matching none of these constants are ignored, and a key listed twice adds
                // its label twice.
                when (field) {
                    DeliveryLocationFragment.OBLIGATORY_FIELD_ADDRESS -> appendStringToBuilder(stringBuilder, R.string.delivery_address, location.address)
                    DeliveryLocationFragment.OBLIGATORY_FIELD_TITLE -> appendStringToBuilder(stringBuilder, R.string.delivery_address_title, location.title)
                    DeliveryLocationFragment.OBLIGATORY_FIELD_COUNTRY -> appendStringToBuilder(stringBuilder, R.string.delivery_address_country, location.country)
                    DeliveryLocationFragment.OBLIGATORY_FIELD_CITY -> appendStringToBuilder(stringBuilder, R.string.delivery_address_city, location.city)
                    DeliveryLocationFragment.OBLIGATORY_FIELD_ZIPCODE -> appendStringToBuilder(stringBuilder, R.string.delivery_address_zip, location.zipcode)
                    DeliveryLocationFragment.OBLIGATORY_FIELD_PHONE -> appendStringToBuilder(stringBuilder, R.string.delivery_address_phone, location.phone)
                    DeliveryLocationFragment.OBLIGATORY_FIELD_COMPANY_NUMBER -> appendStringToBuilder(stringBuilder, R.string.delivery_address_company_number, location.companyNumber)
                    DeliveryLocationFragment.OBLIGATORY_FIELD_REGION -> appendStringToBuilder(stringBuilder, R.string.delivery_address_region, location.region)
                }
            }

            val customFields = mCustomFields
            if (customFields != null) {
                // A required custom field counts as missing unless the location has a custom field
                // with the same title and a non-empty value.
                for (field in customFields.filter { it.isObligatory && !isDeliveryLocationContainsCustomField(it.title) }) {
                    stringBuilder.append("\n").append(field.title)
                }
            }
        }

        return stringBuilder.toString()
    }

    private fun appendStringToBuilder(stringBuilder: StringBuilder, stringResId: Int, checkString: String?) {
        if (TextUtils.isEmpty(checkString)) {
            stringBuilder.append("\n").append(getString(stringResId))
        }
    }

    // Matching is by title equality only.
    private fun isDeliveryLocationContainsCustomField(key: String?): Boolean {
        val customFields = mCurrentDeliveryLocation?.customFields
        return if (customFields != null) {
            customFields.any {
                it.title == key && !TextUtils.isEmpty(it.value)
            }
        } else {
            false
        }
    }

    // OK opens the editor on the current location so the user can fill the listed fields. Cancel
    // just closes the dialog and leaves the user on this screen.
    private fun showEditLocationDialog(emptyObligatoryFieldLabels: String) {
        AlertDialog.Builder(activity!!)
                .setMessage(getString(R.string.error_delivery_fields_cant_be_blank) + emptyObligatoryFieldLabels)
                .setPositiveButton(android.R.string.ok) { dialog1, which -> startDeliveryLocationFragment(mCurrentDeliveryLocation) }
                .setNegativeButton(android.R.string.cancel) { dialog12, which -> }
                .show()
    }


    private fun startDeliveryLocationFragment(deliveryLocation: DeliveryLocation?) {
        // This fragment is the result target, so the edited location comes back in
        // onActivityResult under REQUEST_CODE.
        DeliveryLocationFragment.startInActivityForResult(this, gadgetId, deliveryLocation, true)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == DeliveryLocationFragment.REQUEST_CODE) {
            // The adapter updates its list first, so the autoSelectOneLocation call below sees the
            // new data.
            mAdapter!!.processActivityResult(resultCode, data)

            if (resultCode == DeliveryLocationFragment.RESULT_CODE_REMOVE) {
                // After a removal, the selection is cleared and the views are re-rendered for the
                // current type, which hides the details panel.
                mCurrentDeliveryLocation = null
                checkViewsVisibility()
            } else if (data != null && data.hasExtra(DeliveryLocationFragment.ARG_DELIVERY_LOCATION)) {
                val deliveryLocation = data.getParcelableExtra<DeliveryLocation>(DeliveryLocationFragment.ARG_DELIVERY_LOCATION)
                selectLocation(deliveryLocation)
            }

            // Runs after every editor result, including removal. If exactly one location is left,
            // it is selected again.
            autoSelectOneLocation()
        }
    }

    private fun checkViewsVisibility() {
        // Always hides details first. Callers that need the details panel, such as
        // restoreLastState, call selectLocation afterwards.
        rlDetailsContainer!!.visibility = View.GONE

        when (mCurrentDeliveryType) {
            TYPE_PICKUP -> {
                ivPickupCheck!!.visibility = View.VISIBLE
                // INVISIBLE keeps the unused check icon's space, so the layout does not shift when
                // switching types.
                ivDeliveryCheck!!.visibility = View.INVISIBLE
                rvDeliveryLocations!!.visibility = View.GONE
                btnContinue!!.visibility = View.VISIBLE
                btnCreateLocation!!.visibility = View.GONE
            }
            TYPE_DELIVERY -> {
                ivDeliveryCheck!!.visibility = View.VISIBLE
                ivPickupCheck!!.visibility = View.INVISIBLE
                rvDeliveryLocations!!.visibility = View.VISIBLE
                btnCreateLocation!!.visibility = View.VISIBLE
                val data = mAdapter?.data
                // In delivery mode, Continue appears only when the list has at least one location.
                if (data != null && data.isNotEmpty()) {
                    btnContinue!!.visibility = View.VISIBLE
                } else {
                    btnContinue!!.visibility = View.GONE
                }
            }
            TYPE_NONE -> {
                ivDeliveryCheck!!.visibility = View.INVISIBLE
                ivPickupCheck!!.visibility = View.INVISIBLE
                rvDeliveryLocations!!.visibility = View.GONE
                btnContinue!!.visibility = View.GONE
                btnCreateLocation!!.visibility = View.GONE
            }
        }
    }


    // Runs on every destroy, including after sendResult has already delivered an Intent, so the
    // listener always ends with a null call.
    override fun onDestroy() {
        val activity = activity
        if (activity is DeliveryChooserListener) {
                activity.onDeliveryChosen(null)
        }

        super.onDestroy()
    }

    // An inner class so it can resolve label resources through the fragment's getString.
    private inner class DetailsBuilder {
        private val sb = StringBuilder()

        fun text() = sb.toString()

        fun add(labelResId: Int, value: String?): DetailsBuilder {
            val label = getString(labelResId)
            return add(label, value)
        }

        fun add(label: String, value: String?): DetailsBuilder {
            if (!TextUtils.isEmpty(value)) {
                // A newline goes only between entries, so the text never starts or ends with one.
                if (sb.isNotEmpty()) {
                    sb.append("\n")
                }

                sb.append(label)
                        .append(": ")
                        .append(value)
            }

            return this
        }
    }
}
