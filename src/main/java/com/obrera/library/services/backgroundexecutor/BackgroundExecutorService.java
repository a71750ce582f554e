/*
 * Runs on the service side of the Binder link and dispatches each incoming message to the first
 * executor whose canConsume accepts it. load runs that executor on an Rx thread pool and sends any
 * non-null reply to every registered callback, and each client matches replies by id. cleanup goes
 * to the same executor synchronously, and getNextMessageId hands out ids under a static lock so
 * they stay unique across bindings in this process.
 */
package com.obrera.library.services.backgroundexecutor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.obrera.library.IBackgroundExecutorCommunication;
import com.obrera.library.IBackgroundExecutorCommunicationCallback;
import com.obrera.library.services.bitmaploader.background.BackgroundExecutorBitmap;
import com.obrera.library.services.filedownloader.BackgroundExecutorFile;
import com.obrera.library.services.rx.RxSchedulers;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

@SuppressWarnings("unused")
public class BackgroundExecutorService extends Service {
    private static long nextMessageId = 0;
    private static final Object lock = new Object();

    private final BackgroundExecutor[] executors;

    private final List<IBackgroundExecutorCommunicationCallback> callbacks;

    public BackgroundExecutorService() {
        executors = new BackgroundExecutor[]{
                new BackgroundExecutorBitmap(),
                new BackgroundExecutorFile(),
        };
        callbacks = new ArrayList<>();

        // The binder is built in the constructor, so the final field is set before onBind can
        // return it.
        binder = new IBackgroundExecutorCommunication.Stub() {
            @Override
            public void load(final BackgroundExecutorMessageContainer container) throws RemoteException {
                final BackgroundExecutor executor = getExecutorForMessage(container);

                if (executor != null) {
                    Observable.create(subscriber -> {
                        BackgroundExecutorMessage response = executor.consume(BackgroundExecutorService.this.getApplicationContext(), container.message);

                        // Every registered client receives each reply, not only the client that
                        // sent the message; a callback that throws RemoteException is skipped for
                        // this reply.
                        subscriber.onCompleted();

                        if (response != null) {
                            for (IBackgroundExecutorCommunicationCallback callback : callbacks) {
                                try {
                                    callback.loaded(new BackgroundExecutorMessageContainer(response));
                                } catch (RemoteException e) {
                                }
                            }
                        }
                    })
                            .subscribeOn(RxSchedulers.threadPool())
                            .subscribe();
                }
            }

            @Override
            public void callback(IBackgroundExecutorCommunicationCallback callback) throws RemoteException {
                callbacks.add(callback);
            }

            @Override
            public void cleanup(final BackgroundExecutorMessageContainer container) throws RemoteException {
                final BackgroundExecutor executor = getExecutorForMessage(container);
                if (executor != null) {
                    executor.cleanup(container.message);
                }
            }

            @Override
            public long getNextMessageId() throws RemoteException {
                synchronized (lock) {
                    // Ids start at 0 and rise by one per call, so they never collide with the -1
                    // that the client uses for an unreachable service.
                    return nextMessageId++;
                }
            }
        };

        // Each executor's startup runs once, in array order, when the service is constructed.
        for (final BackgroundExecutor executor : executors) {
            executor.startup(this);
        }
    }

    private BackgroundExecutor getExecutorForMessage(BackgroundExecutorMessageContainer container) {
        // The bitmap executor is asked before the file executor; if none accepts, null is returned
        // and load and cleanup ignore the message.
        for (BackgroundExecutor executor : executors) {
            if (executor.canConsume(container.message)) {
                return executor;
            }
        }
        return null;
    }

    private final IBackgroundExecutorCommunication.Stub binder;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static String getSocketName(Context context) {
        return context.getPackageName() + "_background";
    }
}
