/*
 * Runs the upgrade screen for both this app and the hardware side. It checks for new versions,
 * shows what it finds, starts an upgrade and follows its progress until a reboot or an install. A
 * check runs two branches at once: a device query through MiSoundManager and an HTTP query for the
 * app package. Each branch stores a result code under lock, so whichever branch finishes second
 * decides the toast and resets the main button. The tag on btn_check_upgrade (a ButtonState) is
 * the state machine that clicks, the back key and async callbacks all read and write. Found
 * upgrades are kept in the activity's SoundContext settings, and device progress is polled by the
 * inner Handler, whose state strings drive onUpgradeStateChanged.
 */
package com.mi.umi.controlpoint.about;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.AppVersionPrefs;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.BooleanPayload;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.layers.SettingLayer;
import com.mi.umi.controlpoint.layers.SoundConfigPage;
import com.mi.umi.controlpoint.devicesetup.SoundNetworkConfigPage;
import com.mi.umi.controlpoint.dialog.CommonDialogMenu;
import com.mi.umi.controlpoint.dialog.DelayConnectMenu;
import com.mi.umi.controlpoint.channellist.ChannelListPage;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.simple.JSONValue;

/**
 * A single shared screen object lives in the static instance field. Callbacks often reach it
 * through initViews() rather than this, so initInstance must have run before any check, upgrade or
 * poll callback fires.
 */
public class UpgradeHelper extends ViewStackUi {
    private static final String TAG = UpgradeHelper.class.getSimpleName();
    /**
     * Receives results of checkUpgrade. onUpgradeState gets the second '&' field of the device
     * reply whenever a hardware upgrade is flagged. onUpgradeAvailable gets the app version name,
     * apk URL, size and md5 when the server lists a higher versionCode for this package. Both are
     * called from checkForUpdate callbacks, the first on the posted UI runnable.
     */
    public interface UpgradeListener {
        void onUpgradeState(String state);
        void onUpgradeAvailable(String version, String url, long size, String md5);
    }

    /**
     * Set by initInstance and returned by initViews. A second initInstance call replaces the
     * reference but does not clear messages already queued on the old object's handler.
     */
    protected static UpgradeHelper instance = null;
    /**
     * Becomes true when polling reports 100 percent or onUpgradeStateChanged sees an end or finish
     * state. It is cleared in onCreate and on the recovery, normal and download start states.
     * While true, dispatchVisibility and requestUpgradeStatus do nothing, and onHide shows the
     * success prompt.
     */
    private boolean upgradeFinished = false;
    /**
     * Holds the wall-clock millis at which the device upgrade finished, as the base passed to
     * DelayConnectMenu.showWithTimeout. It grows by 1000 in onHide and by 4000 in the delayed
     * success runnable, and those additions accumulate each time they run.
     */
    private long upgradeFinishTime = 0;

    /**
     * Both lines are looked up in onCreate. The software line's max is the apk size from settings,
     * while the hardware line's max is fixed at 100 because the device reports percentages.
     */
    private ProgressLine softwareProgressLine = null;
    private ProgressLine hardwareProgressLine = null;

    /**
     * Stored as the view tag of btn_check_upgrade. CHECK_UPDATE makes a click start
     * checkForUpdate, UPDATE_NOW makes it call startUpgrade(UPGRADE_TYPE_ALL), and UPDATING makes
     * it do nothing. UPDATING together with a pending hardware upgrade also makes back ask for
     * confirmation.
     */
    private enum ButtonState {
        CHECK_UPDATE,
        UPDATE_NOW,
        UPDATING
    }

    /**
     * Chosen by startUpgrade and dispatchVisibility. Only UPGRADE_TYPE_ALL makes
     * onUpgradeStateChanged start a pending software upgrade after the device upgrade ends. The
     * HARDWARE_ONLY and SOFTWARE_ONLY values come from the per-item buttons and never chain.
     */
    public enum UpgradeType {
        UPGRADE_TYPE_NONE,
        UPGRADE_TYPE_ALL,
        UPGRADE_TYPE_HARDWARE_ONLY,
        UPGRADE_TYPE_SOFTWARE_ONLY
    }
    private UpgradeType upgradeType = UpgradeType.UPGRADE_TYPE_NONE;

    protected UpgradeHelper(Context context, boolean isScrollable) {
        super(context, isScrollable);
    }

    public static void initInstance(Context context,boolean isScrollable){
        UpgradeHelper.instance = new UpgradeHelper(context,isScrollable);
    }

    /**
     * Returns the object built by initInstance and throws a RuntimeException if it has not been
     * built yet. No view work happens here.
     */
    public static UpgradeHelper initViews(){
        if (UpgradeHelper.instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return UpgradeHelper.instance;
    }

    @Override
    public ViewGroup createRootView() {
        // Inflated with no parent. The returned group becomes rootView, the root for every
        // ViewWrapper.findById lookup in this class.
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_setting_upgrade_helper, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        // Top padding equals the status bar height, so the title row sits below the status bar.
        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
        ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.upgrade));

