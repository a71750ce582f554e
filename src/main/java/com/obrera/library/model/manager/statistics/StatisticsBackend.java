/*
 * Defines the calls every statistics backend answers: Activity and Intent lifecycle hooks, screen,
 * event and purchase tracking, clearing state, an enabled check and an install hook, so several
 * backends can be driven through this one type.
 */
package com.obrera.library.model.manager.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obrera.library.model.manager.statistics.events.StatisticsEvent;
import com.obrera.library.model.payments.Product;

import javax.annotation.Nullable;

public interface StatisticsBackend {

    void onCreate(Activity activity);

    void onStart();

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onNewIntent(Intent intent);

    void onStop();

    void trackScreen(String name);

    void trackEvent(StatisticsEvent event);

    /**
     * The result may be null; the Facebook backend shown logs nothing in that case.
     */
    void trackPurchase(Activity activity, Product product, @Nullable String result);

    void trackPurchaseUnlock(String name, String id);

    void clear();

    boolean isEnabled();

    void onInstall(Context context, Intent intent);
}
