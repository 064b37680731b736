/*
 * Robolectric tests for the utility classes. Codec2 is checked against the HMAC-MD5 vector of RFC
 * 2104 and against its own hex encoding. DeviceUtil.isValidMid is checked on placeholders and on
 * lengths at each edge, and DeviceUtil.getIMEI on a refusing telephony service.
 * InstalledAppsHelper's listings are checked for ordering, system filtering and icon scaling;
 * names reduces a listing to its labels.
 */
package com.selvovel.courier.mobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;

import com.selvovel.courier.mobile.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void codec2IsHmacMd5InLowercaseHex() {
        // RFC 2104's test vector.
        assertEquals("750c783e6ab0b503eaa86e310a5db738", Codec2.hexString("what do ya want for nothing?", "Jefe"));
        // Every byte becomes two lowercase hex digits with a leading zero, so 0x0c gives "0c" and
        // 0x03 gives "03".
        assertEquals("750c783e6ab0b503eaa86e310a5db738", Codec2.byteToHexString(new byte[]{
                0x75, 0x0c, 0x78, 0x3e, 0x6a, (byte) 0xb0, (byte) 0xb5, 0x03,
                (byte) 0xea, (byte) 0xa8, 0x6e, 0x31, 0x0a, 0x5d, (byte) 0xb7, 0x38}));
    }

    @Test
    public void isValidMidRejectsPlaceholdersAndBadLengths() {
        // "abc" is too short at 3 characters and the run of 65 ones too long; 4 and 64 characters
        // are the accepted edges.
        for (String bad : new String[]{null, "", "unknown", "NULL", "abc", "1".repeat(65),
                "default-imei-1", "default-sn-1", "default-mac-1"}) {
            assertFalse(bad, DeviceUtil.isValidMid(bad));
        }
        assertTrue(DeviceUtil.isValidMid("abcd"));
        assertTrue(DeviceUtil.isValidMid("1".repeat(64)));
        assertTrue(DeviceUtil.isValidMid("358240051111110"));
    }

    @Test
    public void getIMEIIsEmptyWhenThePlatformRefusesIt() {
        Context context = RuntimeEnvironment.getApplication();
        // With the manifest permission granted, only the telephony manager's own refusal stands in
        // the way, and the result is the empty string.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(context.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        assertEquals("", DeviceUtil.getIMEI());
    }

    @Test
    public void installedAppsAreListedOncePerPackageSortedAndIconsScaledDown() {
        Context context = RuntimeEnvironment.getApplication();
        // com.example.wide passes 2 as the last argument, where the others pass 1, and still
        // appears once in each list.
        Dart.installLauncherApp("com.example.wide", "wide", 0, 2);
        Dart.installLauncherApp("com.example.b", "B", 0, 1);
        Dart.installLauncherApp("com.android.settings", "a settings", ApplicationInfo.FLAG_SYSTEM, 1);
        shadowOf(context.getPackageManager()).setApplicationIcon("com.example.wide", new BitmapDrawable(
                context.getResources(), Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888)));

        List<Map<String, Object>> all = InstalledAppsHelper.getAllInstalledApps(context);
        // Names sort without regard to case: "a settings", then "B", then the app itself
        // ("Courier"), then "wide".
        assertEquals("[a settings, B, Courier, wide]", names(all));
        List<Map<String, Object>> thirdParty = InstalledAppsHelper.getThirdPartyInstalledApps(context);
        // The FLAG_SYSTEM app is left out of the third-party list.
        assertEquals("[B, Courier, wide]", names(thirdParty));

        byte[] png = (byte[]) thirdParty.get(2).get("iconPng");
        Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The 512 by 256 icon is scaled by a quarter to 128 by 64, keeping its 2:1 shape.
        assertEquals(128, icon.getWidth());
        assertEquals(64, icon.getHeight());
        assertEquals("com.example.wide", thirdParty.get(2).get("packageName"));
    }

    private static String names(List<Map<String, Object>> apps) {
        StringBuilder out = new StringBuilder();
        for (Map<String, Object> app : apps) {
            // Gives "[a, b]" for two apps; an empty list yields just "]", since only an appended
            // name opens the bracket.
            out.append(out.length() == 0 ? "[" : ", ").append(app.get("appName"));
        }
        return out.append("]").toString();
    }
}
