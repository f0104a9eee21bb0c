/*
 * Shows a stamp-card gadget, driven by a Realm query for the gadget's stamp item. Each change to
 * that query re-reads the item, counts the uncleared issuances, redraws the grid, counter and
 * progress, and re-checks the location. For geo stamps, a Google API client is connected in
 * onResume and disconnected in onPause. Its location fixes go to onLocationChanged, which checks
 * the radius and, when the user is in range and the card is not complete, counts down to the next
 * allowed collection and then starts StampGeoService. The add and clear buttons open
 * StampCreateDialogFragment, and the change listener and timer are released in onDestroyView.
 */
package com.lannoren.appmakerstorenative.gadgets.stamp

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.StampItemsRequest
import com.lannoren.appmakerstorenative.data.realm.ServerCorrelation
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter
import com.lannoren.appmakerstorenative.utils.CheckInternetConnection
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.TimeUtils
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.CustomWebView
import com.daimajia.numberprogressbar.NumberProgressBar
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

import io.realm.RealmResults

import java.util.Calendar
import java.util.Date

import android.location.Location

@Suppress("DEPRECATION")
class StampMainFragment : BaseRealmGadgetFragment(), View.OnClickListener, GoogleApiClient.ConnectionCallbacks, LocationListener {
    /**
     * Built in onCreateView, connected in onResume and disconnected in onPause.
     */
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Detached copy of the first matching item, made with copyFromRealm. It stays null until the
     * first change callback.
     */
    private var mStampItem: RealmStampItem? = null
    /**
     * Kept so the async query's change listener can be removed in onDestroyView.
     */
    private var mStampResults: RealmResults<RealmStampItem>? = null
    private var mStampsQuantity: Int = 0
    /**
     * Number of issuances whose isCleared flag is false, recomputed by loadHistory.
     */
    private var mCollectedStampsCount: Int = 0
    private var mIsUnlimited: Boolean = false
    /**
     * True when the item has a non-empty locations list or both latitude and longitude set.
     */
    private var mIsGeoStamp: Boolean = false
    /**
     * Latest fix from the location client; null until the first one arrives.
     */
    private var mCurrentLocation: Location? = null
    /**
     * Device-derived id made in onCreate, then passed to the stamp request and the create dialog.
     */
    private var mSessionId: String? = null
    private var mCountDownTimer: CountDownTimer? = null

    private var rvStamps: RecyclerView? = null
    private var tvTitle: TextView? = null
    private var tvNotInRadius: TextView? = null
    private var progressBar: NumberProgressBar? = null
    private var tvCounter: TextView? = null
    private var tvDescription: CustomWebView? = null
    private var btnAddStamp: Button? = null
    private var btnClearStamps: Button? = null
    /**
     * Server correlation offset, added to the server-side times in enableTimer.
     */
    private var mCorrelationTimeMillis: Long = 0

    private var tvTimer: TextView? = null
    var llTimer: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs before onCreateView, so the id already exists when fetchStampItem and the
        // dialogs use it.
        mSessionId = AndroidIdDeviceParameter.generateAndroidId(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_gadget_stamp_main, container, false)
        // Without this, onCreateOptionsMenu is not called and the history item never appears.
        setHasOptionsMenu(true)
        // The client is only built here; connecting is left to onResume.
        mGoogleApiClient = GoogleApiClient.Builder(activity!!)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .build()
        rvStamps = rootView.findViewById(R.id.rvStamps) as RecyclerView
        tvTitle = rootView.findViewById(R.id.tvTitle) as TextView
        tvNotInRadius = rootView.findViewById(R.id.tvNotInRadius) as TextView
        progressBar = rootView.findViewById(R.id.progressBar) as NumberProgressBar
        tvCounter = rootView.findViewById(R.id.stamp_counter) as TextView
        tvDescription = rootView.findViewById(R.id.description) as CustomWebView
        btnAddStamp = rootView.findViewById(R.id.button) as Button
        btnClearStamps = rootView.findViewById(R.id.btnClearStamps) as Button
        tvTimer = rootView.findViewById(R.id.timer) as TextView
        llTimer = rootView.findViewById(R.id.linear_layout_timer) as LinearLayout
        btnAddStamp?.setOnClickListener(this)
        btnClearStamps?.setOnClickListener(this)

        // Skipped when restoring from saved state, so sub gadgets are set up only on a fresh
        // creation.
        if (savedInstanceState == null) {
            initSubgadgets()
        }

