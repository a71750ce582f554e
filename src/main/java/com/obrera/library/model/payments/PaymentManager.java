/*
 * Lists products that can be bought and records purchases as Payment rows stored with
 * ActiveAndroid, handing the actual billing to a PaymentMethod chosen from the configured
 * provider. Before product lists are built, SKU metadata is pulled from the server, cached in
 * SharedPreferences, and registered through ProductSku.create. The provider's product arrays are
 * then filtered by type, user and paid state, and ordered by SKU position. Each payment row moves
 * through numeric states: 10 started, 15 pending, 20 finished, 50 failed, 30 validated and
 * delivered, and 40 consumed. Every row change takes the shared lock. Orders are checked by
 * posting their signature and data to the backend and decrypting the reply with Crypt, and these
 * replies are cached per user and signature for one hour.
 */
package com.obrera.library.model.payments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Pair;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.obrera.library.R;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.Response;
import com.obrera.library.api.ResponseException;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.payments.paymentmethod.PaymentMethod;
import com.obrera.library.model.payments.paymentmethod.PaymentMethodGooglePlayInApp;
import com.obrera.library.model.payments.paymentmethod.PaymentMethodNone;
import com.obrera.library.services.Crypt;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.services.rx.RxSubscriberEmpty;
import com.obrera.library.services.rx.RxUtils;
import com.obrera.library.services.utility.AndroidApplication;
import com.obrera.library.services.utility.Formatter;

import dagger.Lazy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

import rx.Observable;
import rx.Subscriber;

import static com.obrera.library.model.payments.ProductSkuType.TYPE_CATALOG;
import static com.obrera.library.model.payments.ProductSkuType.TYPE_CATALOG_ITEM;

/**
 * This class is responsible for producing products and catalog items. It's also external interface
 * for purchasing operations.
 */
@Singleton
public class PaymentManager {
    /**
     * The key is "userId_signature". Each value pairs the time it was stored with the reply text,
     * still encrypted. Access is synchronized on the map itself rather than on lock, and the map
     * is shared by every instance.
     */
    private static final HashMap<String, Pair<Long, String>> cacheValidateOrder = new HashMap<>();
    /**
     * This preference holds the last raw product JSON from the server. It is read back when
     * cache-only loading is asked for or when the network call fails.
     */
    private static final String PREFERENCE_PRODUCT_CACHE = "__product_cache__";
    @Inject
    protected Lazy<PaymentMethodGooglePlayInApp> googlePlayInApp;
    @Inject
    protected ApplicationConfiguration configuration;
    @Inject
    protected UserManager userManager;
    @Inject
    protected ObreRa api;
    @Inject
    protected InstallationManager installationManager;
    @Inject
    protected SharedPreferences preferences;
    @Inject
    protected Application application;
    @Inject
    protected Formatter formatter;
    @Inject
    protected Lazy<LogRecordManager> logRecordManager;
    /**
     * getPaymentMethod returns this when the configured provider is None.
     */
    private final PaymentMethodNone paymentMethodNone = new PaymentMethodNone();
    /**
     * Every Payment read-modify-save runs inside synchronized blocks on this object so background
     * threads do not interleave their changes. Because synchronized is reentrant, methods that
     * hold it can call others that take it again.
     */
    private final Object lock = new Object();

    /**
     * Paid users on the Google provider see their purchased catalog products, or a single
     * full-access entry. Everyone else, including paid users on other providers, gets the
     * purchasable catalog list from getProducts.
     */
    public Observable<ProductListInfo[]> getActiveCatalogProductsOrPurchased(Activity activity, final User user) {
        // User has paid, list the purchased catalog products
        if (userManager.getIsPaidFromAnySource(user)) {
            Observable<ProductListInfo[]> productsPreBilled = null;

            if (configuration.paymentProvider() == PaymentMethod.Id.Google) {
                productsPreBilled = googlePlayInApp.get().getPurchasableProducts(activity, false);
            }

            if (productsPreBilled != null) {
                // Each array the provider emits is passed through filterOrderedCatalog before it
                // reaches the subscriber.
                return productsPreBilled
                        .flatMap(products1 -> Observable.create((Observable.OnSubscribe<ProductListInfo[]>) subscriber -> {
                            subscriber.onNext(filterOrderedCatalog(products1, user));
                            subscriber.onCompleted();
                        }));
            }
        }

        // Get purchasable list
        return getProducts(activity, null, TYPE_CATALOG, user);
    }

