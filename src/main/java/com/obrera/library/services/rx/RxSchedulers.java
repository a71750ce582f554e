/*
 * Lazily builds and caches two shared schedulers: one that runs tasks one after another on a
 * dedicated looper thread, and one backed by a thread pool. Each is created on first call and the
 * same instance is returned afterwards.
 */
package com.obrera.library.services.rx;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RxSchedulers {

    private static Scheduler sequential;
    private static Scheduler threadPool;

    private RxSchedulers() {
    }

    public static Scheduler sequential() {
        if (sequential == null) {
            // A single HandlerThread looper runs posted work in order, one task at a time.
            final HandlerThread handlerThread = new HandlerThread("SchedulerSequential");
            handlerThread.start();
            sequential = AndroidSchedulers.from(handlerThread.getLooper());
        }
        return sequential;
    }

    public static Scheduler threadPool() {
        if (threadPool == null) {
            // Eight core threads, up to sixteen, two-second keep-alive; with an unbounded queue,
            // tasks beyond the busy core threads wait in the queue.
            final ThreadPoolExecutor executor = new ThreadPoolExecutor(8, 16, 2, TimeUnit.SECONDS, new LinkedBlockingDeque<>());
            // Lets even core threads end after two idle seconds.
            executor.allowCoreThreadTimeOut(true);
            threadPool = Schedulers.from(executor);
        }
        return threadPool;
    }
}
