/*
 * Connects the StatisticsBackend interface to the DevToDev SDK. onCreate turns tracking on and
 * calls init on every invocation. It may also start the push manager, and it stores DevToDev's
 * user identifiers through InstallationManager. clear turns tracking off until the next onCreate.
 * Each SDK call except the one in clear is wrapped, so a Throwable is saved and posted through
 * LogRecordManager under a "devtodev_" name instead of spreading. Push handling in onCreate and
 * onNewIntent runs only when an app key exists and the configuration allows push.
 */
package com.obrera.library.model.manager.statistics

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.devtodev.core.DevToDev
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams
import com.devtodev.core.logic.receiver.InstallReferrerReceiver
import com.devtodev.push.DevToDevPushManager
import com.obrera.library.R
import com.obrera.library.application.Application
import com.obrera.library.application.ApplicationConfiguration
import com.obrera.library.model.LogRecord
import com.obrera.library.model.manager.InstallationManager
import com.obrera.library.model.manager.LogRecordManager
import com.obrera.library.model.manager.statistics.events.StatisticsEvent
import com.obrera.library.model.payments.Product

import dagger.Lazy

import org.json.JSONObject

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class StatisticsBackendDevToDev @Inject constructor(
        application: Application,
        configuration: ApplicationConfiguration,
        private val logRecordManager: Lazy<LogRecordManager>,
        private val installationManager: Lazy<InstallationManager>
): StatisticsBackend {

    private val keyApp: String = application.getString(R.string.devtodev_app_key)
    /**
     * This is evaluated once at construction. isEnabled reads keyApp, so keyApp must stay declared
     * above this line, because property initializers run in order.
     */
    private val enablePushNotifications = isEnabled() && configuration.enablePushNotifications()
    private val installReceiver = InstallReferrerReceiver()

    override fun isEnabled(): Boolean = keyApp.isNotEmpty()

    override fun onCreate(activity: Activity) {
        try {
            // Tracking is turned on before init, which undoes an earlier clear().
            DevToDev.setTrackingAvailability(true)
            // The secret key is read from the activity's resources. No initialized guard exists,
            // so this runs on every onCreate.
            DevToDev.init(activity, keyApp, activity.getString(R.string.devtodev_secret_key))
            if (enablePushNotifications) {
                DevToDevPushManager.init(activity.intent)
            }
            // Each identifier is added only when it is non-null and non-empty. If none is present
            // the payload becomes null and app_key is left out. An exception inside the lambda
            // also gives null.
            installationManager.get().updateInstallation("devtodev") { try {
                JSONObject().apply {
                    DevToDev.getUserId()?.takeIf { it.isNotEmpty() }?.let { put("user_id", it) }
                    DevToDev.getOdin1()?.takeIf { it.isNotEmpty() }?.let { put("odin1", it) }
                    DevToDev.getUUID()?.takeIf { it.isNotEmpty() }?.let { put("uuid", it) }
                }.takeIf { it.length() > 0 }?.apply { put("app_key", keyApp) }
            } catch (t: Throwable) { null }}
        } catch (t: Throwable) {
            logError(t, "init")
        }
    }

    override fun onResume(activity: Activity) {}
    override fun onPause(activity: Activity) {}
    override fun onStart() {}
    override fun onStop() {}

    override fun onNewIntent(intent: Intent) {
        if (enablePushNotifications) {
            try {
                DevToDevPushManager.setIntent(intent)
            } catch (t: Throwable) {
                logError(t, "newintent")
            }
        }
    }

    override fun trackScreen(screenName: String) {}

    override fun trackPurchase(activity: Activity, model: Product, transactionId: String?) {
        // Purchases without a transaction id are not reported.
        if (transactionId != null) {
            try {
                // The price is narrowed from Double to Float, so digits beyond about seven
                // significant figures are lost.
                DevToDev.realPayment(
                    transactionId,
                    model.priceDouble.toFloat(),
                    model.sku.name,
                    model.priceCurrencyCode
                )
            } catch (t: Throwable) {
                logError(t, "purchase")
            }
        }
    }

    override fun trackPurchaseUnlock(id: String, action: String) {}

    override fun trackEvent(event: StatisticsEvent) {
        try {
            DevToDev.customEvent(event.name, CustomEventParams().also { params ->
                event.parameters.keys.forEach {
                    // Booleans are sent as integers, with true as 1 and false as 0. A null value
                    // reaches putString as null, and other types are sent as their toString.
                    when (val value = event.parameters[it]) {
                        is Boolean -> params.putInteger(it, if (value) 1 else 0)
                        is Int -> params.putInteger(it, value)
                        is Long -> params.putLong(it, value)
                        is Float -> params.putFloat(it, value)
                        is Double -> params.putDouble(it, value)
                        else -> params.putString(it, value?.toString())
                    }
                }
            })
        } catch (t: Throwable) {
            logError(t, "event")
        }
    }

    override fun clear() {
        // Unlike the other calls, this one is not wrapped in try, so an SDK exception reaches the
        // caller.
        DevToDev.setTrackingAvailability(false)
    }

    override fun onInstall(context: Context, intent: Intent) {
        // Unlike the AppsFlyer backend, this passes on the context it was given.
        installReceiver.onReceive(context, intent)
    }

    private fun logError(throwable: Throwable, name: String) {
        // The returned value is subscribed with no callbacks, so nothing here waits for the save
        // or checks its result.
        logRecordManager.get().saveAndPost(LogRecord("devtodev_$name", null, throwable)).subscribe()
    }
}
