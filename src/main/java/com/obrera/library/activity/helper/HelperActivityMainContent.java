/*
 * Runs the main activity's screen flow through the bus. onCreate builds the toolbar, drawer and
 * external sign-in helpers, adds the menu fragment once and restores the active content request;
 * onResume registers on the bus and, when no request is active, posts the first one. Each content
 * request waits for the current screen to finish stopping, then show() records it as active and
 * swaps the content fragment, so back handling and saved state both follow the active field. The
 * subscriber methods get events only between onResume and onPause, while this object is
 * registered.
 */
package com.obrera.library.activity.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentControllerProxy;
import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.activity.fragment.dialog.message.UserMessage;
import com.obrera.library.activity.fragment.dialog.purchase.PurchaseDialog;
import com.obrera.library.activity.fragment.menu.MainMenu;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.activity.fragment.user.LicenseCheck;
import com.obrera.library.activity.helper.auth.HelperAuth;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.PurchaseEvent;
import com.obrera.library.activity.helper.event.ShareEvent;
import com.obrera.library.activity.helper.event.content.ContentRequest;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.payments.PaymentManager;
import com.obrera.library.services.download.DownloadNotification;
import com.obrera.library.services.rx.RxSubscriberEmpty;
import com.obrera.library.services.share.PublicFileProvider;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;

import javax.inject.Inject;

/**
 * Host of the main screen: toolbar, menu drawer and the screen shown in the content container.
 * While resumed it takes content, dialog, purchase and share requests from the bus; it also passes
 * activity results to sign-in and the image chooser, and handles back.
 */
public class HelperActivityMainContent implements HelperActivityMain {

    /**
     * Key of the active request in the saved state bundle.
     */
    private static final String STATE_CONTENT_REQUEST = "content_request";

    @Inject protected Bus bus;
    @Inject protected UserManager userManager;
    @Inject protected ApplicationConfiguration configuration;
    @Inject protected PaymentManager paymentManager;
    @Inject protected HelperImageChooser helperImageChooser;
    @Inject protected DownloadNotification downloadNotification;
    /**
     * Made with the content helper, so it sees the first content request and every later one.
     */

    private AppCompatActivity activity = null;
    private HelperUIToolbar helperToolbar = null;
    private HelperDrawer helperDrawer = null;
    private HelperAuth helperAuth = null;
    private ContentRequest active = null;

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // The activity has to be an AppCompatActivity, since the support fragment manager is used
        // throughout.
        this.activity = (AppCompatActivity) activity;

        helperToolbar = new HelperUIToolbar(this.activity, savedInstanceState);
        helperDrawer = new HelperDrawer(this.activity);
        helperToolbar.setHelperDrawer(helperDrawer);
        helperAuth = new HelperAuth(activity, bus, userManager, configuration);
        // Gives the image chooser an activity to launch its chooser from; results come back
        // through onActivityResult below.
        helperImageChooser.setActivity(activity);
        paymentManager.onCreate(activity);
        // The server's message to the user that was not shown yet, if any.
        if (savedInstanceState == null) {
            // Fetched only on a fresh start, not after a recreation; a failed fetch is dropped
            // without a message.
            userManager.getUserMessage(activity).subscribe(message -> UserMessage.show(bus, message), error -> { });
        }

