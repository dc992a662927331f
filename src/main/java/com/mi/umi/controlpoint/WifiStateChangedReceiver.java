/*
 * Translates system connectivity and Wi-Fi network-state broadcasts into three app broadcasts:
 * connect, disconnect and usable Wi-Fi. For a connectivity change it asks ConnectivityManager for
 * the Wi-Fi network's current state. For a network-state change it reads the NetworkInfo carried
 * in the intent.
 */
package com.mi.umi.controlpoint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

public class WifiStateChangedReceiver extends BroadcastReceiver {
    private static final String TAG = WifiStateChangedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != conMan) {
                NetworkInfo wiFiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (null != wiFiInfo) {
                    // Only CONNECTED and DISCONNECTED produce a broadcast; transitional states
                    // such as CONNECTING send nothing.
                    if (wiFiInfo.getState() == NetworkInfo.State.CONNECTED) {
                        context.sendBroadcast(new Intent("ACTION_wifi_network_connect"));
                        Log.i(TAG, "=================================WifiStateChangedReceiver:NetworkInfo.State.CONNECTED 1");

                    } else if (wiFiInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                        context.sendBroadcast(new Intent("ACTION_wifi_network_disconnect"));
                        Log.i(TAG, "=================================WifiStateChangedReceiver:NetworkInfo.State.DISCONNECTED 1");
                    }
                }
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // The extra may be missing, in which case nothing is sent.
            if (null != parcelableExtra) {
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                NetworkInfo.DetailedState state = networkInfo.getDetailedState();
                
                // Requires both the detailed state CONNECTED and isConnected(), and has no
                // matching disconnect broadcast; one connection can therefore yield both this and
                // the connect broadcast above.
                if (NetworkInfo.DetailedState.CONNECTED == state && networkInfo.isConnected()) {
                    context.sendBroadcast(new Intent("ACTION_wifi_network_enable"));
                    Log.i(TAG, "=================================WifiStateChangedReceiver:ACTION_WIFI_NETWORK_ENABLE 1");
                }
            }
        }
    }
}
