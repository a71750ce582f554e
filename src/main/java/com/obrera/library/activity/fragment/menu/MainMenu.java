/*
 * Builds the drawer's contents from the current login state: a profile header, then entries that
 * open screens, show the about dialog, or sign in or out. update rebuilds all of this. It runs
 * when the activity is created, on each user login event while the fragment is resumed (the bus is
 * registered only between onResume and onPause), and after a sign-out completes. Screens are
 * opened through content requests that carry the entry's text as their title.
 */
package com.obrera.library.activity.fragment.menu;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.fragment.Settings;
import com.obrera.library.activity.fragment.dialog.about.About;
import com.obrera.library.activity.fragment.gallery.GalleryProjects;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.activity.fragment.snapshots.SnapshotList;
import com.obrera.library.activity.fragment.user.Authentication;
import com.obrera.library.activity.fragment.user.Login;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.statistics.events.StatisticsEvent;
import com.obrera.library.model.manager.statistics.events.StatisticsEventAuthentication;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.widget.ProfileView;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

/**
 * The main menu in the drawer: the user's profile on top, then the screens of the app and sign-in
 * or sign-out.
 */
public class MainMenu extends FragmentController {

    @Inject protected Bus bus;
    @Inject protected UserManager userManager;
    @Inject protected ApplicationConfiguration configuration;

    /**
     * Both views are set in onCreateView and filled by update.
     */
    private ProfileView viewProfile = null;
    private ViewGroup viewItems = null;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_main_menu, container, false);
        viewProfile = view.findViewById(R.id.profile);
        viewItems = view.findViewById(R.id.menu_items);
        return view;
    }

    @Override
    protected void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        update();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Subscribe
    public void subscribeUserLogin(UserManager.UserLoginEvent event) {
        update();
    }

    /**
     * Rebuilds the header and the entries from scratch on each call, so it can run any number of
     * times.
     */
    private void update() {
        final User user = userManager.getLoggedIn();

        // The placeholder goes in first, so a previous user's picture does not stay while the icon
        // loads or after signing out.
        viewProfile.setImageProfile(R.drawable.placeholder_profile_big_rectangle);
        if (user == null) {
            viewProfile.setNameAndEmail(null, getString(R.string.anonymous_user), null);
            // For an anonymous user a tap on the header starts sign-in; for a signed-in user it
            // opens settings.
            viewProfile.setOnClickListener(v -> signIn());
        } else {
            viewProfile.setNameAndEmail(String.valueOf(user.id), user.name, user.email);
            viewProfile.setOnClickListener(v -> request(Settings.class, R.string.settings));
            // The icon is requested at the profile icon dimension in pixels through a target
            // registered with the fragment's bitmap target manager; a null bitmap leaves the
            // placeholder in place.
            userManager.getIcon(user, (int) getResources().getDimension(R.dimen.profile_icon_image_size),
                    getBitmapTargetManager().register(new BitmapTarget() {
                        @Override
                        protected void onLoadSuccess(Bitmap bitmap) {
                            if (bitmap != null) {
                                viewProfile.setImageProfile(bitmap);
                            }
                        }
                    }));
        }

        // Without clearing, each update would append a second copy of every entry.
        viewItems.removeAllViews();
        addItem(R.string.projects, v -> request(Projects.class, R.string.projects));
        addItem(R.string.snapshots, v -> request(SnapshotList.class, R.string.snapshots));
        // The gallery entry appears only when the configuration enables the gallery.
        if (configuration.enableGallery()) {
            addItem(R.string.gallery, v -> request(GalleryProjects.class, R.string.gallery));
        }
        addItem(R.string.settings, v -> request(Settings.class, R.string.settings));
        addItem(R.string.about, v -> bus.post(new DialogEvent<>(About.class)));
        // The last entry follows the login state read at the top of this method.
        if (user == null) {
            addItem(R.string.sign_in, v -> signIn());
        } else {
            addItem(R.string.sign_out, v -> signOut());
        }
    }

    private void addItem(int title, View.OnClickListener listener) {
        // Inflated against viewItems for its layout parameters but not attached (false), then
        // added explicitly below.
        final TextView view = (TextView) LayoutInflater.from(viewItems.getContext()).inflate(R.layout.view_main_menu_item, viewItems, false);
        view.setText(title);
        view.setOnClickListener(listener);
        viewItems.addView(view);
    }

    /**
     * The drawer's entry text goes with the request as the screen's title.
     */
    private void request(Class<? extends FragmentController> fragmentClass, int title) {
        final Bundle arguments = new Bundle();
        arguments.putString("title", getString(title));
        new ContentRequestBuilder(fragmentClass, arguments).request();
    }

    private void signIn() {
        // The attempt is recorded in statistics before the login screen is requested, with sign_in
        // as both form and source; the same source name is passed to Login under ARGUMENT_SOURCE.
        StatisticsEventAuthentication.INSTANCE.authentication(StatisticsEventAuthentication.Form.sign_in, StatisticsEventAuthentication.Source.sign_in);
        final Bundle arguments = new Bundle();
        arguments.putString(Authentication.ARGUMENT_SOURCE, StatisticsEventAuthentication.Source.sign_in.name());
        arguments.putString("title", getString(R.string.sign_in));
        new ContentRequestBuilder(Login.class, arguments).request();
    }

    private void signOut() {
        // Emitted values are ignored; only failure and completion matter.
        userManager.logout().subscribe(v -> {
        }, error -> {
            // A failed sign-out is recorded as an error of kind other and reported, and the menu
            // stays as it was.
            StatisticsEventAuthentication.INSTANCE.authenticationSignOut(StatisticsEvent.Factory.FormState.error, StatisticsEvent.Factory.FormError.other);
            HelperMessage.showManagerError(getActivity(), error);
        }, () -> {
            StatisticsEventAuthentication.INSTANCE.authenticationSignOut(StatisticsEvent.Factory.FormState.success, null);
            // After a successful sign-out the menu is rebuilt for the anonymous state and the
            // projects list is opened.
            update();
            request(Projects.class, R.string.projects);
        });
    }
}
