/*
 * Serializes observables with a lock-guarded flag and a queue of start actions. Subscribing either
 * starts the source at once or queues it, and each completion or error starts the next queued one.
 */
package com.obrera.library.services.rx;

import java.util.ArrayDeque;
import java.util.Queue;

import rx.Observable;
import rx.Subscriber;

/**
 * Runs the submitted observables one at a time, in the order they are subscribed to: each waits
 * until the one before it has completed or failed.
 */
public class RxObservableOneAtATime<T> {

    private final Object lock = new Object();
    private final Queue<Runnable> queue = new ArrayDeque<>();
    /**
     * True from the moment a source starts until next finds the queue empty; read and written only
     * under lock.
     */
    private boolean running = false;

    public Observable<T> submit(final Observable<T> observable) {
        return Observable.create(subscriber -> enqueue(() -> observable.subscribe(new Subscriber<T>() {
            @Override
            public void onCompleted() {
                subscriber.onCompleted();
                // next runs after the downstream event, so the following source starts only after
                // this subscriber has been told.
                next();
            }

            @Override
            public void onError(Throwable e) {
                subscriber.onError(e);
                next();
            }

            @Override
            public void onNext(T t) {
                subscriber.onNext(t);
            }
        })));
    }

    private void enqueue(Runnable task) {
        synchronized (lock) {
            if (running) {
                queue.add(task);
                return;
            }
            running = true;
        }
        // Runs outside the lock, so other threads can still queue their sources while this one
        // works.
        task.run();
    }

    private void next() {
        final Runnable task;
        synchronized (lock) {
            // The flag is cleared only when nothing waits, inside the lock, so a racing enqueue
            // either sees it set and queues, or sees it cleared and runs its task itself.
            task = queue.poll();
            if (task == null) {
                running = false;
                return;
            }
        }
        task.run();
    }
}
