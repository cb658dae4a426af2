/*
 * Static helpers that read Build fields, the resources' configuration and display metrics, or the
 * file system. Nothing is cached, so each call reads fresh values.
 */
package util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Device facts the EAS analytics sends with each record. */
public class DeviceUtils {
    private DeviceUtils() {
    }

    /** A stable id built from the device's build fields (no permission needed). */
    public static String getDeviceId() {
        // Concatenates the fields with no separator and hashes them into a name-based UUID, so
        // devices of the same build and model get the same id.
        String build = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return UUID.nameUUIDFromBytes(build.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits; LARGE and XLARGE both count as tablets, while NORMAL
        // and SMALL do not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Width and height in pixels. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The values follow the current orientation, so width and height swap when the device
        // rotates.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /** True when an su binary is present in one of the usual places. */
    public static boolean isRooted(Context context) {
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/data/local/xbin/", "/data/local/bin/"}) {
            // Only existence is checked, and the first directory that holds su ends the loop.
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
