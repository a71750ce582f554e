// Stand-in for Google's licensing library (not served; the variant whose LicenseChecker takes a
// SignatureValidator): only the members this app calls. Its licence server always refuses.
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Asks the licence server on a background thread, as the library does; the server here refuses
 * every check, so the callback always gets dontAllow(NOT_LICENSED).
 */
public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey, SignatureValidator signatureValidator) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        new Thread(() -> callback.dontAllow(Policy.NOT_LICENSED), "license-checker").start();
    }

    public synchronized void onDestroy() {
    }
}
