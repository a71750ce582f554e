/*
 * Passes each activity lifecycle callback, tracked event, purchase unlock, clear request and
 * install notice unchanged to one statistics backend. The backend is built once, in the
 * constructor, and kept for the life of the injected singleton. Calls made from different
 * activities therefore all reach the same backend object and any state it keeps.
 */
package com.obrera.library.model.manager.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obrera.library.model.manager.statistics.events.StatisticsEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point of the statistics: every call goes to the backend the factory builds.
 */
@Singleton
public class StatisticsManager {

    private final StatisticsBackend backend;

    @Inject
    public StatisticsManager(StatisticsBackendFactory factory) {
        // The factory is asked only here, so the choice of backend is fixed when the manager is
        // injected.
        this.backend = factory.factory();
    }

    public void onCreate(Activity activity) {
        backend.onCreate(activity);
    }

    public void onStart() {
        backend.onStart();
    }

    public void onResume(Activity activity) {
        backend.onResume(activity);
    }

    public void onPause(Activity activity) {
        backend.onPause(activity);
    }

    public void onNewIntent(Intent intent) {
        backend.onNewIntent(intent);
    }

    public void onStop() {
        backend.onStop();
    }

    public void trackEvent(StatisticsEvent event) {
        backend.trackEvent(event);
    }

    public void trackPurchaseUnlock(String id, String action) {
        backend.trackPurchaseUnlock(id, action);
    }

    public void clear() {
        backend.clear();
    }

    public void onInstall(Context context, Intent intent) {
        backend.onInstall(context, intent);
    }
}
