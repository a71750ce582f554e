/*
 * Signs in with VKontakte through its SDK and hands the user id and access token to the shared
 * helper. The constructor initialises the SDK with the app id from resources and API version 5.21.
 * Login and logout events map to the SDK's login with the email scope and to its logout, and the
 * login outcome comes back through onActivityResult.
 */
package com.obrera.library.activity.helper.auth;

import android.content.Context;
import android.content.Intent;

import com.obrera.library.R;
import com.squareup.otto.Subscribe;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

public class HelperAuthVkontakte implements HelperAuth.HelperAuthService {

    private final HelperAuth helper;

    HelperAuthVkontakte(final HelperAuth helper) {
        this.helper = helper;

        final Context context = helper.getActivity().getApplicationContext();

        // The app id resource must parse as an integer. If it does not, the exception is dropped
        // and initialisation is skipped, which clear later checks for.
        try {
            VKSdk.customInitialize(context, Integer.valueOf(context.getString(R.string.vkontakte_app_id)), "5.21");
        } catch (final NumberFormatException exception) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is offered to the SDK. The callback forwards the user id and token
        // with no name, or reports a login error.
        VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                helper.loginSuccess(HelperAuthVkontakte.this, res.userId, res.accessToken, null);
            }

            @Override
            public void onError(VKError error) {
                helper.loginError(HelperAuthVkontakte.this);
            }
        });
    }

    @Override
    public AuthExternalEvent.Service getService() {
        return AuthExternalEvent.Service.Vkontakte;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

    }

    @Subscribe
    public void subscribeLoginEvent(final AuthExternalEvent event) {
        if (this.helper.cannotProcessEvent(event, this)) {
            return;
        }

        // 1: login, 2: logout
        if (event.type == 1) {
            VKSdk.login(helper.getActivity(), "email");
        } else if (event.type == 2) {
            VKSdk.logout();
        }
    }

    @Override
    public void clear() {
        // An SDK left uninitialised (no app id) has no session to end, and its logout would throw.
        if (VKSdk.isCustomInitialize()) VKSdk.logout();
    }
}
