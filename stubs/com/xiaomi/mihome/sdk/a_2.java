// Stand-in for the device-setup SDK's Wi-Fi helpers (vendor SDK, served by no registry), under the short names the code calls; the work is done on Android's Wi-Fi classes.
package com.xiaomi.mihome.sdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.mi.umi.controlpoint.R;

/** Security types are 0 open, 1 WEP, 2 WPA/WPA2 PSK, 3 802.1x EAP, for scan results and saved networks alike. */
public class a_2 {
    private static final String[] NAMES = {"", "WEP", "WPA/WPA2 PSK", "802.1x EAP"};
    private static final int[] ICONS = {R.drawable.mihome_wifi_signal_0, R.drawable.mihome_wifi_signal_1,
            R.drawable.mihome_wifi_signal_2, R.drawable.mihome_wifi_signal_3};

    public static int a(ScanResult result) {
        String caps = result.capabilities == null ? "" : result.capabilities;
        return caps.contains("WEP") ? 1 : caps.contains("PSK") ? 2 : caps.contains("EAP") ? 3 : 0;
    }

    public static int a(WifiConfiguration config) {
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) return 2;
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) return 3;
        return config.wepKeys != null && config.wepKeys[0] != null ? 1 : 0;
    }

    /** The signal of an rssi in numLevels steps (0 .. numLevels-1). */
    public static int a(int rssi, int numLevels) {
        return WifiManager.calculateSignalLevel(rssi, numLevels);
    }

    /** The icon for a signal step of 100. */
    public static int a(int level) {
        return ICONS[Math.max(0, Math.min(99, level)) * ICONS.length / 100];
    }

    public static String a(Context context, ScanResult result) {
        int type = a(result);
        return type == 0 ? context.getString(R.string.mihome_wifi_open) : context.getString(R.string.mihome_wifi_secured, NAMES[type]);
    }

    /** Whether two SSIDs name the same network, quoted or not. */
    public static boolean a(String ssid1, String ssid2) {
        return ssid1 != null && ssid2 != null && unquote(ssid1).equals(unquote(ssid2));
    }

    /** The SSID in the quoted form of WifiConfiguration.SSID. */
    public static String a(String ssid) {
        return "\"" + unquote(ssid) + "\"";
    }

    /** Fills a new profile for the scanned network with its password. */
    public static void a(WifiConfiguration config, ScanResult result, String password) {
        config.SSID = a(result.SSID);
        switch (a(result)) {
            case 1:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.wepKeys[0] = password.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}") ? password : "\"" + password + "\"";
                config.wepTxKeyIndex = 0;
                break;
            case 2:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.preSharedKey = password.matches("[0-9A-Fa-f]{64}") ? password : "\"" + password + "\"";
                break;
            case 3:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                config.enterpriseConfig.setPassword(password);
                break;
            default:
                a(config, result.SSID);
        }
    }

    /** Fills a new profile for an open network. */
    public static void a(WifiConfiguration config, String ssid) {
        config.SSID = a(ssid);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    }

    private static String unquote(String ssid) {
        return ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
    }
}
