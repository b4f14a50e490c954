/*
 * Queries Android system services for display, storage, memory, app, battery and network facts,
 * and keeps no state, so each call reads the system again. The frame methods are layered:
 * getDisplayMetrics feeds getNormalizedContentSize, whose even portrait size is then widened to a
 * multiple of 16, and the horizontal padding is the difference. Lookups that can throw are mostly
 * wrapped so a default comes back. The display and memory lookups are not wrapped, so their
 * failures reach the caller.
 */
package com.jalvibex.library.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.jalvibex.library.data.DeviceIdentity;

import java.io.File;

/**
 * Facts about the device, its display, storage, memory, battery and network. Anything the device
 * will not tell gives 0, -1 or null. The recorded frame is the display in portrait at one pixel per
 * dp, widened on both sides to a multiple of 16 pixels.
 */
public class DeviceInfoProvider {
    /**
     * 1048576 bytes; integer division truncates, so 1.9 MB of free space reads as 1.
     */
    private static final int MB = 1024 * 1024;

    /**
     * toString gives the value of the "network" trace.
     */
    public enum NetworkStatus {
        /**
         * Also returned when the connectivity lookup throws.
         */
        NotReachable("not_reachable"),
        ReachableViaWiFi("wifi"),
        ReachableViaWWAN("wwan");

        private final String mStringValue;

        NetworkStatus(String stringValue) {
            mStringValue = stringValue;
        }

        @Override
        public String toString() {
            return mStringValue;
        }
    }

