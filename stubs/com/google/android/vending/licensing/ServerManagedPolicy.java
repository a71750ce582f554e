// Stand-in for Google's licensing library (not served; the variant whose LicenseChecker takes a
// SignatureValidator): only the members this app calls. Its licence server always refuses.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
