// Stand-in for the DevToDev SDK (an analytics service, not served): only the members this app calls.
package com.devtodev.core.logic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {

    /**
     * Ignores every broadcast, unlike the SDK's receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
