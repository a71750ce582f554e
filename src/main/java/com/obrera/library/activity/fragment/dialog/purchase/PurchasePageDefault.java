/*
 * The constructor wires up the description links, restores any saved state and then calls
 * updateList. updateList fetches products from PaymentManager unless a cached catalog list exists,
 * and it is postponed to onResume while the page is paused or has no activity. A failed load
 * replaces the content with an error view and, when offline, registers a network receiver that
 * retries on reconnect. A selection either starts a store payment, whose finish is awaited through
 * HelperPayment, or unlocks a catalog item through InstallationManager. Both report progress and
 * outcome as PurchasePaymentState objects through PurchaseDialog.
 */
package com.obrera.library.activity.fragment.dialog.purchase;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.InstallationInfoDialog;
import com.obrera.library.activity.fragment.user.SignUp;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.HelperPayment;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.statistics.events.StatisticsEventAuthentication;
import com.obrera.library.model.manager.statistics.events.StatisticsEventPurchase;
import com.obrera.library.model.payments.PaymentManager;
import com.obrera.library.model.payments.Product;
import com.obrera.library.model.payments.ProductListInfo;
import com.obrera.library.model.payments.ProductSkuType;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.services.textspan.SpanUtils;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.ViewsPagerAdapter;
import com.obrera.library.widget.preloader.PreloaderContainer;
import com.squareup.otto.Bus;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * One purchase tab for a single SKU type: loads products, shows them in a grid of up to three
 * columns, and runs store purchases and catalog-item unlocks.
 */
class PurchasePageDefault extends LinearLayout implements PurchasePageDefaultAdapter.OnProductSelected, PurchasePage {

    /**
     * Static, so it is shared by every page instance. It is true while a payment wait started here
     * is pending, and restoreState checks it so a recreated page doesn't start another wait while
     * one is running.
     */
    private static boolean waiting = false;
    private final BitmapTargetManager bitmapTargetManager = new BitmapTargetManager();
    private final Formatter formatter;
    private final InstallationManager installationManager;
    private final HelperPayment helperPayment;
    private final RecyclerView recyclerView;
    private final TextView viewError;
    private final View viewContentContainer;
    private final Bus bus;
    private final ItemManager itemManager;
    private final ProductSkuType type;
    private final User user;
    private final String defaultProductId;
    private final PaymentManager paymentManager;
    private final PurchaseDialog dialog;
    private final boolean saveToFile;
    private final ApplicationConfiguration configuration;
    /**
     * Set when updateList is called while paused or detached, so that onResume performs the
     * skipped load.
     */
    private boolean updateListOnResume = false;
    private boolean paused = false;
    /**
     * The network-change receiver and the activity it was registered on; they are set together in
     * validateNetwork and cleared together in destroyReceiver.
     */
    private BroadcastReceiver receiver = null;
    private Activity receiverActivity = null;
    private ProductListInfo[] products = null;
    private Product activeProduct = null;
    /**
     * Id returned by PaymentManager.purchase for the payment in flight; toBundle saves it so a
     * recreated page can resume waiting for it.
     */
    private Long activePaymentId = null;
    private final PreloaderContainer preloader = new PreloaderContainer();

    public PurchasePageDefault(PurchaseDialog dialog, ProductSkuType type, String defaultProductId, boolean saveToFile, Bundle bundle, Bus bus, PaymentManager paymentManager, UserManager userManager, MenuManager menuManager, ItemManager itemManager, InstallationManager installationManager, HelperPayment helperPayment, ApplicationConfiguration configuration, Formatter formatter) {
        super(dialog.getActivity());

        this.saveToFile = saveToFile;
        this.bus = bus;
        this.defaultProductId = defaultProductId;
        this.itemManager = itemManager;
        this.configuration = configuration;
        this.paymentManager = paymentManager;
        this.installationManager = installationManager;
        this.helperPayment = helperPayment;

        FragmentActivity activity = dialog.getActivity();

        this.dialog = dialog;
        this.user = userManager.getLoggedIn();
        this.setOrientation(LinearLayout.VERTICAL);
        this.formatter = formatter;

        inflate(activity, R.layout.dialog_purchase_page, this);

        preloader.get(this).setBackgroundColor(ContextCompat.getColor(activity, R.color.main_theme_color));

        this.type = type;
        this.recyclerView = (RecyclerView) findViewById(R.id.list);
        this.viewError = (TextView) findViewById(R.id.error_message);
        this.viewContentContainer = findViewById(R.id.content_container);

        TextView viewDescription = (TextView) findViewById(R.id.description);
        viewDescription.setLinksClickable(true);
        viewDescription.setMovementMethod(LinkMovementMethod.getInstance());
        // Only the signup link is handled. A logged-in user just gets a message; otherwise the
        // SignUp screen is requested with source purchase and the purchase dialog is dismissed.
        viewDescription.setText(SpanUtils.setClickListenersOnLinks(type.getDescription(activity, configuration, this.user), link -> {
            if ("p5d://signup".equals(link)) {
                if (this.user != null) {
                    HelperMessage.show(getContext(), R.string.message_already_signed_in);
                } else {
                    Bundle signup = new Bundle();
                    signup.putString("source", StatisticsEventAuthentication.Source.purchase.name());
                    new ContentRequestBuilder(SignUp.class, signup).setPreviousActive(menuManager).request();
                    dialog.dismiss();
                }
            }
        }, null, true));

        // A single-column placeholder; onProductLoadFinished replaces it with a grid sized to the
        // loaded list.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 1));

        // State must be restored before updateList so that a saved catalog list is reused instead
        // of being fetched again.
        restoreState(bundle);
        updateList();
    }

