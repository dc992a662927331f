/*
 * Shows an upgrade log with a title and a version string. The log is either the app's own, read
 * from an HTML asset, or the connected sound device's, fetched as JSON through MiSoundManager.
 * loadLog records where back should lead and which log type is shown, fills in the title and
 * version, then loads the body text. The device branch finishes asynchronously and posts its
 * result to the UI thread. Both the back button and the back key choose child "8" or "10" from the
 * stored backTarget.
 */
package com.mi.umi.controlpoint.about;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.simple.JSONValue;

public class UpgradeLogPage extends ViewStackUi {

    private static final String TAG = UpgradeLogPage.class.getSimpleName();
    protected static UpgradeLogPage instance = null;

    /**
     * Both fields start at defaults and are overwritten on every loadLog call, even when rootView
     * is null and nothing else happens.
     */
    private BackTarget backTarget = BackTarget.BACK_TARGET_UPGRADE_HELPER;
    private LogType logType = LogType.LOG_TYPE_APP;

    public enum BackTarget {
        BACK_TARGET_UPGRADE_HELPER,
        BACK_TARGET_ABOUT,
    }

    public enum LogType {
        LOG_TYPE_APP,
        LOG_TYPE_SOUND,
    }

    protected UpgradeLogPage(Context context, boolean isShown) {
        super(context, isShown);
    }

    public static void initInstance(Context context, boolean isShown) {
        instance = new UpgradeLogPage(context, isShown);
    }

    public static UpgradeLogPage initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_setting_upgrade_helper_log, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        // title bar
        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
        ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.upgrade_log));
        ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With BACK_TARGET_UPGRADE_HELPER the page returns to child "8", and with
                // BACK_TARGET_ABOUT to child "10". The back key below makes the same choice.
                if (BackTarget.BACK_TARGET_UPGRADE_HELPER == backTarget) {
                    MainAppPage.initViews().switchChildAnimated("8", true, R.anim.push_left_in, R.anim.push_right_out);
                } else if (BackTarget.BACK_TARGET_ABOUT == backTarget) {
                    MainAppPage.initViews().switchChildAnimated("10", true, R.anim.push_left_in, R.anim.push_right_out);
                }
            }
        });
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onVisibilityChanged(boolean isShown) {
    }

    @Override
    public void onHide() {
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (BackTarget.BACK_TARGET_UPGRADE_HELPER == backTarget) {
                MainAppPage.initViews().switchChildAnimated("8", true, R.anim.push_left_in, R.anim.push_right_out);
            } else if (BackTarget.BACK_TARGET_ABOUT == backTarget) {
                MainAppPage.initViews().switchChildAnimated("10", true, R.anim.push_left_in, R.anim.push_right_out);
            }
            return true;
        }
        return false;
    }

    public void loadLog(LogType logType, String version, BackTarget backTarget) {
        this.backTarget = backTarget;
        this.logType = logType;

        // With no root view, only the two fields above change: no text is set and nothing is
        // fetched.
        if (rootView != null) {
            // set the title and version
            String title = "";
            String assetFileName = null;
            if (LogType.LOG_TYPE_APP == this.logType) {
                title = context.getString(R.string.app_name);

                // The asset is picked by the version_type string resource. "release" and "devel"
                // each map to their own file, and any other value leaves assetFileName null, so
                // the app log body is not loaded.
                String versionType = context.getResources().getString(R.string.version_type);
                if ("release".equals(versionType)) {
                    assetFileName = "app_upgrade_log_release.html";
                } else if ("devel".equals(versionType)) {
                    assetFileName = "app_upgrade_log_devel.html";
                } else {
                    assetFileName = null;
                }
            } else if (LogType.LOG_TYPE_SOUND == this.logType) {
                // For the device log the title is the device name. With no device or no name it
                // stays the empty string.
                SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
                if (soundContext != null
                        && soundContext.soundDevice != null
                        && soundContext.soundDevice.name != null) {
                    title = soundContext.soundDevice.name;
                }
            }
            ViewWrapper.findById(rootView, R.id.upgrade_log_title).setText2(title);
            // Title and version are set before the body loads, so they show even when the asset is
            // missing or the fetch fails.
            ViewWrapper.findById(rootView, R.id.upgrade_log_version).setText2(version);

            // load the log
            if (LogType.LOG_TYPE_APP == this.logType) {
                // With no asset to read, the body keeps whatever text an earlier call left in it.
                if (assetFileName == null || assetFileName.equals("")) {
                    return;
                }

                AssetManager assets = context.getAssets();
                if (assets != null) {
                    try {
                        InputStream in = assets.open(assetFileName);

                        if (in != null) {
                            InputStreamReader inputReader = new InputStreamReader(in, "utf-8");
                            BufferedReader bufReader = new BufferedReader(inputReader);
                            String html = "";
                            String line = "";
                            // readLine strips line breaks and the lines are joined with nothing
                            // between them, so the log's layout depends on its HTML tags.
                            while ((line = bufReader.readLine()) != null) {
                                html += line;
                            }
                            ViewWrapper.findById(rootView, R.id.upgrade_log).setText2(Html.fromHtml(html));
                        }
                    } catch (Exception e) {
                        // A missing asset or a read error only prints the stack trace, and the log
                        // view keeps its previous text.
                        e.printStackTrace();
                    }
                }
            } else if (LogType.LOG_TYPE_SOUND == this.logType) {
                MiSoundManager.getInstance().fetchCurrentArtist(new MiSoundManager.OnStringResultListener() {
                    @Override
                    public void onResult(final String json) {
                        // The view update is posted to this page's view so it runs on the UI
                        // thread, whichever thread delivers the result.
                        initViews().post(new Runnable() {
                            @Override
                            public void run() {
                                if (json != null && json.isEmpty() == false) {
                                    // The JSON is expected to be an object; its "success" and
                                    // "updateLog" fields decide what is shown.
                                    HashMap map = (HashMap) JSONValue.parse(json);
                                    if (map != null) {
                                        Boolean success = (Boolean) map.get("success");
                                        String updateLog = (String) map.get("updateLog");
                                        // && binds tighter than ||, so the text is set when
                                        // success is true or when updateLog is present. For
                                        // example, success false with an updateLog string still
                                        // shows that string.
                                        if (success != null && success == true || updateLog != null) {
                                            ViewWrapper.findById(rootView, R.id.upgrade_log).setText2(updateLog);
                                        }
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
