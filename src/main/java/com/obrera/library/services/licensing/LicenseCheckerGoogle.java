package com.obrera.library.services.licensing;

import android.app.Activity;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.android.vending.licensing.SignatureValidator;
import com.obrera.library.R;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.services.exceptions.ErrorMessageException;

public class LicenseCheckerGoogle implements LicenseChecker<com.google.android.vending.licensing.LicenseChecker> {
    @Override
    public com.google.android.vending.licensing.LicenseChecker validate(final Activity activity, String deviceId, ApplicationConfiguration configuration, SignatureValidator signatureValidator, final LicenseCheckerCallback callback) {

        com.google.android.vending.licensing.LicenseChecker licenseChecker = new com.google.android.vending.licensing.LicenseChecker(
            activity,
            new ServerManagedPolicy(
                activity,
                new AESObfuscator(
                    "OBFUSCATOR_SALT_PLACEHOLDER".getBytes(),
                    activity.getPackageName(),
                    deviceId
                )
            ),
            configuration.getPublicKey(), signatureValidator
        );

        licenseChecker.checkAccess(new com.google.android.vending.licensing.LicenseCheckerCallback() {
            @Override public void allow(int reason) {
                // Authorization ignores the reason code.
                callback.authorized();
            }

            @Override public void dontAllow(int reason) {
                // 291: retry requested by the policy
                if(reason == 291) {
                    callback.failedRetry();
                } else {
                    // Any other denial becomes a license-denied error naming the app.
                    callback.denied(new ErrorMessageException(R.string.error_license_was_denied, activity.getString(R.string.app_name)));
                }
            }

            @Override public void applicationError(int errorCode) {
                // Library application errors become a check-failed error carrying the numeric code
                // as text.
                callback.denied(new ErrorMessageException(R.string.error_license_check_failed, String.valueOf(errorCode)));
            }
        });

        return licenseChecker;
    }

    @Override
    public void destroy(com.google.android.vending.licensing.LicenseChecker licenseChecker) {
        licenseChecker.onDestroy();
    }
}
