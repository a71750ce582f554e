/*
 * Shows a purchase dialog with a single page, PurchasePageDefault, built from the arguments and
 * hosted in a ViewPager; the tabs appear only when there are several pages. Purchase progress
 * arrives through the static setPurchaseState. It stores the state statically and forwards it to
 * the dialog held in a static weak reference, so a recreated dialog can show a state that arrived
 * while it was gone. Resume, pause, destroy and state saving are passed on to each page, with each
 * page's state saved under "page_" plus its index. A finished state logs statistics, clears the
 * static state and reference, sends the result and posts a message.
 */
package com.obrera.library.activity.fragment.dialog.purchase;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.activity.fragment.dialog.message.Message;
import com.obrera.library.activity.helper.HelperPayment;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.payments.PaymentManager;
import com.obrera.library.model.payments.ProductSkuType;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.StringUtils;
import com.obrera.library.widget.ViewsPagerAdapter;
import com.squareup.otto.Bus;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

/**
 * Purchase dialog with one tab per product type. Arguments: "type" (a ProductSkuType name),
 * optionally "product" (the product to offer first) and "saveToFile". Pages report progress
 * through setPurchaseState; a finished purchase closes the dialog and shows its outcome in a
 * message. The result is true for a completed purchase and false for a failed one.
 */
public class PurchaseDialog extends Dialog<Boolean> {

    /**
     * The dialog that receives purchase states; states may arrive after the page that started the
     * purchase is gone.
     */
    private static WeakReference<PurchaseDialog> active = new WeakReference<>(null);
    /**
     * The last state reported; it outlives dialog instances and is null when none is pending or
     * the last one has finished.
     */
    private static PurchasePaymentState state = null;

    @Inject protected Bus bus;
    @Inject protected PaymentManager paymentManager;
    @Inject protected UserManager userManager;
    @Inject protected MenuManager menuManager;
    @Inject protected ItemManager itemManager;
    @Inject protected InstallationManager installationManager;
    @Inject protected HelperPayment helperPayment;
    @Inject protected ApplicationConfiguration configuration;
    @Inject protected Formatter formatter;
    @Inject protected PurchaseDialogStatistics statistics;

    /**
     * Empty until createContentView, so the lifecycle loops do nothing before then.
     */
    private PurchasePage[] pages = new PurchasePage[0];

    @Override
    protected View createContentView(ViewGroup viewParent, Bundle savedInstanceState) {
        // Missing arguments are treated as an empty Bundle.
        final Bundle args = getArguments() == null ? new Bundle() : getArguments();
        final ProductSkuType type = ProductSkuType.getByName(args.getString("type"));

        final View view = LayoutInflater.from(viewParent.getContext()).inflate(R.layout.dialog_purchase, viewParent, false);

        setTitle(StringUtils.fromHtml("<big>" + type.getTitle(getActivity(), configuration) + "</big>"), null, null);
        viewParent.findViewById(R.id.button_save).setVisibility(View.GONE);

        // The page restores its own state from the "page_0" bundle written by onSaveInstanceState.
        pages = new PurchasePage[]{
                new PurchasePageDefault(this, type, args.getString("product"), args.getBoolean("saveToFile"),
                        savedInstanceState == null ? null : savedInstanceState.getBundle("page_0"),
                        bus, paymentManager, userManager, menuManager, itemManager, installationManager, helperPayment, configuration, formatter)
        };

        final ViewsPagerAdapter.TabConfig[] tabs = new ViewsPagerAdapter.TabConfig[pages.length];
        for (int i = 0; i < pages.length; i++) {
            tabs[i] = pages[i].createTabConfig();
        }

        final ViewPager pager = view.findViewById(R.id.pager);
        pager.setAdapter(new ViewsPagerAdapter(tabs));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Logs a statistics event for each page the user switches to.
                statistics.eventPage(pages[position].getType());
            }
        });

        final TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
        // A single type needs no tabs.
        tabLayout.setVisibility(pages.length > 1 ? View.VISIBLE : View.GONE);

        // From here on setPurchaseState forwards states to this instance.
        active = new WeakReference<>(this);
        // A fresh opening drops a state left over from an earlier dialog; a recreated dialog
        // replays the stored state to show progress or the outcome again.
        if (savedInstanceState == null) {
            state = null;
        } else if (state != null) {
            showState(state);
        }

        // Logs the page event for the type the dialog opened on.
        statistics.eventPage(type);

        return view;
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_layout_large;
    }

    @Override
    public void onResume() {
        super.onResume();
        for (PurchasePage page : pages) {
            page.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (PurchasePage page : pages) {
            page.onPause();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        for (int i = 0; i < pages.length; i++) {
            outState.putBundle("page_" + i, pages[i].toBundle());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (PurchasePage page : pages) {
            page.onDestroy();
        }
        // Only clears the reference if it still points here, so a newer instance stays registered.
        if (active.get() == this) {
            active = new WeakReference<>(null);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Once showState has handled a finished state, this dialog is no longer active, so the
        // close event is not logged a second time here.
        if (active.get() == this) {
            statistics.eventClosed(state);
            state = null;
        }
        super.onDismiss(dialog);
    }

    /**
     * In progress: the dialog shows the progress text and may lock closing. Finished: the dialog
     * closes and a message tells the outcome.
     */
    private void showState(PurchasePaymentState state) {
        final FragmentActivity activity = getActivity();
        // Without an activity or view nothing is shown, but the state stays stored for a recreated
        // dialog to replay.
        if (activity == null || getView() == null) {
            return;
        }

        // The state decides whether back or an outside tap may close the dialog.
        setCancelable(state.canCloseDialog);

        if (!state.isFinished()) {
            setProgress(state.getProgressMessage(activity));
            return;
        }

        hideProgress();

        final String message;
        if (state.isFailed()) {
            statistics.eventError(state.type, state.product, state.getError());
            final String error = ErrorMessageException.get(activity, state.getError());
            // Falls back to the exception's own message when no mapped error text exists.
            message = error == null ? state.getError().getMessage() : error;
        } else {
            statistics.eventComplete(state.type, state.product, false);
            message = state.getCompleteMessage(activity);
        }

        statistics.eventClosed(state);
        // Cleared before the result is sent, so the coming dismiss neither logs nor replays this
        // state.
        PurchaseDialog.state = null;
        active = new WeakReference<>(null);

        // The result is true for a completed purchase and false for a failed one.
        sendResultOnce(!state.isFailed());
        Message.show(bus, message, null);
    }

    /**
     * May be called while no dialog is alive; the state is then only stored, for a recreated
     * dialog to show.
     */
    public static void setPurchaseState(PurchasePaymentState state) {
        PurchaseDialog.state = state;

        final PurchaseDialog dialog = active.get();
        if (dialog != null) {
            dialog.showState(state);
        }
    }
}
