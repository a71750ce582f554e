/*
 * Runs a licence check as soon as the host activity is created, and again on each retry tap.
 * check() releases any earlier checker, clears the message, hides the retry button and shows the
 * preloader, then hands a new checker to start(), which keeps a way to destroy that checker in
 * destroyChecker. The checker's three callbacks are moved to the UI thread: authorized sets the
 * paid-by-licence flag and requests the projects screen, while a retry request or a denial goes
 * through showFailure. onDestroy releases whatever checker is still held.
 */
package com.obrera.library.activity.fragment.user;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.api.ObreRa;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.services.licensing.LicenseChecker;
import com.obrera.library.services.licensing.LicenseCheckerCallback;
import com.obrera.library.services.licensing.LicenseCheckerFactory;
import com.obrera.library.services.licensing.LicenseSignatureValidator;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.preloader.PreloaderContainer;

import javax.inject.Inject;

/**
 * Checks the app's licence before the projects are shown. Only an authorized check marks the user
 * as paid by licence and opens the projects; a refused or failed check shows why, with a retry
 * button.
 */
public class LicenseCheck extends FragmentController implements HasUiState {

    @Inject protected LicenseCheckerFactory licenseCheckerFactory;
    @Inject protected UserManager userManager;
    @Inject protected ApplicationConfiguration configuration;
    @Inject protected ObreRa api;
    @Inject protected Formatter formatter;

    /**
     * Bound to this fragment's layout in onCreateView; check() and showFailure use it afterwards
     * through get() without a view.
     */
    private final PreloaderContainer preloader = new PreloaderContainer();
    private TextView viewMessage = null;
    private View buttonRetry = null;
    /**
     * Releases the checker of the latest attempt; null before the first check and right after
     * destroy().
     */
    private Runnable destroyChecker = null;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_license_check, container, false);

        preloader.get(view).hide();
        viewMessage = view.findViewById(R.id.message);
        buttonRetry = view.findViewById(R.id.button_retry);
        // Retry reruns the whole check, which includes releasing the checker that failed.
        buttonRetry.setOnClickListener(v -> check());

        return view;
    }

    @Override
    protected void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // check() needs getActivity() for the content resolver and the checker, so it runs once
        // the activity exists.
        check();
    }

    private void check() {
        final Activity activity = getActivity();
        // The same device ID goes both to the checker and to the signature validator.
        final String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Done before a new checker is made, so a retry does not leave the earlier attempt's
        // checker undestroyed.
        destroy();
        buttonRetry.setVisibility(View.GONE);
        viewMessage.setText(null);
        preloader.get().show(R.string.checking_license, false);

        start(licenseCheckerFactory.create(configuration.licensingType()), activity, deviceId);
    }

    /**
     * Generic so the instance returned by validate keeps its type T and can be handed back to the
     * same checker's destroy without a cast.
     */
    private <T> void start(LicenseChecker<T> checker, Activity activity, String deviceId) {
        final T instance = checker.validate(activity, deviceId, configuration, new LicenseSignatureValidator(activity, deviceId, api, formatter), new LicenseCheckerCallback() {
            @Override
            public void authorized() {
                // Each callback moves to the UI thread because it touches views or posts
                // navigation.
                activity.runOnUiThread(() -> {
                    // Set before the projects are requested; on the main screen a set flag makes
                    // onResume pick the projects instead of this screen, whatever the licensing
                    // type.
                    userManager.setPaidByLicense(true);
                    new ContentRequestBuilder(Projects.class, null).request();
                });
            }

            @Override
            public void failedRetry() {
                // A retry request shows the retry message together with the retry button.
                activity.runOnUiThread(() -> showFailure(activity.getString(R.string.license_check_retry)));
            }

            @Override
            public void denied(ErrorMessageException exception) {
                // A denial shows the text that ErrorMessageException.get builds from the
                // exception.
                activity.runOnUiThread(() -> showFailure(ErrorMessageException.get(activity, exception)));
            }
        });
        // Captures the checker and its instance together, so destroy() later needs neither the
        // type T nor the checker.
        destroyChecker = () -> checker.destroy(instance);
    }

    private void showFailure(String message) {
        // Hides the progress view before the failure text and the retry button appear.
        preloader.get().hide();
        viewMessage.setText(message);
        buttonRetry.setVisibility(View.VISIBLE);
    }

    private void destroy() {
        if (destroyChecker != null) {
            destroyChecker.run();
            destroyChecker = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the checker before the fragment itself is torn down.
        destroy();
        super.onDestroy();
    }

    @Override
    public UiState getUiState(Context context) {
        return new UiState(context, 2);
    }
}
