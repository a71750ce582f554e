/*
 * Binds to the background service on demand and exposes its Binder interface. The
 * ServiceConnection stores the interface and registers callback as soon as the service connects,
 * so callback has to be set before the first connect. connect requests a bind and then polls until
 * the interface appears.
 */
package com.obrera.library.services.backgroundexecutor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.obrera.library.IBackgroundExecutorCommunication;
import com.obrera.library.IBackgroundExecutorCommunicationCallback;

class BackgroundExecutorServiceConnection {
    private final Context context;
    private IBackgroundExecutorCommunication messenger = null;
    private final Object lock = new Object();
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            synchronized (lock) {
                messenger = IBackgroundExecutorCommunication.Stub.asInterface(service);

                try {
                    if (callback != null) {
                        messenger.callback(callback);
                    }
                } catch (RemoteException e) {
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            synchronized (lock) {
                messenger = null;
            }
        }
    };

    public IBackgroundExecutorCommunicationCallback callback = null;

    BackgroundExecutorServiceConnection(Context context) {
        // The application context is kept so that the binding is not tied to the lifetime of the
        // caller's component.
        this.context = context.getApplicationContext();
    }

    public IBackgroundExecutorCommunication connect(int tries) {
        for (int i = 0; i < tries; i++) {
            IBackgroundExecutorCommunication current = messenger;
            if (current != null) {
                return current;
            }

            // Each try requests a bind and then polls every 100 ms, up to 50 times (about 5
            // seconds), so with two tries the caller can block for about 10 seconds before null is
            // returned.
            context.bindService(new Intent(context, BackgroundExecutorService.class), serviceConnection, Context.BIND_AUTO_CREATE);

            for (int j = 0; j < 50; j++) {
                current = messenger;
                if (current != null) {
                    return current;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {

                }
            }
        }

        return null;
    }
}