    /**
     * Catalog-item requests skip the server SKUs and come only from getProductsCatalogItem. Other
     * types use the Google provider's list or, for other providers, the server SKUs, and are then
     * filtered by type, active flag and user.
     */
    public Observable<ProductListInfo[]> getProducts(final Activity activity, final String catalogItemId, final ProductSkuType type, final User user) {
        if (type == TYPE_CATALOG_ITEM) {
            return getProductsCatalogItem(activity, catalogItemId);
        } else {
            Observable<ProductListInfo[]> products = configuration.paymentProvider() == PaymentMethod.Id.Google ? googlePlayInApp.get().getPurchasableProducts(activity, true) : getProductsFromServer();

            // On a background thread the SKU metadata is refreshed first, so filterProducts
            // matches against current ProductSku entries.
            return RxUtils.background(subscriber -> {
                try {
                    updateSkuInternal(false);
                } catch (Throwable ex) {
                    // A failed refresh is tolerated while older SKUs remain active. Only when no
                    // active SKU names exist does the error reach the subscriber, and in that case
                    // the product list is never subscribed.
                    if (ProductSku.getAllActiveNames().isEmpty()) {
                        subscriber.onError(ex);
                        return;
                    }
                }

                products.subscribe(new Subscriber<ProductListInfo[]>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable ex) {
                        subscriber.onError(ex);
                    }

                    @Override
                    public void onNext(ProductListInfo[] products) {
                        // The outer stream completes right after the first filtered array, so it
                        // delivers at most one emission from the source.
                        subscriber.onNext(filterProducts(products, type, user));
                        subscriber.onCompleted();
                    }
                });
            });
        }
    }

    /**
     * Will pull product SKUs and prices from server
     *
     * @param fromCache If true data will be read from the last cache only
     */
    private void updateSkuInternal(final boolean fromCache) throws Throwable {
        String responseText = null;

        // Fetch products from server or try pull them from cache
        try {
            // With fromCache the server is not contacted. Otherwise any failure of the request, or
            // of writing its result, falls back to the cached text.
            if (fromCache) {
                responseText = preferences.getString(PREFERENCE_PRODUCT_CACHE, null);
            } else try {
                Response response = api.getProducts(
                        application.getPackageName(),
                        AndroidApplication.getApplicationVersionCode(application),
                        com.obrera.library.services.utility.System.device(),
                        com.obrera.library.services.utility.System.android(),
                        com.obrera.library.services.utility.System.getCpuABI()
                );
                // The raw reply is written to the cache before it is parsed.
                preferences.edit().putString(PREFERENCE_PRODUCT_CACHE, response.object.toString()).apply();

                responseText = response.object.toString();
            } catch (final Throwable ex) {
                responseText = preferences.getString(PREFERENCE_PRODUCT_CACHE, null);
            }

            // This happens when neither the server nor the cache supplied text, for example on a
            // first run without a network.
            if (responseText == null) {
                throw new IOException("Could not download product list");
            }

            // Parse JSON file
            final JSONArray products = new JSONObject(responseText).getJSONArray("products");

            for (int i = 0; i < products.length(); i++) {
                final JSONObject product = products.getJSONObject(i);

                // Each entry is handed to ProductSku.create, which is how later getSku, getAll and
                // getAllActive calls learn about these SKUs.
                ProductSku.create(
                        product.getString("name"),
                        product.getBoolean("active"),
                        product.getString("price"),
                        product.has("trial") && !product.isNull("trial") ? product.getInt("trial") : null
                );
            }
        } catch (final JSONException ex) {
            throw new ErrorMessageException(R.string.error_cannot_load_product_list);
        } catch (final RetrofitError ex) {
            final Response response = ResponseException.extractResponse(ex);

            // If the error carries a parseable backend response with an error, it is reported as a
            // product-list failure; anything else is reported as a network failure.
            if (response != null && response.hasError()) {
                throw new ErrorMessageException(R.string.error_cannot_load_product_list);
            } else {
                throw new ErrorMessageException(R.string.error_network);
            }
        }
    }

    /**
     * Keeps only purchased catalog products. If none remain but the user is paid from any source,
     * it returns one entry with an HTML label: full catalog access, then either "forever" or the
     * remaining days. For example, 12 days left adds a second line with 12; zero or fewer days
     * adds no second line.
     */
    private ProductListInfo[] filterOrderedCatalog(ProductListInfo[] products, User user) {
        final List<ProductListInfo> result = new ArrayList<>();

        sortProductListInfo(result);

        for (ProductListInfo product : products) {
            try {
                ProductSku sku = product.product.getSku();

                // Entries are dropped when the SKU is null, the SKU is not a catalog SKU, or the
                // product is not purchased. A MissingSkuException thrown by getSku drops the entry
                // as well.
                if (sku == null || sku.type != TYPE_CATALOG || !product.isPurchased) {
                    continue;
                }

                result.add(product);
            } catch (ProductSku.MissingSkuException ex) {
                // Ignore missing SKUs
            }
        }

        if (result.isEmpty() && userManager.getIsPaidFromAnySource(user)) {
            StringBuilder label = new StringBuilder();
            label.append("<b>").append(application.getString(R.string.full_catalog_access)).append("</b>");

            if (userManager.getIsPaidForever(user)) {
                label.append("<br />").append(application.getString(R.string.forever));
            } else {
                final int daysLeft = userManager.getDaysRemaining(user);

                if (daysLeft > 0) {
                    label.append("<br />").append(application.getString(R.string.full_catalog_access_days_remaining, String.valueOf(daysLeft)));
                }
            }

            // The entry has a purchased count of 1 and canPurchase false, so it is shown as owned
            // and cannot be bought.
            result.add(new ProductListInfo(new Product(label.toString()), 1, false));
        }

        return result.toArray(new ProductListInfo[0]);
    }

    /**
     * Will keep active products of the given type; catalog products are matched against the user
     * and can be purchased only if the catalog is not paid yet.
     */
    final ProductListInfo[] filterProducts(ProductListInfo[] products, ProductSkuType type, User user) {
        final List<ProductListInfo> result = new ArrayList<>();

        // A lifetime payment from any source marks the forever catalog SKU as owned and also
        // blocks catalog purchases.
        boolean usePreBillingForCatalogItems = userManager.getIsPaidForeverFromAnySource(userManager.getLoggedIn());
        // Catalog purchase is blocked when the catalog is already paid on the user's own provider
        // or when the user is paid forever.
        boolean catalogPurchasable = !userManager.isPaidOnUserPaymentProviderForCatalog() && !usePreBillingForCatalogItems;

        for (ProductListInfo product : products) {
            try {
                ProductSku sku = product.product.getSku();

                if (sku == null || sku.type != type || !sku.active) {
                    continue;
                }

                if (sku.type == TYPE_CATALOG) {
                    // Catalog SKUs are split by audience: anonymous SKUs appear only when there is
                    // no user, and named SKUs only when a user is given.
                    if (user == null && !sku.isAnonymous() || user != null && sku.isAnonymous()) {
                        continue;
                    }

                    // The entry is rebuilt rather than changed in place. For example, with
                    // purchased 0, canPurchase true and a user paid forever, the forever SKU
                    // becomes purchased 1 with canPurchase false.
                    product = new ProductListInfo(
                            product.product,
                            product.purchased + (product.product.getSku().isCatalogForever() && usePreBillingForCatalogItems ? 1 : 0),
                            product.canPurchase && catalogPurchasable
                    );
                }

                result.add(product);
            } catch (ProductSku.MissingSkuException ex) {
                // Ignore missing SKUs
            }
        }

        // The final order follows ProductSku.getAll rather than the order the provider returned.
        sortProductListInfo(result);

        return result.toArray(new ProductListInfo[0]);
    }

    private void sortProductListInfo(List<ProductListInfo> result) {
        final List<ProductSku> allSkus = new ArrayList<>();
        Collections.addAll(allSkus, ProductSku.getAll());

        // Entries are ordered by their SKU's position in ProductSku.getAll(). A SKU not in that
        // list gets index -1 and sorts first. If either getSku throws, the pair compares as equal.
        Collections.sort(result, (lhs, rhs) -> {
            int lhsIndex, rhsIndex;

            try {
                lhsIndex = allSkus.indexOf(lhs.product.getSku());
                rhsIndex = allSkus.indexOf(rhs.product.getSku());
            } catch (ProductSku.MissingSkuException ex) {
                return 0;
            }

            return lhsIndex - rhsIndex;
        });

    }

    /**
     * Will produce all active in-App products from cached or pulled from server product list
     */
    private Observable<ProductListInfo[]> getProductsFromServer() {
        // One entry is built per active SKU, using the server price, purchased 0 and canPurchase
        // true. This list is used when the provider is not Google.
        return RxUtils.background(subscriber -> {
            ProductSku[] allActive = ProductSku.getAllActive();
            List<ProductListInfo> result = new ArrayList<>();

            for (ProductSku sku : allActive) {
                result.add(new ProductListInfo(new Product(sku.name, sku.priceFromServer), 0, true));
            }

            subscriber.onNext(result.toArray(new ProductListInfo[0]));
            subscriber.onCompleted();
        });
    }

    private Observable<ProductListInfo[]> getProductsCatalogItem(Activity activity, final String catalogItemId) {
        return RxUtils.background(subscriber -> {
            List<Product> products = new ArrayList<>();

            // The free-unlock offer is the only catalog-item product. Its label shows the
            // formatted number of unlocks available. When the configuration disallows it, an empty
            // array is emitted.
            if (configuration.allowPurchaseWithFreeUnlocks()) {
                Product product = new Product(activity, getCatalogItemIdForProduct(catalogItemId), activity.getString(R.string.purchase_catalog_item_with_unlock, formatter.number(installationManager.getUnlocksAvailable())));
                products.add(product);
            }

            // Remove products without a catalog item
            for (Iterator<Product> iterator = products.iterator(); iterator.hasNext(); ) {
                if (iterator.next().catalogItemId == null) {
                    iterator.remove();
                }
            }

            final ProductListInfo[] productListInfo = new ProductListInfo[products.size()];

            for (int i = 0; i < productListInfo.length; i++) {
                productListInfo[i] = new ProductListInfo(products.get(i), 0, true);
            }

            subscriber.onNext(productListInfo);
            subscriber.onCompleted();
        });
    }

    private String getCatalogItemIdForProduct(String catalogItemId) {
        // A null id falls back to the model userManager picks for the logged-in user.
        return catalogItemId != null ? catalogItemId : userManager.getUserPaidRandomModel(userManager.getLoggedIn());
    }

    /**
     * Will get payment system depending from current configuration
     */
    public PaymentMethod getPaymentMethod() {
        final PaymentMethod.Id paymentProvider = configuration.paymentProvider();

        if (paymentProvider == PaymentMethod.Id.Google) {
            return googlePlayInApp.get();
        } else if (paymentProvider == PaymentMethod.Id.None) {
            return paymentMethodNone;
        } else {
            // Any other provider id throws, and so does every method here that goes through
            // getPaymentMethod.
            throw new RuntimeException("Unsupported payment method");
        }
    }

    /**
     * Call it to initialize purchase.
     *
     * @param user          current user to assign purchase
     * @param product       product to purchase
     * @param activity      sender activity
     * @return identifier of the started payment
     */
    public long purchase(User user, Product product, Activity activity) {
        final PaymentMethod paymentMethod = getPaymentMethod();

        // The returned id is the one later passed to waitForPaymentToFinish or
        // paymentWaitForResult.
        return paymentMethod.paymentStart(activity, user, product);
    }

    /**
     * Call to get task that will wait for payment to finish and then refresh the paid state of the user
     */
    public Observable<Order> waitForPaymentToFinish(final Activity activity, final User user, long paymentId) {
        // On a new thread this waits for the provider's result, then refreshes the user's paid
        // flags before emitting the order, so subscribers see the updated user. Completion comes
        // from refreshPaid; the provider's own completion is ignored.
        return RxUtils.backgroundNewThread(subscriber -> getPaymentMethod().paymentWaitForFinish(activity, user, paymentId).subscribe(new Subscriber<Order>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable ex) {
                subscriber.onError(ex);
            }

            @Override
            public void onNext(final Order order) {
                userManager.refreshPaid(user).subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(Throwable ex) {
                        subscriber.onError(ex);
                    }

                    @Override
                    public void onNext(User user) {
                        subscriber.onNext(order);
                    }
                });
            }
        }));
    }

    /**
     * Call to synchronize products and all payments.
     */
    public void synchronizeOrders(final Activity activity) {
        // Load products from cache first, then update them from server in background
        try {
            // Cached SKUs are loaded synchronously on the caller's thread so they are available
            // right away, and failures are ignored.
            updateSkuInternal(true);
        } catch (Throwable ignored) {
        }

        // The server refresh and the provider's order sync run on a new thread, and their errors
        // are swallowed. Calling subscribe() is what starts the work.
        RxUtils.backgroundNewThread(subscriber -> {
            try {
                updateSkuInternal(false);
            } catch (Throwable ignored) {
            }

            getPaymentMethod().synchronizeOrders(activity).subscribe(new RxSubscriberEmpty());

            subscriber.onCompleted();
        }).subscribe();
    }

    /**
     * Call this method on the Activity Create
     */
    public void onCreate(Activity activity) {
        getPaymentMethod().onCreate(activity);
    }

    public void onResume() {
        getPaymentMethod().onResume();
    }

    /**
     * Call this method on the Activity Destroy
     */
    public void onDestroy() {
        getPaymentMethod().onDestroy();
    }

    /**
     * Will create payment entry and return it
     */
    public Payment paymentStart(PaymentMethod paymentMethod) {
        // A new row starts in state 10 with its start date set. getActive and setFinishedActive
        // later find it by method and state.
        synchronized (lock) {
            Payment payment = new Payment();
            payment.dateStarted = new Date();
            payment.setMethod(paymentMethod);
            payment.state = 10;
            payment.save();
            return payment;
        }
    }

    private void setPaymentState(Order order, int state) {
        synchronized (lock) {
            Payment payment = getPayment(order);

            // Consumed payments (state 40) are final, and this helper never changes them.
            // setPaymentError follows the same rule.
            if (payment != null && payment.state != 40) {
                setPaymentState(payment.getId(), state);
            }
        }
    }

    private void setPaymentError(Order order, Throwable ex) {
        synchronized (lock) {
            Payment payment = getPayment(order);

            if (payment != null && payment.state != 40) {
                payment.error = ErrorMessageException.get(application, ex);
                payment.save();
            }
        }
    }

    public void setPaymentConsumed(Order order) {
        setPaymentState(order, 40);
    }

    public boolean isPaymentConsumed(Order order) {
        synchronized (lock) {
            Payment payment = getPayment(order);
            return payment != null && payment.state == 40;
        }
    }

    /**
     * Merges orders reported by the provider into the stored payments. A row that already holds an
     * equal order is updated. An unknown order gets a new row with start and finish dated now, in
     * state 20 for the Google provider or the Payment default otherwise. Rows in state 10 move to
     * 20, and every row is saved with the order.
     */
    public void updateOrders(PaymentMethod paymentMethod, Order[] orders) {
        synchronized (lock) {
            PaymentsWithOrders paymentsWithOrders = getPaymentsWithOrdersInternal(null);

            for (Order order : orders) {
                Payment payment;

                if (paymentsWithOrders.contains(order)) {
                    payment = paymentsWithOrders.get(order);
                } else {
                    payment = new Payment();
                    payment.dateStarted = payment.dateFinished = new Date();
                    payment.setMethod(paymentMethod);

                    if (order != null && payment.method == PaymentMethod.Id.Google.getId()) {
                        payment.state = 20;
                    }
                }

                if (payment != null) {
                    if (payment.state == 10) {
                        payment.state = 20;
                    }

                    try {
                        // If the order cannot be stored as JSON, the row is still saved without
                        // it.
                        payment.setOrder(order);
                    } catch (JSONException ignored) {
                    }

                    payment.save();
                }
            }
        }
    }

    public Payment[] getForOrderList() {
        // Returns rows in every state except 10 (started), and only those that have a stored
        // purchase.
        return getByStatesWithOrder(20, 30, 40, 50, 15);
    }

    public Payment[] getByStatesWithOrder(int... paymentStates) {
        synchronized (lock) {
            // The states are joined into an IN clause; for example, 20 and 30 give "state IN
            // (20,30)".
            final List<Payment> list = new Select().from(Payment.class).where("state IN (" + StringUtils.join(paymentStates, ',') + ") AND purchase IS NOT NULL").execute();
            final List<Payment> listFinal = new ArrayList<>();

            if (list != null) {
                listFinal.addAll(list);
            }

            return listFinal.toArray(new Payment[0]);
        }
    }

    public Order[] getUnconsumedFinishedOrders(int paymentState) {
        synchronized (lock) {
            // The extra "state != ?" condition with 40 means that asking for state 40 returns
            // nothing.
            List<Payment> payments = new Select().from(Payment.class).where("state = ? AND state != ?", paymentState, 40).execute();

            final List<Order> orders = new ArrayList<>();

            for (Payment payment : payments) {
                if (!payment.hasOrder()) {
                    continue;
                }

                try {
                    Order order = payment.createOrder();

                    // Order.equals is used to drop duplicates, so the same order stored on several
                    // rows appears once. Rows whose order does not parse are skipped.
                    if (!orders.contains(order)) {
                        orders.add(order);
                    }
                } catch (JSONException ex) {
                    // Non-JSON payment, will ignore
                }
            }

            return orders.toArray(new Order[0]);
        }
    }

    private Payment getPendingPayment(PaymentMethod paymentMethod, Order order) throws JSONException {
        // Matches by the parsed order. This method takes no lock itself; its only caller here,
        // setPaymentPending, already holds it.
        final List<Payment> pending = new Select().from(Payment.class).where("method = ? AND state = ?", paymentMethod.getId().getId(), 15).execute();

        if (pending != null) {
            for (Payment payment : pending) {
                if (order.equals(payment.createOrder())) {
                    return payment;
                }
            }
        }

        return null;
    }

    public void setPaymentPending(PaymentMethod paymentMethod, Order order) {
        try {
            synchronized (lock) {
                // Marking is idempotent: an order already pending is left alone. Otherwise the
                // newest started row becomes pending, or a new row is created. A JSON failure
                // abandons the change silently.
                if (getPendingPayment(paymentMethod, order) != null) {
                    return;
                }

                Payment pending = getActive(paymentMethod);

                if (pending == null) {
                    pending = new Payment();
                    pending.dateStarted = new Date();
                    pending.setMethod(paymentMethod);
                }

                pending.state = 15;
                pending.setOrder(order);
                pending.save();
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Sets the state unconditionally, even over a consumed payment (state 40). An unknown id
     * throws from getPayment.
     */
    public void setPaymentState(long paymentId, int state) {
        synchronized (lock) {
            Payment payment = getPayment(paymentId);

            if (payment != null) {
                payment.state = state;
                payment.save();
            }
        }
    }

    /**
     * Call to mark payment as finished. Only started or pending payments can be finished.
     */
    public void setFinished(Order order, Throwable throwable, long paymentId) {
        synchronized (lock) {
            final Payment payment = getPayment(paymentId);

            // Only rows in state 10 or 15 with no finish date can be finished; anything else
            // throws.
            if (payment.dateFinished != null || ((payment.state != 10 && payment.state != 15))) {
                throw new RuntimeException("Payment already finished");
            }

            final boolean isPendingPayment = payment.state == 15;

            try {
                // For a pending payment that reports an error, the stored order is compared with
                // the given one. A missing or different order replaces the error with "Invalid
                // pending payment".
                if (isPendingPayment && throwable != null && (order == null || !order.equals(payment.createOrder()))) {
                    throwable = new IOException("Invalid pending payment");
                }
            } catch (JSONException jsonEx) {
                throwable = new IOException("Failed to create pending payment");
            }

            payment.dateFinished = new Date();

            // The error text comes from the message resource of a wrapped ErrorMessageException
            // when one is present, and from the plain exception message otherwise.
            if (throwable != null) {
                final ErrorMessageException errorMessageException = ErrorMessageException.extract(throwable);

                if (errorMessageException != null) {
                    payment.error = errorMessageException.getMessageRaw(application);
                } else {
                    payment.error = throwable.getMessage();
                }
            }

            if (payment.state == 10 || isPendingPayment) {
                // For example, a started payment without an error becomes 20, and a pending
                // payment with an error becomes 50.
                payment.state = throwable == null ? 20 : 50;
            }

            // A pending payment keeps its stored order; a started one takes the order passed in.
            if (!isPendingPayment) {
                try {
                    payment.setOrder(order);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            payment.save();
        }
    }

    /**
     * Return true if there is active payment (one that has been started but not yet finished),
     * for current payment method.
     */
    public boolean hasActive(PaymentMethod paymentMethod) {
        synchronized (lock) {
            return getActive(paymentMethod) != null;
        }
    }

    /**
     * Return active payment or null if none available
     *
     * @param paymentMethod payment method
     * @return active payment or null if none available
     */
    private Payment getActive(PaymentMethod paymentMethod) {
        synchronized (lock) {
            // If several started rows exist, the newest by id is returned.
            return new Select().from(Payment.class)
                    .where("method = ? AND state = ?", paymentMethod.getId().getId(), 10)
                    .orderBy("id DESC")
                    .limit(1)
                    .executeSingle();
        }
    }

    /**
     * Builds the JSON body for api.payments. It identifies the installation, order signature and
     * data, user id and package. action is left out when null, which is the plain validation call.
     */
    private Response requestPayment(Order order, long userId, String action) throws JSONException, RetrofitError {
        final JSONObject request = new JSONObject();
        if (action != null) {
            request.put("action", action);
        }
        request.put("os", "android");
        request.put("installation", installationManager.getInstallationHashInstant());
        request.put("signature", order.signature);
        request.put("data", order.data);
        request.put("uid", userId);
        request.put("packageName", application.getPackageName());

        return api.payments(request);
    }

    /**
     * Sends the order with action "order". On success it decrypts the "crypted" field and lets the
     * provider fill the payment from the reply, then stores the order and returns it. An error
     * reply or a null from parsePayment returns null, and a newly created row is then never saved.
     * The network call runs while the lock is held.
     */
    public Order getAndValidateOrder(PaymentMethod paymentMethod, User user, Order order) throws Exception {
        synchronized (lock) {
            Payment payment = getPayment(order);

            if (payment == null) {
                payment = new Payment();
                payment.dateStarted = new Date();
                payment.setMethod(paymentMethod);
            }

            Response response = requestPayment(order, UserManager.getUserId(user), "order");

            if (!response.hasError()) {
                JSONObject json = new JSONObject(Crypt.decrypt(response.object.getString("crypted")));
                payment = paymentMethod.parsePayment(payment, order, json);

                if (payment != null) {
                    payment.setOrder(order);
                    payment.save();

                    return order;
                }
            }

            return null;
        }
    }

    public void setFinishedActive(PaymentMethod paymentMethod, Order order, Throwable throwable, boolean createMissing) {
        synchronized (lock) {
            Payment active = new Select().from(Payment.class)
                    .where("method = ? AND state = ?", paymentMethod.getId().getId(), 10)
                    .orderBy("id DESC")
                    .limit(1)
                    .executeSingle();

            // With no started row, a null order does nothing. With createMissing, a row is started
            // and finished at once; otherwise the call throws.
            if (active == null) {
                if (order == null) {
                    return;
                } else if (createMissing) {
                    active = paymentStart(paymentMethod);
                } else {
                    throw new RuntimeException("Active payment not found");
                }
            }

            setFinished(order, throwable, active.getId());
        }
    }

    public PaymentsWithOrders getPaymentsWithOrders(PaymentMethod paymentMethod) {
        synchronized (lock) {
            return getPaymentsWithOrdersInternal(paymentMethod);
        }
    }

    private PaymentsWithOrders getPaymentsWithOrdersInternal(PaymentMethod paymentMethod) {
        // This method takes no lock itself; getPaymentsWithOrders wraps it in one. A null method
        // loads every row.
        From query = new Select().from(Payment.class);

        if (paymentMethod != null) {
            query.where("method = ?", paymentMethod.getId().getId());
        }

        return new PaymentsWithOrders(query.execute());
    }

    public boolean isPaymentFinishedOrValidated(Order order) {
        Payment payment = getPayment(order);
        // Only states 20 and 30 count, so a consumed payment (40) returns false.
        return payment != null && (payment.state == 20 || payment.state == 30);
    }

    private Payment getPayment(Order order) {
        // Every payment is loaded and its order parsed to find a match, so the cost grows with the
        // table.
        return order != null ? getPaymentsWithOrdersInternal(null).get(order) : null;
    }

    public Payment getPayment(long paymentId) {
        synchronized (lock) {
            // Unlike the order-based lookup, this throws instead of returning null.
            Payment payment = new Select().from(Payment.class).where("id = ?", paymentId).executeSingle();

            if (payment == null) {
                throw new RuntimeException("Payment not found: " + paymentId);
            }

            return payment;
        }
    }

    /**
     * Will wait for order to come or throw exception
     * observable will return when order is finished and validated or
     * exception will be thrown if anything goes wrong.
     */
    public Observable<Order> paymentWaitForResult(Activity activity, long paymentId, final User user) {
        return RxUtils.backgroundNewThread(subscriber -> {
            // Polls every 250 ms and holds the lock only during each check. With no order and no
            // error it keeps waiting. A pending row fails with a pending message. Otherwise the
            // order is validated: success emits it, completes, and then starts synchronizeOrders,
            // while a null or thrown result fails with a validation error.
            while (true) {
                synchronized (lock) {
                    final Payment payment = getPayment(paymentId);

                    if (!payment.hasOrder()) {
                        if (payment.error != null) {
                            subscriber.onError(new Exception(payment.error));
                            return;
                        }
                    } else {
                        if (payment.state == 15) {
                            subscriber.onError(new ErrorMessageException(R.string.purchase_is_pending));
                            return;
                        }

                        Order order;

                        try {
                            order = payment.createOrder();
                        } catch (Throwable ex) {
                            subscriber.onError(ex);
                            return;
                        }

                        try {
                            if (validateOrder(activity, order, UserManager.getUserId(user)) != null) {
                                subscriber.onNext(order);
                                subscriber.onCompleted();

                                synchronizeOrders(activity);
                                return;
                            }
                        } catch (Throwable ignored) {
                        }

                        subscriber.onError(new ErrorMessageException(R.string.error_purchase_validation_failed));
                        return;
                    }
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ignored) {
                }
            }
        });
    }

    /**
     * Mark order as consumed
     */
    public boolean consumeOrder(Order order, long userId) {
        try {
            // Returns true only when the decrypted reply has "success" equal to the string "true".
            // Any error reply or exception gives false.
            Response response = requestPayment(order, userId, "consume");

            if (!response.hasError() && response.object.has("crypted")) {
                JSONObject json = formatter.json(com.obrera.library.services.Crypt.decrypt(response.object.getString("crypted")));

                if (json.has("success") && "true".equals(json.getString("success"))) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    /**
     * Validate order with backend, possible answers are:
     * null - server returned error or corrupted data, communication errors are thrown
     * Long - purchase creation timestamp in UTC
     */
    public Long validateOrder(Activity activity, Order order, long userId) throws Throwable {
        String responseCrypted;
        // For example, user 7 with signature abc gives the key "7_abc".
        final String key = userId + "_" + order.signature;
        Pair<Long, String> cache;

        synchronized (cacheValidateOrder) {
            cache = cacheValidateOrder.containsKey(key) ? cacheValidateOrder.get(key) : null;
        }

        // Allow to cache validate order calls
        if (cache != null && (System.currentTimeMillis() - cache.first < 60 * 60 * 1000)) {
            responseCrypted = cache.second;
        } else {
            Response response;

            try {
                response = requestPayment(order, userId, null);
            } catch (Throwable ex) {
                // Network failures are recorded on the matching payment and then rethrown to the
                // caller.
                setPaymentError(order, ex);
                throw ex;
            }

            // Error replies and replies without "crypted" are not cached, so the next call asks
            // the server again.
            if (response.hasError() || !response.object.has("crypted")) {
                setPaymentError(order, new Exception("No data"));
                return null;
            }

            responseCrypted = response.object.getString("crypted");

            synchronized (cacheValidateOrder) {
                cacheValidateOrder.put(key, new Pair<>(System.currentTimeMillis(), responseCrypted));
            }
        }

        String responseDecrypted = Crypt.decrypt(responseCrypted);

        if (!responseDecrypted.isEmpty()) {
            JSONObject json = formatter.json(responseDecrypted);

            // Acceptance needs "success" equal to the string "true" and a "purchase" object that
            // has both "id" and "cdate".
            if (json.has("success") && "true".equals(json.getString("success")) && json.has("purchase")) {
                final JSONObject jsonPurchase = json.getJSONObject("purchase");

                if (jsonPurchase.has("id") && jsonPurchase.has("cdate")) {
                    Long dateUTC = formatter.timestampUtc(jsonPurchase.getString("cdate"));

                    // Even a valid purchase returns null unless the provider confirms delivery. On
                    // confirmation the row moves to 30, unless it is already consumed.
                    if (getPaymentMethod().isOrderDelivered(activity, order)) {
                        setPaymentState(order, 30);

                        return dateUTC;
                    } else {
                        setPaymentError(order, new Exception("Acknowledge failed"));
                    }
                } else {
                    // The message records which keys were found; for example, an id without a
                    // cdate gives "ic:1:0".
                    setPaymentError(order, new Exception("Invalid data - ic:" + (jsonPurchase.has("id") ? "1" : "0") + ":" + (jsonPurchase.has("cdate") ? "1" : "0")));
                }
            } else {
                setPaymentError(order, new Exception("Invalid data - sp:" + (json.has("success") ? "1" : "0") + ":" + (json.has("purchase") ? "1" : "0")));
            }
        } else {
            setPaymentError(order, new Exception("Corrupted data"));
        }

        return null;
    }

    public Observable<Void> refreshPayments(Activity activity) {
        return RxUtils.background(subscriber -> {
            try {
                // When the provider reports a refresh, SKUs are reloaded (failures ignored) and
                // orders are synced, and completion follows that sync. ErrorMessageException is
                // passed through unwrapped so its user-facing message survives, while other
                // failures are wrapped.
                if (getPaymentMethod().refreshPayments(activity)) {
                    try {
                        updateSkuInternal(false);
                    } catch (Throwable ignored) {

                    }

                    getPaymentMethod().synchronizeOrders(activity).subscribe(new Subscriber<Void>() {
                        @Override
                        public void onCompleted() {
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onError(Throwable ex) {
                            subscriber.onError(new Exception("Refresh 2 failed", ex));
                        }

                        @Override
                        public void onNext(Void ignored) {

                        }
                    });
                } else {
                    subscriber.onCompleted();
                }
            } catch (ErrorMessageException ex) {
                subscriber.onError(ex);
            } catch (Throwable ex) {
                subscriber.onError(new Exception("Refresh failed", ex));
            }
        });
    }

    public String[] getSupportedGooglePlayBillingTypes() {
        // This always asks the Google in-app method, whatever provider is configured.
        return googlePlayInApp.get().getSupportedBillingTypes();
    }

    /**
     * Class for accessing payment to order mapping
     */
    public static class PaymentsWithOrders {
        /**
         * Maps each payment to its parsed order. Rows whose order JSON fails to parse are left
         * out, so contains and get never find them.
         */
        private final Map<Payment, Order> map = new HashMap<>();

        private PaymentsWithOrders(List<Payment> list) {
            if (list != null) {
                for (Payment payment : list) {
                    try {
                        map.put(payment, payment.createOrder());
                    } catch (JSONException ex) {
                        // Non-JSON order, ignore
                    }
                }
            }
        }

        public boolean contains(Order order) {
            // This is a linear scan of the values using Order.equals.
            return map.containsValue(order);
        }

        public Payment get(Order order) {
            if (order != null) {
                // If two payments hold equal orders, the one the HashMap iteration reaches first
                // is returned.
                for (Payment payment : map.keySet()) {
                    if (order.equals(map.get(payment))) {
                        return payment;
                    }
                }
            }

            return null;
        }
    }
}