        checkIfOpenedFromNotification()

        // The listener is registered before the fetch, so the first async query result and any
        // later Realm writes reach onStampsChanged.
        initChangeListener()
        fetchStampItem()

        return rootView
    }


    private fun checkIfOpenedFromNotification() {
        val arguments = this.arguments
        // Missing arguments or a missing key both count as false, so the toast shows only when the
        // flag was set to true.
        if (arguments != null && arguments.getBoolean(PARAM_OPEN_STAMP)) {
            Toaster.showShort(activity, getString(R.string.added_) + getString(R.string._stamp))
        }
    }

    private fun initChangeListener() {
        // findAllAsync returns at once; the listener fires when the results load and again after
        // each change.
        mStampResults = realm.where(RealmStampItem::class.java)
                .equalTo("gadgetId", gadgetId)
                .findAllAsync()
        mStampResults?.addChangeListener { items ->
            if (isAdded) {
                onStampsChanged(items)
            }
        }
    }

    private fun onStampsChanged(items: RealmResults<RealmStampItem>) {
        // An empty result, including on the first load, closes the host activity, so the screen is
        // never shown without a stamp item.
        if (items.isEmpty()) {
            activity?.finish()
        } else {
            mStampItem = realm.copyFromRealm(items.first())
            mCorrelationTimeMillis = ServerCorrelation.getInMillis(realm)

            // Order matters: loadStampInfo sets the quantity, unlimited and geo flags, and
            // loadHistory sets the count. Both are read by setViews and, through
            // allStampsAreCollected, by initLocationInfo.
            loadStampInfo()
            loadHistory()
            setViews()
            initLocationInfo()

        }
    }

    private fun initSubgadgets() {
        // Synchronous lookup, because this runs before the async results have loaded.
        val stampItem = realm.where(RealmStampItem::class.java).equalTo("gadgetId", gadgetId).findFirst()
        stampItem?.let {
            val gadgetItem = getGadgetItem(gadgetId, it.id)

            initSubgadgets(gadgetItem?.subGadgetIds)
        }
    }



    private fun fetchStampItem() {
        spiceManager.execute(StampItemsRequest(mSessionId, gadgetId), object : BaseErrorRequestListener<StampResponse>(activity) {
            override fun onRequestSuccess(result: StampResponse?) {


            }
        })
    }

    private fun loadStampInfo() {
        if (mStampItem != null) {
            mStampsQuantity = mStampItem!!.quantity
            mIsUnlimited = mStampItem!!.isUnlimited
            // && binds tighter than ||, so the test is a non-empty locations list, or both
            // coordinates present.
            mIsGeoStamp = !ListUtils.isEmpty(mStampItem!!.locations) || mStampItem!!.latitude != null && mStampItem!!.longitude != null
        }
    }


    private fun loadHistory() {
        val stampItem = realm.where(RealmStampItem::class.java).equalTo("gadgetId", gadgetId).findFirst()
        stampItem?.let {
            // Cleared issuances stay as records but drop out of the count, so clearing resets the
            // card to zero.
            val stampIssuancesActive = it.issuances.where().equalTo("isCleared", false)
            mCollectedStampsCount = stampIssuancesActive.count().toInt()
        }
    }


    override fun onConnected(bundle: Bundle?) {
        // If neither fine nor coarse location permission is granted, it returns with no location
        // at all; no permission is requested here.
        if (ActivityCompat.checkSelfPermission(this.activity!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this.activity!!, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        val lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
        // No cached location yet: wait for the requested updates
        if (lastLocation != null) {
            onLocationChanged(lastLocation)
        }
        // Only two updates are asked for, at a 10 s interval with an 8 s fastest interval. After
        // that, the location stays fixed until the next onConnected, which happens on the next
        // resume.
        val locationRequest = LocationRequest()
                .setInterval(STAMP_INTERVAL)
                .setFastestInterval(STAMP_INTERVAL_FAST)
                .setNumUpdates(2).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this)
    }

    override fun onConnectionSuspended(i: Int) {

    }

    private fun setViews() {

        if (mStampItem == null) {
            return
        }
        CheckInternetConnection.isConnected(activity)

        tvTitle?.text = mStampItem?.title
        // Limited cards with ten or fewer stamps are drawn as a two-column grid. For example,
        // quantity 4 gives [photo, photo, photo, lastPhoto], and the last slot falls back to photo
        // when lastPhoto is null. The adapter also gets the collected count.
        if (mStampsQuantity <= 10 && !mIsUnlimited) {
            val items = ArrayList<String?>(mStampsQuantity)
            val photoUrl = mStampItem?.photo?.original
            val lastPhotoUrl: String? = mStampItem?.lastPhoto?.original ?: photoUrl
            for (i in 0 until mStampsQuantity) {
                items.add(if (i + 1 == mStampsQuantity) lastPhotoUrl else photoUrl)
            }
            rvStamps?.let {
                it.layoutManager = GridLayoutManager(activity, 2)
                it.adapter = StampDataAdapter(activity, items, mCollectedStampsCount)
                it.isNestedScrollingEnabled = false
            }
        }

        // The counter appears only when the grid does not. Unlimited cards show the plain count,
        // e.g. "3"; larger limited cards use stamp_counter with collected and total, e.g. 7 and
        // 12.
        if ((mStampsQuantity <= 10) && !mIsUnlimited) {
            tvCounter?.visibility = View.GONE
        } else {
            tvCounter?.visibility = View.VISIBLE
            if (mIsUnlimited) {
                tvCounter?.text = mCollectedStampsCount.toString()
            } else {
                tvCounter?.text = getString(R.string.stamp_counter, mCollectedStampsCount, mStampsQuantity)
            }


        }

        if (mIsUnlimited) {
            progressBar?.visibility = View.GONE

        } else {
            // The bar's max is the quantity, so 3 of 8 collected shows as 3 out of 8.
            progressBar?.max = mStampsQuantity
            progressBar?.progress = mCollectedStampsCount

        }

        // Geo stamps never show the manual add button; other cards hide it once the count reaches
        // the quantity.
        btnAddStamp?.visibility = if (mIsGeoStamp) View.GONE else if (allStampsAreCollected()) View.GONE else View.VISIBLE
        // Clear appears for unlimited cards holding at least one stamp, or for completed limited
        // cards.
        btnClearStamps?.visibility = if ((mIsUnlimited && mCollectedStampsCount > 0) || allStampsAreCollected()) View.VISIBLE else View.GONE

        mStampItem?.also {
            // A completed card shows issuedMessage when one is set; otherwise the description is
            // loaded if present.
            if (allStampsAreCollected() && it.issuedMessage != null) {
                tvDescription?.loadData(it.issuedMessage)
            } else if (it.description != null) {
                tvDescription?.visibility = View.VISIBLE
                tvDescription?.loadData(it.description)
            }
        }

    }

    private fun allStampsAreCollected(): Boolean {
        // Always false for unlimited cards. For limited cards it is true at or over the quantity,
        // e.g. 10 of 10, or 0 of a quantity of 0.
        return mCollectedStampsCount >= mStampsQuantity && !mIsUnlimited
    }


    override fun onLocationChanged(location: Location) {
        mCurrentLocation = location
        // A fix can arrive before the first Realm callback. It is then only stored, and
        // onStampsChanged uses it later through initLocationInfo.
        if (mStampItem != null) {
            initLocationInfo()
        }
    }

    private fun initLocationInfo() {
        val isStampInRadius = StampUtils.isStampInRadius(mStampItem, mCurrentLocation)
        // The message needs a geo stamp outside the radius and a nearest location from StampUtils.
        // Its HTML is the prefix, the bold address and a line break, then either the location
        // error string or the raw coordinates.
        if (!isStampInRadius && mIsGeoStamp) {
            val nearestLocation = StampUtils.getNearestLocationWithAddress(mCurrentLocation, mStampItem)
            if (nearestLocation != null) {
                var location = "${getString(R.string.not_in_radius)} <b>${nearestLocation.address}</b><br/>"
                if (mCurrentLocation == null) {
                    location += getString(R.string.form_editor_location_error)
                } else {
                    location += "Your location is: ${mCurrentLocation?.latitude}, ${mCurrentLocation?.longitude}"
                }
                tvNotInRadius?.text = Html.fromHtml(location)
                tvNotInRadius?.visibility = View.VISIBLE
            }
        } else {
            tvNotInRadius?.visibility = View.GONE
        }

        // Runs on every fix and every Realm change, which is why enableTimer cancels the old timer
        // before starting a new one.
        if (mIsGeoStamp && !allStampsAreCollected() && isStampInRadius) {
            enableTimer()
        }
    }

    private fun enableTimer() {

        mStampItem?.let {

            // Example: last update 1,000,000 ms, interval 3,600,000 ms and offset -2,000 ms give
            // 4,598,000 ms.
            val nextCollectionTimeMillis = it.lastUpdateMillis + it.intervalMillis + mCorrelationTimeMillis
            var endAtMillis = nextCollectionTimeMillis
            // With "days" accuracy, the end moves back to midnight of that day in the device time
            // zone, so 15:30 becomes 00:00 of the same date.
            if ("days" == it.accuracy) {
                val endAtCalendar = Calendar.getInstance()
                endAtCalendar.timeInMillis = endAtMillis
                endAtCalendar.set(Calendar.HOUR_OF_DAY, 0)
                endAtCalendar.set(Calendar.MINUTE, 0)
                endAtCalendar.set(Calendar.SECOND, 0)
                endAtMillis = endAtCalendar.timeInMillis
            }

            val currentTimeCalendar = Calendar.getInstance()
            // Only the current time has its milliseconds zeroed before the two times are compared.
            currentTimeCalendar.set(Calendar.MILLISECOND, 0)
            val currentTimeMillis = currentTimeCalendar.timeInMillis

            Log.d("StampGeoService", "END AT: ${Date(endAtMillis)}, NOW: ${currentTimeCalendar.time}, intervalMillis ${it.intervalMillis}")

            if (endAtMillis > currentTimeMillis) {
                llTimer?.visibility = View.VISIBLE
                cancelTimer()
                // The duration is end minus now, with one tick per second carrying the remaining
                // milliseconds.
                mCountDownTimer = object : CountDownTimer(endAtMillis - currentTimeMillis, 1000L) {
                    override fun onTick(millisUntilFinished: Long) {
                        setTimer(millisUntilFinished)
                    }

                    override fun onFinish() {
                        // The timer can finish after the fragment is detached; this guard skips
                        // the view update and the service start in that case.
                        if (isAdded) {
                            llTimer?.visibility = View.GONE
                            onTimerFinished()
                        }
                    }
                }.start()
            }
        }
    }

    private fun cancelTimer() {
        mCountDownTimer?.cancel()
    }

    internal fun onTimerFinished() {
        // Once the countdown ends, the geo service is started with the host activity as context.
        StampGeoService.start(activity)
    }

    internal fun setTimer(millisUntilFinished: Long) {
        // Called every second, so the label always shows the remaining time.
        val time = TimeUtils.convertMillisToTimerString(millisUntilFinished)
        tvTimer?.text = time
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.stamp_menu, menu)
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val itemId = item?.itemId
        // Only stamp_history is handled here; every other item falls through to the superclass.
        if (itemId == R.id.stamp_history) {
            openStampHistory()
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    private fun openStampHistory() {
        // Adds to a back stack entry named "stamp", so Back returns to this screen.
        fragmentManager!!
                .beginTransaction()
                .replace(R.id.container, StampHistoryFragment.newInstance(gadgetId))
                .addToBackStack("stamp")
                .commit()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.button -> showStampsDialog(false)
            R.id.btnClearStamps -> showStampsDialog(true)
        }
    }




    private fun showStampsDialog(clearAllStamps: Boolean) {
        // Needs mStampItem already loaded by onStampsChanged. The flag tells the dialog whether to
        // clear all stamps or add one.
        val stampCreateDialogFragment = StampCreateDialogFragment.newInstance(mSessionId, gadgetId, mStampItem!!.id, clearAllStamps)
        stampCreateDialogFragment.show(fragmentManager!!, "stamp")
    }

    override fun onResume() {
        super.onResume()
        // Connecting triggers onConnected, which applies the last known location and requests
        // fresh updates.
        mGoogleApiClient?.connect()
    }

    private fun disconnect() {
        // Skipped when the client is not connected, for example when the fragment pauses before
        // the connection completes.
        if (mGoogleApiClient?.isConnected == true) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this)
            mGoogleApiClient?.disconnect()
        }
    }

    override fun onPause() {
        super.onPause()
        disconnect()
    }

    override fun onDestroyView() {
        // Both the timer and the Realm listener write to views, so they are released along with
        // the view.
        cancelTimer()
        mStampResults?.removeAllChangeListeners()
        super.onDestroyView()
    }

    companion object {

        /**
         * Milliseconds between requested location updates.
         */
        private const val STAMP_INTERVAL: Long = 10 * 1000
        private const val STAMP_INTERVAL_FAST: Long = 8 * 1000

        /**
         * Argument key read by checkIfOpenedFromNotification.
         */
        const val PARAM_OPEN_STAMP = "open_stamp"
    }
}
