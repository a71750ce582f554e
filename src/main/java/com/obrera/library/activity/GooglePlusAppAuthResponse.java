/*
 * Activity that, once created, hands itself and the intent that launched it to
 * GooglePlusAuthAppAuth.onResponse, which handles the returned response.
 */
package com.obrera.library.activity;

import android.app.Activity;
import android.os.Bundle;

import com.obrera.library.activity.helper.auth.googleplus.GooglePlusAuthAppAuth;

public class GooglePlusAppAuthResponse extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GooglePlusAuthAppAuth.onResponse(this, getIntent());
    }
}
