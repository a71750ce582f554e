package com.obrera.library.activity.helper.auth.googleplus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.obrera.library.R;

import org.json.JSONObject;

import java.util.UUID;

import rx.Observable;
import rx.Subscriber;

/**
 * Google sign-in through the browser: the authorization response comes back to
 * GooglePlusAppAuthResponse, which hands it to onResponse.
 */
public class GooglePlusAuthAppAuth implements GooglePlusAuth {

    private static final String AUTHORIZATION_URI = "https://accounts.google.com/o/oauth2/v2/auth";

    /**
     * The sign-in waiting for the browser's response; one at a time.
     */
    private static Subscriber<? super GooglePlusAuthResult> pending = null;

    /**
     * The nonce sent with the pending sign-in; the response's token must carry it back.
     */
    private static String pendingNonce = null;

    public GooglePlusAuthAppAuth() {
    }

    /**
     * Asks Google for an id token (OpenID Connect, email and profile) for the configured web
     * client; without a client id or a browser the sign-in fails at once.
     */
    @Override
    public Observable<GooglePlusAuthResult> signIn(Activity activity) {
        return Observable.create(subscriber -> {
            final String clientId = activity.getString(R.string.google_web_client_id);
            if (clientId.isEmpty()) {
                subscriber.onError(new IllegalStateException("No Google client id"));
                return;
            }

            final String nonce = UUID.randomUUID().toString();
            final Uri uri = Uri.parse(AUTHORIZATION_URI).buildUpon()
                    .appendQueryParameter("client_id", clientId)
                    .appendQueryParameter("response_type", "id_token")
                    .appendQueryParameter("scope", "openid email profile")
                    .appendQueryParameter("redirect_uri", activity.getPackageName() + ":/oauth2redirect")
                    .appendQueryParameter("nonce", nonce)
                    .build();
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                // The pending nonce and subscriber are stored only after the browser started, so a
                // missing browser leaves nothing for onResume to cancel.
                pendingNonce = nonce;
                pending = subscriber;
            } catch (ActivityNotFoundException e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * The response arrives through onResponse rather than as an activity result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Back in the app with no response delivered: the user left the browser, so the sign-in fails.
     */
    @Override
    public void onResume() {
        final Subscriber<? super GooglePlusAuthResult> subscriber = pending;
        pending = null;
        if (subscriber != null) {
            subscriber.onError(new IllegalStateException("Google sign-in cancelled"));
        }
    }

    /**
     * The response carries the id token in its fragment; the account's id and name are read from
     * the token's claims.
     */
    public static void onResponse(Activity activity, Intent intent) {
        // Taking and clearing the pending subscriber first ends each sign-in once: whichever of
        // onResume and onResponse runs first delivers, and the other finds null.
        final Subscriber<? super GooglePlusAuthResult> subscriber = pending;
        pending = null;
        final String nonce = pendingNonce;
        pendingNonce = null;
        // The response activity closes even when no sign-in is pending, so a stray redirect only
        // closes it.
        activity.finish();

        if (subscriber == null) {
            return;
        }

        final Uri data = intent == null ? null : intent.getData();
        final String fragment = data == null ? null : data.getEncodedFragment();
        // The "?" prefix lets Uri read the fragment's pairs as a query, so "id_token=h.p.s" yields
        // "h.p.s".
        final String token = fragment == null ? null : Uri.parse("?" + fragment).getQueryParameter("id_token");

        try {
            if (token == null) {
                throw new IllegalStateException("Google sign-in refused");
            }
            // The token is header.payload.signature, and index 1 is the base64url payload without
            // padding. A token with no dot throws, and the catch below turns that into an error.
            final JSONObject claims = new JSONObject(new String(Base64.decode(token.split("\\.")[1],
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8"));
            // A missing or different nonce fails the sign-in, and so does a response that arrives
            // with no nonce pending.
            if (nonce == null || !nonce.equals(claims.optString("nonce", null))) {
                throw new IllegalStateException("Google sign-in response does not match the request");
            }
            // "sub" is required: without it getString throws and the sign-in fails. The name may
            // be null.
            subscriber.onNext(new GooglePlusAuthResult(claims.getString("sub"), token, claims.optString("name", null)));
            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }
}
