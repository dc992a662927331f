package com.mi.umi.controlpoint.data;

/**
 * Plain holder with no logic, where flags start false and strings null.
 */
public class SoundSettings {
    public boolean debug = false;
    public boolean enabled = false;
    public boolean autoConnect = false;
    public String ssid = null;
    public String bssid = null;
    public long lastUpdate = 0;
    public String language = null;
    public boolean firmwareChecked = false;
    public boolean wifiOnly = false;
    public String deviceName = null;
    public String region = null;
}
