/*
 * GVR activity that hosts the Cardboard 3D view and forwards its lifecycle, configuration changes
 * and trigger events to the helper obtained from the injected HelperActivityMainStartup. A
 * controller manager runs between onStart and onStop, and a magnet sensor runs between onResume
 * and onPause. Both the controller's click state and the view's trigger listener end in
 * onCardboardTrigger. Reflection on GvrActivity's private cardboardView field lets the activity
 * apply its own VR-mode setup in setGvrView and put a placeholder view in place before teardown or
 * back navigation.
 */
package com.obrera.library.activity;

import android.content.res.Configuration;
import android.os.Bundle;

import com.google.vr.cardboard.AndroidNCompat;
import com.google.vr.ndk.base.GvrApi;
import com.google.vr.sdk.base.CardboardViewNativeImpl;
import com.google.vr.sdk.base.GvrActivity;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.ControllerManager;
import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperActivityMain;
import com.obrera.library.activity.helper.HelperActivityMainContentCardboard;
import com.obrera.library.activity.helper.HelperActivityMainStartup;
import com.obrera.library.application.Application;
import com.obrera.library.services.ReflectionSupport;
import com.obrera.library.widget.editor.editor3dcardboard.CardboardMagnetSensor;
import com.obrera.library.widget.editor.helper.HelperEditorStatistics;

import javax.inject.Inject;

public class MainCardboard extends GvrActivity {

    @Inject
    protected HelperActivityMainStartup helper;

    private ControllerManager controllerManager;
    private Controller controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_3d_cardboard);

        // One listener object serves both as the manager's status listener and as the controller's
        // event listener.
        EventListener listener = new EventListener();
        controllerManager = new ControllerManager(this, listener);
        controller = controllerManager.getController();
        controller.setEventListener(listener);

        // Injection must run before helper.get() below, since the helper field stays null until
        // then.
        Application.inject(this);

        magnetSensor = new CardboardMagnetSensor();

        helper.get().onCreate(this, savedInstanceState);
    }

    @Override
    protected void onStop() {
        controllerManager.stop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        helper.get().onPause();
        super.onPause();
        magnetSensor.stop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        controllerManager.start();
    }

    @Override
    protected void onResume() {
        helper.get().onResume();
        super.onResume();
        magnetSensor.start(this);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        helper.get().onConfigurationChanged(config);
    }

    /**
     * Reads GvrView.cardboardViewApi and then its gvrApi field by reflection; any throwable on the
     * way, such as a missing field or a failed cast, yields false.
     */
    private boolean isDayDream(GvrView view) {
        try {
            Object cardboardViewApi = ReflectionSupport.INSTANCE.getFieldValue(view, GvrView.class, "cardboardViewApi");
            GvrApi gvrApi = (GvrApi) ReflectionSupport.INSTANCE.getFieldValue(cardboardViewApi, CardboardViewNativeImpl.class, "gvrApi");
            return gvrApi.getViewerType() == GvrApi.ViewerType.DAYDREAM;
        } catch (Throwable th) {
            return false;
        }
    }

    private class EventListener extends Controller.EventListener implements ControllerManager.EventListener {

        @Override
        public void onUpdate() {
            // Fires the trigger path on every update in which the controller reports the click
            // button state as set.
            if (controller.clickButtonState) {
                onCardboardTrigger();
            }
        }

        @Override
        public void onApiStatusChanged(int state) {
        }

        @Override
        public void onRecentered() {
        }

        @Override
        public void onConnectionStateChanged(int state) {
        }
    }

    @Override
    public void onCardboardTrigger() {
        HelperActivityMain main = helper.get();
        // Only helpers of the cardboard content type react to the trigger; other helpers ignore
        // it.
        if (main instanceof HelperActivityMainContentCardboard) {
            ((HelperActivityMainContentCardboard) main).onCardboardTrigger();
        }
    }

    @Override
    protected void onDestroy() {
        HelperEditorStatistics.Companion.editorModeVRExit(this);
        // The placeholder must be installed before super.onDestroy, which works with the stored
        // view; the helper is torn down only after the superclass.
        setupGvrViewHack();

        super.onDestroy();

        helper.get().onDestroy();
    }

    @Override
    public void onBackPressed() {
        setupGvrViewHack();

        // An IllegalStateException thrown by the superclass back handling is swallowed, so it
        // never propagates out of this method.
        try {
            super.onBackPressed();
        } catch (IllegalStateException ex) {
            // ignore
        }
    }

    /**
     * sets a dummy view when no view is set, so that GvrActivity's onDestroy and onBackPressed
     * always have a view to work with
     */
    private void setupGvrViewHack() {
        final GvrView gvrView = (GvrView) ReflectionSupport.INSTANCE.getFieldValue(this, GvrActivity.class, "cardboardView");
        if (gvrView != null) return;

        // The placeholder turns shutdown, trigger listener setup, back press and pause into no-ops
        // and reports itself as being in edit mode.
        ReflectionSupport.INSTANCE.setFieldValue(this, GvrActivity.class, "cardboardView", new GvrView(this) {
            @Override
            public boolean isInEditMode() {
                return true;
            }

            @Override
            public void shutdown() {

            }

            @Override
            public void setOnCardboardTriggerListener(final Runnable runnable) {

            }

            @Override
            public void onBackPressed() {

            }

            @Override
            public void onPause() {

            }
        });
    }

    private CardboardMagnetSensor magnetSensor = null;

    @Override
    public void setGvrView(GvrView gvrView) {
        GvrView old = (GvrView) ReflectionSupport.INSTANCE.getFieldValue(this, GvrActivity.class, "cardboardView");

        // Setting the same view again changes nothing, so VR mode and listeners are not reapplied.
        if (old == gvrView) {
            return;
        }

        if (old != null) {
            // Detaches the old view's trigger callback so it can no longer reach this activity.
            old.setOnCardboardTriggerListener(null);
        }

        ReflectionSupport.INSTANCE.setFieldValue(this, GvrActivity.class, "cardboardView", gvrView);

        boolean isDaydreamOld = isDayDream(gvrView);
        boolean isDaydream = isDayDream(gvrView);

        // Daydream viewers switch on VR mode and sustained performance; any other result,
        // including a failed lookup, switches both off.
        if (isDaydream) {
            AndroidNCompat.setVrModeEnabled(this, true, 1);
            AndroidNCompat.setSustainedPerformanceMode(this, true);
        } else {
            AndroidNCompat.setVrModeEnabled(this, false, 1);
            AndroidNCompat.setSustainedPerformanceMode(this, false);

        }

        if (gvrView != null) {
            // Multisampling is 0 for Daydream and 4 otherwise, so a Cardboard viewer gets 4
            // samples.
            gvrView.setMultisampling(isDaydream ? 0 : 4);
            gvrView.setOnCardboardTriggerListener(this::onCardboardTrigger);
        }
    }


}
