/*
 * Connects the StatisticsBackend interface to the AppsFlyer SDK. The first onCreate initializes
 * the SDK under a lock, starts tracking, logs a launch and stores the device's AppsFlyer id
 * through InstallationManager. Later onCreate calls only turn tracking back on if it was stopped.
 * clear stops tracking, and the shared initialized flag and lock keep clear and onCreate in order.
 * Only allow-listed events are sent, with their parameter values converted first, and most other
 * callbacks do nothing.
 */
package com.obrera.library.model.manager.statistics

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.SingleInstallBroadcastReceiver
import com.obrera.library.R
import com.obrera.library.application.Application
import com.obrera.library.model.manager.InstallationManager
import com.obrera.library.model.manager.statistics.events.StatisticsEvent
import com.obrera.library.model.manager.statistics.events.StatisticsEvents
import com.obrera.library.model.payments.Product

import dagger.Lazy

import org.json.JSONObject

import javax.inject.Inject
import javax.inject.Singleton

@Suppress("DEPRECATION")
@Singleton
class StatisticsBackendAppsflyer @Inject constructor(
    val application: Application,
    private val installationManager: Lazy<InstallationManager>
): StatisticsBackend {

    val keyApp = application.getString(R.string.appsflyer_key)
    /**
     * Read and written only under lock. It is set after initialize returns, so if initialize
     * throws, the next onCreate tries again.
     */
    private var initialized = false
    /**
     * One receiver instance is reused for every install broadcast that onInstall forwards.
     */
    private val installReceiver = SingleInstallBroadcastReceiver()
    private val lock = Any()

    /**
     * This returns false when the appsflyer_key resource is empty.
     */
    override fun isEnabled(): Boolean = keyApp.isNotEmpty()

    override fun onCreate(activity: Activity) {
        synchronized(lock) {
            if (!initialized) {
                initialize()
                initialized = true
            }
            AppsFlyerLib.getInstance().let {
                // This undoes an earlier clear(). Passing false to stopTracking turns tracking
                // back on, so a new activity after clear restarts reporting.
                if (it.isTrackingStopped) {
                    it.stopTracking(false, application)
                }
            }
        }
    }

    private fun initialize() {
        AppsFlyerLib.getInstance().let {
            it.init(keyApp, object:AppsFlyerConversionListener {
                override fun onInstallConversionDataLoaded(data: Map<String, String>) {}
                override fun onInstallConversionFailure(error: String) {}
                override fun onAppOpenAttribution(data: Map<String, String>) {}
                override fun onAttributionFailure(error: String) {}

            }, application)
            it.startTracking(application)
            it.trackAppLaunch(application, keyApp)
            // The lambda builds the "appsflyer" installation payload. With no UID the object stays
            // empty and takeIf turns it into null, so app_key is added only next to an id. Any
            // exception also gives null.
            installationManager.get().updateInstallation("appsflyer") { try {
                JSONObject().apply {
                    it.getAppsFlyerUID(application)?.let { put("id", it) }
                }.takeIf { it.length() > 0 }?.put("app_key", keyApp)
            } catch (t: Throwable) { null }}
        }
    }

    override fun onResume(activity: Activity) {}
    override fun onPause(activity: Activity) {}
    override fun onStart() {}
    override fun onStop() {}
    override fun onNewIntent(intent: Intent) {}

    override fun trackScreen(screenName: String) {}
    override fun trackEvent(event: StatisticsEvent) {
        // Events whose names are not in facebookAndAppsFlyer are dropped without any log.
        if (StatisticsEvents.facebookAndAppsFlyer.contains(event.name)) {
            // The parameters are copied into a new map. Long values are narrowed with toInt, which
            // keeps only the low 32 bits, so 4294967297L is sent as 1.
            AppsFlyerLib.getInstance().trackEvent(application, event.name, mutableMapOf<String, Any>().also { map ->
                event.parameters.keys.forEach { map[it] = when (val value = event.parameters[it]) {
                    is Boolean -> value
                    is Int -> value
                    is Long -> value.toInt()
                    is Float -> value
                    is Double -> value
                    // A null value is sent as the text "null". Types not listed above are sent
                    // through toString.
                    null -> "null"
                    else -> value.toString()
                }}
            })
        }
    }
    override fun trackPurchase(activity: Activity, model: Product, transactionId: String?) {}
    override fun trackPurchaseUnlock(id: String, action: String) {}

    override fun clear() {
        synchronized(lock) {
            // Before the first onCreate there is nothing to stop, so the SDK is left alone.
            if (initialized) {
                AppsFlyerLib.getInstance().stopTracking(true, application)
            }
        }
    }

    override fun onInstall(context: Context, intent: Intent) {
        // The application context is passed instead of the context argument.
        installReceiver.onReceive(application, intent)
    }
}
