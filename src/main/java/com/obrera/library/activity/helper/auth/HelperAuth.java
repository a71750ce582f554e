/*
 * Coordinates external sign-in providers for one activity and reports their outcomes as events on
 * an Otto bus. The constructor picks the helpers: Facebook only when configured, a Google helper
 * chosen by Play Services availability, and VKontakte. Each helper calls back into loginSuccess,
 * loginError or loginNetworkError. resume registers the helpers on the bus so they receive login
 * and logout events, and pause unregisters them. Activity results, destroy and clear are forwarded
 * to every helper, and cannotProcessEvent is the filter each helper runs before acting on an
 * event.
 */
package com.obrera.library.activity.helper.auth;

import android.app.Activity;
import android.content.Intent;

import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.UserManager;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class HelperAuth
{
    private final Activity activity;
    private final Bus bus;
    private final UserManager userManager;
    private final HelperAuthService[] helpers;

    /**
     * Tracks bus registration so that repeated resume or pause calls register or unregister each
     * helper only once.
     */
    private boolean resumed = false;

    public HelperAuth(final Activity activity, final Bus bus, final UserManager userManager, final ApplicationConfiguration config)
    {
        this.bus = bus;
        this.activity = activity;
        this.userManager = userManager;

        final List<HelperAuthService> helpers = new ArrayList<>();

        if (config.enableFacebook())
        {
            helpers.add(new HelperAuthFacebook(this));
        }

        helpers.add(createAuthGooglePlus(activity));
        helpers.add(new HelperAuthVkontakte(this));

        this.helpers = helpers.toArray(new HelperAuthService[0]);
    }

    /**
     * Uses the Play Services sign-in when it is available and the helper that works without it
     * otherwise; both report as the Google service.
     */
    private HelperAuthService createAuthGooglePlus(final Activity activity) {
        return com.obrera.library.services.utility.System.isGooglePlayServicesAvailable(activity) ?
                new HelperAuthGooglePlus(this) :
                new HelperAuthGooglePlusWithoutPlayServices(this);
    }

    Activity getActivity()
    {
        return this.activity;
    }

    /**
     * The post runs in an observable subscribed on the main thread, so the bus gets it on the main
     * thread whichever thread the helper calls from; loginError does the same.
     */
    void loginNetworkError(final HelperAuthService service)
    {
        Observable.create((Observable.OnSubscribe<Void>) subscriber -> {
            // 5: network error
            bus.post(new AuthExternalEvent(5, service.getService()));

            subscriber.onCompleted();
        })
        .subscribeOn(AndroidSchedulers.mainThread())
        .subscribe();
    }

    void loginError(final HelperAuthService service)
    {
        Observable.create((Observable.OnSubscribe<Void>) subscriber -> {
            // 4: login failed
            bus.post(new AuthExternalEvent(4, service.getService()));

            subscriber.onCompleted();
        })
        .subscribeOn(AndroidSchedulers.mainThread())
        .subscribe();
    }

    /**
     * Exchanges the provider id and token with the user manager. The success event is posted on
     * the main thread, and a failed exchange is reported as a login failure.
     */
    void loginSuccess(final HelperAuthService service, final String id, final String token, final String name)
    {
        userManager.login(service.getService().getService(), id, token, name)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        // 3: login succeeded
                        user -> bus.post(new AuthExternalEvent(3, service.getService())),
                        error -> loginError(service)
                );
    }

    public void pause()
    {
        if (this.resumed) {
            this.resumed = false;

            for (HelperAuthService service : this.helpers) {
                bus.unregister(service);
            }
        }
    }

    public void resume()
    {
        if (!this.resumed) {
            this.resumed = true;

            for (HelperAuthService service : this.helpers) {
                bus.register(service);
                service.onResume();
            }
        }
    }

    public void destroy()
    {
        for (HelperAuthService service : this.helpers)
        {
            service.onDestroy();
        }
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        for (HelperAuthService service : this.helpers)
        {
            service.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns true when a helper should ignore the event. Trace: when offline, a Google login
     * event makes the Google helper post a network error. That type 5 event skips the online test
     * and passes, but none of the helpers acts on type 5, so it does not loop.
     */
    boolean cannotProcessEvent(final AuthExternalEvent event, final HelperAuth.HelperAuthService service)
    {
        if(!service.getService().equals(event.getService()))
        {
            return true;
        }

        // failure events are not handled by the services
        if (event.type == 4)
        {
            return true;
        }
        else if(event.type != 5 && !com.obrera.library.services.utility.System.isOnline(getActivity()))
        {
            loginNetworkError(service);

            return true;
        }

        return false;
    }

    public void clear()
    {
        for (HelperAuthService service : this.helpers) {
            service.clear();
        }
    }

    /**
     * Contract each provider helper implements; getService decides which events reach it through
     * cannotProcessEvent.
     */
    interface HelperAuthService
    {
        void onActivityResult(int requestCode, int resultCode, Intent data);

        void onResume();

        void onDestroy();

        AuthExternalEvent.Service getService();

        void clear();
    }
}
