/*
 * Connects the inherited in-app payment flow to Google Play Billing. A requests object, built over
 * a connection that is handed this listener and the inherited lock, makes every store call:
 * product details, purchase launch, active and history queries, consume and acknowledge. Store
 * results arrive in onPurchasesUpdated. There each purchase becomes an order only when its
 * signature, its data and the configured public key are all present and Order.create accepts them,
 * and it then fails, pends or finishes a payment through the base class. parsePayment later marks
 * server-confirmed payments as finished.
 */
package com.obrera.library.model.payments.paymentmethod;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.obrera.library.R;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.payments.Order;
import com.obrera.library.model.payments.Payment;
import com.obrera.library.model.payments.PaymentManager;
import com.obrera.library.model.payments.Product;
import com.obrera.library.model.payments.paymentmethod.googleplayinapp.GooglePlayInAppConnection;
import com.obrera.library.model.payments.paymentmethod.googleplayinapp.GooglePlayInAppRequests;
import com.obrera.library.model.payments.paymentmethod.googleplayinapp.GooglePlayInAppResponseException;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app purchases through Google Play Billing. Store purchases count as orders only when their
 * signature verifies against the application's public key.
 */
@Singleton
public class PaymentMethodGooglePlayInApp extends PaymentMethodInApp implements PurchasesUpdatedListener {

    private final ApplicationConfiguration configuration;
    private final GooglePlayInAppRequests requests;

    @Inject
    public PaymentMethodGooglePlayInApp(UserManager userManager, PaymentManager paymentManager, Bus bus, Application application, ApplicationConfiguration configuration) {
        super(userManager, paymentManager, bus);
        this.configuration = configuration;
        // The connection gets this object, which implements PurchasesUpdatedListener, so purchase
        // results come back through onPurchasesUpdated rather than from the purchase call.
        this.requests = new GooglePlayInAppRequests(new GooglePlayInAppConnection(application, this), lock);
    }

    @Override
    public Id getId() {
        return Id.Google;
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

    /**
     * Null when the signature does not verify.
     */
    private Order createOrder(String signature, String data) {
        // Without a configured public key no order is ever created, so every update fails
        // validation and both order queries return empty arrays.
        final String publicKey = configuration.getPublicKey();
        if (signature == null || data == null || publicKey == null) {
            return null;
        }
        return Order.Companion.create(signature, data, publicKey);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A non-OK or missing billing result, or a missing purchase list, ends the active payment
        // with an exception that wraps the result, which may itself be null.
        if (result == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            setFinished(new GooglePlayInAppResponseException(result));
            return;
        }

        for (Purchase purchase : purchases) {
            final Order order = createOrder(purchase.getSignature(), purchase.getOriginalJson());

            // A purchase that does not verify ends the active payment with a validation error
            // instead of being skipped.
            if (order == null) {
                setFinished(new ErrorMessageException(R.string.error_purchase_validation_failed));
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                // A pending store purchase has not been paid yet, so the payment is marked pending
                // instead of finished.
                setPending(order);
            } else {
                // A purchase that was pending finishes its own payment; any other finishes the
                // active one, which is created when missing.
                final Payment payment = getPaymentsWithOrders().get(order);
                // A pending path is taken only when the order already maps to a payment still in
                // the started-and-pending state; a missing entry or any other state goes to
                // setFinished.
                if (payment != null && payment.state == Payment.STATE_STARTED_AND_PENDING) {
                    setFinishedPending(order, payment);
                } else {
                    setFinished(order, true);
                }
            }
        }
    }

    @Override
    protected Product[] getPurchasableProductsInternal(Activity context, List<String> skuList) throws Throwable {
        final List<Product> products = new ArrayList<>();
        // Each returned SKU becomes a Product with its price in micros, its currency code and the
        // formatted price; a SKU the store does not return gives no product.
        for (SkuDetails details : requests.getSkuDetails(skuList)) {
            products.add(new Product(details.getSku(), details.getPriceAmountMicros(), details.getPriceCurrencyCode(), details.getPrice()));
        }
        return products.toArray(new Product[0]);
    }

    @Override
    protected boolean consumeInternal(Activity context, Order order) {
        // An order without a signature is never sent to the store; otherwise the store request's
        // result is returned.
        return order.signature != null && requests.consume(order.data, order.signature);
    }

    @Override
    protected void paymentStartPay(Product product, Activity context, long paymentId) throws Throwable {
        try {
            // A failure to launch ends this payment by its id; a successful launch reports its
            // outcome later through onPurchasesUpdated.
            requests.purchase(context, product.getSku().name);
        } catch (Throwable e) {
            setFinished(e, paymentId);
        }
    }

    @Override
    Order[] getPaymentsUnCached() {
        final List<Order> orders = new ArrayList<>();
        try {
            // History records that do not verify are dropped; if the query throws a response
            // exception, an empty array is returned.
            for (PurchaseHistoryRecord record : requests.queryPurchasesUnCached()) {
                final Order order = createOrder(record.getSignature(), record.getOriginalJson());
                if (order != null) {
                    orders.add(order);
                }
            }
        } catch (GooglePlayInAppResponseException e) {
            // no connection: no orders
        }
        return orders.toArray(new Order[0]);
    }

    @Override
    public Order[] getOrdersActive(Activity activity) throws Throwable {
        final List<Order> orders = new ArrayList<>();
        // Unlike getPaymentsUnCached, a failure of this query reaches the caller instead of giving
        // an empty array.
        for (Purchase purchase : requests.queryPurchases()) {
            final Order order = createOrder(purchase.getSignature(), purchase.getOriginalJson());
            if (order != null) {
                orders.add(order);
            }
        }
        return orders.toArray(new Order[0]);
    }

    /**
     * Only a purchase the store still lists counts; it is acknowledged when it was not yet.
     */
    @Override
    public boolean isOrderDelivered(Activity activity, Order order) {
        try {
            // An order without a signature cannot be matched and counts as not delivered;
            // otherwise the store purchase is looked up by SKU name and signature.
            final Purchase purchase = order.signature == null ? null : requests.find(order.getSku().name, order.signature);
            // Acknowledge is requested only for a purchase not yet acknowledged, and its result
            // then decides delivery; any exception yields false.
            return purchase != null && (purchase.isAcknowledged() || requests.acknowledge(purchase, ""));
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Accepts the payment only when the server reports success.
     */
    @Override
    public Payment parsePayment(Payment payment, Order order, JSONObject json) throws JSONException {
        // The value read with getString must equal "true"; a missing key or any other value
        // rejects the payment.
        if (!json.has("success") || !"true".equals(json.getString("success"))) {
            return null;
        }
        // States are compared as numbers, so a payment already at or past finished keeps its
        // state, and an existing finish date is kept too.
        if (payment.state < Payment.STATE_FINISHED) {
            payment.state = Payment.STATE_FINISHED;
        }
        if (payment.dateFinished == null) {
            payment.dateFinished = new Date();
        }
        return payment;
    }

    public String[] getSupportedBillingTypes() {
        try {
            // A response exception from the store yields an empty array rather than an error.
            return requests.getSupportedBillingTypes();
        } catch (GooglePlayInAppResponseException e) {
            return new String[0];
        }
    }
}
