/*
 * Gathers device identifiers and state for the app through static helpers. Most of them read the
 * global context MainApplication.sCx, so it must be set before they are called; isScreenOn is the
 * exception and takes its own context. IMEI and serial lookups are gated on READ_PHONE_STATE and
 * filtered through isValidMid. getMAC caches interface addresses in the static fields eth0 and
 * wlan0, and getPhoneSign falls back to the UUID that getUUID persists in shared preferences.
 */
package com.selvovel.courier.mobile.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.selvovel.courier.mobile.MainApplication;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DeviceUtil {
    private static final String TAG = "DeviceUtil";

    /**
     * SystemProperties is not public API, so its get method is found and called by reflection. The
     * result is true only when all five ro.fota properties are non-empty, and any reflection
     * failure yields false.
     */
    public static boolean buildConfigValid() {
        try {
            Class systemProperties = MainApplication.sCx.getClassLoader()
                    .loadClass("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            String version = (String) get.invoke(systemProperties, "ro.fota.version");
            String oem = (String) get.invoke(systemProperties, "ro.fota.oem");
            String device = (String) get.invoke(systemProperties, "ro.fota.device");
            String platform = (String) get.invoke(systemProperties, "ro.fota.platform");
            String type = (String) get.invoke(systemProperties, "ro.fota.type");

            if (TextUtils.isEmpty(version)
                    || TextUtils.isEmpty(oem)
                    || TextUtils.isEmpty(device)
                    || TextUtils.isEmpty(platform)
                    || TextUtils.isEmpty(type)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static final String DEFAULT_IMEI = "default-imei";
    public static final String DEFAULT_SN = "default-sn";
    public static final String DEFAULT_MAC = "default-mac";

    /**
     * Rejects blank, placeholder and out-of-range identifiers. For example, "1234" passes, "123"
     * and a 65-character value fail, and "default-sn-01" fails on its prefix. The "unknown" and
     * "null" checks ignore case, but the prefix checks do not.
     */
    public static boolean isValidMid(String mid) {
        if (TextUtils.isEmpty(mid)) return false;
        if ("unknown".equalsIgnoreCase(mid)) return false;
        if ("null".equalsIgnoreCase(mid)) return false;
        if (mid.length() < 4 || mid.length() > 64) return false;
        if (mid.startsWith(DEFAULT_IMEI)) return false;
        if (mid.startsWith(DEFAULT_SN)) return false;
        return !mid.startsWith(DEFAULT_MAC);
    }

    /**
     * Returns "" when there is no telephony service, READ_PHONE_STATE is not granted, the platform
     * refuses the IMEI (Android 10 and later, for apps without privileged rights), or the IMEI
     * fails isValidMid.
     */
    public static String getIMEI() {
        TelephonyManager tm = (TelephonyManager) MainApplication.sCx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return "";
        if (ActivityCompat.checkSelfPermission(MainApplication.sCx, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        String imei;
        try {
            // Even with the permission granted, the platform may still throw SecurityException, so
            // that case also maps to "".
            imei = tm.getImei();
        } catch (SecurityException e) {
            return "";
        }
        if (isValidMid(imei)) return imei;
        return "";
    }

    public static String getSN() {
        if (ActivityCompat.checkSelfPermission(MainApplication.sCx, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        String sn;
        try {
            // Build.getSerial has the same permission gate and SecurityException handling as
            // getImei.
            sn = Build.getSerial();
        } catch (SecurityException e) {
            return "";
        }
        if (isValidMid(sn)) return sn;
        return "";
    }

    /**
     * Values from an earlier getMAC call are never cleared. An interface that later disappears
     * keeps its last address, and nif2String may store null here.
     */
    private static String eth0 = "";
    private static String wlan0 = "";

    public static String getMAC() {
        try {
            List<NetworkInterface> nifs = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : nifs) {
                if ("eth0".equalsIgnoreCase(nif.getName())) {
                    eth0 = nif2String(nif);
                }
                if ("wlan0".equalsIgnoreCase(nif.getName())) {
                    wlan0 = nif2String(nif);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A wired eth0 address wins over wlan0. If both are empty or null, the method returns "".
        String mac = TextUtils.isEmpty(eth0) ? wlan0 : eth0;
        if (!TextUtils.isEmpty(mac)) return mac;
        return "";
    }


    /**
     * The result always starts with the fixed prefix. It then holds the ANDROID_ID if one is
     * readable, or else the persisted UUID, each tagged with its source name.
     */
    public static String getPhoneSign() {
        StringBuilder sb = new StringBuilder();
        final String PREFIX = "llvisioin-";
        sb.append(PREFIX);
        try {
            String androidId = Settings.System.getString(MainApplication.sCx.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId)) {
                sb.append("ANDROID_ID");
                sb.append(androidId);
            } else {
                // 2. 要么使用UUID
                String uuid = getUUID();
                if (!TextUtils.isEmpty(uuid)) {
                    sb.append("uuid");
                    sb.append(uuid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            sb.append("uuid");
            sb.append(getUUID());
        }
        return sb.toString();
    }
    private static String uuid;


    /**
     * The UUID is read from the "uuid" preferences file and generated only when missing. commit
     * writes it synchronously, so later calls and app restarts return the same value.
     */
    public static String getUUID() {
        SharedPreferences sp = MainApplication.sCx.getSharedPreferences("uuid", Context.MODE_PRIVATE);
        if (sp != null) {
            uuid = sp.getString("uuid", "");
        }
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    /**
     * Each byte is formatted as two uppercase hex digits, and the trailing colon is then dropped.
     * For example, bytes 0x0A and 0xB1 give "0A:B1". A null address returns null, and an empty one
     * returns "".
     */
    private static String nif2String(NetworkInterface nif) throws SocketException {
        byte[] bs = nif.getHardwareAddress();
        if (bs == null) return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : bs) {
            sb.append(String.format("%02X:", b));
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Reports whether the device is interactive, and returns false when PowerManager is
     * unavailable or throws.
     */
    public static boolean isScreenOn(Context cx) {
        try {
            PowerManager pm = (PowerManager) cx.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return false;
            return pm.isInteractive();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
