package com.obrera.library.activity.helper;

import android.app.Activity;

import com.obrera.library.model.User;
import com.obrera.library.model.payments.PaymentManager;
import com.obrera.library.model.payments.Product;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Waits for a started payment to finish and for the user's paid state to be refreshed.
 */
public class HelperPayment {

    private final PaymentManager paymentManager;

    @Inject
    public HelperPayment(PaymentManager paymentManager) {
        this.paymentManager = paymentManager;
    }

    /**
     * Completes on the main thread once the payment has finished.
     */
    public Observable<Void> paymentWaitForFinish(User user, long paymentId, Activity activity, Product product, boolean saveToFile) {
        // Every element is dropped, so the result only completes or fails; map only retypes the
        // empty stream to Void. Completion and errors are delivered on the main thread.
        return paymentManager.waitForPaymentToFinish(activity, user, paymentId)
                .ignoreElements()
                .<Void>map(order -> null)
                .observeOn(AndroidSchedulers.mainThread());
    }
}
