/*
 * Plain settings record with no behavior: every boolean starts false, every string null and both
 * long fields zero, so a new instance reports nothing enabled, known or pending.
 */
package com.mi.umi.controlpoint.data;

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

    /**
     * Callers read and write these fields directly; nothing in this class ties related flags
     * together, so they have to be updated together by whoever changes them.
     */
    public boolean upgrading = false;
    public boolean upgradeNotified = false;
    public boolean upgradeRequested = false;
    public boolean forceHardwareUpgrade = false;
    public boolean pendingForceUpgrade = false;
    public boolean noPrompt = false;
    public boolean hardwareUpgrade = false;
    public String hardwareVersion = null;
    public boolean softwareUpgrade = false;
    public String softwareVersion = null;
    public String softwareUrl = null;
    public long softwareSize = 0;
    public String softwareMd5 = null;
    public boolean softwareDownloading = false;
    public String serverVersion = null;
    public boolean scanEnabled = false;
    public boolean needRescan = false;
    public boolean useCache = false;
}
