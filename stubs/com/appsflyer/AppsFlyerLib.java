// Stand-in for the AppsFlyer SDK (an analytics service, not served): only the members this app calls.
// Nothing is sent anywhere; the stand-in only remembers whether tracking is stopped and the names of
// the events tracked meanwhile (getTrackedEvents).
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private boolean trackingStopped = false;
    private final List<String> trackedEvents = new ArrayList<>();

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

    public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (!trackingStopped) {
            trackedEvents.add(eventName);
        }
    }

    /**
     * Not in the SDK: the events tracked so far, oldest first.
     */
    public synchronized List<String> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }

    public String getAppsFlyerUID(Context context) {
        // Always null here; the SDK returns the AppsFlyer ID it keeps for the device.
        return null;
    }

    public synchronized boolean isTrackingStopped() {
        return trackingStopped;
    }

    public synchronized void stopTracking(boolean isTrackingStopped, Context context) {
        trackingStopped = isTrackingStopped;
    }
}
