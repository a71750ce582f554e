package com.obrera.library.services.rx;

import rx.Subscriber;

/**
 * Subscriber that ignores everything; subclasses override the events they need.
 */
public class RxSubscriberEmpty<T> extends Subscriber<T> {

    @Override
    public void onCompleted() {
    }

    /**
     * Errors are dropped silently unless a subclass overrides this.
     */
    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onNext(T t) {
    }
}
