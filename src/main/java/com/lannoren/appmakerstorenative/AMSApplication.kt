/*
 * Sets up process-wide state at startup: Realm gets its default configuration, one ApiComponent is
 * built with two Retrofit clients, and notification channels are registered. Other code reaches
 * the instance through AMSApplication[context] and then reads apiComponent. Both clients share
 * Gson rules for RealmGadget and RealmUser and attach the user's token while UserToken reports
 * authorization.
 */
package com.lannoren.appmakerstorenative

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.lannoren.appmakerstorenative.data.network.GadgetDeserializer
import com.lannoren.appmakerstorenative.data.network.LannorenApi
import com.lannoren.appmakerstorenative.data.network.RealmUserDeserializer
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import io.realm.Realm
import io.realm.RealmConfiguration
import retrofit.RestAdapter
import retrofit.converter.GsonConverter

class AMSApplication : Application() {

    /**
     * Assigned only in onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var apiComponent: ApiComponent
        private set

    override fun onCreate() {
        super.onCreate()
        // Realm.init must run before setting the default configuration, and both must run before
        // any Realm use.
        Realm.init(this)
        // After a schema change, the local database is deleted rather than migrated, so stored
        // data is lost on such upgrades.
        Realm.setDefaultConfiguration(RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build())
        apiComponent = ApiComponent()
        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        // Notification channels exist only from API 26, so older devices skip this method
        // entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel("com.example.apps.sampleappgadgets_update_channel",
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        manager.createNotificationChannel(NotificationChannel("com.bikinapp.apps.appSTIETenggarongmuted_notification_channel",
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        manager.createNotificationChannel(NotificationChannel("com.example.rssappnotification_channel",
                getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
    }

    /**
     * Both APIs of the backend. Their base URLs are the settings API_URL and SECURE_API_URL
     * (system properties), whose defaults are LannorenApi's constants, BASE_URL taken over HTTPS
     * since the signed-in user's token travels with its calls.
     */
    class ApiComponent {
        val api: LannorenApi = create(System.getProperty(API_URL, LannorenApi.BASE_URL.replaceFirst("http:", "https:")))
        val secureApi: LannorenApi = create(System.getProperty(SECURE_API_URL, LannorenApi.BASE_HTTPS_URL))

        private fun create(endpoint: String): LannorenApi {
            // newBuilder starts from the shared instance's settings, so these registrations do not
            // change that instance.
            val gson = GadgetDeserializer.GsonInstance.gson.newBuilder()
                    .registerTypeAdapter(RealmGadget::class.java, GadgetDeserializer())
                    .registerTypeAdapter(RealmUser::class.java, RealmUserDeserializer())
                    .create()
            return RestAdapter.Builder()
                    .setEndpoint(endpoint)
                    .setConverter(GsonConverter(gson))
                    // The signed-in user travels as a header; anonymous calls carry their own ids.
                    .setRequestInterceptor { request ->
                        if (UserToken.isAuthorized()) {
                            // The check runs on each request, so signing in or out applies without
                            // rebuilding the adapter.
                            request.addHeader("Authorization", "Token " + UserToken.getStaticToken())
                        }
                    }
                    .build()
                    .create(LannorenApi::class.java)
        }
    }

    companion object {
        const val API_URL = "ams.api_url"
        const val SECURE_API_URL = "ams.secure_api_url"

        /**
         * The cast throws ClassCastException if the manifest's application class is not
         * AMSApplication.
         */
        @JvmStatic
        operator fun get(context: Context): AMSApplication = context.applicationContext as AMSApplication
    }
}