        // After a recreation the fragment manager brings the menu back itself, so it is only added
        // when missing.
        if (this.activity.getSupportFragmentManager().findFragmentById(R.id.menu_container) == null) {
            this.activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.menu_container, FragmentControllerProxy.factory(MainMenu.class, null, null))
                    .commitAllowingStateLoss();
        }
        // A request whose class can no longer be loaded leaves active null, so onResume posts the
        // first screen again.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CONTENT_REQUEST)) {
            try {
                active = ContentRequest.fromBundle(savedInstanceState.getBundle(STATE_CONTENT_REQUEST));
            } catch (ClassNotFoundException ignored) {
            }
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
        // Registered here so bus events reach this object and the toolbar only while resumed.
        bus.register(this);
        bus.register(helperToolbar);
        helperAuth.resume();
        paymentManager.onResume();

        // The first screen is requested through the bus, like every later one.
        if (active == null) {
            // A licence check is needed when licensing is on and the user is not yet marked as
            // paid by licence; with licensing on and no licence yet the check comes first, in
            // every other case the projects.
            final boolean licenseRequired = configuration.licensingType() != ApplicationConfiguration.LICENSING_NONE && !userManager.getIsPaidByLicense();
            // This object was registered just above, so the request reaches
            // subscribeContentRequest like any later one.
            bus.post(new ContentRequestBuilder(licenseRequired ? LicenseCheck.class : Projects.class, null).build());
            // The launch intent goes to the download notification only when no screen is active;
            // later intents arrive through onNewIntent.
            downloadNotification.onNewIntent(activity.getIntent());
        }
    }

    @Override
    public void onPause() {
        // Unregisters in the reverse order of onResume.
        helperAuth.pause();
        bus.unregister(helperToolbar);
        bus.unregister(this);
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        helperAuth.destroy();
        paymentManager.onDestroy();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        helperToolbar.onPostCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        helperToolbar.onSaveInstanceState(outState);
        // Nothing is saved before a screen was shown; onCreate then finds no key and leaves active
        // null.
        if (active != null) {
            outState.putBundle(STATE_CONTENT_REQUEST, active.toBundle());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to both; the image chooser ignores results that do not carry its own
        // request code.
        helperAuth.onActivityResult(requestCode, resultCode, data);
        helperImageChooser.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        downloadNotification.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Back closes the drawer, then goes to the screen's own back handling, then to the previous
     * screen; with none of these the activity handles it.
     */
    @Override
    public boolean onBackPressed() {
        if (helperDrawer.closeDrawer()) {
            return true;
        }

        final FragmentControllerProxy content = getContent();
        if (content != null && content.onBackPressed()) {
            return true;
        }

        // The previous request is posted like any other, so it runs through the same
        // stop-then-show path.
        if (active != null && active.previous != null) {
            bus.post(active.previous);
            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Subscribe
    public void subscribeContentRequest(ContentRequest request) {
        // Any navigation closes the drawer first.
        helperDrawer.closeDrawer();

        // The new screen is shown after the first signal of the current screen's onStopping, or at
        // once when there is none; an error from stopping still shows it, so navigation is not
        // held up.
        final FragmentControllerProxy content = getContent();
        (content == null ? rx.Observable.<Void>just(null) : content.onStopping())
                .first()
                .subscribe(v -> show(request), error -> show(request));
    }

    @Subscribe
    public void subscribeDialogEvent(DialogEvent<?> event) {
        try {
            Dialog.show(activity.getSupportFragmentManager(), event);
        } catch (IllegalAccessException e) {
            // Wrapped so this handler needs no throws clause.
            throw new RuntimeException(e);
        }
    }

    @Subscribe
    public void subscribePurchaseEvent(PurchaseEvent event) {
        // A purchase request becomes a PurchaseDialog whose arguments carry the type's class name
        // and the product ID, shown through the dialog handler directly rather than through the
        // bus.
        final Bundle arguments = new Bundle();
        arguments.putString("type", event.type.getName());
        arguments.putString("product", event.productId);
        subscribeDialogEvent(new DialogEvent<>(PurchaseDialog.class, arguments));
    }

    @Subscribe
    public void subscribeShareEvent(ShareEvent event) {
        final Context context = event.context;
        // The project is saved to a file first; its path becomes a provider URI, and the send
        // intent grants read access so the receiving app can open it. An error from either step is
        // shown with the event's context.
        event.projectManager.getProjectItem(event.project)
                .flatMap(item -> event.projectManager.saveProjectToFile(event.project, item))
                .subscribe(path -> {
                    final Uri uri = PublicFileProvider.getUri(context, new File(path));
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType(context.getContentResolver().getType(uri));
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.menu_share)));
                }, error -> HelperMessage.showManagerError(context, error));
    }

    private void show(ContentRequest request) {
        // A request that finishes waiting after the activity began finishing is dropped.
        if (activity.isFinishing()) {
            return;
        }

        // Set before the fragment swap, because back handling and onSaveInstanceState read it.
        active = request;

        final FragmentControllerProxy proxy = FragmentControllerProxy.factory(request.content.fragmentClass, request.content.arguments, null);
        // The toolbar is set up once the new content has started, titled with the project_title
        // argument or, without one, the title argument.
        proxy.onStarted().subscribe(v -> helperToolbar.setup(request, request.content.arguments.getString("project_title", request.content.arguments.getString("title"))).subscribe(new RxSubscriberEmpty<>()));

        // Allows the commit after the state was saved, since show may run later, once the previous
        // screen has stopped.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, proxy)
                .commitAllowingStateLoss();
    }

    private FragmentControllerProxy getContent() {
        final Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // Only a non-empty proxy counts as content; anything else gives null.
        return fragment instanceof FragmentControllerProxy && !((FragmentControllerProxy) fragment).isEmpty() ? (FragmentControllerProxy) fragment : null;
    }
}
