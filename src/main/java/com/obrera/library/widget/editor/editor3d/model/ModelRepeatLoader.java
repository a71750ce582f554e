/*
 * Retries loading of scene ItemNs items that were not loaded, once the device comes back online.
 * start arms only while offline and while the scene reports unloaded items, by registering a
 * network-change receiver. When the receiver sees connectivity it unregisters itself and starts a
 * Model3DLoaderTask for the items captured at arming time. One lock guards the subscription,
 * receiver and disposed flag; start does nothing while either is set, and after dispose every
 * public call returns early.
 */
package com.obrera.library.widget.editor.editor3d.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obrera.library.model.item.ItemNs;
import com.obrera.library.services.utility.System;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3D;

import rx.Subscriber;
import rx.Subscription;

public class ModelRepeatLoader {

    private final Object lock = new Object();
    private Subscription subscription = null;
    private BroadcastReceiver receiver = null;
    private boolean disposed = false;

    public void start(Context context, Scene3D scene, AssetManager3D manager){

        synchronized (lock) {

            if (disposed || subscription != null || receiver != null) {
                return;
            }

            // When already online, nothing is armed.
            if (System.isOnline(context)) {
                return;
            }

            // A snapshot taken now; items that fail to load later are picked up only by a later
            // start or restart.
            ItemNs[] notLoaded = scene.getNotLoadedNs();

            if (notLoaded.length > 0) {

                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (System.isOnline(context)) {
                            synchronized (lock) {
                                // Checked under the lock because the callback can race with
                                // dispose.
                                if (disposed) {
                                    return;
                                }
                                unregisterReceiver(context);
                                // Runs while holding the lock; startLoading sets subscription, so
                                // start stays blocked until loading ends.
                                startLoading(context, scene, manager, notLoaded);
                            }
                        }
                    }
                };

                System.registerReceiverNetworkChange(context, receiver);
            }
        }
    }

    private void startLoading(final Context context, Scene3D scene, AssetManager3D manager, ItemNs[] notLoaded){

        subscription = Model3DLoaderTask.create(notLoaded, manager, scene, true)
            .subscribe(new Subscriber<Model3DInstance[]>() {

                @Override
                public void onCompleted() {
                    synchronized (lock) {
                        subscription = null;
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // Clears the subscription, then re-arms through start, which does nothing if
                    // the device is online.
                    onCompleted();
                    start(context, scene, manager);
                }

                @Override
                public void onNext(Model3DInstance[] model3DInstances) {
                }
        });
    }

    public void restart(Context context, Scene3D scene, AssetManager3D manager){
        synchronized (lock) {
            if (disposed) {
                return;
            }
            // stop and start both take the same lock again, which Java monitors allow because they
            // are reentrant.
            stop(context);
            start(context, scene, manager);
        }
    }

    public void stop(Context context){

        synchronized (lock) {

            if (disposed) {
                return;
            }

            unregisterReceiver(context);

            if (subscription != null) {
                subscription.unsubscribe();
                subscription = null;
            }
        }
    }

    private void unregisterReceiver(Context context) {

        synchronized (lock) {

            if (receiver != null) {
                try {
                    // Exceptions are ignored, for example when the receiver was already
                    // unregistered; the field is cleared either way.
                    context.unregisterReceiver(receiver);
                } catch (Throwable ignored) {
                }
                receiver = null;
            }
        }
    }

    public void dispose(Context context) {

        synchronized (lock) {

            // stop runs before the flag is set, because stop returns early once disposed is true.
            stop(context);
            disposed = true;
        }
    }
}
