package com.obrera.library.services.licensing;

import android.app.Activity;

import com.google.android.vending.licensing.SignatureValidator;
import com.obrera.library.application.ApplicationConfiguration;

/**
 * Starts a licence check whose outcome arrives through the callback; the returned handle must be
 * passed to destroy when the check is no longer needed.
 */
public interface LicenseChecker<T> {
    /**
     * The returned object is the handle for destroy; the fallback checker denies inside this call
     * and returns null.
     */
    T validate(Activity activity, String deviceId, ApplicationConfiguration configuration, SignatureValidator signatureValidator, LicenseCheckerCallback callback);

    /**
     * Receives exactly what validate returned, null included.
     */
    void destroy(T licenseChecker);
}
