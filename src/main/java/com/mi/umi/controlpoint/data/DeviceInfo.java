package com.mi.umi.controlpoint.data;

import android.net.wifi.ScanResult;

/**
 * A Wi-Fi access point offered for setting up a speaker. capabilities is the scan's
 * authentication string and signalLevel the icon resource for its strength.
 */
public class DeviceInfo {
    public String ssid = null;
    public String bssid = null;
    public String capabilities = null;
    public String desc = null;
    public int level = 0;
    public int signalLevel = 0;
    public boolean encrypted = false;
    public boolean selected = false;
    public boolean supported = false;
    public ScanResult scanResult = null;
}
