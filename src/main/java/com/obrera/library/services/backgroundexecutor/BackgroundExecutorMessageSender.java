/*
 * Sends message containers to the bound service and matches the asynchronous replies to waiting
 * callers by message id. A waiting send parks its container in responses and waits on it; the
 * Binder callback attaches the reply to the container with the same id and wakes a dispatcher
 * thread, which removes answered containers and notifies their waiters. send takes the container
 * lock and then lockMessages, while the dispatcher releases lockMessages before it locks a
 * container.
 */
package com.obrera.library.services.backgroundexecutor;

import android.content.Context;
import android.os.RemoteException;

import com.obrera.library.IBackgroundExecutorCommunication;
import com.obrera.library.IBackgroundExecutorCommunicationCallback;

import java.util.ArrayList;
import java.util.List;

class BackgroundExecutorMessageSender {
    private final BackgroundExecutorServiceConnection connection;
    /**
     * Containers still waiting for a reply; every access is guarded by lockMessages.
     */
    private List<BackgroundExecutorMessageContainer> responses = new ArrayList<>();
    private final Object lockMessages = new Object();
    private final Object lockPost = new Object();
    /**
     * Set under lockPost when a reply arrives, so the dispatcher skips its next wait if the signal
     * came while it was scanning.
     */
    private boolean pendingPost = false;

    BackgroundExecutorMessageSender(Context context) {
        connection = new BackgroundExecutorServiceConnection(context);
        connection.callback = new IBackgroundExecutorCommunicationCallback.Stub() {
            @Override
            public void loaded(final BackgroundExecutorMessageContainer response) throws RemoteException {
                boolean received = false;

                synchronized (lockMessages) {
                    for (BackgroundExecutorMessageContainer container : responses) {
                        // A reply whose id matches no waiting container is dropped.
                        if (container.message.id == response.message.id) {
                            container.response = response;
                            received = true;
                            break;
                        }
                    }
                }

                if (received) {
                    synchronized (lockPost) {
                        pendingPost = true;
                        lockPost.notify();
                    }
                }
            }
        };

        // The dispatcher runs for the life of the process and rescans at least every 2 seconds
        // even without a signal; an OutOfMemoryError pauses it for one second rather than ending
        // it.
        new Thread(() -> {
            while (true) {
                try {
                    BackgroundExecutorMessageContainer container = null;

                    synchronized (lockMessages) {
                        for (BackgroundExecutorMessageContainer message : responses) {
                            if (message.response != null) {
                                container = message;
                                responses.remove(message);
                                break;
                            }
                        }
                    }

                    if (container != null) {
                        synchronized (container) {
                            container.notify();
                        }
                        continue;
                    }

                    synchronized (lockPost) {
                        try {
                            if (!pendingPost) {
                                lockPost.wait(2000);
                            }
                        } catch (InterruptedException e) {
                        }
                        pendingPost = false;
                    }
                } catch (OutOfMemoryError e) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {

                    }
                }
            }
        }).start();
    }

    long getNextId() {
        // Returns -1 when the service cannot be reached or the remote call fails.
        IBackgroundExecutorCommunication messenger = connection.connect(2);
        if (messenger != null) {
            try {
                return messenger.getNextMessageId();
            } catch (Throwable t) {

            }
        }

        return -1;
    }

    BackgroundExecutorMessageContainer send(boolean waitResponse, BackgroundExecutorMessage message, long timeoutMillis) {
        IBackgroundExecutorCommunication messenger = connection.connect(2);
        if (messenger == null) {
            return null;
        }

        try {
            BackgroundExecutorMessageContainer container = new BackgroundExecutorMessageContainer(message);

            if (waitResponse == true) {
                // The container lock is held while the container is registered and loaded, so the
                // dispatcher cannot notify before this thread is waiting; wait releases the lock
                // until a notify or the timeout.
                synchronized (container) {
                    synchronized (lockMessages) {
                        responses.add(container);
                    }

                    messenger.load(container);

                    container.wait(timeoutMillis);

                    if (container.response != null) {
                        return container.response;
                    }
                }
            }

            // This is reached after a timeout and for sends that do not wait; those sends are
            // never loaded, only cleaned up.
            messenger.cleanup(container);
        } catch (RemoteException | InterruptedException e) {

        }

        return null;
    }
}
