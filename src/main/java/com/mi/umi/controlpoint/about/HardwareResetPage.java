/*
 * Shows the factory-reset screen of the about section and drives a reset through shared singleton
 * pages. The reset button opens a confirm dialog inside ControlPage; confirming hides it, shows a
 * spinner, calls MiSoundManager.setEnabled with the dialog's hide() result, and ten seconds later
 * swaps the spinner for a DelayConnectMenu notice. The resetting flag is set on confirm and
 * cleared by either cancel path, on release and when the page is hidden; while set, it stops the
 * back button and back key from leaving. Each time visibility changes, the page also asks
 * MiSoundManager for a string and shows it in the xiaomi_sound row.
 */
package com.mi.umi.controlpoint.about;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.dialog.CommonDialogMenu;
import com.mi.umi.controlpoint.dialog.DelayConnectMenu;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

public class HardwareResetPage extends ViewStackUi {

    private static final String TAG = HardwareResetPage.class.getSimpleName();
    /**
     * Single shared page; every initInstance call replaces it, and initViews reads it.
     */
    protected static HardwareResetPage instance = null;
    /**
     * True from confirm until a cancel, release or hide; while true, back navigation to
     * MainAppPage child "18" is skipped.
     */
    private boolean resetting = false;

    protected HardwareResetPage(Context context, boolean needCreate) {
        super(context, needCreate);
    }

    public static void initInstance(Context context, boolean needCreate) {
        instance = new HardwareResetPage(context, needCreate);
    }

    /**
     * Returns the shared page rather than building views; throws RuntimeException if initInstance
     * has not run yet, so the activity must call initInstance first.
     */
    public static HardwareResetPage initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }

        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_setting_hardware_reset_factory, null);
    }

    @Override
    public ViewGroup createContainerView() {
        // No container: this page shows only its own root layout.
        return null;
    }

    @Override
    public void onCreate() {
        // Pushes the content below the status bar by its measured height.
        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);

        ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored mid-reset so the user cannot leave while the spinner runs.
                if (!resetting) {
                    MainAppPage.initViews().switchChildAnimated("18", true,
                            R.anim.push_left_in, R.anim.push_right_out);
                }
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_reset_factory).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so repeated taps cannot stack dialogs; only the two cancel
                // paths below turn it back on.
                ViewWrapper.findById(rootView, R.id.btn_reset_factory).setEnabled(false);
                ControlPage.initViews().showPage();
                ControlPage.initViews().switchChild("9", true);
                // Registered before configure so that dismissing the dialog without a button also
                // clears resetting and restores the button.
                CommonDialogMenu.initViews().setCancelListener(new CommonDialogMenu.CancelListener() {
                    @Override
                    public void onCancel() {
                        resetting = false;
                        ViewWrapper.findById(rootView, R.id.btn_reset_factory).setEnabled(true);
                    }
                });

                SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
                // The null checks keep this from failing when no device is connected; only then is
                // feature 0x12 queried, and when it is reported the dialog is released before
                // being configured again.
                if (null != soundContext && null != soundContext.soundDevice &&
                    soundContext.soundDevice.supportsFeature(0x12)) {
                    CommonDialogMenu.initViews().release();
                }
                CommonDialogMenu.initViews().configure(context.getString(R.string.reset_system), R.drawable.setting_about,
                        context.getString(R.string.reset_system_prompt),
                        context.getString(R.string.confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                resetting = true;
                                // The value returned by hide() is passed straight on to setEnabled
                                // below.
                                boolean jokerShuffle = CommonDialogMenu.initViews().hide();
                                ControlPage.initViews().hidePage();
                                ViewWrapper.findById(rootView, R.id.progress_bar).show();
                                // Starts the rotation one second after the progress bar appears,
                                // with a linear interpolator so the spin speed stays even.
                                HardwareResetPage.initViews().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Animation ca = AnimationUtils.loadAnimation(context, R.anim.rotation);
                                        ca.setInterpolator(new LinearInterpolator());
                                        ViewWrapper.findById(rootView, R.id.loading_progress).startAnimation(ca);

                                    }
                                }, 1000);
                                // Once the manager reports a result, the connection state is
                                // announced again, whatever the payload holds.
                                MiSoundManager.getInstance().setEnabled(jokerShuffle, new MiSoundManager.OnResultListener() {
                                    @Override
                                    public void onResult(AidlPayload payload) {
                                        MiSoundManager.getInstance().notifyConnectionState();
                                    }
                                });
                                // Fixed ten-second wait that does not depend on the setEnabled
                                // result: the spinner is stopped and hidden, and ControlPage
                                // switches to child "10" with the success notice.
                                HardwareResetPage.initViews().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewWrapper.findById(rootView, R.id.loading_progress).clearAnimation();
                                        ViewWrapper.findById(rootView, R.id.progress_bar).gone();

                                        // The timeout is shown in seconds, e.g. an idleTimeoutMs
                                        // of 90000 appears as 90.
                                        String delayString = String.format(context.getString(R.string.wait_reboot_prompt), AppConfig.idleTimeoutMs / 1000);
                                        ControlPage.initViews().showPage();
                                        ControlPage.initViews().switchChild("10", true);
                                        DelayConnectMenu.initViews().setContent(context.getString(R.string.hardware_reset_factory_success),
                                                delayString,
                                                false);
                                    }
                                }, 10000);
                            }
                        },
                        context.getString(R.string.cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Mirrors the dialog cancel listener: lifts the lock, closes the
                                // overlay and lets the user try again.
                                resetting = false;
                                ControlPage.initViews().hidePage();
                                ViewWrapper.findById(rootView, R.id.btn_reset_factory).setEnabled(true);
                            }
                        });
            }
        });
    }

    @Override
    public void onRelease() {
        // Clears the flag so a recreated page does not start with back navigation locked.
        resetting = false;
    }

    @Override
    public void onVisibilityChanged(boolean show) {
        // Leaving the page ends the lock, so back works again when the user returns later.
        if (!show) {
            resetting = false;
        }

        // Runs on both show and hide; a null result leaves the current text unchanged.
        MiSoundManager.getInstance().fetchCurrentAlbum(new MiSoundManager.OnStringResultListener() {
            @Override
            public void onResult(final String version) {
                if (null != version) {
                    // Got valid version string, update it
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the update if the views were released before the posted
                            // runnable ran.
                            if (null != rootView) {
                                ViewWrapper.findById(rootView, R.id.xiaomi_sound).setText2(version);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onHide() {

    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Back is always consumed here, even when resetting blocks the navigation, so the caller
        // does not handle it; other keys return false for the caller to process.
        boolean handled = true;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (!resetting) {
                    MainAppPage.initViews().switchChildAnimated("18", true,
                            R.anim.push_left_in, R.anim.push_right_out);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }
}
