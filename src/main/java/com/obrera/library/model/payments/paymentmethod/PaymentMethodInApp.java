/*
 * Base for in-app store payment methods that reconcile store orders with local payment records
 * kept by PaymentManager and with the API. getOrders merges the store's active orders with
 * unconsumed finished orders on a background thread. sendOrdersToApi then sorts each order:
 * canceled or refunded ones are consumed, non-consumables are marked paid for the anonymous case,
 * and consumables are validated with the API and consumed. After that it refreshes the user's paid
 * state and posts UserPaidEvent. Subclasses supply the store calls (product lookup, consuming,
 * starting a purchase, uncached payments), and paymentStart only starts a new store purchase when
 * no existing order for the SKU can be matched.
 */
package com.obrera.library.model.payments.paymentmethod;

import android.app.Activity;

import com.obrera.library.R;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.payments.Order;
import com.obrera.library.model.payments.Payment;
import com.obrera.library.model.payments.PaymentManager;
import com.obrera.library.model.payments.Product;
import com.obrera.library.model.payments.ProductListInfo;
import com.obrera.library.model.payments.ProductSku;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.services.rx.RxSchedulers;
import com.obrera.library.services.rx.RxSubscriberEmpty;
import com.obrera.library.services.rx.RxUtils;
import com.squareup.otto.Bus;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

public abstract class PaymentMethodInApp implements PaymentMethod {

    /**
     * Monitor held around paymentStartPay calls made from paymentStart's background threads;
     * protected so subclasses can synchronize on the same object.
     */
    protected final Object lock = new Object();
    protected UserManager userManager;
    protected Bus bus;
    private final PaymentManager paymentManager;
    /**
     * Built in the constructor from userManager and this instance; used to record paid state for
     * assigned orders.
     */
    private final PaymentMethodInAppPaidSetter paymentSetter;

    PaymentMethodInApp(UserManager userManager, PaymentManager paymentManager, Bus bus) {
        this.userManager = userManager;
        this.bus = bus;
        this.paymentManager = paymentManager;
        this.paymentSetter = new PaymentMethodInAppPaidSetter(userManager, this);
    }

    @Override
    public final Observable<Void> synchronizeOrders(final Activity context) {
        return getOrders(context).map(new Func1<Order[], Void>() {
            @Override
            public Void call(Order[] orders) {
                while (true) {
                    sendOrdersToApi(context, orders).subscribe(new RxSubscriberEmpty());
                    return null;
                }
            }
        });
    }

    /**
     * The order of steps matters: PaymentManager records the consumption for the logged-in id
     * before the store consume, and the order is only marked consumed after the store succeeds. If
     * consumeInternal fails, isPaymentConsumed stays false, so a later call goes through every
     * step again. An already consumed order returns true without touching the store.
     */
    public boolean consume(Activity activity, Order order) {
        if (paymentManager.isPaymentConsumed(order)) {
            return true;
        }
        if (!paymentManager.consumeOrder(order, userManager.getLoggedInId())) {
            return false;
        }
        if (!consumeInternal(activity, order)) {
            return false;
        }
        paymentManager.setPaymentConsumed(order);
        return true;
    }

