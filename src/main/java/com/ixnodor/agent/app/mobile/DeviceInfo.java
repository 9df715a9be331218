/*
 * Gathers device, memory, storage, network and battery facts and packs them into a DeviceEvent for
 * the upload envelope. Apart from getFreeMemory, every method goes through UploadManager.context,
 * which must be set before they run. The battery level is cached in a static field by a receiver
 * that registerSystemReceiver attaches and unregisterSystemReceiver detaches, so collectDeviceInfo
 * reports the last broadcast value, or 0 before any has arrived.
 */
package com.ixnodor.agent.app.mobile;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import com.ixnodor.agent.app.core.DeviceStatus;
import com.ixnodor.agent.app.mobile.events.DeviceEvent;
import com.ixnodor.agent.app.mobile.events.UploadManager;

import java.util.Locale;

/**
 * Device facts for the upload envelope and the storage and memory checks, read through
 * UploadManager.context. The battery level comes from the receiver the start registers.
 */
public class DeviceInfo {
    /**
     * Percent of full charge as a float, written on each battery broadcast and read by
     * collectDeviceInfo.
     */
    private static float batteryLevel;
    private static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Scales the level to a percent: level 45 with scale 50 gives 90.0, and a missing
            // scale extra counts as 100.
            batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100f
                    / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        }
    };

    /** ANDROID_ID, or null when it cannot be read. */
    public static String getDeviceUuid() {
        // Any exception, including one from a context that is not yet set, yields null instead of
        // propagating.
        try {
            return Settings.Secure.getString(UploadManager.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return null;
        }
    }

    /** Free bytes of the app's internal storage. */
    public static long getInternalAvailableSize() {
        return UploadManager.context.getFilesDir().getUsableSpace();
    }

    /** Bytes the app's heap can still take. */
    public static long getFreeMemory() {
        Runtime rt = Runtime.getRuntime();
        // The room the heap can still grow (max minus total) plus the free part of what it holds
        // now: 256 MB max, 64 MB total and 16 MB free give 208 MB.
        return rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
    }

    private static ActivityManager.MemoryInfo memoryInfo() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) UploadManager.context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    /** Bytes of memory available to the system. */
    public static long getAvailableMemory() {
        return memoryInfo().availMem;
    }

    public static DeviceEvent collectDeviceInfo() {
        DeviceEvent event = new DeviceEvent();
        event.name = Build.DEVICE;
        event.model = Build.MODEL;
        event.osVersion = Build.VERSION.RELEASE;
        event.manufacturer = Build.MANUFACTURER;
        event.locale = Locale.getDefault().toString();
        // String.valueOf turns a null id into the text "null".
        event.deviceId = String.valueOf(getDeviceUuid());
        event.screenDensity = UploadManager.context.getResources().getDisplayMetrics().densityDpi;
        event.batteryLevel = batteryLevel;
        // The last CpuMemMonitor sample, which stays 0 until its first five-second interval ends.
        event.cpuLoad = CpuMemMonitor.cpuUsage.get();
        event.totalMemory = memoryInfo().totalMem;
        event.freeStorage = getInternalAvailableSize();
        NetworkInfo network = ((ConnectivityManager) UploadManager.context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // -1 when there is no active network, otherwise ConnectivityManager's type constant.
        event.networkType = network == null ? -1 : network.getType();
        return event;
    }

    public static boolean isNotWifi() {
        return !DeviceStatus.isWifiConnected(UploadManager.context);
    }

    public static void registerSystemReceiver() {
        // ACTION_BATTERY_CHANGED is sticky, so registering also hands the receiver the last
        // battery state.
        UploadManager.context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public static void unregisterSystemReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so each
        // call must follow a registerSystemReceiver call.
        UploadManager.context.unregisterReceiver(batteryReceiver);
    }
}
