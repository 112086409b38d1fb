/*
 * Stateless static queries about the device, the installed packages and this app. isStartupEnabled
 * and getNetType read the global context from AppContext, so they need AppContext.init to have
 * run; the other methods take a Context. getTargetSize reads a preference that is stored
 * elsewhere, so the editing size follows whatever was last written there.
 */
package com.tencent.qpaint.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * Facts about the device, the installed apps and this app.
 */
public class AppUtils {

    /** The decode bound of a picture to edit on a device that can afford it, and otherwise. */
    private static final int HIGH_PIC_SIZE = 2048;
    private static final int LOW_PIC_SIZE = 1024;

    /**
     * Another name for isAppInstalled.
     */
    public static boolean isAvailable(Context context, String packageName) {
        return isAppInstalled(context, packageName);
    }

    /**
     * Whether the package manager knows the app, e.g. "com.tencent.mobileqq" for QQ.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra data; all that matters is whether the lookup throws.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The startup work (StartupListener: building the home screen's thumbnail cache ahead of
     * time) runs unless the device is low on memory, where a cache nobody has asked for yet
     * would take memory from the editor.
     */
    public static boolean isStartupEnabled() {
        // Reads the global context, so AppContext.init must have run before this call.
        return !isLowEndDevice(AppContext.getContext());
    }

    /**
     * A device the system marks as low on RAM; before API 19, which has no such mark, one that
     * gives an app a heap of 32 MB or less.
     */
    public static boolean isLowEndDevice(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= 19) {
            return am.isLowRamDevice();
        }
        // getMemoryClass is in megabytes: a heap of 32 counts as low-end, and one of 48 does not.
        return am.getMemoryClass() <= 32;
    }

    /**
     * The size a picture is decoded at for editing: 2048 x 2048 when "pref_key_high_pic_size" is
     * on (MainActivity stores there whether the device is not low-end), else 1024 x 1024.
     */
    public static ImageSize getTargetSize(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as false, so the smaller 1024 x 1024 bound is the default.
        if (sp.getBoolean("pref_key_high_pic_size", false)) {
            return new ImageSize(HIGH_PIC_SIZE, HIGH_PIC_SIZE);
        }
        return new ImageSize(LOW_PIC_SIZE, LOW_PIC_SIZE);
    }

    /**
     * A transaction id unique to this request, the type followed by the time, e.g.
     * "img1500000000000".
     */
    public static String buildTransaction(String type) {
        return type + System.currentTimeMillis();
    }

    /**
     * ComponentCallbacks2 (onTrimMemory) exists from API 14.
     */
    public static boolean hasComponentCallbacks2() {
        return Build.VERSION.SDK_INT >= 14;
    }

    /**
     * The most memory in bytes the app's heap may grow to.
     */
    public static long totalMemory() {
        // Long.MAX_VALUE when the runtime sets no limit.
        return Runtime.getRuntime().maxMemory();
    }

    public static int screenWidth(Context context) {
        // Follows the current orientation, so width and height swap when the screen turns.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int screenHeight(Context context) {
        // Swaps with screenWidth on rotation for the same reason.
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Whether a service of the given class name is running.
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; from API 26 the list holds only this
        // app's own services.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : services) {
            // The whole class name must match exactly.
            if (className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The app's versionName from its manifest, e.g. "1.0".
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string when the package lookup fails.
            return "";
        }
    }

    /**
     * WebView.freeMemory() does something only before API 19; later it is a no-op.
     */
    public static boolean needsFreeMemory() {
        return Build.VERSION.SDK_INT < 19;
    }

    /**
     * Same as needsFreeMemory.
     */
    public static boolean canFreeMemory() {
        return needsFreeMemory();
    }

    /**
     * The Android release, e.g. "15".
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The kind of the connected network, e.g. "WIFI" or "MOBILE", or "NONE" with no connection.
     */
    public static String getNetType() {
        // Like isStartupEnabled, this depends on AppContext.init having run.
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        return info.getTypeName();
    }

    /**
     * The phone's IMEI, or "" where the system does not give it to apps (from API 29 it throws).
     */
    public static String getImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * The device's maker and model, e.g. "Google Pixel 6".
     */
    public static String getCustomInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
