/*
 * Signs in with Facebook and hands the account id and access token to the shared auth helper. The
 * constructor registers a callback on the shared LoginManager, and results of the read-permission
 * request reach it through onActivityResult and the callback manager. A login event goes straight
 * on when the current token already holds the email permission, and asks for that permission first
 * otherwise. Both routes end in loginSuccess, which fetches the profile id off the main thread.
 * Cancellations, a missing permission and failed profile lookups become login errors; other SDK
 * errors become network errors.
 */
package com.obrera.library.activity.helper.auth;

import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.obrera.library.R;
import com.obrera.library.services.ReflectionSupport;
import com.obrera.library.services.rx.RxSchedulers;
import com.squareup.otto.Subscribe;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

public class HelperAuthFacebook implements HelperAuth.HelperAuthService
{
    private final HelperAuth helper;
    private final CallbackManager callbackManager;
    /**
     * Set while a read-permission request is pending, so onActivityResult can tell whether a
     * failure belongs to a request this helper started.
     */
    private boolean requestInProgress = false;

    HelperAuthFacebook(final HelperAuth helper)
    {
        this.helper = helper;

        this.callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance()
                .setLoginBehavior(getLoginBehavior(helper.getActivity()))
                .registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        requestInProgress = false;

                        // A successful login can still leave out the email permission, so it is
                        // checked again here.
                        if (hasReadPermission()) {
                            loginSuccess();
                        } else {
                            HelperAuthFacebook.this.helper.loginError(HelperAuthFacebook.this);
                        }
                    }

                    @Override
                    public void onCancel() {
                        requestInProgress = false;

                        HelperAuthFacebook.this.helper.loginError(HelperAuthFacebook.this);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        requestInProgress = false;

                        // A cancellation raised as an exception counts as a login failure; any
                        // other SDK error is reported as a network error.
                        if(exception instanceof FacebookOperationCanceledException) {
                            HelperAuthFacebook.this.helper.loginError(HelperAuthFacebook.this);
                        }
                        else {
                            HelperAuthFacebook.this.helper.loginNetworkError(HelperAuthFacebook.this);
                        }
                    }
                });
    }

    /**
     * Starts from native login with fallback. When the protocol scheme string is empty, it tries
     * to clear the allowsCustomTabAuth field on that enum constant by reflection; if that throws,
     * web-view-only login is used instead.
     */
    private LoginBehavior getLoginBehavior(Context context) {
        final LoginBehavior behavior = LoginBehavior.NATIVE_WITH_FALLBACK;

        if (context.getString(R.string.facebook_app_login_protocol_scheme).isEmpty()) {
            try {
                ReflectionSupport.INSTANCE.setFieldValue(behavior, LoginBehavior.class, "allowsCustomTabAuth", false);
            } catch (final Throwable ignored) {
                return LoginBehavior.WEB_VIEW_ONLY;
            }
        }

        return behavior;
    }

    private boolean hasReadPermission()
    {
        final AccessToken token = AccessToken.getCurrentAccessToken();

        // With no current token the permission counts as missing.
        return token != null && token.getPermissions().contains("email");
    }

    private void requestReadPermission()
    {
        this.requestInProgress = true;

        LoginManager.getInstance().logInWithReadPermissions(this.helper.getActivity(), Collections.singletonList("email"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A NullPointerException from the callback manager becomes a login error only while a
        // request is pending; otherwise it is dropped.
        try
        {
            this.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        catch(NullPointerException exception)
        {
            if(requestInProgress)
            {
                requestInProgress = false;

                this.helper.loginError(this);
            }
        }
    }

    @Override
    public AuthExternalEvent.Service getService() {
        return AuthExternalEvent.Service.Facebook;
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
    public void subscribeLoginEvent(AuthExternalEvent event) {
        if (this.helper.cannotProcessEvent(event, this)) {
            return;
        }

        // 1: login, 2: logout
        if (event.type == 1) {
            // An existing token with the email permission skips the login dialog.
            if (hasReadPermission()) {
                loginSuccess();
            } else {
                requestReadPermission();
            }
        } else if (event.type == 2) {
            LoginManager.getInstance().logOut();
        }
    }

    /**
     * Runs on the thread pool because the Graph request blocks. Success needs a token, no Graph
     * error and an id in the response, and the name is passed as null. Every other outcome, a JSON
     * error included, ends in loginError.
     */
    private void loginSuccess()
    {
        Observable.create((Observable.OnSubscribe<Void>) subscriber -> {
            final AccessToken token = AccessToken.getCurrentAccessToken();

            boolean response = false;

            if (token != null) {
                final GraphResponse data = GraphRequest.newMeRequest(token, null).executeAndWait();

                try {
                    if (data.getError() == null) {
                        final JSONObject json = data.getJSONObject();

                        if (json != null && json.has("id")) {
                            HelperAuthFacebook.this.helper.loginSuccess(HelperAuthFacebook.this, json.getString("id"), token.getToken(), null);

                            response = true;
                        }
                    }
                } catch (JSONException exception) {
                }
            }

            if (!response) {
                this.helper.loginError(this);
            }

            subscriber.onCompleted();
        })
        .subscribeOn(RxSchedulers.threadPool())
        .subscribe();
    }

    @Override
    public void clear() {
        // Ends the session on the LoginManager singleton shared across the app.
        LoginManager.getInstance().logOut();
    }
}
