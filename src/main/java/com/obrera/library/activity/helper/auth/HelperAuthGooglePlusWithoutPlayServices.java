/*
 * Offers Google sign-in without Play Services by handing the work to an AppAuth-based flow.
 * Activity results and resume calls pass straight to that flow. A login event subscribes to its
 * sign-in observable, forwards the returned id, token and name to the shared helper, and reports
 * an error as a login failure. Logout events and clear have no effect here.
 */
package com.obrera.library.activity.helper.auth;

import android.content.Intent;

import com.obrera.library.activity.helper.auth.googleplus.GooglePlusAuth;
import com.obrera.library.activity.helper.auth.googleplus.GooglePlusAuthAppAuth;
import com.obrera.library.activity.helper.auth.googleplus.GooglePlusAuthResult;
import com.squareup.otto.Subscribe;

import rx.Subscriber;

public class HelperAuthGooglePlusWithoutPlayServices implements HelperAuth.HelperAuthService
{
    private final HelperAuth helper;
    private final GooglePlusAuth auth;

    HelperAuthGooglePlusWithoutPlayServices(HelperAuth helper)
    {
        this.helper = helper;
        this.auth = new GooglePlusAuthAppAuth();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.auth.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public AuthExternalEvent.Service getService() {
        return AuthExternalEvent.Service.Google;
    }

    @Override
    public void onResume() {
        this.auth.onResume();
    }

    @Override
    public void clear() {

    }

    @Override
    public void onDestroy() {

    }

    @Subscribe
    public void subscribeLoginEvent(final AuthExternalEvent event) {
        if (this.helper.cannotProcessEvent(event, this)) {
            return;
        }

        // 1: login
        if (event.type == 1) {
            // Each login event starts a new sign-in subscription, and each emitted result is
            // forwarded as a separate login.
            this.auth.signIn(this.helper.getActivity()).subscribe(new Subscriber<GooglePlusAuthResult>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(final Throwable e) {
                    helper.loginError(HelperAuthGooglePlusWithoutPlayServices.this);
                }

                @Override
                public void onNext(final GooglePlusAuthResult result) {
                    helper.loginSuccess(HelperAuthGooglePlusWithoutPlayServices.this, result.id, result.token, result.name);
                }
            });
        }
    }
}