    private void restoreState(Bundle bundle) {
        if (bundle == null) return;

        Bundle productBundle = bundle.getBundle("activeProduct");
        if (productBundle != null) {
            activeProduct = new Product(productBundle);
        }

        // Keeps an id already held and only falls back to the bundle. A missing key leaves it null
        // rather than the 0 that getLong would return.
        if (this.activePaymentId == null) {
            this.activePaymentId = bundle.containsKey("activePaymentId") ? bundle.getLong("activePaymentId") : null;
        }

        // The list is rebuilt from the entries item_0 to item_(total-1), matching the keys
        // toBundle writes. With no total key, getInt gives 0 and the array is empty.
        products = new ProductListInfo[bundle.getInt("total")];
        for (int i = 0; i < products.length; i++) {
            this.products[i] = new ProductListInfo(bundle.getBundle("item_" + i));
        }

        // Resumes waiting on a payment that was in flight when the state was saved, unless a wait
        // is already running.
        if (!waiting && activePaymentId != null) {
            waitForPurchaseFinish(activePaymentId);
        }
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        if (activePaymentId != null) {
            bundle.putLong("activePaymentId", activePaymentId);
        }

        // Written even when null; restoreState treats a missing bundle as no active product.
        bundle.putBundle("activeProduct", activeProduct == null ? null : activeProduct.toBundle());

        // Only catalog products are saved, because updateList reuses a cached list only for that
        // type; other types are reloaded.
        if (products != null &&
                type == ProductSkuType.TYPE_CATALOG_ITEM) {

            bundle.putInt("total", products.length);
            for (int i = 0; i < products.length; i++) {
                bundle.putBundle("item_" + i, products[i].toBundle());
            }
        }

        return bundle;
    }

    @Override
    public ViewsPagerAdapter.TabConfig createTabConfig() {
        return new ViewsPagerAdapter.TabConfig(type.getTitle(getContext(), configuration), this);
    }

    @Override
    public void onResume() {
        paused = false;
        // The flag is cleared first, so a load that is postponed again sets it anew.
        if (updateListOnResume) {
            updateListOnResume = false;
            updateList();
        }
    }

    @Override
    public void onPause() {
        paused = true;
    }

    @Override
    public void onDestroy() {
        // Unregisters any pending network receiver so it can't reload a destroyed page.
        destroyReceiver();
        bitmapTargetManager.destroy();
    }

