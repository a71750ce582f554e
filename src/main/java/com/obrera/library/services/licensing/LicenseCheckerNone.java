/*
 * Licensing variant that performs no check: validate reports authorized at once and returns no
 * checker, and destroy does nothing.
 */
package com.obrera.library.services.licensing;

import android.app.Activity;

import com.google.android.vending.licensing.SignatureValidator;
import com.obrera.library.application.ApplicationConfiguration;

public class LicenseCheckerNone implements LicenseChecker<Object> {
    @Override
    public com.google.android.vending.licensing.LicenseChecker validate(Activity activity, String deviceId, ApplicationConfiguration configuration, SignatureValidator signatureValidator, LicenseCheckerCallback callback) {
        // The callback fires before validate returns, so callers must be ready to handle it during
        // the call.
        callback.authorized();
        return null;
    }

    @Override
    public void destroy(Object licenseChecker) {
    }
}
