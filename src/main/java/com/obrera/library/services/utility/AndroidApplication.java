/*
 * Static helpers around the running Android package: resource lookup by name, version code and
 * name from the package manager, opening the store page, and starting an activity of the same
 * package by class name.
 */
package com.obrera.library.services.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

public class AndroidApplication {

    public static int getResourceId(Context context, String resourceName, String resourceType) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
    }

    /**
     * Any failure gives null; the version getters then fall back to "?" and 0.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Throwable e) {
            return null;
        }
    }

    public static String getApplicationVersionCodeAndName(Context context) {
        // Code and name joined by an underscore, e.g. "0_?" when the package info cannot be read.
        return getApplicationVersionCode(context)+"_"+getApplicationVersionName(context);
    }

    public static String getApplicationVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo == null ? "?" : packageInfo.versionName;
    }

    public static int getApplicationVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }

    public static Uri getStoreUri(Context context) {
        // A null context falls back to a fixed package id.
        return Uri.parse("market://details?id=" + (context == null ? "com.obrera.obrera" : context.getApplicationContext().getPackageName()));
    }

    public static void openStore(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            // Without an app to handle the market URI, the ActivityNotFoundException is swallowed
            // and nothing happens.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, AndroidApplication.getStoreUri(activity)));
        } catch (ActivityNotFoundException anfe) {
            // no store app available
        }
    }

    public static void startActivity(Activity activity, Class<? extends Activity> activityClass, Bundle bundle) {
        startActivity(activity, activityClass.getName(), bundle);
    }

    public static void startActivity(Activity activity, String activityClass, Bundle bundle) {
        Intent intent = new Intent();
        // The component is the given class inside the caller's own package, so activityClass must
        // be a fully qualified class name.
        intent.setComponent(new ComponentName(activity.getPackageName(), activityClass));
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
    }
}
