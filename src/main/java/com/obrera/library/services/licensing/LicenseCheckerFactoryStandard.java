/*
 * Maps a licensing type to a new checker instance on each call. The two known types get their own
 * classes, and every other value falls through to an inline checker.
 */
package com.obrera.library.services.licensing;

import android.app.Activity;

import com.google.android.vending.licensing.SignatureValidator;
import com.obrera.library.R;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.services.exceptions.ErrorMessageException;

import javax.inject.Inject;

public class LicenseCheckerFactoryStandard implements LicenseCheckerFactory {

    @Inject
    public LicenseCheckerFactoryStandard() {
    }

    /**
     * A type without a checker gets one that refuses every check, so nothing passes unchecked.
     */
    @SuppressWarnings("unchecked")
    @Override
    public LicenseChecker<Object> create(final int licensingType) {
        // A wildcard lets each branch hold a checker of any handle type; the unchecked cast at the
        // end presents all of them as LicenseChecker<Object>.
        final LicenseChecker<?> checker;
        if (licensingType == ApplicationConfiguration.LICENSING_GOOGLE) {
            checker = new LicenseCheckerGoogle();
        } else if (licensingType == ApplicationConfiguration.LICENSING_NONE) {
            checker = new LicenseCheckerNone();
        } else {
            checker = new LicenseChecker<Object>() {
                @Override
                public Object validate(Activity activity, String deviceId, ApplicationConfiguration configuration, SignatureValidator signatureValidator, LicenseCheckerCallback callback) {
                    // The denial is delivered at once, inside validate, with the unknown type
                    // number as the message argument.
                    callback.denied(new ErrorMessageException(R.string.error_license_check_failed, String.valueOf(licensingType)));
                    // No handle exists for this checker; destroy below ignores its argument, so
                    // passing this null back to it has no effect.
                    return null;
                }

                @Override
                public void destroy(Object licenseChecker) {
                }
            };
        }
        // Unchecked: callers may pass any Object to destroy, so each checker relies on getting
        // back the value its own validate returned.
        return (LicenseChecker<Object>) checker;
    }
}
