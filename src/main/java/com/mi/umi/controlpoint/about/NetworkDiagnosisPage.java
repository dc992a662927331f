/*
 * Shows the network-diagnosis menu of the about section and routes each button to another screen
 * through the shared MainAppPage and ControlPage singletons. Back, by button or key, returns to
 * MainAppPage child "18" with push animations. The find-device button asks for confirmation in
 * CommonDialogMenu inside ControlPage child "9", and on confirm closes the current activity and
 * opens NetworkDetectionActivity. The other three buttons switch MainAppPage to children "24",
 * "25" and "26". The page keeps no state, so release, visibility and hide do nothing.
 */
package com.mi.umi.controlpoint.about;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.NetworkDetectionActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.dialog.CommonDialogMenu;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

public class NetworkDiagnosisPage extends ViewStackUi {

    private static final String TAG = NetworkDiagnosisPage.class.getSimpleName();
    /**
     * Shared page set by initInstance; each call replaces the previous one.
     */
    protected static NetworkDiagnosisPage instance = null;

    protected NetworkDiagnosisPage(Context context, boolean needCreate) {
        super(context, needCreate);
    }

    public static void initInstance(Context context, boolean needCreate) {
        instance = new NetworkDiagnosisPage(context, needCreate);
    }

    /**
     * Throws RuntimeException when initInstance has not run, so callers get a clear failure
     * instead of a null page.
     */
    public static NetworkDiagnosisPage initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }

        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_setting_network_diagnosis, null);
    }

    @Override
    public ViewGroup createContainerView() {
        // The page has no child container; it shows only its inflated layout.
        return null;
    }

    @Override
    public void onCreate() {
        // Keeps the content clear of the status bar.
        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
        ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainAppPage.initViews().switchChildAnimated("18", true,
                        R.anim.push_left_in, R.anim.push_right_out);
             }
        });

        ViewWrapper.findById(rootView, R.id.btn_find_sound_device).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ControlPage must be shown and on child "9" before the dialog is configured, so
                // that the prompt appears in that overlay.
                ControlPage.initViews().showPage();
                ControlPage.initViews().switchChild("9", true);
                CommonDialogMenu.initViews().configure(context.getString(R.string.prompt), R.drawable.setting_about,
                        context.getString(R.string.exit_app_for_depth_find_device),
                        context.getString(R.string.continue_to),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The overlay is hidden first, so it is gone whether or not the
                                // launch below succeeds.
                                ControlPage.initViews().hidePage();
                                // finish() only schedules the close, so the same context can still
                                // start the new activity just after; any exception here is dropped
                                // without a message.
                                try {
                                    ((MiSoundActivity) context).finish();
                                    Intent intent = new Intent();
                                    intent.addFlags(0x10000000);
                                    intent.setClass(context, NetworkDetectionActivity.class);
                                    context.startActivity(intent);
                                } catch (Exception ex) {
                                }
                            }
                        },
                        context.getString(R.string.cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ControlPage.initViews().hidePage();
                            }
                        });
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_set_sound_device_dns).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike back, these switches pass false and no animation ids.
                MainAppPage.initViews().switchChild("24", false);
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_sound_device_network_diagnosis).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainAppPage.initViews().switchChild("25", false);
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_phone_network_diagnosis).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainAppPage.initViews().switchChild("26", false);
            }
        });
    }

    /**
     * Nothing to undo, since this page holds no fields beyond its shared instance.
     */
    @Override
    public void onRelease() {

    }

    @Override
    public void onVisibilityChanged(boolean show) {

    }

    @Override
    public void onHide() {

    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Back is consumed and does the same as the back button; other keys return false so the
        // caller can handle them.
        boolean handled = true;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                MainAppPage.initViews().switchChildAnimated("18", true,
                        R.anim.push_left_in, R.anim.push_right_out);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }
}
