// Stand-in for the device-setup SDK's access-point classifier (vendor SDK, served by no registry), under the short names the code calls.
package com.xiaomi.mihome.sdk.internal.a;

import android.net.wifi.ScanResult;

/**
 * Tells a device's own set-up hotspot (an open network named "xiaomi-<model>-<id>") from an
 * ordinary access point (AP_NONE).
 */
public class a_2 {
    public enum a_3 { AP_NONE, AP_DEVICE }

    public static a_3 a(ScanResult result) {
        return result.SSID != null && result.SSID.matches("xiaomi-[^-]+-.+") && com.xiaomi.mihome.sdk.a_2.a(result) == 0
                ? a_3.AP_DEVICE : a_3.AP_NONE;
    }
}
