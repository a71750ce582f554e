package com.obrera.library.activity.fragment.dialog.purchase;

import static com.obrera.library.activity.fragment.dialog.DialogHost.waitForDialog;
import static com.obrera.library.activity.fragment.dialog.DialogHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingStandIn;
import com.obrera.library.R;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.fragment.dialog.DialogHost;
import com.obrera.library.activity.fragment.dialog.InstallationInfoDialog;
import com.obrera.library.activity.fragment.dialog.message.Message;
import com.obrera.library.activity.fragment.dialog.message.PurchaseRequiredMessage;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.PurchaseEvent;
import com.obrera.library.application.Application;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.payments.ProductSkuType;
import com.obrera.library.widget.editor.EditorScreen;
import com.obrera.library.widget.editor.ShadowCanvasTextOnPath;
import com.obrera.library.widget.editor.ShadowTextureViewCanvas;
import com.obrera.server.ServerStandIn;
import com.squareup.otto.Bus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchase dialog: the store's products with the billing stand-in, and catalog items unlocked
 * with the installation's free unlocks from the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTextureViewCanvas.class, ShadowCanvasTextOnPath.class})
public class PurchaseDialogTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Before
    @After
    public void releaseDialog() throws Exception {
        DialogHost.releaseDialog();
    }

    /**
     * A purchase request for the catalog lists the server's product for users not signed in, by
     * its title, at the store's price and not owned.
     */
    @Test
    public void storeProductsAreListedUnpaid() throws Exception {
        // Only the product named for users not signed in is listed, since no one is signed in. The
        // list's count of 1 checks that the other product is left out.
        final ServerStandIn server = DialogHost.startServer(folder.getRoot(), new JSONObject().put("products", new JSONArray()
                .put(new JSONObject().put("name", "catalog30_anonymous").put("active", true).put("price", "2.99"))
                .put(new JSONObject().put("name", "catalog720").put("active", true).put("price", "9.99"))));
        try {
            final Main main = DialogHost.start();
            // Posting the event on the app's bus opens the purchase dialog for the catalog.
            Application.get(Bus.class).post(new PurchaseEvent(ProductSkuType.TYPE_CATALOG, null));

            final RecyclerView list = products(main);
            assertEquals(1, list.getAdapter().getItemCount());
            final View row = list.getChildAt(0);
            // The button shows the price the billing library reports, not the server's "price"
            // field. The server says 2.99, and the button shows $0.99.
            assertEquals("$0.99", ((TextView) row.findViewById(R.id.button)).getText().toString());
            assertEquals(main.getString(R.string.product_catalog30_anonymous), ((TextView) row.findViewById(R.id.title)).getText().toString());
        } finally {
            server.stop();
        }
    }

    /**
     * An HD snapshot asks for a purchase of snapshots; a store product tapped starts its purchase,
     * which the store ends canceled, and the dialog says so; a purchase the store then holds for
     * the product ends the flow with it, and its signature, checked against no public key, does not
     * verify; either way HD still asks for a purchase.
     */
    @Test
    public void snapshotPurchaseEndsCanceledOrRefusedAndLeavesTheUserUnpaid() throws Exception {
        try (EditorScreen screen = EditorScreen.start()) {
            // The server is started after the editor screen, inside its try, so it is stopped
            // before the screen closes.
            final ServerStandIn server = DialogHost.startServer(folder.getRoot(), new JSONObject().put("products", new JSONArray()
                    .put(new JSONObject().put("name", "snapshot_unlimited").put("active", true).put("price", "4.99"))));
            try {
                screen.createProject().clickMenu(R.id.action_snapshot);
                // With no purchase held by the store, the billing flow ends "canceled by user",
                // and the error message carries that reason.
                assertEquals(screen.main.getString(R.string.error_message, screen.main.getString(R.string.error_payments, "canceled by user")), buyHdSnapshots(screen.main));

                // The store now holds a purchase of this product. Its signature verifies against
                // no key the app has, so the flow ends in a validation failure rather than a
                // cancel.
                BillingStandIn.givePurchase(new JSONObject().put("orderId", "GPA.0000-0000-0000-00002")
                        .put("packageName", screen.main.getPackageName()).put("productId", "snapshot_unlimited")
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("purchaseToken", "token-2")
                        .toString(), "c2lnbmVkIGJ5IG5vYm9keQ==");
                assertEquals(screen.main.getString(R.string.error_message, screen.main.getString(R.string.error_purchase_validation_failed)), buyHdSnapshots(screen.main));

                // Neither outcome unlocks HD, so the button still asks for a purchase.
                screen.main.findViewById(R.id.button_hd).performClick();
                waitForDialog(screen.main, PurchaseRequiredMessage.class);
            } finally {
                server.stop();
                // The reset clears the held purchase so it cannot carry into other tests.
                BillingStandIn.reset();
            }
        }
    }

    /**
     * Taps HD in the snapshot setup, confirms the purchase request and taps the store's one
     * product, listed at its price; returns the message the purchase ends with, then closes it.
     */
    private static String buyHdSnapshots(FragmentActivity activity) {
        // The HD button is looked up again each time, because it is only there once the snapshot
        // setup is shown.
        waitUntil(() -> activity.findViewById(R.id.button_hd) != null);
        activity.findViewById(R.id.button_hd).performClick();
        DialogHost.clickSave(waitForDialog(activity, PurchaseRequiredMessage.class));
        final View row = products(activity).getChildAt(0);
        assertEquals(activity.getString(R.string.product_snapshot_unlimited), ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("$0.99", ((TextView) row.findViewById(R.id.button)).getText().toString());
        row.performClick();
        final Message message = waitForDialog(activity, Message.class);
        final String text = DialogHost.messageText(message);
        message.getView().findViewById(R.id.button_cancel).performClick();
        // Waiting for the message to go means the next click lands on the snapshot setup rather
        // than on the message.
        waitUntil(() -> !DialogHost.isShown(activity, Message.class));
        return text;
    }

    /**
     * A locked catalog item asks for a purchase, which offers the installation's free unlocks:
     * with none left the unlock is refused and the installation's dialog takes a code; the code
     * gives an unlock on the server, which unlocks the item in the open catalog, and it can then
     * be placed; the installation's dialog, opened again, shows its code at once.
     */
    @Test
    public void catalogItemIsUnlockedWithAFreeUnlockAndRefusedWhenNoneAreLeft() throws Exception {
        try (EditorScreen screen = EditorScreen.start()) {
            // serverWithCode waits for the installation hash, so the editor screen must already
            // have started.
            final ServerStandIn server = serverWithCode(screen.main, "GIFT-1");
            try {
                screen.createProject().openCatalog();

                screen.clickCatalogItem("Furniture", null, "Corner sofa");
                // With no unlocks left, the product's title carries the count "0". Tapping it
                // refuses the unlock and opens the installation dialog.
                assertEquals(screen.main.getString(R.string.purchase_catalog_item_with_unlock, "0"), confirmAndTapProduct(screen.main));
                final InstallationInfoDialog installation = waitForDialog(screen.main, InstallationInfoDialog.class);
                final TextView info = installation.getView().findViewById(R.id.text);
                // The "installationIdCurrent" preference is the code the installation dialog
                // shows.
                final String code = PreferenceManager.getDefaultSharedPreferences(screen.main).getString("installationIdCurrent", null);
                // The dialog's text fills in after it opens, so the code is waited for.
                waitUntil(() -> info.getText().toString().contains("Installation code: " + code));
                assertTrue(info.getText().toString().contains("Free item unlocks left: 0"));
                // The refused unlock placed nothing in the project.
                assertTrue(models(screen).isEmpty());

                ((EditText) installation.getView().findViewById(R.id.input_code)).setText("GIFT-1");
                DialogHost.clickSave(installation);
                // The code is redeemed on the server, adding its one unlock to the installation's
                // 0, and the dialog shows the new count.
                waitUntil(() -> info.getText().toString().contains("Free item unlocks left: 1"));
                installation.getView().findViewById(R.id.button_cancel).performClick();
                waitUntil(() -> !DialogHost.isShown(screen.main, InstallationInfoDialog.class));

                screen.catalogItem("Corner sofa").performClick();
                // The title now carries the count "1", and tapping it spends that unlock on the
                // sofa.
                assertEquals(screen.main.getString(R.string.purchase_catalog_item_with_unlock, "1"), confirmAndTapProduct(screen.main));
                final Message unlocked = waitForDialog(screen.main, Message.class);
                assertEquals(screen.main.getString(R.string.catalog_item_unlocked, "sofa_1"), DialogHost.messageText(unlocked));
                unlocked.getView().findViewById(R.id.button_cancel).performClick();
                waitUntil(() -> !DialogHost.isShown(screen.main, Message.class));

                // The open catalog shows the unlock at once.
                assertFalse(screen.catalogItem("Corner sofa").getLocked());
                screen.catalogItem("Corner sofa").performClick();
                screen.idle(300);
                assertEquals(List.of("sofa_1"), models(screen));

                // Opened again, the installation's dialog shows its code as it opens.
                Application.get(Bus.class).post(new DialogEvent<InstallationInfoDialog>(InstallationInfoDialog.class));
                // Draining the main looper commits the dialog's fragment transaction, so it can be
                // found by tag with no wait.
                shadowOf(Looper.getMainLooper()).idle();
                final InstallationInfoDialog again = (InstallationInfoDialog) screen.main.getSupportFragmentManager().findFragmentByTag("dialog");
                // Only the first line is compared. Unlike the first opening, the code must be
                // there at once.
                assertEquals("Installation code: " + code, ((TextView) again.getView().findViewById(R.id.text)).getText().toString().split("\n")[0]);
            } finally {
                server.stop();
            }
        }
    }

    /**
     * Confirms the purchase request shown for a locked item, then taps the one product of the
     * purchase dialog; returns its title.
     */
    private static String confirmAndTapProduct(FragmentActivity activity) {
        DialogHost.clickSave(waitForDialog(activity, PurchaseRequiredMessage.class));
        final RecyclerView list = products(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        final View row = list.getChildAt(0);
        final String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
        row.performClick();
        return title;
    }

    private static RecyclerView products(FragmentActivity activity) {
        final PurchaseDialog dialog = waitForDialog(activity, PurchaseDialog.class);
        final RecyclerView list = dialog.getView().findViewById(R.id.list);
        // The list fills in later. Waiting until every item has a child view makes getChildAt(0)
        // the first product.
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());
        return list;
    }

    /**
     * The server from here on: it knows the app's installation, with no unlocks, and a code worth
     * one unlock.
     */
    private ServerStandIn serverWithCode(Main main, String code) throws Exception {
        final android.content.SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main);
        // The installation hash is written some time after start. The server state must carry it
        // and the current id to know this installation.
        waitUntil(() -> preferences.getString("installationHash", null) != null);
        return DialogHost.startServer(folder.getRoot(), new JSONObject()
                .put("installations", new JSONArray().put(new JSONObject()
                        .put("application", main.getPackageName())
                        .put("installation_hash", preferences.getString("installationHash", null))
                        .put("installation_id", preferences.getString("installationIdCurrent", null))
                        .put("unlocks", 0)
                        .put("data", new JSONObject())))
                .put("codes", new JSONArray().put(new JSONObject().put("code", code).put("unlocks", 1))));
    }

    // Returns the model ids of the project's items, in the order the editor gives them. An empty
    // list means nothing was placed.
    private static List<String> models(EditorScreen screen) {
        final List<String> list = new ArrayList<>();
        for (Item item : screen.items()) {
            list.add(((ItemNs) item).getModelId());
        }
        return list;
    }
}
