// Stand-in for the DevToDev SDK (an analytics service, not served): only the members this app calls.
// Nothing is sent anywhere; the names of tracked custom events are kept in memory (getCustomEvents).
package com.devtodev.core;

import android.content.Context;

import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;

import java.util.ArrayList;
import java.util.List;

public class DevToDev {

    private static final List<String> customEvents = new ArrayList<>();
    private static boolean trackingAvailable = true;

    public static void init(Context context, String appKey, String secretKey) {
    }

    public static synchronized void setTrackingAvailability(boolean available) {
        trackingAvailable = available;
    }

    public static String getUserId() {
        return null;
    }

    public static String getOdin1() {
        return null;
    }

    public static String getUUID() {
        return null;
    }

    public static void realPayment(String transactionId, float price, String productName, String currencyCode) {
    }

    /**
     * Only the name is recorded; params are dropped and nothing is sent.
     */
    public static synchronized void customEvent(String eventName, CustomEventParams params) {
        if (trackingAvailable) {
            customEvents.add(eventName);
        }
    }

    /**
     * Not in the SDK: the custom events tracked so far, oldest first.
     */
    public static synchronized List<String> getCustomEvents() {
        return new ArrayList<>(customEvents);
    }
}
