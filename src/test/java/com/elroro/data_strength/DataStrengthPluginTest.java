/*
 * Checks the data_strength channel end to end on a simulated phone. Each test starts the app
 * through Dart and sets the values that the Wi-Fi and telephony services report, using Robolectric
 * shadows. It then calls the three readings by name and compares what reached the Dart side.
 */
package com.elroro.data_strength;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.selvovel.courier.mobile.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DataStrengthPluginTest {
    @Test
    public void answersThePhonesSignalReadings() {
        Dart dart = Dart.start();
        WifiManager wifi = dart.activity.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // These RSSI and link-speed values are what getWifiSignalStrength and getWifiLinkSpeed are
        // expected to return below: -60 and 72.
        shadowOf(info).setRssi(-60);
        shadowOf(info).setLinkSpeed(72);
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        // A single GSM cell whose RSSI is -85 is the only signal source, so the mobile reading is
        // expected to equal that cell's RSSI.
        shadowOf(dart.activity.getSystemService(TelephonyManager.class)).setSignalStrength(SignalStrengthBuilder
                .newBuilder().setCellSignalStrengths(Collections.singletonList(
                        CellSignalStrengthGsmBuilder.newBuilder().setRssi(-85).build())).build());

        assertEquals(-85, dart.call("data_strength", "getMobileSignalStrength", null).value);
        assertEquals(-60, dart.call("data_strength", "getWifiSignalStrength", null).value);
        assertEquals(72, dart.call("data_strength", "getWifiLinkSpeed", null).value);
    }

    @Test
    public void answersNullWithoutAReading() {
        Dart dart = Dart.start();
        // With Wi-Fi off and an empty cell list, every reading is expected to come back as null
        // rather than a default number such as 0.
        dart.activity.getSystemService(WifiManager.class).setWifiEnabled(false);
        shadowOf(dart.activity.getSystemService(TelephonyManager.class)).setSignalStrength(
                SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.emptyList()).build());

        assertNull(dart.call("data_strength", "getMobileSignalStrength", null).value);
        assertNull(dart.call("data_strength", "getWifiSignalStrength", null).value);
        assertNull(dart.call("data_strength", "getWifiLinkSpeed", null).value);
    }
}