        // for developer
        ViewWrapper.findById(rootView, R.id.title).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each title tap re-arms UPGRADE_INFO_MODE for 500 ms, and that message resets
                // adminClickCount. Five taps, each within 500 ms of the previous one, reach 5 and
                // open the password prompt. For example, taps at 0, 300, 600, 900 and 1200 ms
                // count to 5, while a 600 ms pause anywhere drops the count back to 0. The test is
                // == 5, so a sixth quick tap does not open a second prompt.
                handler.removeMessages(UPGRADE_INFO_MODE);
                handler.sendEmptyMessageDelayed(UPGRADE_INFO_MODE, 500);
                adminClickCount++;
                if (adminClickCount == 5) {
                    final EditText passwordInput = new EditText(context);
                    new AlertDialog.Builder(context)
                            .setCancelable(false)
                            .setTitle("请输入密码")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setView(passwordInput)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The typed text is trimmed and ignored when empty. It is then
                                    // compared with the current date formatted as yyyyMMdd, and
                                    // only an exact match opens showVersionTypeDialog. On any
                                    // mismatch the dialog simply closes.
                                    CharSequence passwordc = passwordInput.getText();
                                    if (passwordc != null) {
                                        String password = passwordc.toString();
                                        if (password != null)
                                        {
                                            password = password.trim();
                                            if (!password.equals(""))
                                            {
                                                if (password.equals(new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()))))
                                                {
                                                    showVersionTypeDialog();
                                                }
                                            }
                                        }

                                    }
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This handler matches the KEYCODE_BACK branch of onKeyEvent, so changes to one
                // belong in the other. A null tag skips the confirmation and goes straight to
                // navigation.
                ButtonState state = (ButtonState) ViewWrapper.findById(rootView, R.id.btn_check_upgrade).getTag();
                if (state != null)
                {
                    SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
                    // The confirmation depends only on the UPDATING tag and
                    // settings.hardwareUpgrade, not on which branch startUpgrade took. A
                    // software-only download started while a hardware upgrade is also flagged
                    // still prompts.
                    if ((state == ButtonState.UPDATING) && (soundContext != null) && soundContext.settings.hardwareUpgrade) {
                        ControlPage.initViews().showPage();
                        ControlPage.initViews().switchChild("9", true);
                        CommonDialogMenu.initViews().configure(context.getString(R.string.prompt),
                                R.drawable.setting_about, context.getString(R.string.upgraded_warning_sure_to_exit),
                                context.getString(R.string.exit), new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Exit removes the poll and sleep-mode loops before
                                        // finishing the activity, so no further queued message
                                        // calls into MiSoundManager from this screen.
                                        handler.removeMessages(REQUEST_UPGRADE_STATE);
                                        handler.removeMessages(SLEEP_MODE_CHANGE);
                                        ControlPage.initViews().hidePage();
                                        ((MiSoundActivity) context).finish();
                                    }
                                }, context.getString(R.string.cancel), new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        ControlPage.initViews().hidePage();
                                    }
                                }
                        );

                        return;
                    }
                }

                // Normal back navigation: MainAppPage switches to child "1" with push animations,
                // then SettingLayer re-shows the current device by name when a SoundContext with a
                // device exists.
                MainAppPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
                SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
                if (soundContext != null && soundContext.soundDevice != null) {
                    SettingLayer.getInstance().showDevice(soundContext.soundDevice.name);
                }
            }
        });

        // Starts unselected. onVisibilityChanged later replaces this with the value stored in the
        // database.
        ViewWrapper.findById(rootView, R.id.btn_auto_check_upgrade).setSelected(false);
        ViewWrapper.findById(rootView, R.id.btn_auto_check_upgrade).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inverts the current selection, updates the open/close label and title enabled
                // state, then stores the value. checkUpgrade reads the stored value, not the view,
                // so the database is what enables background checks.
                boolean isChecked = !ViewWrapper.findById(rootView, R.id.btn_auto_check_upgrade).isSelected();
                if (isChecked) {
                    ViewWrapper.findById(rootView, R.id.auto_check_upgrade_desc).setText2(context.getString(R.string.open));
                }
                else {
                    ViewWrapper.findById(rootView, R.id.auto_check_upgrade_desc).setText2(context.getString(R.string.close));
                }
                ViewWrapper.findById(rootView, R.id.btn_auto_check_upgrade).setSelected(isChecked);
                ViewWrapper.findById(rootView, R.id.auto_check_upgrade_title).setEnabled(isChecked);
                setAutoCheckEnabled(isChecked);
            }
        });

        // The version label is versionName plus a suffix chosen by the R.string.version_type value
        // "release", "test" or "devel". Any other value adds nothing. For example "2.1.0" with
        // "test" shows "2.1.0" followed by the test_version text. A NameNotFoundException is only
        // printed, and the label keeps its layout text.
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null)
            {
                String version = packageInfo.versionName;
                String versionType = context.getString(R.string.version_type);
                if (versionType != null)
                {
                    if ("release".equals(versionType))
                        version = version + context.getString(R.string.release_version);
                    else if ("test".equals(versionType))
                        version = version + context.getString(R.string.test_version);
                    else if ("devel".equals(versionType))
                        version = version + context.getString(R.string.develop_version);
                }
                ViewWrapper.findById(rootView, R.id.software_upgrade_desc).setText2(version);
            }
            else
                ViewWrapper.findById(rootView, R.id.software_upgrade_desc).setText2(context.getString(R.string.unknown));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        ViewWrapper.findById(rootView, R.id.software_upgrade).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While an upgrade runs, the row only shows a being-upgraded toast. Otherwise the
                // current description text, which is the version label, is handed to
                // UpgradeLogPage as LOG_TYPE_APP after MainAppPage switches to child "12". Its
                // back target returns to this screen.
                ButtonState state = (ButtonState) ViewWrapper.findById(rootView, R.id.btn_check_upgrade).getTag();
                if (state != null && state == ButtonState.UPDATING)
                    MainPage.initViews().showToastRes(R.string.being_upgraded, true);
                else {
                    CharSequence charSequence = ViewWrapper.findById(rootView, R.id.software_upgrade_desc).getText2();
                    if (charSequence != null && charSequence.length() > 0) {
                        String log = charSequence.toString();
                        if (log != null && !log.isEmpty()) {
                            MainAppPage.initViews().switchChild("12", false);
                            UpgradeLogPage.initViews().loadLog(UpgradeLogPage.LogType.LOG_TYPE_APP, log, UpgradeLogPage.BackTarget.BACK_TARGET_UPGRADE_HELPER);
                        }
                    }
                }
            }
        });
        ViewWrapper.findById(rootView, R.id.hardware_upgrade).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow for the hardware row, using hardware_upgrade_desc and LOG_TYPE_SOUND.
                // An empty description, as before the device has answered, makes the tap do
                // nothing.
                ButtonState state = (ButtonState) ViewWrapper.findById(rootView, R.id.btn_check_upgrade).getTag();
                if (state != null && state == ButtonState.UPDATING)
                    MainPage.initViews().showToastRes(R.string.being_upgraded, true);
                else {
                    CharSequence charSequence = ViewWrapper.findById(rootView, R.id.hardware_upgrade_desc).getText2();
                    if (charSequence != null && charSequence.length() > 0) {
                        String log = charSequence.toString();
                        if (log != null && !log.isEmpty()) {
                            MainAppPage.initViews().switchChild("12", false);
                            UpgradeLogPage.initViews().loadLog(UpgradeLogPage.LogType.LOG_TYPE_SOUND, log, UpgradeLogPage.BackTarget.BACK_TARGET_UPGRADE_HELPER);
                        }
                    }
                }
            }
        });

        ViewWrapper.findById(rootView, R.id.hardware_has_upgrade).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upgrades only the hardware side. Because the type is not ALL, a pending software
                // upgrade is not started when this one ends.
                startUpgrade(UpgradeType.UPGRADE_TYPE_HARDWARE_ONLY);
            }
        });

        ViewWrapper.findById(rootView, R.id.software_has_upgrade).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upgrades only the app package. The hardware branch of startUpgrade is skipped
                // even if hardwareUpgrade is set, because the type test excludes it.
                startUpgrade(UpgradeType.UPGRADE_TYPE_SOFTWARE_ONLY);
            }
        });

        // The tag is set before the listener is attached, so the first click always sees
        // CHECK_UPDATE.
        ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setTag(ButtonState.CHECK_UPDATE);
        ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonState state = (ButtonState) ViewWrapper.findById(rootView, R.id.btn_check_upgrade).getTag();
                if (state != null) {
                    if (state == ButtonState.CHECK_UPDATE) {
                        // A fresh timestamp makes every callback from an earlier check fail its
                        // requestTime comparison and drop out. true asks for result toasts, and no
                        // listener is passed.
                        checkRequestTime = System.currentTimeMillis();
                        checkForUpdate(true, checkRequestTime, null);
                    } else if (state == ButtonState.UPDATE_NOW) {
                        // ALL runs the hardware upgrade first when one is flagged. The software
                        // download then follows from onUpgradeStateChanged.
                        startUpgrade(UpgradeHelper.UpgradeType.UPGRADE_TYPE_ALL);
                    } else if (state == ButtonState.UPDATING) {

                    }
                }
            }
        });

        // The casts require the layout to place ProgressLine views at these ids. Resetting the
        // three fields below makes each newly created screen start with no finished or typed
        // upgrade.
        softwareProgressLine = (ProgressLine) ViewWrapper.findById(rootView, R.id.software_progress_line).getView();
        hardwareProgressLine = (ProgressLine) ViewWrapper.findById(rootView, R.id.hardware_progress_line).getView();
        upgradeFinished = false;
        upgradeFinishTime = 0;
        upgradeType = UpgradeType.UPGRADE_TYPE_NONE;
    }

    @Override
    public void onRelease() {
        // Only the upgrade type is reset here. Queued handler messages and the finished flag are
        // left as they are.
        this.upgradeType = UpgradeType.UPGRADE_TYPE_NONE;
    }

    @Override
    public void onVisibilityChanged(boolean gainedVisibility) {
        // Re-synced from the database on every call, so the switch, label and title always reflect
        // the stored setting rather than the view's own state.
        boolean isChecked = isAutoCheckEnabled();
        ViewWrapper.findById(rootView, R.id.btn_auto_check_upgrade).setSelected(isChecked);
        if (isChecked) {
            ViewWrapper.findById(rootView, R.id.auto_check_upgrade_desc).setText2(context.getString(R.string.open));
        }
        else {
            ViewWrapper.findById(rootView, R.id.auto_check_upgrade_desc).setText2(context.getString(R.string.close));
        }
        ViewWrapper.findById(rootView, R.id.auto_check_upgrade_title).setEnabled(isChecked);

        // The string delivered by fetchCurrentAlbum becomes the hardware description unless it
        // equals "system_force_update". The reply is posted to MainPage and applied only while
        // this screen is still shown, because it can arrive after the user has left.
        MiSoundManager.getInstance().fetchCurrentAlbum(new MiSoundManager.OnStringResultListener() {
            @Override
            public void onResult(final String data) {
                MainPage.initViews().post(new Runnable() {
                    @Override
                    public void run() {
                        if (UpgradeHelper.initViews().isShown() && data != null && rootView != null)
                        {
                            if (!"system_force_update".equals(data)) {
                                ViewWrapper.findById(rootView, R.id.hardware_upgrade_desc).setText2(data);
                            }
                        }
                    }
                });
            }
        });

        // The string delivered by getCurrentSource is shown in the xiaomi_sound label. A null
        // reply changes nothing.
        MiSoundManager.getInstance().getCurrentSource(new MiSoundManager.OnStringResultListener() {
            @Override
            public void onResult(final String data) {
                if (data != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (rootView != null) {
                                ViewWrapper.findById(rootView, R.id.xiaomi_sound).setText2(data);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Cancels the three repeating or delayed messages. UPGRADE_INFO_MODE is left, so a pending
        // tap-count reset still fires.
        this.handler.removeMessages(REQUEST_UPGRADE_STATE);
        this.handler.removeMessages(SLEEP_MODE_CHANGE);
        this.handler.removeMessages(UPGRADE_REBOOT);
    }

    @Override
    public void onHide() {
        // Both loops are restarted at once. SLEEP_MODE_CHANGE removes itself and does not
        // reschedule when isShown() is false, so only the poll keeps repeating.
        this.handler.removeMessages(REQUEST_UPGRADE_STATE);
        this.handler.sendEmptyMessage(REQUEST_UPGRADE_STATE);

        this.handler.removeMessages(SLEEP_MODE_CHANGE);
        this.handler.sendEmptyMessage(SLEEP_MODE_CHANGE);
        // A one-off status request. A reply containing "update_noupdate_state" cancels polling. If
        // the upgrade already finished, the spinner is cleared, success text is shown and the
        // reconnect prompt opens unless it is already open.
        MiSoundManager.getInstance().fetchSystemVersion(new MiSoundManager.OnStringResultListener() {
            @Override
            public void onResult(final String data) {
                Log.i(TAG, "getUpgradeStateAndProgress 2=======================data=" + data);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (data != null) {
                            if (data.contains("update_noupdate_state")) {
                                handler.removeMessages(REQUEST_UPGRADE_STATE);
                            }

                            if (upgradeFinished) {
                                ViewWrapper.findById(rootView, R.id.loading_progress).clearAnimation();
                                ViewWrapper.findById(rootView, R.id.progress_bar).gone();

                                if (rootView != null) {
                                    ViewWrapper.findById(rootView, R.id.upgrade_state_message).setText2(context.getString(R.string.hardware_upgraded_success));
                                    ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setText2(context.getString(R.string.upgrade_success));
                                }

                                if (!DelayConnectMenu.initViews().isShown()) {
                                    // The countdown base grows by 1000 ms on each pass through
                                    // here, because it is added to the stored field rather than to
                                    // a copy.
                                    upgradeFinishTime += 1000;
                                    // The prompt shows the idle timeout in whole seconds. For
                                    // example, 30000 ms gives 30, and integer division turns 1500
                                    // ms into 1.
                                    String info = String.format(context.getString(R.string.wait_reboot_prompt), (AppConfig.idleTimeoutMs / 1000));
                                    ControlPage.initViews().showPage();
                                    ControlPage.initViews().switchChild("10", true);
                                    DelayConnectMenu.initViews().showWithTimeout(
                                            context.getString(R.string.hardware_upgraded_success),
                                            info, true, upgradeFinishTime);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Mirrors the btn_back handler. Both branches return true, so the back key is always
        // consumed here, and every other key returns false for the caller to handle.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            ButtonState state = (ButtonState) ViewWrapper.findById(rootView, R.id.btn_check_upgrade).getTag();
            if (state != null)
            {
                SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
                if ((state == ButtonState.UPDATING) && (soundContext != null) && soundContext.settings.hardwareUpgrade) {
                    ControlPage.initViews().showPage();
                    ControlPage.initViews().switchChild("9", true);
                    CommonDialogMenu.initViews().configure(context.getString(R.string.prompt),
                            R.drawable.setting_about, context.getString(R.string.upgraded_warning_sure_to_exit),
                            context.getString(R.string.exit), new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    handler.removeMessages(REQUEST_UPGRADE_STATE);
                                    handler.removeMessages(SLEEP_MODE_CHANGE);
                                    ControlPage.initViews().hidePage();
                                    ((MiSoundActivity) context).finish();
                                }
                            }, context.getString(R.string.cancel), new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ControlPage.initViews().hidePage();
                                }
                            }
                    );

                    return true;
                }
            }

            MainAppPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
            SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
            if (soundContext != null && soundContext.soundDevice != null) {
                SettingLayer.getInstance().showDevice(soundContext.soundDevice.name);
            }
            return true;
        }
        return false;
    }

    /**
     * The what codes for handler. REQUEST_UPGRADE_STATE polls device progress, SLEEP_MODE_CHANGE
     * repeats a device search, UPGRADE_INFO_MODE ends a title tap sequence, and UPGRADE_REBOOT
     * shows the reboot notice.
     */
    public static final int REQUEST_UPGRADE_STATE = 1;
    public static final int SLEEP_MODE_CHANGE = 2;
    public static final int UPGRADE_INFO_MODE = 3;
    public static final int UPGRADE_REBOOT = 4;

    /**
     * A Handler built without a Looper binds to the thread that constructs UpgradeHelper, so every
     * message below runs on that thread. lastState and failCount live in this one handler object
     * and carry over between checks and upgrades.
     */
    private Handler handler = new Handler()
    {
        // Makes onUpgradeStateChanged run only when the reported state differs from the previous
        // reply. It is never cleared, so a later upgrade whose first state equals the last one
        // seen does not fire until the state changes.
        private String lastState = null;
        private int failCount = 0;

        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case REQUEST_UPGRADE_STATE:
                {
                    // A 5 s fallback is queued before the request, so the loop repeats even if no
                    // reply arrives. Any reply path that reaches the end replaces it with a 1 s
                    // follow-up.
                    handler.removeMessages(REQUEST_UPGRADE_STATE);
                    handler.sendEmptyMessageDelayed(REQUEST_UPGRADE_STATE, 5 * 1000);
                    MiSoundManager.getInstance().fetchSystemVersion(new MiSoundManager.OnStringResultListener() {
                        @Override
                        public void onResult(final String data) {
                            Log.i(TAG, "getUpgradeStateAndProgress=======================data=" + data);
                            UpgradeHelper.this.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (data != null)
                                    {
                                        failCount = 0;
                                        // The reply is "progress,state". Replies with another
                                        // number of comma fields skip both updates but still
                                        // reschedule after 1 s. For example,
                                        // "45,update_download_state" sets progress 45 when the
                                        // line is at 45 or below, shows "45%", and forwards the
                                        // state if it differs from lastState.
                                        String []strs = data.split(",");
                                        if (strs != null && strs.length == 2) {
                                            if (strs[0] != null) {
                                                int value = Integer.parseInt(strs[0]);
                                                // Progress only moves forward, and 0 is ignored, so
                                                // an out-of-order lower value never rewinds the
                                                // line. Reaching 100 marks the upgrade finished and
                                                // records the time used by the reconnect prompt.
                                                if (value > 0 && hardwareProgressLine != null && value >= hardwareProgressLine.getProgress()) {
                                                    hardwareProgressLine.setProgress(value);

                                                    if (value == 100) {
                                                        upgradeFinished = true;
                                                        upgradeFinishTime = System.currentTimeMillis();
                                                    }
                                                    ViewWrapper.findById(rootView, R.id.hardware_upgrade_percent).setText2(value + "%");
                                                }
                                            }
                                            if (strs[1] != null) {
                                                if (lastState == null || !lastState.equals(strs[1])) {
                                                    lastState = strs[1];
                                                    onUpgradeStateChanged(strs[1]);
                                                }
                                            }
                                            // The no-update state ends polling and returns before
                                            // the 1 s reschedule below can queue another poll.
                                            if ("update_noupdate_state".equals(strs[1])) {
                                                handler.removeMessages(REQUEST_UPGRADE_STATE);
                                                return;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Any non-null reply resets the count, so only two null
                                        // replies in a row stop polling and hand over to
                                        // requestUpgradeStatus. For example, null, "10,x", null
                                        // leaves the count at 1 and keeps polling. One null alone
                                        // just retries after 1 s.
                                        failCount++;
                                        if (failCount >= 2)
                                        {
                                            handler.removeMessages(REQUEST_UPGRADE_STATE);
                                            requestUpgradeStatus();
                                            return;
                                        }
                                    }

                                    handler.removeMessages(REQUEST_UPGRADE_STATE);
                                    handler.sendEmptyMessageDelayed(REQUEST_UPGRADE_STATE, 1 * 1000);
                                }
                            });
                        }
                    });
                }
                break;
                case SLEEP_MODE_CHANGE:
                    // Removing first keeps at most one pending copy. The device search repeats
                    // every 5 s only while the screen is shown, and the first tick after hiding
                    // ends the loop.
                    handler.removeMessages(SLEEP_MODE_CHANGE);
                    if (isShown()) {
                        MiSoundManager.getInstance().refreshSearchUpnpDevice();
                        handler.sendEmptyMessageDelayed(SLEEP_MODE_CHANGE, 5 * 1000);
                    }
                    break;
                case UPGRADE_INFO_MODE:
                    // Fires 500 ms after the last title tap and ends that tap sequence.
                    adminClickCount = 0;
                    break;
                case UPGRADE_REBOOT:
                    // Queued 6 s after the recovery finish state. It shows the reboot notice and
                    // restarts the sleep-mode loop 5 s later.
                    handler.removeMessages(UPGRADE_REBOOT);
                    ViewWrapper.findById(rootView, R.id.upgrade_state_message).setText2(context.getString(R.string.sound_device_reboot_please_wait));
                    handler.sendEmptyMessageDelayed(SLEEP_MODE_CHANGE, 5 * 1000);
                    break;
            }
        }
    };

    /**
     * Title taps within the current sequence, cleared by UPGRADE_INFO_MODE.
     */
    private int adminClickCount = 0;

    /**
     * A zero-length array used only as the monitor for the two result codes, which the device
     * branch and the HTTP branch both read and write.
     */
    private byte[] lock = new byte[0];
    /**
     * Codes set by the app branch: 0 pending, 1 unusable response, 2 up to date, 3 upgrade found,
     * 4 request failed.
     */
    private int softwareCheckResult = 0;
    /**
     * Codes set by the device branch: 0 pending or not run, 2 no upgrade, 3 upgrade found.
     * Whenever the other side reads 0 or 3, it waits and leaves the toast and button reset to this
     * side.
     */
    private int hardwareCheckResult = 0;
    /**
     * Identifies the latest check. Every callback compares its captured requestTime with this
     * field and does nothing on a mismatch, so only the newest check updates the screen.
     */
    private long checkRequestTime = 0;

    /**
     * Runs after polling gives up on two null replies. Unless the upgrade already finished, it
     * calls setActive(true) and restarts the sleep-mode loop. Polling itself is not restarted
     * here.
     */
    private void requestUpgradeStatus()
    {
        if (!upgradeFinished) {
            MiSoundManager.getInstance().setActive(true);

            handler.removeMessages(SLEEP_MODE_CHANGE);
            handler.sendEmptyMessage(SLEEP_MODE_CHANGE);
        }
    }

    /**
     * Rebuilds the screen from stored upgrade flags. Each flagged side's button is shown and
     * enabled, and the main button becomes UPDATE_NOW if either side is flagged. With no
     * SoundContext or no flags, only the tag returns to CHECK_UPDATE, and the button text and
     * background are left as they were.
     */
    public void release() {
        SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
        if (soundContext != null) {
            if (soundContext.settings.softwareUpgrade) {
                ViewWrapper.findById(rootView, R.id.software_has_upgrade).show();
                ViewWrapper.findById(rootView, R.id.software_has_upgrade).setEnabled(true);
            }
            if (soundContext.settings.hardwareUpgrade) {
                ViewWrapper.findById(rootView, R.id.hardware_has_upgrade).show();
                ViewWrapper.findById(rootView, R.id.hardware_has_upgrade).setEnabled(true);
            }
            if ((!soundContext.settings.softwareUpgrade) && (!soundContext.settings.hardwareUpgrade)) {
                ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setTag(ButtonState.CHECK_UPDATE);
            }
            else {
                ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setText2(context.getText(R.string.upgrade_now));
                ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setBackgroundResource(R.drawable.btn_highlight_selector);
                ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setTag(ButtonState.UPDATE_NOW);
            }
        }
        else {
            ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setTag(ButtonState.CHECK_UPDATE);
        }
    }

    /**
     * Background check for other callers. It runs only when the stored auto-check setting is
     * "true", never shows toasts, and reports through the optional listener.
     */
    public void checkUpgrade(final UpgradeListener listener) {
        if (isAutoCheckEnabled()) {
            checkRequestTime = System.currentTimeMillis();
            checkForUpdate(false, checkRequestTime, listener);
        }
    }

    private void checkForUpdate(final boolean gotoToastNoUpdate, final long requestTime, final UpgradeListener listener) {
        // Both codes are reset before either request is sent, so no callback of this check can see
        // values left from an earlier one.
        synchronized (lock) {
            softwareCheckResult = 0;
            hardwareCheckResult = 0;
        }

        boolean upgrading = false;
        final SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
        if (soundContext != null) {
            // Cached upgrade details are cleared up front, so an upgrade found by an earlier check
            // no longer counts even if both branches of this check fail.
            soundContext.settings.hardwareUpgrade = false;
            soundContext.settings.hardwareVersion = null;
            soundContext.settings.softwareUpgrade = false;
            soundContext.settings.softwareVersion = null;
            soundContext.settings.softwareUrl = null;
            soundContext.settings.softwareSize = 0;
            soundContext.settings.softwareMd5 = null;
            soundContext.settings.softwareDownloading = false;

            // While settings.upgrading is true, the device query is skipped and
            // hardwareCheckResult stays 0. The app branch then always takes its waiting path and
            // neither toasts nor resets the button tag.
            upgrading = soundContext.settings.upgrading;
        }

        if (!upgrading) {
            MiSoundManager.getInstance().fetchAudioDeviceName(new MiSoundManager.OnResultListener()
            {
                @Override
                public void onResult(AidlPayload payload)
                {
                    final SoundDevice device = (SoundDevice) payload;
                    // A reply for an older check is ignored before any work.
                    if (requestTime == checkRequestTime) {
                        // No device, a virtual device, or any deviceType other than "sound" counts
                        // as no hardware upgrade. It is applied after 2 s and rechecks the request
                        // time after the delay. The toast chosen is check-failed when the app
                        // branch already recorded 4, and software-is-newest otherwise.
                        if (device == null || device.virtualDevice || !"sound".equals(device.deviceType)) {
                            // 硬件没升级
                            UpgradeHelper.initViews().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (rootView != null && requestTime == checkRequestTime) {
                                        ViewWrapper.findById(rootView, R.id.hardware_has_upgrade).gone();
                                        synchronized (lock) {
                                            hardwareCheckResult = 2;

                                            if (softwareCheckResult == 0 || softwareCheckResult == 3) {
                                                // 升级信息还没有结果，等待中
                                            }
                                            else {
                                                if (gotoToastNoUpdate) {
                                                    MainPage.initViews().showToastRes(softwareCheckResult == 4 ? R.string.check_upgrade_failed : R.string.the_software_is_the_newest, true);
                                                }

                                                ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setTag(ButtonState.CHECK_UPDATE);
                                            }
                                        }
                                    }
                                }
                            }, 2 * 1000);
                        } else {
                            // 检查硬件是否有升级
                            MiSoundManager.getInstance().fetchCurrentGenre(new MiSoundManager.OnStringResultListener() {
                                @Override
                                public void onResult(final String response) {
                                    MainPage.initViews().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // upgrading is read again on the UI thread. If it
                                            // became true since the request, this reply is dropped
                                            // entirely and hardwareCheckResult stays 0.
                                            SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
                                            boolean forcedUpgrade = false;
                                            if (soundContext != null) {
                                                forcedUpgrade = soundContext.settings.upgrading;
                                            }
                                            if (!forcedUpgrade) {
                                                boolean hasUpgrade = false;
                                                if (response != null && requestTime == checkRequestTime) {
                                                    // The reply is "server&local&mode", and anything
                                                    // other than three non-null parts flags no upgrade.
                                                    // The first part is stored as serverVersion, and
                                                    // when an upgrade is flagged the second part becomes
                                                    // hardwareVersion and is passed to onUpgradeState.
                                                    String[] strs = response.split("&");
                                                    if (strs != null && strs.length == 3 && strs[0] != null && strs[1] != null && strs[2] != null) {
                                                        if (soundContext != null && soundContext.settings != null)
                                                            soundContext.settings.serverVersion = strs[0];

                                                        String[] serverStrs = strs[0].split("\\.");
                                                        String[] localStrs = strs[1].split("\\.");
                                                        if (serverStrs != null && localStrs != null) {
                                                            // When the first dot-part of the second field is
                                                            // "system_force_update", the hardware flags are
                                                            // cleared and the version comparison is skipped. The
                                                            // mode field below can still force an upgrade.
                                                            if ("system_force_update".equals(localStrs[0])) {
                                                                if (soundContext != null) {
                                                                    soundContext.settings.hardwareUpgrade = false;
                                                                    soundContext.settings.hardwareVersion = null;
                                                                }
                                                            } else {
                                                                // Only the shorter list is compared, so "1.2"
                                                                // against "1.2.0" compares two parts and treats
                                                                // extra parts as absent. The loop stops at the first
                                                                // nonzero compareVersion(local part, server part). A
                                                                // positive value flags an upgrade, and a negative
                                                                // one ends with none. With server "1.3.0" and local
                                                                // "1.2.9", index 0 compares "1" with "1" and index
                                                                // 1's result decides.
                                                                int size = serverStrs.length <= localStrs.length ? serverStrs.length : localStrs.length;
                                                                for (int i = 0; i < size; i++) {
                                                                    if (serverStrs[i] != null && localStrs[i] != null) {
                                                                        int cmp = DensityUtils.compareVersion(localStrs[i], serverStrs[i]);
                                                                        if (cmp != 0) {
                                                                            if (cmp > 0) {
                                                                                hasUpgrade = true;
                                                                                if (listener != null)
                                                                                    listener.onUpgradeState(strs[1]);
                                                                                if (soundContext != null) {
                                                                                    soundContext.settings.hardwareUpgrade = true;
                                                                                    soundContext.settings.hardwareVersion = strs[1];
                                                                                }
                                                                                break;
                                                                            } else {
                                                                                if (cmp < 0) {
                                                                                    break;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            if (!hasUpgrade) {
                                                                // Mode "force", "force_recovery" or "force_normal"
                                                                // flags an upgrade whatever the version comparison
                                                                // gave. These are the same strings that
                                                                // showVersionTypeDialog passes to onDeviceChanged.
                                                                if ("force".equals(strs[2]) || "force_recovery".equals(strs[2]) || "force_normal".equals(strs[2])) {
                                                                    hasUpgrade = true;
                                                                    if (listener != null)
                                                                        listener.onUpgradeState(strs[1]);
                                                                    if (soundContext != null) {
                                                                        soundContext.settings.hardwareUpgrade = true;
                                                                        soundContext.settings.hardwareVersion = strs[1];
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                // The result is copied into a final local for the
                                                // posted runnable, which rechecks rootView and the
                                                // request time before touching the views.
                                                final boolean hasHardwareUpgrade = hasUpgrade;
                                                UpgradeHelper.initViews().post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (rootView != null && requestTime == checkRequestTime) {
                                                            // A found upgrade sets code 3 and turns the button
                                                            // into UPDATE_NOW. There is no toast, and an app
                                                            // branch that finishes later sees 3 and waits.
                                                            if (hasHardwareUpgrade) {
                                                                ViewWrapper.findById(rootView, R.id.hardware_has_upgrade).show();
                                                                ViewWrapper.findById(rootView, R.id.hardware_has_upgrade).setEnabled(true);
                                                                synchronized (lock) {
                                                                    hardwareCheckResult = 3;
                                                                }
                                                                ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setText2(context.getText(R.string.upgrade_now));
                                                                ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setBackgroundResource(R.drawable.btn_highlight_selector);
                                                                ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setTag(ButtonState.UPDATE_NOW);
                                                            } else {
                                                                // 硬件没升级
                                                                ViewWrapper.findById(rootView, R.id.hardware_has_upgrade).gone();
                                                                synchronized (lock) {
                                                                    hardwareCheckResult = 2;


                                                                    // No upgrade sets code 2. When the app branch is
                                                                    // still pending (0) or found an upgrade (3), this
                                                                    // side leaves the toast to that branch. Otherwise it
                                                                    // shows check-failed for 4 or both-newest otherwise,
                                                                    // and resets the button tag.
                                                                    if (softwareCheckResult == 0 || softwareCheckResult == 3) {
                                                                        // 升级信息还没有结果，等待中
                                                                    } else {
                                                                        if (gotoToastNoUpdate) {
                                                                            MainPage.initViews().showToastRes(softwareCheckResult == 4 ? R.string.check_upgrade_failed : R.string.the_software_and_hardware_is_the_newest, true);
                                                                        }

                                                                        ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setTag(ButtonState.CHECK_UPDATE);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            });
        }

        // The app query always runs, even when the device query was skipped. It sends the stored
        // app version type as pt, plus the current time.
        final String appVersionType = AppVersionPrefs.getAppVersionType(context);
        String url = String.format("https://upgrade-server.example/upgrade/wifiapp?pt=%s&time=%d", appVersionType, System.currentTimeMillis());
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable arg3) {
                        // Failure records 4 and hides the software button. The toast and tag reset
                        // happen here only when the device branch has already finished with 2.
                        if (rootView != null && requestTime == checkRequestTime)
                        {
                            ViewWrapper.findById(rootView, R.id.software_has_upgrade).gone();

                            synchronized (lock) {
                                softwareCheckResult = 4;
                                if (hardwareCheckResult == 0 || hardwareCheckResult == 3) {
                                    // 升级信息还没有结果，等待中
                                } else {
                                    if (gotoToastNoUpdate) {
                                        MainPage.initViews().showToastRes(R.string.check_upgrade_failed, true);
                                    }
                                    ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setTag(ButtonState.CHECK_UPDATE);
                                }
                                if (gotoToastNoUpdate) {

                                }
                            }
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        Log.i("", "onSuccess()==============================data=" + responseString);
                        if (requestTime == checkRequestTime) {
                            if (statusCode == 200 && responseString != null) {
                                @SuppressWarnings("unchecked")
                                HashMap<String, Object> jsonRoot = (HashMap<String, Object>) JSONValue.parse(responseString);
                                if (jsonRoot != null) {
                                    final String type = (String) jsonRoot.get("type");
                                    if (type != null && type.equals(appVersionType)) {
                                        HashMap<String, Object> version = (HashMap<String, Object>) jsonRoot.get("version");
                                        if (version != null) {
                                            String appName = (String) version.get("appName");
                                            Long appVersionCode = (Long) version.get("appVersionCode");
                                            String appVersionName = (String) version.get("appVersionName");
                                            String miPackageName = (String) version.get("mi_packageName");
                                            String apkUrl = (String) version.get("apkUrl");
                                            String qrCode = (String) version.get("qrCode");
                                            String md5 = (String) version.get("md5");
                                            Long apkSize = (Long) version.get("apkSize");

                                            HashMap<String, Object> logs = (HashMap<String, Object>) version.get("logs");

                                            PackageManager pm = context.getPackageManager();
                                            PackageInfo packageInfo = null;
                                            try {
                                                packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                                            } catch (PackageManager.NameNotFoundException e) {
                                                e.printStackTrace();
                                                packageInfo = null;
                                            }
                                            // An upgrade offer needs package info, a version code
                                            // and name, a non-empty apk URL, and a package name
                                            // equal to this app's. Failing any of these falls
                                            // through to result 1.
                                            if (packageInfo != null && appVersionCode != null && appVersionName != null && miPackageName != null && apkUrl != null && !apkUrl.equals("") && packageInfo.packageName.equals(miPackageName)) {
                                                // Integer versionCode comparison. For example,
                                                // installed 20 against server 21 is an upgrade,
                                                // while 21 against 21 or a lower server value is up
                                                // to date.
                                                if (packageInfo.versionCode < appVersionCode) {
                                                    SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
                                                    if (soundContext != null) {
                                                        // With noPrompt set, no button is shown, but the
                                                        // settings fields and the listener are still filled
                                                        // so later screens know about the upgrade.
                                                        if (rootView != null && !soundContext.settings.noPrompt) {
                                                            ViewWrapper.findById(rootView, R.id.software_has_upgrade).show();
                                                            ViewWrapper.findById(rootView, R.id.software_has_upgrade).setEnabled(true);
                                                            ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setText2(context.getText(R.string.upgrade_now));
                                                            ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setBackgroundResource(R.drawable.btn_highlight_selector);
                                                            ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setTag(ButtonState.UPDATE_NOW);
                                                        }

                                                        // These fields feed startUpgrade's download: the URL
                                                        // and size, the md5 check, and the
                                                        // softwareDownloading guard against a second
                                                        // concurrent download.
                                                        soundContext.settings.softwareUpgrade = true;
                                                        soundContext.settings.softwareVersion = appVersionName;
                                                        soundContext.settings.softwareUrl = apkUrl;
                                                        soundContext.settings.softwareSize = apkSize;
                                                        soundContext.settings.softwareMd5 = md5;
                                                        soundContext.settings.softwareDownloading = false;

                                                        if (listener != null) {
                                                            listener.onUpgradeAvailable(appVersionName, apkUrl, apkSize, md5);
                                                        }
                                                    }

                                                    // Code 3 and an early return: no toast, and the
                                                    // button stays UPDATE_NOW. A device branch that
                                                    // finishes later sees 3 and waits.
                                                    synchronized (lock) {
                                                        softwareCheckResult = 3;
                                                    }
                                                    return;
                                                } else {
                                                    if (rootView != null) {
                                                        ViewWrapper.findById(rootView, R.id.software_has_upgrade).gone();

                                                        synchronized (lock) {
                                                            // Up to date records 2. The toast and tag reset
                                                            // happen only if the device branch has already
                                                            // finished with 2.
                                                            softwareCheckResult = 2;
                                                            if (hardwareCheckResult == 0 || hardwareCheckResult == 3) {
                                                                // 升级信息还没有结果，等待中
                                                            } else {
                                                                if (gotoToastNoUpdate) {
                                                                    MainPage.initViews().showToastRes(R.string.the_software_and_hardware_is_the_newest, true);
                                                                }
                                                                ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setTag(ButtonState.CHECK_UPDATE);
                                                            }
                                                        }
                                                    }
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Reached for a non-200 status, a null body, JSON that is not an
                            // object, a type mismatch or missing fields. The software button is
                            // hidden and the tag reset right away, then code 1 is recorded and the
                            // newest toast is shown only if the device branch is done.
                            if (rootView != null) {
                                ViewWrapper.findById(rootView, R.id.software_has_upgrade).gone();
                                ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setTag(ButtonState.CHECK_UPDATE);
                            }

                            synchronized (lock) {
                                softwareCheckResult = 1;
                                if (hardwareCheckResult == 0 || hardwareCheckResult == 3) {
                                    // 升级信息还没有结果，等待中
                                } else {
                                    if (gotoToastNoUpdate) {
                                        MainPage.initViews().showToastRes(R.string.the_software_and_hardware_is_the_newest, true);
                                    }

                                    ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setTag(ButtonState.CHECK_UPDATE);
                                }
                                if (gotoToastNoUpdate) {

                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Opens and closes a DatabaseManager on each call. Only the exact stored string "true" enables
     * auto-check, so a missing key means disabled.
     */
    private boolean isAutoCheckEnabled() {
        DatabaseManager db = new DatabaseManager(this.context);
        String result = db.getConfig("auto_check_upgrade");
        db.close();

        return result != null && "true".equals(result);
    }

    private void setAutoCheckEnabled(boolean enabled) {
        DatabaseManager db = new DatabaseManager(this.context);
        // Stored as "true" or "false" via String.valueOf, which matches the comparison in
        // isAutoCheckEnabled.
        db.saveConfig("auto_check_upgrade", String.valueOf(enabled));
        db.close();
    }

    /**
     * Time of the last startUpgrade call, accepted or rejected, used for the 1 s debounce.
     */
    private long lastClickTime = 0;

    public void startUpgrade(UpgradeType type)
    {
        // Every call updates lastClickTime, including rejected ones, so steady taps keep the
        // window open. For example, calls at 0, 800 and 1700 ms run only the first: 800 is within
        // 1000 of 0, and 1700 is within 1000 of 800.
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 1000) {
            lastClickTime = time;
            return;
        }
        lastClickTime = time;

        this.upgradeType = type;
        // The button is disabled with red ARGB text 0xfff44646 before either branch starts. If
        // neither branch applies, the UI still stays in this UPDATING state.
        ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setTag(ButtonState.UPDATING);
        ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setText2(context.getString(R.string.being_upgraded));
        ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setBackgroundResource(R.drawable.btn_normal_selector);
        ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setTextColor2(0xfff44646);
        ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setEnabled(false);
        ViewWrapper.findById(rootView, R.id.upgrade_state_message).setText2(context.getString(R.string.being_upgraded));

        SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
        if (soundContext != null) {
            // The hardware branch wins whenever a hardware upgrade is flagged and the type allows
            // it, even for ALL with both pending. The software branch then runs later from
            // onUpgradeStateChanged, after hardwareUpgrade has been cleared.
            if (soundContext.settings.hardwareUpgrade && (upgradeType == UpgradeType.UPGRADE_TYPE_ALL || upgradeType == UpgradeType.UPGRADE_TYPE_HARDWARE_ONLY)) {
                ViewWrapper.findById(rootView, R.id.hardware_has_upgrade).gone();
                if (ViewWrapper.findById(rootView, R.id.software_has_upgrade).isShown())
                    ViewWrapper.findById(rootView, R.id.software_has_upgrade).setEnabled(false);

                ViewWrapper.findById(rootView, R.id.hardware_upgrade_percent).show();
                ViewWrapper.findById(rootView, R.id.hardware_upgrade_percent).setText2("0%");

                if (hardwareProgressLine != null) {
                    hardwareProgressLine.setVisibility(View.VISIBLE);
                    hardwareProgressLine.setMax(100);
                    hardwareProgressLine.setProgress(0);
                }

                // 升级硬件
                MiSoundManager.getInstance().onErrorOccurred("update");
                handler.removeMessages(REQUEST_UPGRADE_STATE);
                handler.sendEmptyMessageDelayed(REQUEST_UPGRADE_STATE, 1 * 1000);
            }
            else if (soundContext.settings.softwareUpgrade && !soundContext.settings.softwareDownloading && (upgradeType == UpgradeType.UPGRADE_TYPE_ALL || upgradeType == UpgradeType.UPGRADE_TYPE_SOFTWARE_ONLY)) {
                if (soundContext.settings.softwareUrl != null && !soundContext.settings.softwareUrl.equals("")) {
                    if (ViewWrapper.findById(rootView, R.id.hardware_has_upgrade).isShown())
                    {
                        ViewWrapper.findById(rootView, R.id.hardware_has_upgrade).setEnabled(false);
                    }
                    ViewWrapper.findById(rootView, R.id.software_has_upgrade).gone();

                    ViewWrapper.findById(rootView, R.id.software_upgrade_percent).show();
                    ViewWrapper.findById(rootView, R.id.software_upgrade_percent).setText2("0%");

                    if (softwareProgressLine != null) {
                        softwareProgressLine.setVisibility(View.VISIBLE);
                        // The max is the apk size cast to int, and the values from onProgress are
                        // applied against it. The shown percentage comes from getPercent, not from
                        // the raw value.
                        softwareProgressLine.setMax((int) soundContext.settings.softwareSize);
                        softwareProgressLine.setProgress(0);
                    }

                    File sdcard = Environment.getExternalStorageDirectory();
                    if (sdcard != null) {
                        // A fixed path under external storage. Any existing file there is deleted
                        // first. If getExternalStorageDirectory returns null, nothing is
                        // downloaded and the UI stays in UPDATING.
                        final String path = sdcard.getAbsoluteFile() + "/MiSound_Dir/appUpgrade.apk";
                        File file = new File(path);
                        if (file.isFile() && file.exists()) {
                            file.delete();
                        }

                        // 升级手机
                        soundContext.settings.softwareDownloading = true;
                        // The current time is appended as a query parameter, so each download
                        // request uses a distinct URL.
                        DensityUtils.downloadFile(soundContext.settings.softwareUrl + "?time=" +
                                System.currentTimeMillis(), path, new DensityUtils.DownloadCallback() {
                            @Override
                            public void onError(int code, String message) {
                                // On error the UI thread clears the downloading flag and restores
                                // the button to an enabled UPDATE_NOW. It shows the software
                                // button again, and re-enables the hardware button if that upgrade
                                // is still flagged and the button is visible.
                                initViews().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        soundContext.settings.softwareDownloading = false;
                                        if (softwareProgressLine != null) {
                                            softwareProgressLine.setVisibility(View.GONE);
                                        }
                                        ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setText2(context.getText(R.string.upgrade_now));
                                        ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setBackgroundResource(R.drawable.btn_highlight_selector);
                                        ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setTag(ButtonState.UPDATE_NOW);
                                        ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setEnabled(true);
                                        ViewWrapper.findById(rootView, R.id.upgrade_state_message).setText2("");
                                        ViewWrapper.findById(rootView, R.id.software_upgrade_percent).gone();

                                        ViewWrapper.findById(rootView, R.id.software_has_upgrade).show();
                                        ViewWrapper.findById(rootView, R.id.software_has_upgrade).setEnabled(true);
                                        if (soundContext.settings.hardwareUpgrade) {
                                            if (ViewWrapper.findById(rootView, R.id.hardware_has_upgrade).isShown())
                                                ViewWrapper.findById(rootView, R.id.hardware_has_upgrade).setEnabled(true);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onProgress(long percent) {
                                // Progress is posted only while the screen is shown. Each update
                                // hides the software button, which the error and complete paths
                                // show again.
                                if (initViews().isShown()) {
                                    initViews().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ViewWrapper.findById(rootView, R.id.software_has_upgrade).gone();
                                            if (softwareProgressLine != null) {
                                                softwareProgressLine.setProgress((int) percent);
                                                ViewWrapper.findById(rootView, R.id.software_upgrade_percent).setText2((softwareProgressLine.getPercent()) + "%");
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onComplete(final String path) {
                                // No expected md5 means the check passes, and a null path means it
                                // fails. Otherwise the file hash is compared without regard to
                                // case, so "ABCD…" matches "abcd…".
                                boolean md5Result = true;
                                if (soundContext.settings.softwareMd5 != null) {
                                    if (path != null) {
                                        String md5 = DensityUtils.getFileMd5(path);
                                        md5Result = md5 != null && md5.equalsIgnoreCase(soundContext.settings.softwareMd5);
                                    } else
                                        md5Result = false;
                                }

                                // Same UI reset as the error path, and it also sets the button
                                // text back to white after startUpgrade made it red. It runs only
                                // while the screen is shown.
                                if (initViews().isShown()) {
                                    initViews().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (softwareProgressLine != null) {
                                                softwareProgressLine.setVisibility(View.GONE);
                                            }
                                            ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setText2(context.getText(R.string.upgrade_now));
                                            ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setBackgroundResource(R.drawable.btn_highlight_selector);
                                            ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setTag(ButtonState.UPDATE_NOW);
                                            ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setEnabled(true);
                                            ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setTextColor2(0xffffffff);
                                            ViewWrapper.findById(rootView, R.id.upgrade_state_message).setText2("");
                                            ViewWrapper.findById(rootView, R.id.software_upgrade_percent).gone();

                                            ViewWrapper.findById(rootView, R.id.software_has_upgrade).show();
                                            ViewWrapper.findById(rootView, R.id.software_has_upgrade).setEnabled(true);
                                            if (soundContext.settings.hardwareUpgrade) {
                                                if (ViewWrapper.findById(rootView, R.id.hardware_has_upgrade).isShown())
                                                    ViewWrapper.findById(rootView, R.id.hardware_has_upgrade).setEnabled(true);
                                            }
                                        }
                                    });
                                }

                                final boolean md5Matched = md5Result;
                                MainPage.initViews().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        soundContext.settings.softwareDownloading = false;
                                        if (path != null && md5Matched) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            File apkFile = new File(path);
                                            if (apkFile != null && apkFile.exists() && apkFile.isFile() && apkFile.length() > 0) {
                                                intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                                try {
                                                    Context activityContext = MainPage.initViews().getContext();
                                                    if (activityContext != null) {
                                                        activityContext.startActivity(intent);
                                                        ((MiSoundActivity) activityContext).finish();
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                        } else {
                                            // On an md5 mismatch or a null path, a dialog offers
                                            // to download again. That choice performs a click on
                                            // the main button, whose tag the UI reset just set to
                                            // UPDATE_NOW, so it calls
                                            // startUpgrade(UPGRADE_TYPE_ALL) again.
                                            if (UpgradeHelper.initViews().isShown()) {
                                                UpgradeHelper.initViews().post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ControlPage.initViews().showPage();
                                                        ControlPage.initViews().switchChild("9", true);
                                                        CommonDialogMenu.initViews().configure(
                                                                context.getString(R.string.prompt),
                                                                R.drawable.setting_about, context.getString(R.string.check_file_md5_error),
                                                                context.getString(R.string.download_again), new View.OnClickListener() {

                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        ControlPage.initViews().hidePage();
                                                                        ViewWrapper.findById(rootView, R.id.btn_check_upgrade).performClick();
                                                                    }
                                                                }, context.getString(R.string.dismiss), new View.OnClickListener() {

                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        ControlPage.initViews().hidePage();
                                                                    }
                                                                }
                                                        );
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Puts the screen back into the hardware-upgrading state and restarts polling after 1 s,
     * unless the upgrade already finished. UPGRADE_TYPE_NONE becomes ALL, so a pending software
     * upgrade still chains afterwards. When force is true it also sends "retry", as the failure
     * dialog's retry button does.
     */
    public void dispatchVisibility(boolean force) {
        if (rootView != null && !upgradeFinished) {
            if (upgradeType == UpgradeType.UPGRADE_TYPE_NONE)
                upgradeType = UpgradeType.UPGRADE_TYPE_ALL;
            ViewWrapper.findById(rootView, R.id.upgrade_state_message).setText2(context.getString(R.string.being_upgraded));
            ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setTag(ButtonState.UPDATING);
            ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setText2(context.getString(R.string.being_upgraded));
            ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setBackgroundResource(R.drawable.btn_normal_selector);
            ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setTextColor2(0xfff44646);
            ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setEnabled(false);
            ViewWrapper.findById(rootView, R.id.hardware_has_upgrade).gone();

            ViewWrapper.findById(rootView, R.id.hardware_upgrade_percent).show();
            ViewWrapper.findById(rootView, R.id.hardware_upgrade_percent).setText2("0%");

            if (hardwareProgressLine != null) {
                hardwareProgressLine.setVisibility(View.VISIBLE);
                hardwareProgressLine.setMax(100);
                hardwareProgressLine.setProgress(0);
            }

            if (force)
                MiSoundManager.getInstance().onErrorOccurred("retry");
            handler.removeMessages(REQUEST_UPGRADE_STATE);
            handler.sendEmptyMessageDelayed(REQUEST_UPGRADE_STATE, 1 * 1000);
        }
    }

    public void onUpgradeStateChanged(final String upgradeState) {
        Log.i(TAG, "UpgradeHelper:   updateUpgradeState==========================upgradeState=" + upgradeState);
        // Ignored unless the screen is shown. The sleep-mode loop is cancelled before any state is
        // handled. The start-state checks and the end/finish checks are separate if chains, so a
        // state string is tested against both.
        if (initViews().isShown()) {
            if (rootView != null) {
                handler.removeMessages(SLEEP_MODE_CHANGE);
                if ("update_noupdate_state".equals(upgradeState)) {
                    return;
                }
                final SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
                if (soundContext != null) {
                    if ("update_recovery_state".equals(upgradeState))
                    {
                        // A recovery start clears any earlier finished mark, so onHide and
                        // dispatchVisibility treat the upgrade as running again.
                        this.upgradeFinished = false;
                        this.upgradeFinishTime = 0;

                        ViewWrapper.findById(rootView, R.id.upgrade_state_message).setText2(context.getString(R.string.downloading_upgrade_file));
                    }

                    // A recovery finish queues UPGRADE_REBOOT 6 s later. Polling continues until
                    // an end state arrives.
                    if ("update_recovery_finish_state".equals(upgradeState)) {
                        // 升级成功
                        handler.sendEmptyMessageDelayed(UPGRADE_REBOOT, 6 * 1000);
                    }
                    else if ("update_recovery_end_state".equals(upgradeState)
                            ) {
                        // A recovery end marks the upgrade finished, stops polling and the reboot
                        // notice, and calls setActive(false). It then makes one fetchSystemVersion
                        // call with no listener. Unlike the normal end branch, settings.upgrading
                        // is left as it is.
                        this.upgradeFinished = true;
                        this.upgradeFinishTime = System.currentTimeMillis();

                        if (rootView != null) {
                            handler.removeMessages(REQUEST_UPGRADE_STATE);
                            handler.removeMessages(UPGRADE_REBOOT);
                            MiSoundManager.getInstance().setActive(false);
                            MiSoundManager.getInstance().fetchSystemVersion(null);

                            // The stored hardware version is shown unless it is the force-update
                            // marker string.
                            if (!"system_force_update".equals(soundContext.settings.hardwareVersion)) {
                                ViewWrapper.findById(rootView, R.id.hardware_upgrade_desc).setText2(soundContext.settings.hardwareVersion);
                            }
                            ViewWrapper.findById(rootView, R.id.hardware_upgrade_percent).gone();
                        }

                        soundContext.settings.hardwareUpgrade = false;
                        if (hardwareProgressLine != null) {
                            hardwareProgressLine.setVisibility(View.GONE);
                        }
                        ChannelListPage.initViews().updateUpgradePrompt(false);
                        SettingLayer.getInstance().refreshList();

                        // hardwareUpgrade was cleared just above, so startUpgrade takes the
                        // software branch. The 1 s debounce still applies if startUpgrade was
                        // called within the last second.
                        if (soundContext.settings.softwareUpgrade && upgradeType == UpgradeType.UPGRADE_TYPE_ALL)  {
                            // 发现新版本
                            startUpgrade(upgradeType);
                        }
                        else {
                            if (rootView != null) {
                                ViewWrapper.findById(rootView, R.id.upgrade_state_message).setText2(context.getString(R.string.hardware_upgraded_success));
                                ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setText2(context.getString(R.string.upgrade_success));

                            }
                            // Without a chained software upgrade, success shows at once with a
                            // spinning loader. Six seconds later the flow moves to MainPage child
                            // "2" and SoundConfigPage child "2" when the network is available, or
                            // "3" when it is not.
                            ViewWrapper.findById(rootView, R.id.progress_bar).show();
                            Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotation);
                            animation.setInterpolator(new LinearInterpolator());
                            ViewWrapper.findById(rootView, R.id.loading_progress).startAnimation(animation);
                            MainPage.initViews().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ViewWrapper.findById(rootView, R.id.loading_progress).clearAnimation();
                                    ViewWrapper.findById(rootView, R.id.progress_bar).gone();

                                    MainPage.initViews().switchChild("2", true);
                                    if (DensityUtils.isNetworkAvailable(context))
                                    {
                                        SoundConfigPage.initViews().switchChild("2", true);
                                        SoundNetworkConfigPage.initViews().release();
                                    }
                                    else
                                        SoundConfigPage.initViews().switchChild("3", true);
                                }
                            }, 6 * 1000);

                        }
                    }
                    else if ("update_normal_state".equals(upgradeState)
                            || "update_download_state".equals(upgradeState)
                            ) {
                        // Normal and download start states clear the finished mark and show the
                        // downloading message.
                        this.upgradeFinished = false;
                        this.upgradeFinishTime = 0;

                        ViewWrapper.findById(rootView, R.id.upgrade_state_message).setText2(context.getString(R.string.downloading_upgrade_file));
                    }
                    if ("update_normal_finish_state".equals(upgradeState)
                            || "update_normal_end_state".equals(upgradeState)
                            || "update_finish_state".equals(upgradeState)
                            || "update_end_state".equals(upgradeState)) {
                        // Any normal or generic finish or end state marks the upgrade finished,
                        // stops polling and the sleep loop, and calls setActive(false). Both
                        // hardwareUpgrade and upgrading are cleared, so later checks run the
                        // device query again.
                        this.upgradeFinished = true;
                        this.upgradeFinishTime = System.currentTimeMillis();

                        handler.removeMessages(REQUEST_UPGRADE_STATE);
                        handler.removeMessages(SLEEP_MODE_CHANGE);
                        MiSoundManager.getInstance().setActive(false);

                        if (rootView != null) {
                            if (!"system_force_update".equals(soundContext.settings.hardwareVersion)) {
                                ViewWrapper.findById(rootView, R.id.hardware_upgrade_desc).setText2(soundContext.settings.hardwareVersion);
                            }
                            ViewWrapper.findById(rootView, R.id.hardware_upgrade_percent).gone();
                        }

                        // 升级成功
                        soundContext.settings.hardwareUpgrade = false;
                        soundContext.settings.upgrading = false;
                        if (hardwareProgressLine != null) {
                            hardwareProgressLine.setVisibility(View.GONE);
                        }
                        ChannelListPage.initViews().updateUpgradePrompt(false);

                        SettingLayer.getInstance().refreshList();

                        // Same software chaining rule as the recovery branch. Otherwise the
                        // spinner runs for 6 s, then the success text appears and the reconnect
                        // prompt opens with a base 4000 ms past the recorded finish time.
                        if (soundContext.settings.softwareUpgrade && upgradeType == UpgradeType.UPGRADE_TYPE_ALL) {
                            // 发现新版本
                            startUpgrade(upgradeType);
                        } else {
                            ViewWrapper.findById(rootView, R.id.progress_bar).show();
                            Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotation);
                            animation.setInterpolator(new LinearInterpolator());
                            ViewWrapper.findById(rootView, R.id.loading_progress).startAnimation(animation);
                            MainPage.initViews().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ViewWrapper.findById(rootView, R.id.loading_progress).clearAnimation();
                                    ViewWrapper.findById(rootView, R.id.progress_bar).gone();
                                    if (rootView != null) {
                                        ViewWrapper.findById(rootView, R.id.upgrade_state_message).setText2(context.getString(R.string.hardware_upgraded_success));
                                        ViewWrapper.findById(rootView, R.id.btn_check_upgrade).setText2(context.getString(R.string.upgrade_success));
                                    }

                                    if (!DelayConnectMenu.initViews().isShown()) {
                                        upgradeFinishTime += 4 * 1000;

                                        String info = String.format(context.getString(R.string.wait_reboot_prompt), (AppConfig.idleTimeoutMs / 1000));
                                        ControlPage.initViews().showPage();
                                        ControlPage.initViews().switchChild("10", true);
                                        DelayConnectMenu.initViews().showWithTimeout(
                                                context.getString(R.string.hardware_upgraded_success),
                                                info, true, upgradeFinishTime);

                                    }
                                }
                            }, 6 * 1000);
                        }
                    }
                    else if ("update_recovery_download_failed_state".equals(upgradeState)
                            || "update_recovery_failed_state".equals(upgradeState)
                            || "update_normal_download_failed_state".equals(upgradeState)
                            || "update_normal_failed_state".equals(upgradeState)
                            || "update_download_failed_state".equals(upgradeState)
                            || "update_failed_state".equals(upgradeState)) {
                        // Any of the listed failure states shows the failure message and a dialog.
                        // The retry button resumes through dispatchVisibility(true).
                        ViewWrapper.findById(rootView, R.id.upgrade_state_message).setText2(context.getString(R.string.download_upgrade_file_failed));

                        ControlPage.initViews().showPage();
                        ControlPage.initViews().switchChild("9", true);
                        CommonDialogMenu.initViews().configure(context.getString(R.string.prompt),
                                R.drawable.setting_about, context.getString(R.string.download_update_file_failed_retry),
                                context.getString(R.string.retry), new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        ControlPage.initViews().hidePage();
                                        dispatchVisibility(true);
                                    }
                                }, context.getString(R.string.dismiss), new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Dismiss stops both loops, calls setCacheEnabled(false)
                                        // and finishes the activity 2 s later.
                                        handler.removeMessages(REQUEST_UPGRADE_STATE);
                                        handler.removeMessages(SLEEP_MODE_CHANGE);
                                        ControlPage.initViews().hidePage();
                                        MiSoundManager.getInstance().setCacheEnabled(false);
                                        postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((MiSoundActivity) context).finish();
                                            }
                                        }, 2 * 1000);
                                    }
                                }
                        );
                    }
                }
            }
        }
    }

    private void showVersionTypeDialog()
    {
        // Builds a settings dialog from menu_4_version_type and shows it before its controls are
        // preselected. The preselection runs after show() and through async replies, so a choice
        // can change after the dialog appears.
        final View menuView = View.inflate(context, R.layout.menu_4_version_type, null);

        new AlertDialog.Builder(context)
                .setTitle(R.string.advanced_configuration)
                .setView(menuView)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Within each group the first checked option in code order is sent, and a
                        // group with nothing checked sends nothing. The app version type saved
                        // here is the pt value used by the next app update query.
                        if (ViewWrapper.findById(menuView, R.id.software_version_develop).isChecked2())
                            AppVersionPrefs.setAppVersionType(context, "devel");
                        else if (ViewWrapper.findById(menuView, R.id.software_version_test).isChecked2())
                            AppVersionPrefs.setAppVersionType(context, "test");
                        else if (ViewWrapper.findById(menuView, R.id.software_version_release).isChecked2())
                            AppVersionPrefs.setAppVersionType(context, "release");
                        else if (ViewWrapper.findById(menuView, R.id.software_version_develop_test).isChecked2())
                            AppVersionPrefs.setAppVersionType(context, "devel_test");

                        // The chosen device option is sent through onPlaylistChanged, the upgrade
                        // mode through onDeviceChanged, and the next group through onWarning, each
                        // as its listed string.
                        if (ViewWrapper.findById(menuView, R.id.hardware_version_develop).isChecked2())
                            MiSoundManager.getInstance().onPlaylistChanged("devel");
                        else if (ViewWrapper.findById(menuView, R.id.hardware_version_test).isChecked2())
                            MiSoundManager.getInstance().onPlaylistChanged("test");
                        else if (ViewWrapper.findById(menuView, R.id.hardware_version_release).isChecked2())
                            MiSoundManager.getInstance().onPlaylistChanged("release");
                        else if (ViewWrapper.findById(menuView, R.id.hardware_version_develop_test).isChecked2())
                            MiSoundManager.getInstance().onPlaylistChanged("devel_test");

                        if (ViewWrapper.findById(menuView, R.id.upgrade_normal).isChecked2())
                            MiSoundManager.getInstance().onDeviceChanged("normal");
                        else if (ViewWrapper.findById(menuView, R.id.upgrade_force_all).isChecked2())
                            MiSoundManager.getInstance().onDeviceChanged("force");
                        else if (ViewWrapper.findById(menuView, R.id.upgrade_force_recovery_only).isChecked2())
                            MiSoundManager.getInstance().onDeviceChanged("force_recovery");
                        else if (ViewWrapper.findById(menuView, R.id.upgrade_force_normal_only).isChecked2())
                            MiSoundManager.getInstance().onDeviceChanged("force_normal");

                        if (ViewWrapper.findById(menuView, R.id.syn_chnsnt_zhilingf).isChecked2())
                            MiSoundManager.getInstance().onWarning("syn_chnsnt_zhilingf");
                        else if (ViewWrapper.findById(menuView, R.id.syn_chnsnt_gdgm).isChecked2())
                            MiSoundManager.getInstance().onWarning("syn_chnsnt_gdgm");
                        else if (ViewWrapper.findById(menuView, R.id.syn_chnsnt_geyou).isChecked2())
                            MiSoundManager.getInstance().onWarning("syn_chnsnt_geyou");
                        else if (ViewWrapper.findById(menuView, R.id.syn_chnsnt_anonyf).isChecked2())
                            MiSoundManager.getInstance().onWarning("syn_chnsnt_anonyf");
                        else if (ViewWrapper.findById(menuView, R.id.syn_chnsnt_gqlanf).isChecked2())
                            MiSoundManager.getInstance().onWarning("syn_chnsnt_gqlanf");

                        // The open_smart_chat state is sent to setAutoSleepOn whether or not it
                        // changed.
                        boolean enabled = ViewWrapper.findById(menuView, R.id.open_smart_chat).isChecked2();
                        MiSoundManager.getInstance().setAutoSleepOn(enabled);

                        // The screen is refreshed and every cached upgrade field is cleared, so
                        // the next check, manual or automatic, starts from scratch under the new
                        // settings.
                        onVisibilityChanged(true);

                        SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
                        if (soundContext != null) {
                            soundContext.settings.hardwareUpgrade = false;
                            soundContext.settings.hardwareVersion = null;
                            soundContext.settings.softwareUpgrade = false;
                            soundContext.settings.softwareVersion = null;
                            soundContext.settings.softwareUrl = null;
                            soundContext.settings.softwareSize = 0;
                            soundContext.settings.softwareMd5 = null;
                            soundContext.settings.softwareDownloading = false;
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();

        // The app option is preselected from the stored type. Unknown values leave all four
        // unchecked.
        String versionType = AppVersionPrefs.getAppVersionType(context);
        if ("devel".equals(versionType)) {
            ViewWrapper.findById(menuView, R.id.software_version_develop).setChecked2(true);
        }
        else
        if ("test".equals(versionType)) {
            ViewWrapper.findById(menuView, R.id.software_version_test).setChecked2(true);
        }
        else
        if ("release".equals(versionType)) {
            ViewWrapper.findById(menuView, R.id.software_version_release).setChecked2(true);
        }
        else
        if ("devel_test".equals(versionType)) {
            ViewWrapper.findById(menuView, R.id.software_version_develop_test).setChecked2(true);
        }

        // The fetchStatus reply preselects the matching device option on this screen's thread. A
        // null reply or an unknown value leaves the group unchecked.
        MiSoundManager.getInstance().fetchStatus(new MiSoundManager.OnStringResultListener() {
            @Override
            public void onResult(final String data) {
                if (data != null) {
                    UpgradeHelper.initViews().post(new Runnable() {
                        @Override
                        public void run() {
                            if ("devel".equals(data)) {
                                ViewWrapper.findById(menuView, R.id.hardware_version_develop).setChecked2(true);
                            }
                            else
                            if ("test".equals(data)) {
                                ViewWrapper.findById(menuView, R.id.hardware_version_test).setChecked2(true);
                            }
                            else
                            if ("release".equals(data)) {
                                ViewWrapper.findById(menuView, R.id.hardware_version_release).setChecked2(true);
                            }
                            else
                            if ("devel_test".equals(data)) {
                                ViewWrapper.findById(menuView, R.id.hardware_version_develop_test).setChecked2(true);
                            }
                        }
                    });
                }
            }
        });

        // The fetchAlarmName reply preselects the upgrade mode. These four strings match the
        // values onDeviceChanged receives on save.
        MiSoundManager.getInstance().fetchAlarmName(new MiSoundManager.OnStringResultListener() {
            @Override
            public void onResult(final String data) {
                if (data != null) {
                    UpgradeHelper.initViews().post(new Runnable() {
                        @Override
                        public void run() {

                            if ("normal".equals(data)) {
                                ViewWrapper.findById(menuView, R.id.upgrade_normal).setChecked2(true);
                            }
                            else
                            if ("force".equals(data)) {
                                ViewWrapper.findById(menuView, R.id.upgrade_force_all).setChecked2(true);
                            }
                            else
                            if ("force_recovery".equals(data)) {
                                ViewWrapper.findById(menuView, R.id.upgrade_force_recovery_only).setChecked2(true);
                            }
                            else
                            if ("force_normal".equals(data)) {
                                ViewWrapper.findById(menuView, R.id.upgrade_force_normal_only).setChecked2(true);
                            }
                        }
                    });
                }
            }
        });

        // The fetchAudioOutput reply preselects the matching option in the group sent through
        // onWarning.
        MiSoundManager.getInstance().fetchAudioOutput(new MiSoundManager.OnStringResultListener() {
            @Override
            public void onResult(final String data) {
                if (data != null) {
                    UpgradeHelper.initViews().post(new Runnable() {
                        @Override
                        public void run() {

                            if ("syn_chnsnt_zhilingf".equals(data)) {
                                ViewWrapper.findById(menuView, R.id.syn_chnsnt_zhilingf).setChecked2(true);
                            }
                            else
                            if ("syn_chnsnt_gdgm".equals(data)) {
                                ViewWrapper.findById(menuView, R.id.syn_chnsnt_gdgm).setChecked2(true);
                            }
                            else
                            if ("syn_chnsnt_geyou".equals(data)) {
                                ViewWrapper.findById(menuView, R.id.syn_chnsnt_geyou).setChecked2(true);
                            }
                            else
                            if ("syn_chnsnt_anonyf".equals(data)) {
                                ViewWrapper.findById(menuView, R.id.syn_chnsnt_anonyf).setChecked2(true);
                            }
                            else
                            if ("syn_chnsnt_gqlanf".equals(data)) {
                                ViewWrapper.findById(menuView, R.id.syn_chnsnt_gqlanf).setChecked2(true);
                            }
                        }
                    });
                }
            }
        });

        MiSoundManager.getInstance().fetchIsAutoSleepOn(new MiSoundManager.OnResultListener() {
            @Override
            public void onResult(final AidlPayload payload) {
                // A non-null payload is cast to BooleanPayload, and its enabled field drives the
                // open_smart_chat checkbox.
                if (payload != null) {
                    UpgradeHelper.initViews().post(new Runnable() {
                        @Override
                        public void run() {
                            BooleanPayload bp = (BooleanPayload) payload;
                            ViewWrapper.findById(menuView, R.id.open_smart_chat).setChecked2(bp.enabled);
                        }
                    });
                }
            }
        });

        ViewWrapper.findById(menuView, R.id.show_voice_state).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button calls MiSoundManager.skipPrevious and shows a short toast. It does
                // not touch the dialog's selections.
                MiSoundManager.getInstance().skipPrevious();
                Toast.makeText(context, "Show Voice State", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
