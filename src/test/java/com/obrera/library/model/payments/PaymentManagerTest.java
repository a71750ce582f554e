/*
 * Runs the PaymentManager that the app graph gives to PurchaseDialog, read by reflection, against
 * BillingStandIn and ServerStandIn. setUp resets process and billing state, writes state.json with
 * two active catalog products, starts the server on that folder, and sets up the graph and an
 * activity. tearDown stops the server and resets both again. One test lists products and has a
 * purchase end canceled. The other gives the store a purchase whose signature does not verify, and
 * checks that listing, the purchase flow and the server all refuse it. Observables are run to
 * their end by collect.
 */
package com.obrera.library.model.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingStandIn;
import com.obrera.library.R;
import com.obrera.library.activity.AppHost;
import com.obrera.library.activity.fragment.dialog.purchase.PurchaseDialog;
import com.obrera.library.api.ServerAddress;
import com.obrera.library.application.Application;
import com.obrera.server.ServerStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Purchases through the PaymentManager the graph gives the purchase dialog, with the app's
 * configuration (Google Play in-app), the billing stand-in and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentManagerTest {

    /**
     * Holds state.json. The server is started on this folder, and the second test reads its
     * recorded payments back from the same file.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private ServerStandIn server;
    private Activity activity;
    private PaymentManager paymentManager;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        BillingStandIn.reset();
        final Application application = (Application) RuntimeEnvironment.getApplication();
        // The server's product list: one catalog product for users not signed in, one for users.
        Files.write(new File(folder.getRoot(), "state.json").toPath(), new JSONObject().put("products", new JSONArray()
                .put(new JSONObject().put("name", "catalog30_anonymous").put("active", true).put("price", "2.99"))
                .put(new JSONObject().put("name", "catalog720").put("active", true).put("price", "9.99"))
        ).toString().getBytes(StandardCharsets.UTF_8));
        server = ServerStandIn.start(0, folder.getRoot());
        ServerAddress.set(application, server.uri());
        Application.setup(application);
        // A plain Activity taken through its lifecycle, used as the context for the billing calls
        // and string lookups.
        activity = Robolectric.buildActivity(Activity.class).setup().get();

        final Field field = PurchaseDialog.class.getDeclaredField("paymentManager");
        field.setAccessible(true);
        paymentManager = (PaymentManager) field.get(Application.get(PurchaseDialog.class));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        BillingStandIn.reset();
        AppHost.newProcess();
    }

    @Test
    public void productListLoadsAndAPurchaseEndsUnpaid() throws Exception {
        // Catalog products requested with null for the user, that is for someone not signed in.
        final ProductListInfo[] products = await(paymentManager.getProducts(activity, null, ProductSkuType.TYPE_CATALOG, null));

        // Only the product for users not signed in, priced by the store.
        assertEquals(1, products.length);
        assertEquals("catalog30_anonymous", products[0].product.getSku().name);
        // The price is the one the billing store lists, "$0.99", not the "2.99" in the server's
        // product list.
        assertEquals("$0.99", products[0].product.priceTitle);
        assertFalse(products[0].isPurchased);
        assertTrue(products[0].canPurchase);

        // purchase returns an id that waitForPaymentToFinish and getPayment both use to find this
        // payment.
        final long paymentId = paymentManager.purchase(null, products[0].product, activity);
        // No purchase was given to BillingStandIn, so the flow ends with an error whose text is
        // the canceled-by-user message.
        final Throwable error = awaitError(paymentManager.waitForPaymentToFinish(activity, null, paymentId));

        final String canceled = activity.getString(R.string.error_payments, "canceled by user");
        assertEquals(canceled, error.getMessage());
        final Payment payment = paymentManager.getPayment(paymentId);
        assertEquals(Payment.STATE_FAILED, payment.state);
        assertEquals(canceled, payment.error);
        assertFalse(payment.hasOrder());
        // Nothing was bought, so no source reports the user as paid.
        assertFalse(paymentManager.userManager.getIsPaidFromAnySource(null));
    }

    @Test
    public void purchaseGivenToTheStoreIsRefusedWithoutAValidSignatureAndByTheServer() throws Exception {
        final ProductListInfo[] products = await(paymentManager.getProducts(activity, null, ProductSkuType.TYPE_CATALOG, null));
        final Product product = products[0].product;
        final String data = new JSONObject()
                .put("orderId", "GPA.0000-0000-0000-00001")
                .put("packageName", activity.getPackageName())
                .put("productId", product.getSku().name)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", "token-1")
                .toString();
        final String signature = "c2lnbmVkIGJ5IG5vYm9keQ==";
        // The store will now report this purchase data with this signature.
        BillingStandIn.givePurchase(data, signature);

        // The store lists the purchase, but its signature does not verify: no order, not owned.
        final ProductListInfo[] listed = await(paymentManager.getProducts(activity, null, ProductSkuType.TYPE_CATALOG, null));
        assertFalse(listed[0].isPurchased);
        assertTrue(listed[0].canPurchase);

        // The purchase flow ends with the purchase, which is refused the same way.
        final long paymentId = paymentManager.purchase(null, product, activity);
        awaitError(paymentManager.waitForPaymentToFinish(activity, null, paymentId));
        final Payment payment = paymentManager.getPayment(paymentId);
        assertEquals(Payment.STATE_FAILED, payment.state);
        assertEquals(activity.getString(R.string.error_purchase_validation_failed), payment.error);

        // Sent to the server as the order it is (off the main thread, as the payment method does),
        // it is not validated either.
        final Order order = new Order(signature, data, null);
        // The validation call runs on a new thread while await pumps the main looper. A refused
        // order gives null.
        assertNull(await(Observable.fromCallable(() -> paymentManager.userManager.validateOrderForUser(activity, order, 0)).subscribeOn(Schedulers.newThread())));
        // The server records each attempt in state.json. Exactly one attempt is expected, with
        // this signature and the result "refused".
        final JSONArray attempts = new JSONObject(new String(Files.readAllBytes(new File(folder.getRoot(), "state.json").toPath()), StandardCharsets.UTF_8)).getJSONArray("payments");
        assertEquals(1, attempts.length());
        assertEquals(signature, attempts.getJSONObject(0).getString("signature"));
        assertEquals("refused", attempts.getJSONObject(0).getString("result"));
        assertFalse(paymentManager.userManager.isPaidOnUserPaymentProviderForCatalog());
        assertFalse(paymentManager.userManager.getIsPaidFromAnySource(null));
    }

    /**
     * The observable must end without error after exactly one value, which is returned.
     */
    private static <T> T await(Observable<T> observable) {
        final Collector<T> collector = collect(observable);
        if (collector.error != null) {
            throw new AssertionError("unexpected error", collector.error);
        }
        assertEquals(1, collector.values.size());
        return collector.values.get(0);
    }

    /**
     * The observable must end with an error and emit no value. The error is returned so its
     * message can be checked.
     */
    private static Throwable awaitError(Observable<?> observable) {
        final Collector<?> collector = collect(observable);
        assertNotNull("ends with an error", collector.error);
        assertTrue(collector.values.isEmpty());
        return collector.error;
    }

    /**
     * Results arrive on the main thread: its looper runs until the observable ends.
     */
    private static <T> Collector<T> collect(Observable<T> observable) {
        final Collector<T> collector = new Collector<>();
        observable.subscribe(collector);
        final long end = System.currentTimeMillis() + 30_000;
        while (!collector.done) {
            // Fails the test if the observable has not ended within 30 s.
            assertTrue("ends in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return collector;
    }

    /**
     * Records what the observable emits. error and done are volatile, so the polling loop sees
     * writes made by callbacks on another thread.
     */
    private static class Collector<T> extends Subscriber<T> {
        final List<T> values = new ArrayList<>();
        volatile Throwable error;
        volatile boolean done;

        @Override
        public void onCompleted() {
            done = true;
        }

        @Override
        public void onError(Throwable e) {
            error = e;
            done = true;
        }

        @Override
        public void onNext(T value) {
            values.add(value);
        }
    }
}
