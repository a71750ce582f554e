package com.obrera.library.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obrera.library.application.Application;

/**
 * The server's base address: the setting KEY in the default preferences, ObreRa.URI_API when it
 * is not set. The API client and the images fetched from the server follow it.
 */
public final class ServerAddress {

    public static final String KEY = "api_uri";

    private ServerAddress() {
    }

    public static String get(SharedPreferences preferences) {
        String uri = preferences == null ? null : preferences.getString(KEY, null);
        // An empty setting counts as unset. A stored address loses one trailing slash so that
        // paths can be joined with "/".
        return uri == null || uri.isEmpty() ? ObreRa.URI_API : trimSlash(uri);
    }

    /**
     * Reads the setting through the application graph; before the application is set up the
     * default stands.
     */
    public static String get() {
        SharedPreferences preferences;
        try {
            // Any runtime failure here, such as the graph not being ready, leaves the default.
            preferences = Application.get(SharedPreferences.class);
        } catch (RuntimeException e) {
            preferences = null;
        }
        return get(preferences);
    }

    /**
     * Stores the address (for example "http://127.0.0.1:8080/api"); null restores the default.
     */
    public static void set(Context context, String uri) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (uri == null) {
            editor.remove(KEY);
        } else {
            editor.putString(KEY, trimSlash(uri));
        }
        // commit writes before returning, unlike apply.
        editor.commit();
    }

    /**
     * An address under the server for a path such as "files/u/1/a.jpg".
     */
    public static String file(String path) {
        return get() + "/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    private static String trimSlash(String uri) {
        // Removes only one slash, so "a//" becomes "a/".
        return uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
    }
}
