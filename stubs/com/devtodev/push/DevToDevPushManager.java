// Stand-in for the DevToDev SDK (an analytics service, not served): only the members this app calls.
package com.devtodev.push;

import android.content.Intent;

public class DevToDevPushManager {

    public static void init(Intent intent) {
    }

    public static void setIntent(Intent intent) {
    }
}