    /**
     * Runs on a new background thread. Any throw from the store or PaymentManager is delivered as
     * onError instead of an emitted array.
     */
    private Observable<Order[]> getOrders(final Activity context) {
        return RxUtils.backgroundNewThread(new RxUtils.ObservableUi<Order[]>() {
            @Override
            public void call(Subscriber<Order[]> subscriber) {
                try {
                    final OrderList orders = new OrderList(getOrdersActive(context));
                    // PaymentManager is updated with the store's active orders only, before the
                    // finished orders are merged in.
                    paymentManager.updateOrders(PaymentMethodInApp.this, orders.toArray());
                    // OrderList.add(Order) skips orders equal to one already present, so a
                    // finished order that is also active appears once. This call passes 20, while
                    // sendOrdersToApi and refreshPayments pass 30.
                    for (Order order : paymentManager.getUnconsumedFinishedOrders(20))
                        orders.add(order);
                    subscriber.onNext(orders.toArray());
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * When cache is true, only active SKU names are requested; otherwise all names are. Each
     * product is paired with how many fetched orders share its SKU. If the product lookup throws,
     * the error is forwarded. If fetching orders fails, an empty array is emitted and completed
     * instead, so callers see no products rather than an error.
     */
    public final Observable<ProductListInfo[]> getPurchasableProducts(final Activity context, final boolean cache) {
        return RxUtils.backgroundNewThread(new RxUtils.ObservableUi<ProductListInfo[]>() {
            @Override
            public void call(final Subscriber<ProductListInfo[]> subscriberFinal) {
                final Product[] products;

                try {
                    products = getPurchasableProductsInternal(context, cache ? ProductSku.getAllActiveNames() : ProductSku.getAllNames());
                } catch (Throwable e) {
                    subscriberFinal.onError(e);
                    return;
                }

                getOrders(context).subscribe(new Action1<Order[]>() {
                    @Override
                    public void call(Order[] orders) {
                        final ProductListInfo[] list = new ProductListInfo[products.length];

                        for (int i = 0; i < products.length; i++) {
                            final Product product = products[i];
                            int count = 0;

                            for (Order order : orders) {
                                try {
                                    // A product without a SKU gets count 0. An order whose SKU
                                    // cannot be read throws MissingSkuException and is simply not
                                    // counted.
                                    if (product.getSku() == null || product.getSku() != order.getSku()) {
                                        continue;
                                    }
                                    count++;
                                } catch (ProductSku.MissingSkuException e) {
                                    //ignored
                                }
                            }

                            // Example: a product with SKU A and orders [A, B, A] gives count 2 and
                            // flag false. The flag is true only when no order matched.
                            list[i] = new ProductListInfo(product, count, count <= 0);
                        }

                        subscriberFinal.onNext(list);
                        subscriberFinal.onCompleted();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        subscriberFinal.onNext(new ProductListInfo[]{});
                        subscriberFinal.onCompleted();
                    }
                });
            }
        });
    }

    @Override
    public final Observable<Order> paymentWaitForFinish(final Activity activity, final User user, final long paymentId) {
        return RxUtils.backgroundNewThread(new RxUtils.ObservableUi<Order>() {
            @Override
            public void call(final Subscriber<Order> subscriberFinal) {
                paymentManager.paymentWaitForResult(activity, paymentId, user).subscribe(new Subscriber<Order>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        subscriberFinal.onError(e);
                    }

                    @Override
                    public void onNext(final Order order) {
                        sendOrdered(order, activity).subscribe(new Subscriber<Order>() {
                            @Override
                            public void onCompleted() {
                                subscriberFinal.onCompleted();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // An OrderSkuNotFound is not treated as fatal: the waited-for
                                // order is emitted and the stream completes.
                                if (e instanceof OrderSkuNotFound) {
                                    subscriberFinal.onNext(order);
                                    subscriberFinal.onCompleted();
                                    return;
                                }
                                subscriberFinal.onError(e);
                            }

                            @Override
                            public void onNext(Order order) {
                                subscriberFinal.onNext(order);
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public final long paymentStart(final Activity activity, final User user, final Product product) {
        final Payment payment = paymentManager.paymentStart(this);
        final long paymentId = payment.getId();

        try {
            sendOrdered(product.getSku(), activity).subscribe(new Subscriber<Order>() {
                @Override
                public void onCompleted() {}

                @Override
                public void onError(Throwable error) {
                    // The purchase runs on a new background thread; its failures end in
                    // RxSubscriberEmpty and are not reported through this method.
                    RxUtils.backgroundNewThread(new RxUtils.ObservableUi<Void>() {
                        @Override
                        public void call(Subscriber<Void> subscriber) {
                            try {
                                synchronized (lock) {
                                    paymentStartPay(product, activity, paymentId);
                                }
                                subscriber.onCompleted();
                            } catch (Throwable e) {
                                subscriber.onError(e);
                            }
                        }
                    }).subscribe(new RxSubscriberEmpty());
                }

                @Override
                public void onNext(Order order) {
                    // A null throwable marks the payment finished successfully with the matched
                    // order.
                    paymentManager.setFinished(order, null, paymentId);
                }
            });
        } catch (ProductSku.MissingSkuException e) {
            //ignored
        }

        return paymentId;
    }

    /**
     * There are two passes. The first handles the given orders, consumes canceled ones, and aborts
     * with onError on any exception. The second handles unconsumed finished orders without
     * consuming canceled ones, and its exceptions are swallowed. If a pass throws partway, the
     * orders before the failing one keep their classification. An order present in both inputs is
     * assigned twice, but consume returns early once PaymentManager reports it consumed.
     */
    private Observable<Order[]> sendOrdersToApi(final Activity context, final Order[] orders) {
        return Observable.create(new Observable.OnSubscribe<Order[]>() {
            @Override
            public void call(final Subscriber<? super Order[]> subscriber) {
                final User user = userManager.getLoggedIn();
                final OrderList ordersConsumed = new OrderList();
                final OrderList ordersAssigned;

                try {
                    ordersAssigned = new OrderList();
                    try {
                        assignOrders(context, user, ordersConsumed, ordersAssigned, true, orders);
                    } catch (Exception e) {
                        subscriber.onError(e);
                        return;
                    }

                    try {
                        assignOrders(context, user, ordersConsumed, ordersAssigned, false, paymentManager.getUnconsumedFinishedOrders(30));
                    } catch (Exception e) {
                        //ignored
                    }

                    // Only assigned orders are passed to updatePaid; orders that were only
                    // consumed after a cancel or refund are not.
                    paymentSetter.updatePaid(context, ordersAssigned.list);

                    // When nothing was consumed or assigned, an empty array is emitted without
                    // refreshing the user or posting an event.
                    if (ordersConsumed.list.isEmpty()) {
                        subscriber.onNext(new Order[]{});
                        subscriber.onCompleted();
                        return;
                    }
                } catch (Throwable e) {
                    subscriber.onError(e);
                    return;
                }

                // UserPaidEvent is posted on both completion and error, so listeners update their
                // paid state either way. onNext receives the refreshed user, which shadows the one
                // captured above.
                userManager.refreshPaid(user).subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                        bus.post(new UserManager.UserPaidEvent());
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        bus.post(new UserManager.UserPaidEvent());
                        subscriber.onError(e);
                    }

                    @Override
                    public void onNext(User user) {
                        final OrderList result = new OrderList();
                        for (Order order : ordersConsumed.list) {
                            try {
                                // Example: with no refreshed user, a consumable order is dropped
                                // while a non-consumable one is kept. Orders with an unreadable
                                // SKU are dropped as well.
                                if (user == null && order.getSku().isConsumable()) {
                                    //do not return consumable items when no user is logged in
                                    continue;
                                }
                                result.add(order);
                            } catch (ProductSku.MissingSkuException e) {
                                //ignored
                            }
                        }

                        subscriber.onNext(result.toArray());
                    }
                });
            }
        }).subscribeOn(RxSchedulers.threadPool());
    }

    /**
     * Insertion-ordered list. add(Order) removes duplicates using equals, but add(Order[]) and the
     * array constructor keep whatever duplicates the input holds.
     */
    private static class OrderList {
        final List<Order> list = new LinkedList<>();

        OrderList() {
        }

        private OrderList(Order[] orders) {
            add(orders);
        }

        private void add(Order[] orders) {
            Collections.addAll(list, orders);
        }

        private void add(Order order) {
            if (list.contains(order)) {
                return;
            }
            list.add(order);
        }

        private Order find(Order order) {
            for (Order orderInList : list) {
                if (orderInList.equals(order)) {
                    return orderInList;
                }
            }
            return null;
        }

        final Order[] toArray() {
            return list.toArray(new Order[]{});
        }
    }

    /**
     * Raised only by the SKU overload of sendOrdered when no fetched order carries the requested
     * SKU.
     */
    private static class OrderSkuNotFound extends Exception {
        private OrderSkuNotFound() {
            super("Order SKU not found");
        }
    }

    /**
     * CONSUMED means a canceled or refunded order was consumed. ASSIGNED means the order was
     * credited and also consumed or marked paid. UNASSIGNED covers everything else.
     */
    private enum OrderAssignment {ORDER_ASSIGNED, ORDER_CONSUMED, ORDER_UNASSIGNED}

    /**
     * Canceled or refunded orders are consumed only when consumeCanceled is true; otherwise they
     * come back UNASSIGNED untouched. getSku may throw MissingSkuException, which propagates to
     * the caller.
     */
    private OrderAssignment assignOrder(final Activity context, final User user, final Order order, final boolean consumeCanceled) throws Exception {
        if (order.isCanceledOrRefunded()) {
            if (consumeCanceled && consume(context, order)) {
                return OrderAssignment.ORDER_CONSUMED;
            }
        } else if (!order.getSku().isConsumable()) {
            if (paymentSetter.setPaidForAnonymous(context, order)) {
                return OrderAssignment.ORDER_ASSIGNED;
            }
        } else if (validateApiAndConsume(context, user, order)) {
            return OrderAssignment.ORDER_ASSIGNED;
        }
        return OrderAssignment.ORDER_UNASSIGNED;
    }

    /**
     * Assigned orders go into both lists, so ordersConsumed always holds every order in
     * ordersAssigned. The first exception stops the loop.
     */
    private void assignOrders(final Activity context, final User user, final OrderList ordersConsumed, final OrderList ordersAssigned, final boolean consumeCanceled, final Order[] orders) throws Exception {
        for (final Order order : orders) {
            final OrderAssignment orderAssignment = assignOrder(context, user, order, consumeCanceled);
            if (orderAssignment == OrderAssignment.ORDER_CONSUMED) {
                ordersConsumed.add(order);
            } else if (orderAssignment == OrderAssignment.ORDER_ASSIGNED) {
                ordersConsumed.add(order);
                ordersAssigned.add(order);
            }
        }
    }

    /**
     * The outcome is read only from PaymentManager: the input order is emitted if it is already
     * finished or validated, either before any work or after the API sync ends. A sync that
     * completes or fails while the order is still unfinished turns into the validation-failed
     * ErrorMessageException or the original error. Arrays emitted by the sync are ignored.
     */
    private Observable<Order> sendOrdered(final Order orderInput, final Activity context) {
        return Observable.create(new Observable.OnSubscribe<Order>() {
            private boolean finishIfPossible(Subscriber<? super Order> subscriber) {
                if (paymentManager.isPaymentFinishedOrValidated(orderInput)) {
                    subscriber.onNext(orderInput);
                    subscriber.onCompleted();
                    return true;
                }
                return false;
            }

            private void finishOrThrow(Subscriber<? super Order> subscriber, Throwable e) {
                if (!finishIfPossible(subscriber))
                    subscriber.onError(e);
            }

            @Override
            public void call(final Subscriber<? super Order> subscriber) {
                if (finishIfPossible(subscriber)) {
                    return;
                }
                getOrders(context).subscribe(new Subscriber<Order[]>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        finishOrThrow(subscriber, e);
                    }

                    @Override
                    public void onNext(Order[] orders) {
                        sendOrdersToApi(context, orders).subscribe(new Subscriber<Order[]>() {
                            @Override
                            public void onCompleted() {
                                finishOrThrow(subscriber, new ErrorMessageException(R.string.error_purchase_validation_failed));
                            }

                            @Override
                            public void onError(Throwable e) {
                                finishOrThrow(subscriber, e);
                            }

                            @Override
                            public void onNext(Order[] orders) {}
                        });
                    }
                });
            }
        }).subscribeOn(RxSchedulers.threadPool());
    }

    /**
     * Looks for the first fetched order with the requested SKU and, if one exists, syncs all
     * fetched orders with the API. It then emits the order in the sync result that has that SKU.
     * If the sync returns an empty array because nothing was assigned, the result is the generic
     * "Order error". Orders whose SKU cannot be read are skipped while searching.
     */
    private Observable<Order> sendOrdered(final ProductSku skuInput, final Activity context) {
        return Observable.create(new Observable.OnSubscribe<Order>() {
            @Override
            public void call(final Subscriber<? super Order> subscriber) {
                getOrders(context).subscribe(new Action1<Order[]>() {
                    @Override
                    public void call(final Order[] orders) {
                        for (final Order matched : orders) {
                            try {
                                if (matched.getSku() == skuInput) {
                                    sendOrdersToApi(context, orders).subscribe(new Subscriber<Order[]>() {
                                        @Override
                                        public void onCompleted() {}

                                        @Override
                                        public void onError(Throwable e) {
                                            subscriber.onError(e);
                                        }

                                        @Override
                                        public void onNext(Order[] orders) {
                                            try {
                                                for (Order order : orders) {
                                                    if (order.getSku() == skuInput) {
                                                        subscriber.onNext(order);
                                                        subscriber.onCompleted();
                                                        return;
                                                    }
                                                }
                                                subscriber.onError(new Exception("Order error"));
                                            } catch (ProductSku.MissingSkuException e) {
                                                subscriber.onError(e);
                                            }
                                        }
                                    });
                                    // Returning here limits the work to one sync for the first
                                    // match and keeps OrderSkuNotFound from also being raised.
                                    return;
                                }
                            } catch (ProductSku.MissingSkuException e) {
                                //ignored
                            }
                        }

                        subscriber.onError(new OrderSkuNotFound());
                    }
                }, subscriber::onError);
            }
        }).subscribeOn(RxSchedulers.threadPool());
    }

    /**
     * Returns true only when a user is logged in, the API validation returns non-null, and consume
     * succeeds. Any throwable counts as false, so anonymous users never get consumables assigned
     * through this path.
     */
    private boolean validateApiAndConsume(Activity context, final User user, Order order) {
        try {
            if (user == null || paymentManager.validateOrder(context, order, user.id) == null
                    || !consume(context, order)) {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    /**
     * These protected helpers let subclasses report store results to PaymentManager. Some
     * overloads target a specific payment id; the others target this method's active payment.
     */
    protected void setFinishedPending(Order order, Payment payment) {
        paymentManager.setFinished(order, null, payment.getId());
    }

    protected void setFinished(Order order, boolean makePending) {
        // makePending is passed through to PaymentManager together with the order and a null
        // throwable.
        paymentManager.setFinishedActive(PaymentMethodInApp.this, order, null, makePending);
    }

    protected void setFinished(Throwable throwable) {
        paymentManager.setFinishedActive(PaymentMethodInApp.this, null, throwable, false);
    }

    protected void setFinished(Throwable throwable, long paymentId) {
        paymentManager.setFinished(null, throwable, paymentId);
    }

    protected boolean hasActive() {
        return paymentManager.hasActive(PaymentMethodInApp.this);
    }

    protected PaymentManager.PaymentsWithOrders getPaymentsWithOrders() {
        return paymentManager.getPaymentsWithOrders(PaymentMethodInApp.this);
    }

    protected void setPending(Order order) {
        paymentManager.setPaymentPending(PaymentMethodInApp.this, order);
    }

    /**
     * skuList comes from ProductSku.getAllActiveNames or getAllNames, depending on the cache flag
     * in getPurchasableProducts.
     */
    protected abstract Product[] getPurchasableProductsInternal(Activity context, List<String> skuList) throws Throwable;

    protected abstract boolean consumeInternal(Activity context, Order order);

    /**
     * Called on a background thread while holding lock, and only after no existing order for the
     * product's SKU could be matched.
     */
    protected abstract void paymentStartPay(Product product, Activity context, long paymentId) throws Throwable;

    abstract Order[] getPaymentsUnCached();

    @Override
    public boolean refreshPayments(final Activity context) throws Throwable {
        final User user = userManager.getLoggedIn();

        final OrderList orders = new OrderList(getPaymentsUnCached());
        orders.add(getOrdersActive(context));
        orders.add(paymentManager.getUnconsumedFinishedOrders(30));

        boolean assigned = false;
        for (final Order order : orders.list) {
            try {
                if (paymentManager.getAndValidateOrder(this, user, order) != null) {
                    if (assignOrder(context, user, order, false) == OrderAssignment.ORDER_ASSIGNED) {
                        assigned = true;
                    }
                }
            } catch (Exception e) {
                //ignored
            }
        }

        return assigned;
    }
}
