/*
 * Answers each device question as a String so the values can go straight into a request, and the
 * flag methods return "1" or "0". One instance serves the process, and each getter asks the
 * framework afresh on every call without caching. Getters that need a permission check it first
 * and also catch SecurityException, so a refused read gives "" instead of throwing.
 */
package com.quicksdk.utility;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Locale;

/**
 * The device facts the init request sends, read through the framework; "" where a permission
 * or the value is missing.
 */
public final class DeviceInfo {
    private static DeviceInfo instance;
    private final Context context;

    private DeviceInfo(Context context) {
        // Stores the application context, so the shared instance keeps no activity alive after
        // that activity closes.
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context is kept; contexts passed on later calls are ignored.
     */
    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
        return instance;
    }

    private boolean granted(String permission) {
        // Checks this process's own pid and uid, so it answers for this app's grants.
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public String getOsLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getCountryCode() {
        // This can be "" when the default locale has no country part, as with a plain "en" locale.
        return Locale.getDefault().getCountry();
    }

    /** "1" on a device with a phone radio, else "0". */
    public String getIsMobileDevice() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ? "1" : "0";
    }

    public String getImei() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || !granted(Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        try {
            // getDeviceId can throw SecurityException on recent platform versions even when
            // READ_PHONE_STATE is granted, and that case also yields "".
            return orEmpty(tm.getDeviceId());
        } catch (SecurityException e) {
            return "";
        }
    }

    public String getImsi() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || !granted(Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        try {
            return orEmpty(tm.getSubscriberId());
        } catch (SecurityException e) {
            return "";
        }
    }

    public String getWifiMac() {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The second getConnectionInfo() call on the return line relies on this null check having
        // passed.
        if (wm == null || !granted(Manifest.permission.ACCESS_WIFI_STATE)
                || wm.getConnectionInfo() == null) {
            return "";
        }
        return orEmpty(wm.getConnectionInfo().getMacAddress());
    }

    public String getBluetoothMac() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // From API level S the required permission is BLUETOOTH_CONNECT; on lower levels it is
        // BLUETOOTH.
        if (adapter == null || !granted(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH)) {
            return "";
        }
        try {
            return orEmpty(adapter.getAddress());
        } catch (SecurityException e) {
            return "";
        }
    }

    /** "1" when the system is a test build or holds an su binary, else "0". */
    public String getIsJailbroken() {
        // Build.TAGS can be null, hence the null check; a tag string such as "release-keys" counts
        // as not a test build.
        boolean testKeys = Build.TAGS != null && Build.TAGS.contains("test-keys");
        boolean su = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
        return testKeys || su ? "1" : "0";
    }
}
