/*
 * Static helpers report device, screen, CPU, storage and network facts and open HTTP connections
 * with fixed timeouts. Two pieces of static state are kept: the CPU ABI, cached after its first
 * non-emulated lookup, and a volatile timeout flag that other code sets through
 * notifyNetworkTimeoutChange. Both getOnlineState and isOnLineAndNotTimedOut build on isOnline.
 */
package com.obrera.library.services.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class System {

    /**
     * Lowercase ABI; stays null until getCpuABI settles on a value other than the emulation
     * result.
     */
    private static String ABI;
    /**
     * volatile so a flag written on one thread is seen by readers on another.
     */
    private static volatile boolean networkTimedOut = false;

    private System() { }

    public static String android() {
        // java.lang.System is spelled out because this class's own name hides it.
        return "android " + java.lang.System.getProperty("os.version") + ":" + android.os.Build.VERSION.INCREMENTAL + ":" + android.os.Build.VERSION.SDK_INT;
    }

    public static String device() {
        return android.os.Build.BRAND + " (" + android.os.Build.MANUFACTURER + ") " + android.os.Build.DEVICE + ", model: " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
    }

    public static int[] getScreenSizePx(Context context) {

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        return new int[] { dm.widthPixels, dm.heightPixels };
    }

    public static int getScreenSizePxMax(Context context) {

        int[] size = getScreenSizePx(context);

        return Math.max(size[0], size[1]);

    }
    public static int getScreenSizeDpMax(Context context) {

        Configuration configuration = context.getResources().getConfiguration();

        return Math.max(configuration.screenWidthDp, configuration.screenHeightDp);

    }
    public static int getScreenSizeDpMin(Context context) {

        Configuration configuration = context.getResources().getConfiguration();

        return Math.min(configuration.screenWidthDp, configuration.screenHeightDp);
    }

    public static boolean isOnline(Context context) {

        // A null context counts as offline rather than failing.
        if (context != null) {

            ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

            final NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();

            for (NetworkInfo networkInfo : networkInfos) {
                // Null entries are skipped, and any one connected network other than the skipped
                // type makes the device online.
                if (networkInfo != null && networkInfo.isConnected()) {
                    // VPN connections (type 17) don't count as online
                    if (networkInfo.getType() == 17) continue;
                    return true;
                }
            }
        }

        return false;
    }

    private static int getScreenSize(Context context) {
        // The mask keeps only the size bits of screenLayout, so the equality tests below ignore
        // other layout flags.
        return context.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static boolean isScreenNormal(Context context) {
        return getScreenSize(context) == android.content.res.Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    public static boolean isScreenLarge(Context context) {
        return getScreenSize(context) == android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean hasSensorGyroscope(Context context) {

        return context != null && ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;

    }

    public static BroadcastReceiver registerReceiverNetworkChange(Context context, BroadcastReceiver receiver) {

        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Returned so the caller can keep it for a later unregisterReceiver.
        return receiver;

    }

    @SuppressWarnings("deprecation")
    public static long getFilesystemTotalSize(File file) {

        StatFs statFs = new StatFs(file.getAbsolutePath());

        // Older releases cast to long before multiplying: 4096-byte blocks times 1,000,000 blocks
        // is 4,096,000,000, beyond the int maximum of 2,147,483,647.
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getTotalBytes() : ((long) statFs.getBlockSize() * statFs.getBlockCount());

    }

    @SuppressWarnings("deprecation")
    public static long getFilesystemFreeSize(File file) {

        StatFs statFs = new StatFs(file.getAbsolutePath());

        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getAvailableBytes() : ((long) statFs.getBlockSize() * statFs.getAvailableBlocks());

    }

    public static boolean hasFreeSpaceToDownload(File file) {
        // The threshold is 16 MiB, 16,777,216 bytes, and must be strictly exceeded.
        return getFilesystemFreeSize(file) > (long)(1024 * 1024 * 16);
    }

    private static boolean isX86EmulatingArm() {

        Scanner scaner = null; String nextLine;

        try {
            // Any read error is swallowed and reported as false; the finally closes the scanner
            // even on the early return.
            for(scaner = new Scanner(new File("/proc/cpuinfo")); scaner.hasNextLine() && (nextLine = scaner.nextLine()) != null; ) {
                nextLine = nextLine.toLowerCase();
                if(nextLine.contains("placeholder") && nextLine.contains("hardware"))
                    return true;
            }
        } catch(Throwable e) {

        } finally {
            if(scaner != null) scaner.close();
        }

        return false;
    }

    public static String getCpuABI() {
        if(ABI == null) {
            String cpu_ABI = android.os.Build.CPU_ABI.toLowerCase();
            if(cpu_ABI.contains("arm")) {

                // This result is not cached, so /proc/cpuinfo is read again on every call from
                // such a device.
                if(isX86EmulatingArm()) {

                    return "x86";

                } else {

                    ABI = cpu_ABI;

                }

            } else {

                ABI = cpu_ABI;

            }
        }
        return ABI;
    }

    public static boolean isCpuARMV7Supported() {

        // Matching is on the lowercased ABI: "armeabi-v7a" passes both checks, "armeabi" fails the
        // v7a one.
        return isCpuARM() && getCpuABI().contains("v7a");

    }

    public static boolean isCpuARM() {

        return getCpuABI().contains("arm");

    }

    public static boolean isCpuX86() {

        return getCpuABI().contains("x86");

    }

    public static boolean isRTL(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean getIsMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static long getAvailableMemory() {
        // Returns the VM's maximum heap size in bytes, not the amount currently free.
        return Runtime.getRuntime().maxMemory();
    }

    public static HttpURLConnection openConnectionApi(String uri) throws IOException {
        return openConnection(uri, 15000, 30000);
    }

    public static HttpURLConnection openConnectionData(String uri) throws IOException {
        return openConnection(uri, 15000, 60000);
    }

    private static HttpURLConnection openConnection(String uri, int connectTimeout, int readTimeout) throws IOException {

        // Only creates and configures the connection; nothing is sent until the caller connects or
        // reads, so request headers can still be set.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);

        return connection;
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        Integer code = isGooglePlayServicesAvailableCode(context);
        // A null code from a failed lookup means unavailable; the null check must come first
        // because the comparison unboxes the Integer.
        return code != null && code == ConnectionResult.SUCCESS;
    }

    public static Integer isGooglePlayServicesAvailableCode(Context context) {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 0 offline, 1 online on a metered network (mobile data), 2 online on an unmetered one.
     */
    public static int getOnlineState(Context context) {

        // A null context returns 0 here before any service lookup, so metering is queried only
        // while connected.
        if (!isOnline(context)) return 0;

        ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

        return connectivityManager.isActiveNetworkMetered() ? 1 : 2;
    }

    public static boolean isOnLineAndNotTimedOut(Context context) {
        // The flag is read first, so a recorded timeout reports offline without asking the
        // connectivity service.
        return !networkTimedOut && isOnline(context);
    }

    public static void notifyNetworkTimeoutChange(boolean timedOut) {
        networkTimedOut = timedOut;
    }

}
