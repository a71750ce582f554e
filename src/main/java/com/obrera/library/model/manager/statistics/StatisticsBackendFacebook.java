/*
 * Sends purchases and a whitelist of app events to the Facebook SDK's AppEventsLogger. onCreate
 * records the current Activity, drops any cached logger, activates the SDK and stores the
 * anonymous device GUID via InstallationManager. trackPurchase and trackEvent lazily create one
 * shared logger through getLogger. onStop forgets the Activity, and clear drops the logger and the
 * SDK user ID. A lock guards the logger and the Activity reference.
 */
package com.obrera.library.model.manager.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.statistics.events.StatisticsEvent;
import com.obrera.library.model.manager.statistics.events.StatisticsEvents;
import com.obrera.library.model.payments.Product;

import dagger.Lazy;

import java.lang.ref.WeakReference;
import java.util.Currency;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StatisticsBackendFacebook implements StatisticsBackend {

    @Inject
    protected ApplicationConfiguration configuration;
    @Inject
    protected Lazy<InstallationManager> installationManager;
    @Inject
    protected Lazy<Application> application;

    /**
     * Guards facebookLogger and activeActivity, which the lifecycle and tracking methods all read
     * or replace.
     */
    private final Object lock = new Object();

    private AppEventsLogger facebookLogger = null;
    /**
     * A weak reference lets the Activity be garbage collected; get() returns null before onCreate,
     * after onStop, or once the Activity is collected.
     */
    private WeakReference<Activity> activeActivity = new WeakReference<>(null);

    public StatisticsBackendFacebook() {}

    @Override
    public void onCreate(Activity activity) {

        synchronized(lock) {
            activeActivity = new WeakReference<>(activity);
            // Dropping the logger makes the next getLogger call build a fresh one on the new
            // Activity's context.
            facebookLogger = null;
        }

        FacebookSdk.setAutoLogAppEventsEnabled(true);

        AppEventsLogger.activateApp(application.get());

        // The supplier returns null when the SDK throws while reading the GUID.
        installationManager.get().updateInstallation("facebook_app_device_guid", () -> {
            try {
                return AppEventsLogger.getAnonymousAppDeviceGUID(activity);
            } catch (Exception ignore) {
                return null;
            }
        });
    }

    @Override
    public void onStart() {}

    @Override
    public void onResume(Activity activity) {}

    @Override
    public void onPause(Activity activity) {}

    @Override
    public void onNewIntent(Intent intent) {}

    @Override
    public void onStop() {

        synchronized(lock) {
            // With no Activity, a logger created later by trackEvent falls back to the Application
            // context.
            activeActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void trackScreen(String name) {}

    @Override
    public void trackPurchase(Activity activity, Product product, String result) {

        // A null result means nothing is logged and no logger is created.
        if (result == null) {
            return;
        }

        synchronized(lock) {

            AppEventsLogger logger = getLogger(activity);

            Currency currency;

            try {
                // Currency.getInstance throws on a null or unknown code; catching Throwable covers
                // both, and "EUR" is used instead.
                currency = Currency.getInstance(product.priceCurrencyCode);
            } catch (Throwable error) {
                currency = Currency.getInstance("EUR");
            }

            logger.logPurchase(product.getPrice(), currency);
            // Flushing sends the purchase at once instead of waiting for the SDK's own batching.
            logger.flush();
        }
    }

    @Override
    public void trackPurchaseUnlock(String name, String id) {

    }

    @Override
    public void trackEvent(StatisticsEvent event) {

        // Only events whose names are in this shared set reach the logger; others return before
        // any Bundle is built.
        if (StatisticsEvents.INSTANCE.getFacebookAndAppsFlyer().contains(event.getName()) == false) {
            return;
        }

        Bundle bundle = new Bundle();

        for (String key : event.getParameters().keySet()) {

            Object value = event.getParameters().get(key);

            // Values are mapped onto Bundle types: true becomes 1 and false 0. A Long is narrowed
            // with intValue, so 5000000000L becomes 705032704. A Float widens to double, and
            // anything else, null included, becomes a string such as "null".
            if (value instanceof Boolean) {
                bundle.putInt(key, ((Boolean) value) ? 1 : 0);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (int) value);
            } else if (value instanceof Long) {
                bundle.putInt(key, ((Long) value).intValue());
            } else if (value instanceof Double) {
                bundle.putDouble(key, (double) value);
            } else if (value instanceof Float) {
                bundle.putDouble(key, ((Float) value));
            } else {
                bundle.putString(key, value == null ? "null" : value.toString());
            }
        }

        // The Activity matters only when no logger exists yet; once one is cached it is reused
        // whatever Activity is current.
        getLogger(activeActivity.get()).logEvent(event.getName(), bundle);
    }

    @Override
    public void clear() {

        synchronized(lock) {
            // The SDK user ID is cleared only if a logger was created since the last onCreate or
            // clear.
            if (facebookLogger != null) {
                facebookLogger = null;
                AppEventsLogger.clearUserID();
            }
        }
    }

    private AppEventsLogger getLogger(Context context) {

        synchronized(lock) {
            if (facebookLogger == null) {
                // With a null context the Application is used, so a logger can still be created
                // after onStop.
                facebookLogger = AppEventsLogger.newLogger(context == null ? application.get() : context);
            }
            return facebookLogger;
        }
    }

    @Override
    public boolean isEnabled() {
        // The backend counts as enabled only when both configuration flags are on.
        return configuration.enableFacebook() && configuration.enableFacebookEventsLogger();
    }

    @Override
    public void onInstall(Context context, Intent intent) {
        // Facebook SDK 5 reads the install referrer itself.
    }
}
