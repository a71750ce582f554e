/*
 * Drives the settings screen: inflates its layout, connects the managed-file download panel to
 * ManagedFileManager, and builds the profile, promo-code and data-removal forms. The forms are
 * built in onActivityCreated, and only once per instance because each is guarded by a null check.
 * Profile and promo forms appear only for a logged-in user. When the arguments hold
 * "downloadNotification", the scroll view jumps to the download panel once layout has run. Bitmap
 * targets used by the forms are released along with the view.
 */
package com.obrera.library.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obrera.library.R;
import com.obrera.library.activity.form.FormDataRemoval;
import com.obrera.library.activity.form.FormPromoCodes;
import com.obrera.library.activity.form.FormSettings;
import com.obrera.library.activity.helper.HelperImageChooser;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.application.Application;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.managedfiles.DownloadManager;
import com.obrera.library.model.manager.managedfiles.ManagedFileManager;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.ManagedFilesSettings;
import com.obrera.library.widget.openlink.OpenLink;
import com.obrera.library.widget.preloader.PreloaderContainer;

import javax.inject.Inject;

public class Settings extends FragmentController implements HasUiState {

    /**
     * Filled by the generated inject adapter or by Application.inject.
     */
    @Inject protected UserManager userManager;
    @Inject protected MenuManager menuManager;
    @Inject protected HelperImageChooser helperImageChooser;
    @Inject protected OpenLink openLink;
    @Inject protected ManagedFileManager managedFileManager;
    @Inject protected DownloadManager downloadManager;

    /**
     * Null until the first onActivityCreated; kept afterwards so later calls do not rebuild them.
     */
    private FormPromoCodes formPromoCodes = null;
    private FormSettings formSettings = null;
    private FormDataRemoval formDataRemoval = null;
    protected final PreloaderContainer preloader = new PreloaderContainer();
    private final BitmapTargetManager bitmapTargetManager = new BitmapTargetManager();

    //*****************************************************************************************
    // Initialization
    //*****************************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // container must be non-null here because its context is used for the UI state; the
        // preloader takes the toolbar background colour.
        preloader.get(view.findViewById(R.id.preloader)).setBackgroundColor(getUiState(container.getContext()).colorToolbarBackground);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // helperImageChooser serves as the marker that injection has run; if it is null, all
        // injected fields are filled now.
        if (helperImageChooser == null)
            Application.inject(this);

        final View view = getView();
        // Without a view there is nothing to wire, so all setup below is skipped.
        if (view == null)
            return;

        final User user = userManager.getLoggedIn();
        final ManagedFilesSettings filesSettings = (ManagedFilesSettings) view.findViewById(R.id.managed_files_settings);

        managedFileManager.validate();
        // Each new file-manager state updates the panel while this controller's lifecycle is
        // active.
        managedFileManager.getStateLive().observe(this, filesSettings::update);
        // First listener starts downloading at priority 2; second stops it and resets the priority
        // to 0.
        filesSettings.setDownloadListeners(view1 -> {
            managedFileManager.setDownloadPriority(2);
            managedFileManager.startDownload(false);
        }, view1 -> {
            managedFileManager.setDownloadPriority(0);
            managedFileManager.stopDownload();
        });

        preloader.get().hide();

        // Without a logged-in user the profile and promo forms are not built and their separators
        // are hidden.
        if (user != null) {
            if (formSettings == null)
                formSettings = new FormSettings(view, preloader, this, helperImageChooser, bitmapTargetManager, userManager, user);
            if (formPromoCodes == null)
                formPromoCodes = new FormPromoCodes(view, preloader, userManager);
        } else {
            view.findViewById(R.id.separator_promo).setVisibility(View.GONE);
            view.findViewById(R.id.separator_profile).setVisibility(View.GONE);
        }

        if (formDataRemoval == null) {
            // Order matters: views[0] is the form title and is also passed to FormDataRemoval as a
            // TextView.
            View[] views  = new View[] {
                    view.findViewById(R.id.request_personal_data_removal_form_title),
                    view.findViewById(R.id.request_personal_data_removal),
                    view.findViewById(R.id.input_personal_data_removal_label),
                    view.findViewById(R.id.input_personal_data_removal),
                    view.findViewById(R.id.button_personal_data_container)
            };

            // user may be null here; the form is built either way. Its callback restarts the
            // activity by finishing it and relaunching its own intent, and skips this if the
            // controller is detached.
            formDataRemoval = new FormDataRemoval(getActivity(), view, preloader, userManager, user, openLink,
                    (Button) view.findViewById(R.id.button_personal_data_remove),
                    (Button) view.findViewById(R.id.button_personal_data_download),
                    (TextView) views[0],
                    () -> {
                final Activity activity = getActivity();
                if (activity != null) {
                    final Intent intent = activity.getIntent();
                    activity.finish();
                    if (intent != null)
                        activity.startActivity(intent);
                }
            });

            // Hide removal controls
            setVisibility(views, View.GONE);

            // Show removal controls on click
            view.findViewById(R.id.button_personal_data).setOnClickListener(v -> {
                v.setVisibility(View.GONE);
                setVisibility(views, View.VISIBLE);
            });
        }

        final Bundle arguments = getArguments();
        // Posted so it runs after layout, when filesSettings.getTop holds its real offset.
        if (arguments != null && arguments.containsKey("downloadNotification"))
            view.post(() -> view.findViewById(R.id.scroll_view).scrollTo(0, filesSettings.getTop()));
    }

    private void setVisibility(View[] views, int visibility) {
        for (View view : views)
            view.setVisibility(visibility);
    }

    @Override
    public boolean onBackPressed() {
        // The removal form gets the first chance at back, then the default handling.
        return formDataRemoval != null && formDataRemoval.onBackPressed() || super.onBackPressed();
    }

    @Override
    public UiState getUiState(Context context) {
        // A new UiState is built on every call, including the one from onCreateView.
        return new UiState(context, 2, R.color.ui_settings_toolbar_background, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released after the view is torn down, so bitmap loads no longer target its views.
        bitmapTargetManager.destroy();
    }
}
