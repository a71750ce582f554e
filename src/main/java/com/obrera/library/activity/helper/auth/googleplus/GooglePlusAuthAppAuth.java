package com.obrera.library.activity.helper.auth.googleplus;

import android.app.Activity;
import android.content.Intent;

import rx.Observable;

/**
 * Google sign-in through the browser: the authorization response comes back to
 * GooglePlusAppAuthResponse, which hands it to onResponse.
 */
public class GooglePlusAuthAppAuth implements GooglePlusAuth {

    public GooglePlusAuthAppAuth() {
    }

    @Override
    public Observable<GooglePlusAuthResult> signIn(Activity activity) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onResume() {
    }

    public static void onResponse(Activity activity, Intent intent) {
        throw new UnsupportedOperationException("not written yet");
    }
}
