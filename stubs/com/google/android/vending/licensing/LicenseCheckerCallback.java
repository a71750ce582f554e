// Stand-in for Google's licensing library (not served; the variant whose LicenseChecker takes a
// SignatureValidator): only the members this app calls. Its licence server always refuses.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
