// Stand-in for Google's licensing library (not served; the variant whose LicenseChecker takes a
// SignatureValidator): only the members this app calls. Its licence server always refuses.
package com.google.android.vending.licensing;

/**
 * Checks the licence server's signed response.
 */
public interface SignatureValidator {
    boolean verify(String signedData, String signature) throws Throwable;
}
