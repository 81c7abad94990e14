package com.selverel.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;

/**
 * Device facts for code that has no Context at hand (static and field initialisers included). The
 * context comes from {@link AppKeys#getContext()}; before the Application has started, the screen
 * facts come from the system resources.
 */
public final class DeviceInfo {
    static final String TAG = DeviceInfo.class.getSimpleName();
    static final double CM_PER_INCH = 2.54;

    private DeviceInfo() {
    }

    private static DisplayMetrics metrics() {
        Context context = AppKeys.getContext();
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        return res.getDisplayMetrics();
    }

    /** Screen width in pixels. */
    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    /** Screen height in pixels. */
    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static int getLargestWidth() {
        return Math.max(getScreenWidth(), getScreenHeight());
    }

    public static int getSmallestWidth() {
        return Math.min(getScreenWidth(), getScreenHeight());
    }

    /**
     * Pixels per centimetre. Uses the reported physical dpi, or the density bucket when the
     * reported value is implausible (some devices report nonsense).
     */
    public static double ppc() {
        DisplayMetrics dm = metrics();
        double dpi = (dm.xdpi + dm.ydpi) * 0.5;
        if (!(dpi > dm.densityDpi * 0.5 && dpi < dm.densityDpi * 2.0)) {
            dpi = dm.densityDpi;
        }
        return dpi / CM_PER_INCH;
    }

    public static int dpToPixels(int dp) {
        return Math.round(dp * metrics().density);
    }

    /** Per-app heap class in MB. */
    public static int getMemoryClass() {
        Context context = AppKeys.getContext();
        ActivityManager am = context == null ? null
                : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null ? am.getMemoryClass() : getMaxMemory();
    }

    /** Largest heap the VM allows, in MB. */
    public static int getMaxMemory() {
        return (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024));
    }

    public static boolean isInternetConnected() {
        Context context = AppKeys.getContext();
        if (context == null) return false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            Log.e(TAG, "No permission to read the network state", e);
            return false;
        }
    }

    public static int getCameraCount() {
        try {
            return Camera.getNumberOfCameras();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static boolean hasBackFacingCamera() {
        return hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static boolean hasFrontFacingCamera() {
        return hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static boolean hasCameraFacing(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0, n = getCameraCount(); i < n; i++) {
            try {
                Camera.getCameraInfo(i, info);
            } catch (RuntimeException e) {
                continue;
            }
            if (info.facing == facing) return true;
        }
        return false;
    }

    /** Human-readable size, e.g. "512 B", "1.5 KB", "3.2 MB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = -1;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }
}
