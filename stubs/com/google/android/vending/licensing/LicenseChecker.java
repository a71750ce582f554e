// Stand-in for Google's licensing library (not served; the variant whose LicenseChecker takes a
// SignatureValidator): only the members this app calls. Its licence server always refuses.
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Asks the licence server on a background thread, as the library does. The server here answers
 * NOT_LICENSED, unsigned (it has no key); the answer goes to the given SignatureValidator, as the
 * library hands it over, and the callback then gets dontAllow(NOT_LICENSED), or dontAllow(RETRY)
 * when the validator throws. It never allows.
 */
public class LicenseChecker {

    /**
     * The library's response code for NOT_LICENSED in the signed data.
     */
    private static final int RESPONSE_NOT_LICENSED = 0x1;

    private final Context context;
    private final SignatureValidator signatureValidator;

    /**
     * The policy goes unused here, while the library has it judge each answer.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey, SignatureValidator signatureValidator) {
        this.context = context;
        this.signatureValidator = signatureValidator;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        final String signedData = RESPONSE_NOT_LICENSED + "|" + (int) (Math.random() * Integer.MAX_VALUE) + "|"
                + context.getPackageName() + "|" + versionCode() + "|" + "|" + System.currentTimeMillis();
        new Thread(() -> {
            int reason = Policy.NOT_LICENSED;
            try {
                signatureValidator.verify(signedData, "");
            } catch (Throwable e) {
                reason = Policy.RETRY;
            }
            callback.dontAllow(reason);
        }, "license-checker").start();
    }

    public synchronized void onDestroy() {
    }

    private int versionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
