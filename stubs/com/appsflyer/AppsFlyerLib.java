// Stand-in for the AppsFlyer SDK (an analytics service, not served): only the members this app calls.
// Nothing is sent anywhere; the stand-in only remembers whether tracking is stopped.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private boolean trackingStopped = false;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        return this;
    }

    public void startTracking(Application application) {
    }

    public void trackAppLaunch(Context context, String key) {
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
    }

    public String getAppsFlyerUID(Context context) {
        return null;
    }

    public boolean isTrackingStopped() {
        return trackingStopped;
    }

    public void stopTracking(boolean isTrackingStopped, Context context) {
        trackingStopped = isTrackingStopped;
    }
}
