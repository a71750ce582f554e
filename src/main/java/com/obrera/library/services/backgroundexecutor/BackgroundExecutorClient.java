/*
 * Base for callers that send typed messages to the background service and turn the replies into
 * results. All instances share one lazily created sender, guarded by a static lock. load waits up
 * to a timeout for a reply and passes it to loadResponse, returning null if no reply arrives,
 * while sendComplete sends without waiting.
 */
package com.obrera.library.services.backgroundexecutor;

import android.content.Context;

@SuppressWarnings("unused")
public abstract class BackgroundExecutorClient<T extends BackgroundExecutorMessage, R> {
    private static BackgroundExecutorMessageSender sender = null;
    private static final Object lock = new Object();

    public BackgroundExecutorClient(Context context) {
        synchronized (lock) {
            if (sender == null) {
                sender = new BackgroundExecutorMessageSender(context);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected R load(T message, long timeoutMillis) throws Throwable {
        var container = sender.send(true, message, timeoutMillis);

        if (container == null) {
            return null;
        }

        return loadResponse((T) container.message);
    }

    protected long getNextMessageId() {
        return sender.getNextId();
    }

    protected void sendComplete(T message) {
        sender.send(false, message, 18000);
    }

    protected abstract R loadResponse(T message) throws Throwable;
}