    /**
     * Real metrics include the system decorations, so the size is the whole display rather than
     * the app area.
     */
    public DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        getDisplay(context).getRealMetrics(metrics);
        return metrics;
    }

    public int getRotationAngle(Context context) {
        // getRotation returns 0 to 3 in quarter turns, so ROTATION_270 (3) gives 270 degrees.
        return getDisplay(context).getRotation() * 90;
    }

    public int getScreenOrientation(Context context) {
        // A Configuration constant such as ORIENTATION_PORTRAIT, not an angle.
        return context.getResources().getConfiguration().orientation;
    }

    public float getNormalizedDisplayDensity(Context context) {
        // Clamped at 1 so that a low-density display, e.g. density 0.75, still divides by 1 and
        // the frame is never larger than the display in pixels.
        return Math.max(1f, getDisplayMetrics(context).density);
    }

    /**
     * Display pixels per frame pixel.
     */
    public float getNormalizedSizeScaleFactor(Context context) {
        return getNormalizedDisplayDensity(context);
    }

    public SizeCompat getNormalizedDpSize(Context context) {
        SizeCompat content = getNormalizedContentSize(context);
        // Only the width is padded; e.g. content 410x914 gives width (410+15)/16*16 = 416 and
        // height 914.
        return new SizeCompat((content.getWidth() + 15) / 16 * 16, content.getHeight());
    }

    public int getHorizontalPadding(Context context) {
        // Half the added width goes on each side, e.g. (416-410)/2 = 3; both widths are even, so
        // the difference splits evenly.
        return (getNormalizedDpSize(context).getWidth() - getNormalizedContentSize(context).getWidth()) / 2;
    }

    /**
     * The frame's height is not padded.
     */
    public int getVerticalPadding(Context context) {
        return 0;
    }

    public SizeCompat getDpSize(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        // Keeps the current orientation and the unclamped density, with no evening; e.g. 1080x2400
        // at density 2.625 gives 411x914.
        return new SizeCompat(Math.round(metrics.widthPixels / metrics.density), Math.round(metrics.heightPixels / metrics.density));
    }

    public static String getDpiName(DisplayMetrics metrics) {
        int dpi = metrics.densityDpi;
        // Each bucket runs up to and including its constant; e.g. 420 dpi is above XHIGH (320) and
        // at most XXHIGH (480), so "xxhdpi", and anything above 480 is "xxxhdpi".
        return dpi <= DisplayMetrics.DENSITY_LOW ? "ldpi" : dpi <= DisplayMetrics.DENSITY_MEDIUM ? "mdpi"
                : dpi <= DisplayMetrics.DENSITY_HIGH ? "hdpi" : dpi <= DisplayMetrics.DENSITY_XHIGH ? "xhdpi"
                : dpi <= DisplayMetrics.DENSITY_XXHIGH ? "xxhdpi" : "xxxhdpi";
    }

    public long getInternalStorageFreeSizeMb() {
        // The data directory, where internal app storage lives; 0 when StatFs fails.
        return getFreeSizeMb(Environment.getDataDirectory());
    }

    public long getInternalStorageSizeMb() {
        return getSizeMb(Environment.getDataDirectory());
    }

    public long getExternalStorageFreeSizeMb() {
        // Primary shared storage; 0 when StatFs fails, e.g. when that storage is unavailable.
        return getFreeSizeMb(Environment.getExternalStorageDirectory());
    }

    public long getExternalStorageSizeMb() {
        return getSizeMb(Environment.getExternalStorageDirectory());
    }

    public long getTotalMemoryMb(Context context) {
        // totalMem and availMem are bytes, truncated here to whole MB.
        return getMemoryInfo(context).totalMem / MB;
    }

    public long getFreeMemoryMb(Context context) {
        return getMemoryInfo(context).availMem / MB;
    }

    public long getPerAppMemoryMb(Context context) {
        // getMemoryClass is already in MB and gives the heap limit per app, not the memory in use.
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    public String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public long getAppBuild(Context context) {
        PackageInfo info = getPackageInfo(context);
        // The long version code combines versionCodeMajor with versionCode; 0 when the package
        // info can't be read.
        return info == null ? 0 : info.getLongVersionCode();
    }

    /**
     * Percent, or -1 when unknown.
     */
    public float getBatteryLevel(Context context) {
        Intent battery = getBatteryIntent(context);
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The level is scaled by EXTRA_SCALE rather than taken as a percentage; e.g. 45 of 50
        // gives 90.0. A missing level, or a zero or missing scale, gives -1.
        return level < 0 || scale <= 0 ? -1f : level * 100f / scale;
    }

    public boolean isCharging(Context context) {
        Intent battery = getBatteryIntent(context);
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging as well; any other status, or no intent, gives false.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public String getCarrier(Context context) {
        try {
            // A missing telephony service makes the cast or the call throw, which gives null.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        } catch (Exception e) {
            return null;
        }
    }

    public String getWifiSsid(Context context) {
        try {
            // The SSID comes as WifiInfo reports it, which may include surrounding quotes; any
            // exception gives null.
            return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
        } catch (Exception e) {
            return null;
        }
    }

    public String getDeviceName(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        // Falls back to "MANUFACTURER MODEL" from Build when the global device name is unset.
        return name != null ? name : Build.MANUFACTURER + " " + Build.MODEL;
    }

    public DeviceIdentity getDeviceIdentity(Context context) {
        // ANDROID_ID comes from the secure settings and can be null; manufacturer and model come
        // from Build.
        return new DeviceIdentity(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                Build.MANUFACTURER, Build.MODEL);
    }

    public NetworkStatus getNetworkStatus(Context context) {
        try {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // No active network, or one that is not yet connected, counts as not reachable.
            if (info == null || !info.isConnected()) {
                return NetworkStatus.NotReachable;
            }
            // Every type other than Wi-Fi, such as Ethernet, is reported as WWAN.
            return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkStatus.ReachableViaWiFi : NetworkStatus.ReachableViaWWAN;
        } catch (Exception e) {
            return NetworkStatus.NotReachable;
        }
    }

    /**
     * The display in portrait, in dp, with an even width.
     */
    private SizeCompat getNormalizedContentSize(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        float scale = getNormalizedSizeScaleFactor(context);
        // The shorter side becomes the width and the longer side the height, so a landscape
        // display gives the portrait size; & ~1 clears the lowest bit, e.g. 1080/2.625 = 411.4
        // rounds to 411 and becomes 410.
        int width = Math.round(Math.min(metrics.widthPixels, metrics.heightPixels) / scale) & ~1;
        // E.g. 2400/2.625 = 914.3 rounds to 914, which is already even.
        int height = Math.round(Math.max(metrics.widthPixels, metrics.heightPixels) / scale) & ~1;
        return new SizeCompat(width, height);
    }

    private static Display getDisplay(Context context) {
        // Exceptions from here reach the callers, since the display methods don't catch them.
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    private static long getFreeSizeMb(File path) {
        try {
            // StatFs throws for a path it can't read; any exception gives 0.
            return new StatFs(path.getPath()).getAvailableBytes() / MB;
        } catch (Exception e) {
            return 0;
        }
    }

    private static long getSizeMb(File path) {
        try {
            // Same fallback as getFreeSizeMb: 0 on any exception.
            return new StatFs(path.getPath()).getTotalBytes() / MB;
        } catch (Exception e) {
            return 0;
        }
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        // Filled in place by the activity service; a failure is not caught here.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks for basic info only; any failure gives null, which the version methods
            // map to null and 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    private static Intent getBatteryIntent(Context context) {
        try {
            // With a null receiver nothing is registered, and the last sticky
            // ACTION_BATTERY_CHANGED intent is returned; null when there is none or the call
            // throws.
            return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Exception e) {
            return null;
        }
    }
}
