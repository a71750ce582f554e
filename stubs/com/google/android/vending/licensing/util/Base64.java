// Stand-in for Google's licensing library (not served; the variant whose LicenseChecker takes a
// SignatureValidator): only the members this app calls. Its licence server always refuses.
package com.google.android.vending.licensing.util;

import java.nio.charset.StandardCharsets;

/**
 * Decodes standard Base64; characters outside the alphabet, such as line breaks, are skipped.
 */
public class Base64 {

    private Base64() {
    }

    public static byte[] decode(String value) throws Base64DecoderException {
        return decode(value.getBytes(StandardCharsets.US_ASCII));
    }

    public static byte[] decode(byte[] value) throws Base64DecoderException {
        try {
            // Skips any stray character, where the library's decoder throws for all but
            // whitespace.
            return java.util.Base64.getMimeDecoder().decode(value);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
