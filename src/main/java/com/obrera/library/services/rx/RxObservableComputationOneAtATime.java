/*
 * Shares one running computation per key, so that subscribers arriving while a run is under way
 * are queued and served together by the next run. create finds or makes the InternalObservable for
 * a key under lockGlobal, sets the computation its next run will use, and returns its observable.
 * Each subscription adds its subscriber to the waiting list and, if no batch is running, moves the
 * waiting list into the batch and subscribes the computation. When a run completes or fails,
 * executeNext starts another run for anyone who queued meanwhile, or drops the key from the map if
 * nobody did.
 */
package com.obrera.library.services.rx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class RxObservableComputationOneAtATime {

    /**
     * One InternalObservable per key, guarded by lockGlobal; an entry is removed once a run ends
     * with nobody waiting, so the next create for that key builds a fresh one.
     */
    private static final Map<Object, InternalObservable> map = new HashMap<>();
    private static final Object lockGlobal = new Object();

    public static <T> Observable<T> create(final Object key, final Observable<T> observable) {
        InternalObservable<T> internalObservable;
        synchronized (lockGlobal) {
            // Put-if-absent under the global lock, so concurrent callers with the same key end up
            // sharing one instance.
            if (!map.containsKey(key)) {
                map.put(key, new InternalObservable(key));
            }
            internalObservable = (InternalObservable<T>) map.get(key);
        }
        // The new computation only affects runs started later; a run already subscribed keeps the
        // observable it was given.
        return internalObservable.setComputation(observable).observable;
    }

    private static class InternalObservable<T> implements Observable.OnSubscribe<T> {

        private final Object lock = new Object();
        /**
         * Subscribers of the run in progress; a non-empty list is what marks a run as active.
         */
        private final List<Subscriber<? super T>> subscribersTemp = new ArrayList<>();
        /**
         * Subscribers that arrived during a run and wait for the next one.
         */
        private final List<Subscriber<? super T>> subscribers = new ArrayList<>();
        private final Observable<T> observable;
        private final Object key;
        private Observable<T> computation = null;

        public InternalObservable(Object key) {
            this.key = key;
            // Subscribing on the pool means call, and so the start of a run, happens off the
            // subscriber's thread.
            this.observable = Observable.create(this).subscribeOn(RxSchedulers.threadPool());
        }

        private void executeNext() {
            boolean complete;
            synchronized (lock) {
                // An empty waiting list means no further run is needed; clearing the batch lets a
                // later subscription start a run itself.
                complete = subscribers.isEmpty();
                if (complete) {
                    subscribersTemp.clear();
                }
            }
            if (complete) {
                synchronized (lockGlobal) {
                    map.remove(key);
                }
                return;
            }
            Observable<T> computation;
            synchronized (lock) {
                computation = setupForExecution();
            }
            execute(computation);
        }

        @Override
        public void call(Subscriber<? super T> subscriber) {
            Observable<T> computation;
            synchronized (lock) {
                subscribers.add(subscriber);
                // A run is active, so this subscriber stays in the waiting list until executeNext
                // picks it up.
                if (!subscribersTemp.isEmpty()) {
                    return;
                }
                computation = setupForExecution();
            }
            execute(computation);
        }

        private void execute(Observable<T> computation) {
            // Events are fanned out to the current batch; terminal events then hand control to
            // executeNext, which chains the next run.
            computation.subscribe(
                    new Subscriber<T>() {
                        @Override
                        public void onCompleted() {
                            for (Subscriber<? super T> subscriber : subscribersTemp) {
                                subscriber.onCompleted();
                            }
                            executeNext();
                        }

                        @Override
                        public void onError(Throwable e) {
                            for (Subscriber<? super T> subscriber : subscribersTemp) {
                                subscriber.onError(e);
                            }
                            executeNext();
                        }

                        @Override
                        public void onNext(T t) {
                            for (Subscriber<? super T> subscriber : subscribersTemp) {
                                subscriber.onNext(t);
                            }
                        }
                    }
            );
        }

        /**
         * Caller must hold lock. Moves waiting subscribers into the batch, e.g. waiting [A, B] and
         * batch [X] become batch [A, B] and waiting [].
         */
        private Observable<T> setupForExecution() {
            subscribersTemp.clear();
            subscribersTemp.addAll(subscribers);
            subscribers.clear();
            return computation;
        }

        private InternalObservable<T> setComputation(Observable<T> computation) {
            synchronized (lock) {
                // Each run is subscribed on its own new thread.
                this.computation = computation.subscribeOn(Schedulers.newThread());
                return this;
            }
        }
    }
}
