/*
 * Shows a no-Wi-Fi notice with a button that opens the system Wi-Fi settings, and polls
 * connectivity through a Handler. Polling starts when onVisibilityChanged reports false, with a
 * first delay of 2000 ms. It then repeats every 1000 ms while the screen is shown and Wi-Fi is
 * down. Once Wi-Fi is connected, the config page switches to child "2" and SoundNetworkConfigPage
 * is released. onRelease and onHide cancel any pending check.
 */
package com.mi.umi.controlpoint.devicesetup;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.layers.SoundConfigPage;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

public class NoWifiScreen extends ViewStackUi{

    private static final String TAG = NoWifiScreen.class.getSimpleName();
    protected static NoWifiScreen instance = null;

    // message 1 polls the wifi state while this screen is shown
    private Handler wifiCheckHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Clearing queued checks first keeps only one check in the queue at a time.
                    wifiCheckHandler.removeMessages(1);
                    // When the screen is no longer shown, no new check is queued, so polling ends
                    // by itself.
                    if (NoWifiScreen.initViews().isShown()) {
                        if (DensityUtils.isWifiConnected(context)) {
                            SoundConfigPage.initViews().switchChild("2", true);
                            SoundNetworkConfigPage.initViews().release();
                        } else
                            wifiCheckHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                    break;
            }
        }


    };

    protected NoWifiScreen(Context context, boolean isTopView) {
        super(context, isTopView);
    }

    public static void initInstance(Context context, boolean isTopView) {
        instance = new NoWifiScreen(context, isTopView);
    }

    public static NoWifiScreen initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        ViewGroup viewGroup = (ViewGroup) View.inflate(context, R.layout.mi_sound_config_sound_no_wifi_network, null);
        return viewGroup;
    }
    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        ViewWrapper.findById(rootView, R.id.btn_set_wifi).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // API levels above 10 open the Wi-Fi settings page; older levels open the
                    // wireless settings page instead.
                    if (Build.VERSION.SDK_INT > 10) {
                        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    } else {
                        context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                } catch (Exception e) {
                    // Reached when startActivity throws, for example when no activity handles the
                    // intent.
                    MainPage.initViews().showToastRes(R.string.can_not_open_system_setting, true);
                }
            }
        });
    }

    @Override
    public void onRelease() {
        wifiCheckHandler.removeMessages(1);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (!visible) {
            // Drops any earlier pending check before queuing the new one, so repeated calls do not
            // stack polls.
            wifiCheckHandler.removeMessages(1);
            wifiCheckHandler.sendEmptyMessageDelayed(1, 2000);

        }
    }

    @Override
    public void onHide() {
        wifiCheckHandler.removeMessages(1);
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {


        // Returns false for every key, so this screen consumes none, including back.
        return false;
    }
}
