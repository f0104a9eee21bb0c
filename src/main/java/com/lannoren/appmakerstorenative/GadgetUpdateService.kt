/*
 * Runs a background sync of gadget content into Realm. Each queued intent fetches the app status,
 * asks RealmContentManager which gadgets changed, and downloads those gadgets one by one or in a
 * single full request. After the gadgets, it refreshes the promo content and replies to an
 * optional ResultReceiver. The companion's start and stop control runs, and its static mIsStopped
 * flag is reset in onCreate, set by stop and checked between steps so a stopped run finishes
 * early. Progress is shown in one notification, which is cancelled at the end.
 */
package com.lannoren.appmakerstorenative

import android.app.Activity
import android.app.IntentService
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import android.os.ResultReceiver

import com.lannoren.appmakerstorenative.data.realm.RealmPromoContent
import com.lannoren.appmakerstorenative.data.realm.WidgetUpdates
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.managers.RealmContentManager
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter
import com.lannoren.appmakerstorenative.utils.ListUtils

import io.realm.Realm

import retrofit.RetrofitError

class GadgetUpdateService : IntentService(GadgetUpdateService::class.java.name) {
    /**
     * Resolved from the application's api component on first use, which happens on the worker
     * thread.
     */
    private val mApi by lazy {
        AMSApplication.get(this).apiComponent.api
    }
    /**
     * Kept so that sendUpdateResult, called at the end of startUpdating, can find the receiver of
     * the intent being handled.
     */
    private var mIntent: Intent? = null

    override fun onCreate() {
        super.onCreate()
        // The flag lives in the companion and outlives instances, so a new instance must clear a
        // stop left over from an earlier run.
        mIsStopped = false
    }

    override fun onHandleIntent(intent: Intent?) {
        mIntent = intent

        // Intents run one after another, so every queued intent runs its own update and its
        // receiver gets the result.
        startUpdating()
    }

    private fun startUpdating() {
        // A Realm instance opened on the worker thread is used for the whole run and closed in
        // finally.
        val realm = Realm.getDefaultInstance()
        try {
            val appStatusSettings = mApi.getAppStatusRequest()
            RealmContentManager.updateAppStatus(realm, appStatusSettings)

            val widgetUpdatesSet = RealmContentManager.getWidgetUpdates(realm, appStatusSettings)
            if (widgetUpdatesSet.size > 0) {
                updateGadgets(realm, widgetUpdatesSet)
            }
        } catch (error: RetrofitError) {
            error.printStackTrace()
        } finally {
            realm.close()
        }

        // This runs after a caught network error too, so the receiver gets RESULT_OK whether or
        // not the update succeeded.
        sendUpdateResult()
    }

    private fun updateGadgets(realm: Realm, widgetUpdatesSet: Set<WidgetUpdates>) {
        val MAX_GADGETS_AT_ONCE = 10

        val notifyManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(applicationContext, "com.example.apps.sampleappgadgets_update_channel")
        builder.setSmallIcon(R.mipmap.ic_launcher)

        var promoGadgetId: Long? = null

        // With many changed gadgets the whole app content is loaded in one request
        val updateAllGadgetsAtOnce = widgetUpdatesSet.size > MAX_GADGETS_AT_ONCE
        if (updateAllGadgetsAtOnce) {
            builder.setContentTitle(getString(R.string.notification_updating_gadgets))
            notifyManager.notify(NOTIFICATION_ID, builder.build())

            try {
                // Authorized users send no client id, and anonymous devices send a generated
                // Android id.
                val clientId = if (UserToken.isAuthorized()) null else AndroidIdDeviceParameter.generateAndroidId(this)
                val appContent = mApi.getAppContent(clientId, null)
                RealmContentManager.updateAppContent(realm, appContent)

                if (!mIsStopped && !ListUtils.isEmpty(appContent.gadgets)) {
                    // Only gadgets named in the update set are saved, each stamped with the
                    // update's updatedAt, and ids missing from the response are skipped.
                    for (update in widgetUpdatesSet) {
                        val gadget = appContent.gadgets.firstOrNull { it.id == update.id}
                        if (gadget != null) {
                            gadget.updatedAt = update.updatedAt
                            RealmContentManager.addGadgetToRealm(realm, gadget)
                            
                            if (gadget.key == "promo") {
                                promoGadgetId = gadget.id
                            }
                        }
                    }
                }
            } catch (error: RetrofitError) {
                error.printStackTrace()
            }
        } else {
            var gadgetsUpdated = 0
            for (update in widgetUpdatesSet) {
                if (mIsStopped) {
                    break
                }

                // The postfix increment shows the count finished before this gadget, so 3 updates
                // show 0/3, 1/3 and 2/3.
                builder.setContentTitle("" + getString(R.string.notification_updating_gadgets)
                        + " (" + gadgetsUpdated + '/' + widgetUpdatesSet.size + ')')
                        .setProgress(widgetUpdatesSet.size, gadgetsUpdated++, false)
                notifyManager.notify(NOTIFICATION_ID, builder.build())

                try {
                    val gadget = mApi.getGadget(update.id, null)
                    gadget.updatedAt = update.updatedAt
                    if (!mIsStopped) {
                        RealmContentManager.addGadgetToRealm(realm, gadget)
                    }
                    
                    if (gadget.key == "promo") {
                        promoGadgetId = gadget.id
                    }
                } catch (error: RetrofitError) {
                    error.printStackTrace()
                }
            }
        }

        // Only the last promo gadget seen is refreshed, once, after all gadgets have been handled.
        promoGadgetId?.let { gadgetId -> updatePromoGadget(realm, gadgetId) }
        notifyManager.cancel(NOTIFICATION_ID)
    }

    private fun updatePromoGadget(realm: Realm, gadgetId: Long) {
        // The network call is made before the transaction is opened. The first existing promo
        // record is then cascade-deleted and the response is inserted in the same transaction.
        val response = mApi.getPromoContent(gadgetId)
        realm.executeTransaction { realm ->
            realm.where(RealmPromoContent::class.java)
                    .findFirst()
                    ?.deleteCascade()

            realm.insertOrUpdate(response)
        }
    }

    private fun sendUpdateResult() {
        val intent = mIntent
        if (intent != null && intent.hasExtra(UPDATE_RECEIVER)) {
            val receiver = intent.getParcelableExtra<ResultReceiver>(UPDATE_RECEIVER)
            receiver?.send(Activity.RESULT_OK, Bundle.EMPTY)
        }
    }

    companion object {

        /**
         * Used both for each progress notify and for the final cancel.
         */
        const val NOTIFICATION_ID = 3

        const val UPDATE_RECEIVER = "com.example.apps.sampleapp.update_receiver"

        private var mIsStopped = false

        fun start(context: Context, resultReceiver: ResultReceiver? = null) {
            val updateIntent = Intent(context, GadgetUpdateService::class.java)
            if (resultReceiver != null) {
                updateIntent.putExtra(UPDATE_RECEIVER, resultReceiver)
            }
            context.startService(updateIntent)
        }

        /**
         * Stopping does not cut off a request in progress, and the running loop only exits when it
         * next checks mIsStopped.
         */
        fun stop(context: Context) {
            val updateIntent = Intent(context, GadgetUpdateService::class.java)
            context.stopService(updateIntent)
            mIsStopped = true
        }
    }
}
