/*
 * Keeps the given Context and the WifiManager obtained from it through getSystemService with
 * WIFI_SERVICE, both set in the constructor.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiConnectHelper {
    private static final String TAG = WifiConnectHelper.class.getSimpleName();

    private Context context;
    private WifiManager wifiManager;
    public WifiConnectHelper(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
    }
}
