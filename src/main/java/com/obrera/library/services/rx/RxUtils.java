/*
 * Wraps subscribe logic into observables that do their work off the main thread and deliver
 * results on the Android main thread, using either the shared pool or a new thread per
 * subscription. ObservableUi lets callers write work against a subscriber typed exactly as T.
 */
package com.obrera.library.services.rx;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RxUtils {

    public static <T> Observable<T> background(Observable.OnSubscribe<T> onSubscribe) {
        return background(false, onSubscribe);
    }

    /**
     * When backpressureDrop is set, items the downstream has not requested are dropped before they
     * are handed to the main thread.
     */
    public static <T> Observable<T> background(boolean backpressureDrop, Observable.OnSubscribe<T> onSubscribe) {
        Observable<T> observable = Observable.create(onSubscribe).subscribeOn(RxSchedulers.threadPool());
        return (backpressureDrop ? observable.onBackpressureDrop() : observable).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> Observable<T> backgroundNewThread(Observable.OnSubscribe<T> onSubscribe) {
        return Observable.create(onSubscribe).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same as backgroundNewThread(Observable.OnSubscribe) for an ObservableUi.
     */
    public static <T> Observable<T> backgroundNewThread(final ObservableUi<T> observable) {
        // The method reference adapts ObservableUi to OnSubscribe by routing each subscription
        // through its private subscribe.
        return backgroundNewThread((Observable.OnSubscribe<T>) observable::subscribe);
    }

    /**
     * Work whose subscriber is typed exactly as T; run it with backgroundNewThread.
     */
    public static abstract class ObservableUi<T> {

        public abstract void call(Subscriber<T> subscriber);

        @SuppressWarnings("unchecked")
        private void subscribe(Subscriber<? super T> subscriber) {
            // The unchecked cast treats a subscriber of a supertype of T as Subscriber<T>, so call
            // can be written against T alone.
            call((Subscriber<T>) subscriber);
        }
    }
}
