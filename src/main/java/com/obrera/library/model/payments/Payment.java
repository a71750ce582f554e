/*
 * Keeps one payment record as an ActiveAndroid model: the order is stored as the bytes of its JSON
 * text, alongside start and finish dates, a numeric state, a payment method id and an error
 * message. setOrder and createOrder convert between an Order and those bytes, so an order must be
 * set before createOrder can rebuild one.
 */
package com.obrera.library.model.payments;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.obrera.library.model.payments.paymentmethod.PaymentMethod;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Payment extends Model {

    /**
     * In numeric order STARTED_AND_PENDING (15) falls between STARTED (10) and FINISHED (20), and
     * a new record holds STATE_UNKNOWN until state is assigned.
     */
    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_STARTED = 10;
    public static final int STATE_STARTED_AND_PENDING = 15;
    public static final int STATE_FINISHED = 20;
    public static final int STATE_VALIDATED = 30;
    public static final int STATE_CONSUMED = 40;
    public static final int STATE_FAILED = 50;

    @Column(name = "purchase")
    public byte[] order;

    @Column(name = "date_started")
    public Date dateStarted;

    @Column(name = "date_finished")
    public Date dateFinished;

    @Column(name = "state")
    @PaymentState
    public int state = STATE_UNKNOWN;

    @Column(name = "method")
    public int method;

    @Column(name = "error")
    public String error;

    public boolean hasOrder() {
        return order != null;
    }

    public void setOrder(Order order) throws JSONException {
        // Null clears the stored bytes; otherwise the JSON text is encoded with the platform
        // default charset, and createOrder decodes it with that same default.
        this.order = order == null ? null : order.toJSON().toString().getBytes();
    }

    public void setMethod(PaymentMethod method) {
        // Stores only the numeric id from the method's Id; a null method throws
        // NullPointerException.
        this.method = method.getId().getId();
    }

    public Order createOrder() throws JSONException {
        if (order == null) {
            throw new JSONException("Empty payment purchase");
        }
        return Order.Companion.create(new JSONObject(new String(order)));
    }

    public static String getMethodTitle(int method) {
        // Any other id, including zero, gives "Unknown".
        return (method == PaymentMethod.Id.Google.getId()) ? "Google Play Store" : "Unknown";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PaymentState {
    }
}
