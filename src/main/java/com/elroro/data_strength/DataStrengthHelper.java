/*
 * Reads current signal readings for the held Context: mobile signal in dBm from TelephonyManager,
 * and Wi-Fi RSSI and link speed from WifiManager. Each getter looks up its system service on every
 * call and returns null when no reading is available, so callers must null-check the boxed
 * Integer.
 */
package com.elroro.data_strength;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class DataStrengthHelper {

    Context context;
    
    DataStrengthHelper(Context context){
        this.context =  context;
    }
    /*
     * Get the strength of the mobile data signal
     */
    public Integer getMobileSignalStrength() {

        TelephonyManager telephonyManager =
                ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

        SignalStrength signalStrength = telephonyManager.getSignalStrength();

        if(null != signalStrength) {
            // The loop returns on its first element, so only the first reported cell's dBm is
            // used; an empty list falls through to null.
            for(CellSignalStrength cellSignalStrength : signalStrength.getCellSignalStrengths()) {
                return cellSignalStrength.getDbm();
            }
        }

        return null;
    }

    /*
     * Function which get the strength of the wifi signal
     */
    public Integer getWifiSignalStrength() {

        // Getting wifi manager
        WifiManager wifiManager = ((WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE));

        // With Wi-Fi disabled, null is returned without querying connection info.
        if(wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if(null != wifiInfo) {
                return wifiInfo.getRssi();
            }
        }

        return null;
    }

    /*
     * Function to get the wifi speed
     */
    public Integer getWifiLinkSpeed() {

        WifiManager wifiManager = ((WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE));

        if(wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if(null != wifiInfo) {
                // WifiInfo reports link speed in Mbps.
                return wifiInfo.getLinkSpeed();
            }
        }

        return null;
    }
}
