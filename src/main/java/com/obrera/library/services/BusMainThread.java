package com.obrera.library.services;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Otto bus that delivers every event on the main thread: a post from another thread is handed
 * to the main looper.
 */
public class BusMainThread extends Bus {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public BusMainThread() {
        // ANY turns off Otto's own thread check; post moves delivery to the main thread instead.
        super(ThreadEnforcer.ANY);
    }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            // A post from another thread is queued, so it arrives after post returns.
            handler.post(() -> BusMainThread.super.post(event));
        }
    }
}
