package com.obrera.library.activity.helper.auth.googleplus;

import android.app.Activity;
import android.content.Intent;

import rx.Observable;

/**
 * Google sign-in flow that does not need Play Services.
 */
public interface GooglePlusAuth {

    Observable<GooglePlusAuthResult> signIn(Activity activity);

    /**
     * Forwards the host's activity results to flows that return through them.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Called from the host's onResume, so a flow can tell the user came back without an answer.
     */
    void onResume();
}
