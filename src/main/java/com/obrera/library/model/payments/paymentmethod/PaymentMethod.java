package com.obrera.library.model.payments.paymentmethod;

import android.app.Activity;

import com.obrera.library.model.User;
import com.obrera.library.model.payments.Order;
import com.obrera.library.model.payments.Payment;
import com.obrera.library.model.payments.Product;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

/**
 * A store through which products are bought; payments are tracked by PaymentManager under the
 * method's id.
 */
public interface PaymentMethod {

    /**
     * The number is stored in Payment rows, so it must never change.
     */
    enum Id {
        None(0),
        /**
         * A new method takes an unused number, since a reused one would tie stored Payment rows to
         * the wrong store.
         */
        Google(1);

        private final int id;

        Id(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    Id getId();

    /**
     * Starts buying the product and returns the id of the payment that tracks it.
     */
    long paymentStart(Activity activity, User user, Product product);

    /**
     * paymentId is the value that paymentStart returned.
     */
    Observable<Order> paymentWaitForFinish(Activity activity, User user, long paymentId);

    Observable<Void> synchronizeOrders(Activity activity);

    /**
     * True when at least one order was assigned again.
     */
    boolean refreshPayments(Activity activity) throws Throwable;

    void onCreate(Activity activity);

    void onResume();

    void onDestroy();

    /**
     * Fills the payment from the server's decrypted answer for the order; null rejects it.
     */
    Payment parsePayment(Payment payment, Order order, JSONObject json) throws JSONException;

    /**
     * True once the store confirms that the order was handed to the buyer.
     */
    boolean isOrderDelivered(Activity activity, Order order);

    /**
     * The Google method leaves out purchases whose signature does not verify.
     */
    Order[] getOrdersActive(Activity activity) throws Throwable;
}