    private void updateList() {

        // No load starts while paused or without an activity to hand to PaymentManager. The
        // request is remembered and replayed by onResume.
        if (paused || dialog.getActivity() == null) {
            updateListOnResume = true;
            return;
        }

        // Clears an earlier error, so a retry after reconnecting shows the content area again.
        viewContentContainer.setVisibility(View.VISIBLE);
        viewError.setVisibility(View.GONE);

        if (ProductSkuType.TYPE_CATALOG_ITEM == this.type && this.products != null) {
            onProductLoadFinished(this.products);
            return;
        }

        preloader.get(this).show(R.string.loading_purchase_information, false);

        // Results are observed on the main thread because the callbacks touch views. onNext fills
        // the grid, onError shows the error, and onCompleted hides the preloader.
        paymentManager.getProducts(dialog.getActivity(), defaultProductId, type, user)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ProductListInfo[]>() {
                    @Override
                    public void onCompleted() {
                        preloader.get(PurchasePageDefault.this).hide();
                    }

                    @Override
                    public void onError(Throwable e) {
                        onProductLoadFailed(e);
                    }

                    @Override
                    public void onNext(ProductListInfo[] productList) {
                        onProductLoadFinished(productList);
                    }
                });
    }

    private void onProductLoadFinished(ProductListInfo[] list) {
        // An empty list is treated as a failure with no cause; onProductLoadFailed turns that into
        // the all-unlocked message on catalog pages.
        if (list.length <= 0) {
            onProductLoadFailed(null);
            return;
        }

        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        // Example: two products give WRAP_CONTENT width and two columns. Five products give
        // MATCH_PARENT width and three columns, filling two rows.
        params.width = list.length >= 3 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        recyclerView.setLayoutParams(params);

        PurchasePageDefaultAdapter adapter = new PurchasePageDefaultAdapter(itemManager, bitmapTargetManager, formatter, this, list);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), Math.min(list.length, 3)));

        // Stored so that toBundle can save it and updateList can reuse it on catalog pages.
        products = list;
        preloader.get(PurchasePageDefault.this).hide();
    }

    private void onProductLoadFailed(Throwable t) {
        // Within this class a null cause is passed only for an empty list. On catalog pages that
        // means every item is already unlocked, so no network check is made.
        if (t == null && ProductSkuType.TYPE_CATALOG_ITEM.equals(type)) {
            showError(new ErrorMessageException(R.string.error_all_catalog_items_unlocked));
            return;
        }
        // Any other failure is reduced to an ErrorMessageException where one can be extracted,
        // with the generic purchase-list error as fallback. The network state is then checked so
        // that a reconnect can retry the load.
        t = ErrorMessageException.extract(t);
        showError(t == null ? new ErrorMessageException(R.string.error_purchase_list) : t);
        validateNetwork();
    }

    private void showError(Throwable t) {
        ErrorMessageException exception = ErrorMessageException.extract(t);
        viewContentContainer.setVisibility(View.GONE);
        viewError.setVisibility(View.VISIBLE);
        // Uses the localized text of an ErrorMessageException when one can be extracted, and
        // otherwise the throwable's own message.
        viewError.setText(exception == null ? t.getMessage() : ErrorMessageException.get(getContext(), exception));
        preloader.get(PurchasePageDefault.this).hide();
    }

    private void destroyReceiver() {
        if (receiver != null) {
            // Uses the activity kept at registration rather than dialog.getActivity(), which may
            // be null by now.
            receiverActivity.unregisterReceiver(receiver);
            receiverActivity = null;
            receiver = null;
        }
    }

    private boolean validateNetwork() {
        FragmentActivity activity = dialog.getActivity();
        if (activity == null) {
            return false;
        }
        boolean online = com.obrera.library.services.utility.System.isOnline(activity);

        if (online) {
            destroyReceiver();
        } else {
            // Registers at most one receiver. When it reports connectivity, it removes itself and
            // reloads the list.
            if (receiver == null) {
                receiverActivity = activity;
                receiver = com.obrera.library.services.utility.System.registerReceiverNetworkChange(activity, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (com.obrera.library.services.utility.System.isOnline(context)) {
                            destroyReceiver();
                            updateList();
                        }
                    }
                });
            }
        }

        return online;
    }

    @Override
    public void onProductSelected(ProductListInfo product) {
        Product internal = product.product;
        // Products without a catalog item id go through the store and are logged with the dialog's
        // statistics event. Catalog items are unlocked locally and logged as an unlock event.
        if (internal.catalogItemId == null) {
            dialog.statistics.eventItem(type, internal);
            purchase(internal);
            return;
        }
        StatisticsEventPurchase.INSTANCE.purchaseItem(StatisticsEventPurchase.Type.unlock_item, internal.catalogItemId);
        purchaseWithUnlock(internal);
    }

    /**
     * Starts the store's purchase of the product and waits for it to finish; the dialog can't be
     * closed meanwhile.
     */
    private void purchase(Product product) {
        // Set before waiting because the wait's completion callbacks build their final state from
        // it.
        activeProduct = product;
        setPurchaseState(new PurchasePaymentState(type, R.string.purchase_started, product, false));
        activePaymentId = paymentManager.purchase(user, product, dialog.getActivity());
        waitForPurchaseFinish(activePaymentId);
    }

    private void purchaseWithUnlock(Product product) {
        // Unlike purchase, this sets neither activeProduct nor a payment id, since unlockItem
        // returns its result directly.
        setPurchaseState(new PurchasePaymentState(type, R.string.purchase_started, product, false));
        if (installationManager.unlockItem(product.catalogItemId)) {
            setPurchaseState(new PurchasePaymentState(type, product));
        } else {
            // A failed unlock closes the purchase dialog and requests the installation info dialog
            // instead of publishing a failed state.
            dialog.dismiss();
            bus.post(new DialogEvent<InstallationInfoDialog>(InstallationInfoDialog.class));
        }
    }

    private void waitForPurchaseFinish(long paymentId) {
        // Set before subscribing and cleared in finish, so restoreState won't start a parallel
        // wait meanwhile.
        waiting = true;
        helperPayment.paymentWaitForFinish(user, paymentId, dialog.getActivity(), activeProduct, saveToFile).subscribe(new Subscriber<Void>() {
            @Override
            public void onCompleted() {
                finish(new PurchasePaymentState(type, activeProduct));
            }

            @Override
            public void onError(Throwable e) {
                finish(new PurchasePaymentState(type, activeProduct, e));
            }

            // Shared by success and error, so the final state is published before activeProduct
            // and the static waiting flag are reset.
            private void finish(PurchasePaymentState state) {
                setPurchaseState(state);
                activeProduct = null;
                waiting = false;
            }

            @Override
            public void onNext(Void v) {

            }
        });
    }

    private void setPurchaseState(PurchasePaymentState state) {
        PurchaseDialog.setPurchaseState(state);
    }

    @Override
    public ProductSkuType getType() {
        return type;
    }
}
