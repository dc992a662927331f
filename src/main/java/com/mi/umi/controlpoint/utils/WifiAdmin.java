/*
 * Holds the system WifiManager and a snapshot of the connection info, both fetched once in the
 * constructor from the given Context; the scan and configured-network lists start as null.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiAdmin {
    private WifiManager wifiManager = null;
    private WifiInfo connectionInfo = null;
    private List<ScanResult> scanResults = null;
    private List<WifiConfiguration> configuredNetworks = null;

    public WifiAdmin(Context context) {
        this.wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // Read once here, so connectionInfo does not follow later connection changes.
        this.connectionInfo = this.wifiManager.getConnectionInfo();
    }
}
