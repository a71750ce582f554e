/*
 * Answers every payment method call with a fixed result and keeps no state. Starting a payment
 * returns id 0, and waiting for it fails with the payments error message. Synchronizing emits a
 * single null and completes, while the queries report no orders, no refresh and no delivery.
 * parsePayment returns null, so a server answer never yields a payment, and the lifecycle hooks do
 * nothing.
 */
package com.obrera.library.model.payments.paymentmethod;

import android.app.Activity;

import com.obrera.library.R;
import com.obrera.library.model.User;
import com.obrera.library.model.payments.Order;
import com.obrera.library.model.payments.Payment;
import com.obrera.library.model.payments.Product;
import com.obrera.library.services.exceptions.ErrorMessageException;

import org.json.JSONObject;

import rx.Observable;

/**
 * For builds that sell nothing: no orders, and a purchase fails at once.
 */
public class PaymentMethodNone implements PaymentMethod {

    public PaymentMethodNone() {
    }

    @Override
    public Id getId() {
        return Id.None;
    }

    @Override
    public long paymentStart(Activity activity, User user, Product product) {
        // No payment is created; 0 is the only id this method returns.
        return 0;
    }

    @Override
    public Observable<Order> paymentWaitForFinish(Activity activity, User user, long paymentId) {
        return Observable.error(new ErrorMessageException(R.string.error_payments, "no payment method"));
    }

    @Override
    public Observable<Void> synchronizeOrders(Activity activity) {
        return Observable.just(null);
    }

    @Override
    public boolean refreshPayments(Activity activity) {
        return false;
    }

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public Payment parsePayment(Payment payment, Order order, JSONObject json) {
        return null;
    }

    @Override
    public boolean isOrderDelivered(Activity activity, Order order) {
        return false;
    }

    @Override
    public Order[] getOrdersActive(Activity activity) {
        return new Order[0];
    }
}
