package com.obrera.library.services.backgroundexecutor;

import android.content.Context;

/**
 * One kind of work done in the background executor service: it takes the messages it can
 * consume and answers each with a message of the same id (null for no answer).
 */
public interface BackgroundExecutor<T extends BackgroundExecutorMessage> {

    void startup(Context context);

    /**
     * Takes the base type; only a message accepted here should reach consume.
     */
    boolean canConsume(BackgroundExecutorMessage message);

    T consume(Context context, T message);

    void cleanup(T message);
}
