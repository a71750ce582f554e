/*
 * Forwards the host activity's ON_RESUME and ON_PAUSE events to the matching LifecycleHandler
 * methods, and any other event does nothing.
 */
package com.obrera.library.widget.popupview;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class PopupView_LifecycleHandler_LifecycleAdapter implements GeneratedAdapter {
    final PopupView.LifecycleHandler mReceiver;

    // Instantiated reflectively by the lifecycle library
    @SuppressWarnings("unused")
    PopupView_LifecycleHandler_LifecycleAdapter(PopupView.LifecycleHandler receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The handler declares no catch-all methods, so the onAny pass returns at once.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            // A logger, when given, decides whether the call goes ahead; without one the call is
            // always made.
            if (!hasLogger || logger.approveCall("onActivityResume", 1)) {
                mReceiver.onActivityResume();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            if (!hasLogger || logger.approveCall("onActivityPause", 1)) {
                mReceiver.onActivityPause();
            }
            return;
        }
    }
}
