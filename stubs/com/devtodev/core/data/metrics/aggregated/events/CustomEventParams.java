// Stand-in for the DevToDev SDK (an analytics service, not served): only the members this app calls.
package com.devtodev.core.data.metrics.aggregated.events;

import java.util.HashMap;
import java.util.Map;

public class CustomEventParams {

    private final Map<String, Object> params = new HashMap<>();

    public void putInteger(String key, int value) {
        params.put(key, value);
    }

    public void putLong(String key, long value) {
        params.put(key, value);
    }

    public void putFloat(String key, float value) {
        params.put(key, value);
    }

    public void putDouble(String key, double value) {
        params.put(key, value);
    }

    public void putString(String key, String value) {
        params.put(key, value);
    }
}
