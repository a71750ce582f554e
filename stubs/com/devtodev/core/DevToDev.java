// Stand-in for the DevToDev SDK (an analytics service, not served): only the members this app calls.
// Nothing is sent anywhere.
package com.devtodev.core;

import android.content.Context;

import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;

public class DevToDev {

    public static void init(Context context, String appKey, String secretKey) {
    }

    public static void setTrackingAvailability(boolean available) {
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

    public static void customEvent(String eventName, CustomEventParams params) {
    }
}
