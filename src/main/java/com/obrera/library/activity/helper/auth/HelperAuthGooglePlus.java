/*
 * Signs in through Google Play Services and passes the account id, ID token and display name to
 * the shared auth helper. The constructor builds sign-in options asking for email, profile and an
 * ID token for the configured web client id, then a client that uses them. A login event starts
 * the sign-in activity with request code 2, and onActivityResult picks up that code to read the
 * result. The result checks and the hand-off run on a worker thread, and a logout event resets the
 * default account.
 */
package com.obrera.library.activity.helper.auth;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.obrera.library.R;
import com.obrera.library.services.rx.RxSchedulers;
import com.squareup.otto.Subscribe;

import rx.Observable;

public class HelperAuthGooglePlus implements HelperAuth.HelperAuthService
{
    private final HelperAuth helper;
    private final GoogleApiClient client;

    HelperAuthGooglePlus(final HelperAuth helper)
    {
        this.helper = helper;

        final GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(Scopes.EMAIL), new Scope(Scopes.PROFILE))
                .requestIdToken(helper.getActivity().getString(R.string.google_web_client_id))
                .requestId()
                .requestEmail()
                .requestProfile()
                .build();

        this.client = new GoogleApiClient.Builder(helper.getActivity())
                .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                .build();
    }

    private void loginSuccess(GoogleSignInResult result)
    {
        // Success needs a successful result and an account with both an email and an ID token. A
        // null result, a missing field or an exception from the hand-off ends in loginError
        // instead.
        Observable.create((Observable.OnSubscribe<Boolean>) subscriber -> {
            boolean success = false;

            if (result != null) {
                final GoogleSignInAccount account = result.getSignInAccount();

                if (result.isSuccess() && account != null && account.getEmail() != null &&
                        account.getIdToken() != null) {
                    try {
                        HelperAuthGooglePlus.this.helper.loginSuccess(HelperAuthGooglePlus.this,
                                account.getId(), account.getIdToken(),
                                account.getDisplayName());
                        success = true;
                    } catch (Throwable exception) {
                        success = false;
                    }
                }
            }

            if (success) {
                subscriber.onCompleted();
            } else {
                HelperAuthGooglePlus.this.helper.loginError(HelperAuthGooglePlus.this);
            }
        })
        .subscribeOn(RxSchedulers.threadPool())
        .subscribe();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Matches the request code used to start the sign-in activity; other results belong to
        // other helpers.
        if (requestCode == 2)
        {
            loginSuccess(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
        }
    }

    @Override
    public AuthExternalEvent.Service getService() {
        return AuthExternalEvent.Service.Google;
    }

    @Override
    public void onResume()
    {

    }

    @Override
    public void onDestroy()
    {

    }

    @Subscribe
    public void subscribeLoginEvent(final AuthExternalEvent event)
    {
        if (this.helper.cannotProcessEvent(event, this)) {
            return;
        }

        // 1: login, 2: logout
        if (event.type == 1 && !this.client.isConnecting())
        {
            this.helper.getActivity().startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(this.client), 2);
        }
        else if (event.type == 2 && this.client.isConnected())
        {
            // Logout acts only while the client is connected; otherwise the event is ignored.
            this.client.clearDefaultAccountAndReconnect();
        }
    }

    @Override
    public void clear()
    {
        try {
            // await blocks until sign-out finishes. An IllegalStateException is swallowed so that
            // clear carries on with the next helper.
            Auth.GoogleSignInApi.signOut(this.client).await();
        } catch (IllegalStateException ignored) {

        }
    }
}
