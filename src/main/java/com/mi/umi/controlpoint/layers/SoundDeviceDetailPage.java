/*
 * Device detail screen built from its own inflated layout, with a title bar, a back button and a
 * device name label that follows pairing events. onCreate registers a pair listener with
 * MiSoundManager and onRelease removes it, so the two calls must come in pairs. Both the back
 * button and the back key switch the main page to child "3" with a push animation.
 */
package com.mi.umi.controlpoint.layers;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

/**
 * 设备详情界面
 */
public class SoundDeviceDetailPage extends ViewStackUi {
    private static final String TAG = SoundDeviceDetailPage.class.getSimpleName();

    protected static SoundDeviceDetailPage instance = null;

    /**
     * Device whose name the pair listener updates; while it is null, pair events change nothing.
     */
    private SoundDevice selectedDevice = null;

    /**
     * Kept so that onRelease can unregister the same listener object that onCreate added.
     */
    private MiSoundManager.OnPairListener deviceListener = null;

    protected SoundDeviceDetailPage(Context context, boolean autoInit) {
        super(context, autoInit);
    }

    public static void initInstance(Context context, boolean autoInit) {
        instance = new SoundDeviceDetailPage(context, autoInit);
    }

    public static SoundDeviceDetailPage initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_sound_device_detail, null);
    }

    @Override
    public ViewGroup createContainerView() {
        // No container: this page hosts no child pages.
        return null;
    }

    @Override
    public void onCreate() {
        // Top padding equal to the status bar height keeps the title bar below the status bar.
        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
        ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.sound_device_detail));
        //init action bar
        ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainPage.initViews().switchChildAnimated("3", true, R.anim.push_left_in, R.anim.push_right_out);
            }
        });
        deviceListener = new MiSoundManager.OnPairListener() {
            @Override
            public void onPairChanged(final String deviceID, final String name) {
                // View updates are passed to the page through post instead of being done inside
                // the callback.
                initViews().post(new Runnable() {
                    @Override
                    public void run() {
                        // Only an event with a non-null id and name whose deviceID matches the
                        // selected device's udn updates both the stored name and the label. For
                        // example, an event for another device leaves the page unchanged.
                        if (selectedDevice != null && deviceID != null && name != null && deviceID.equals(selectedDevice.udn)) {
                            selectedDevice.name = name;
                            ViewWrapper.findById(rootView, R.id.device_name).setText2(name);
                            ViewWrapper.findById(rootView, R.id.device_name).setSelected(true);
                        }
                    }
                });
            }
        };
        MiSoundManager.getInstance().addPairListener(deviceListener);
    }

    @Override
    public void onRelease() {
        // Clearing the device first turns any update already posted into a no-op.
        selectedDevice = null;
        MiSoundManager.getInstance().removePairListener(deviceListener);
        deviceListener = null;
    }

    @Override
    public void onVisibilityChanged(boolean visibility) {
    }

    @Override
    public void onHide() {

    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        boolean isConsumed = false;
        // The back key does the same as the back button and is always consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            isConsumed = true;
            MainPage.initViews().switchChildAnimated("3", true, R.anim.push_left_in, R.anim.push_right_out);
        }
        return isConsumed;
    }

}
