/*
 * Static helpers that report build details, locale, disk space, JVM memory and network state;
 * Bootstrap uses the external free space and the Wi-Fi check before downloading.
 */
package com.galrovio.m68;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import java.util.Locale;

public class Device {
    public static int getAndroidApiLevel() {
        return Build.VERSION.SDK_INT;
    }
    public static int getPreviewApiLevel() { return Build.VERSION.PREVIEW_SDK_INT; }
    public static String getAndroidOsVersion() {
        return Build.VERSION.RELEASE;
    }
    public static String getAndroidOsBuild() {
        return Build.DISPLAY;
    }
    public static String getCpuArch() { return Build.CPU_ABI; }
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }
    public static String getBrand() {
        return Build.BRAND;
    }
    public static String getModel() {
        return Build.MODEL;
    }

    public static String getLocale() { return Locale.getDefault().toString(); }

    // 获取应用内文件存储磁盘空间
    public static long getInternalDiskSpace() {
        // Total size of the data partition; the Free variant below returns the space this app may
        // actually use.
        return Environment.getDataDirectory().getTotalSpace();
    }

    public static long getInternalDiskFreeSpace() {
        return Environment.getDataDirectory().getUsableSpace();
    }

    // 获取应用外文件存储磁盘空间(外部存储)
    public static long getExternalDiskSpace() {
        // Measured on shared external storage, which is where the update's download and local
        // directories live.
        return Environment.getExternalStorageDirectory().getTotalSpace();
    }

    public static long getExternalDiskFreeSpace() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    public static long getJvmMemory() {
        Runtime rt = Runtime.getRuntime();
        // maxMemory returns Long.MAX_VALUE when the heap has no limit; the current heap size is
        // reported instead.
        if (rt.maxMemory() == Long.MAX_VALUE) {
            return rt.totalMemory();
        }
        return rt.maxMemory();
    }

    public static long getJvmFreeMemory() {
        Runtime rt = Runtime.getRuntime();
        if (rt.maxMemory() == Long.MAX_VALUE) {
            return rt.freeMemory();
        }
        // Counts heap not yet allocated plus free space inside the current heap. Example: max 256
        // MB, total 100 MB, free 20 MB gives 176 MB.
        return rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline.
        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // True only for a connected active network of Wi-Fi type; mobile data and other transports
        // give false.
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
