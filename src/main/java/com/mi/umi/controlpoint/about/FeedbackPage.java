/*
 * Runs a feedback form and a set of text commands typed into it. On commit the keyboard is hidden
 * and the trimmed text is checked. Text framed by "*#" and "#*" is tried as a command: an exact
 * match from the inner_command_list array, a set prefix carrying "key=value", a get prefix
 * carrying a key, or a look-state prefix. Command results go through MiSoundManager. Other text,
 * and framed text that no branch handles, is built into JSON by buildFeedbackJson and posted over
 * HTTP, with a loading indicator and a result toast. The page also labels and wires a forum
 * button, which opens the forum app if it is installed and otherwise a web page. A single instance
 * is created by initInstance33 and fetched through initViews.
 */
package com.mi.umi.controlpoint.about;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.loopj.android.http.TextHttpResponseHandler;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.utils.HttpHelper;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.simple.JSONValue;

public class FeedbackPage extends ViewStackUi {
    private static final String TAG = FeedbackPage.class.getSimpleName();

    // Singleton
    protected static FeedbackPage instance = null;

    /**
     * MUST call this function first
     */
    public static void initInstance33(Context context, boolean isNewVersion) {
        // Each call replaces the stored instance, so a caller still holding the earlier page keeps
        // that object.
        instance = new FeedbackPage(context, isNewVersion);
    }

    public static FeedbackPage initViews() {
        // Throws RuntimeException until initInstance33 has run; the HTTP and property callbacks
        // reach the page again through this method.
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    protected FeedbackPage(Context context, boolean isNewVersion) {
        super(context, isNewVersion);
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_setting_about_feedback, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);

        ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.feedback));

        // Back button
        ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back from this page returns MainAppPage to child "10", the same target used
                // after a successful send and by the back key.
                MainAppPage.initViews().switchChildAnimated("10", true, R.anim.push_left_in,
                        R.anim.push_right_out);
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_commit).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide keyboard
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                }

                // The text is trimmed, so text made only of whitespace counts as empty and is
                // rejected below.
                String feedback = ViewWrapper.findById(rootView, R.id.feedback_text).getText2().toString().trim();

                if (feedback != null && !feedback.equals("")) {
                    // Check if inner command
                    if (feedback.startsWith("*#") && feedback.endsWith("#*")) {
                        if (commandList != null && commandList.length > 0) {
                            for (int i = 0; i < commandList.length; i++) {
                                // The match must be exact, and the array position picks the
                                // action: 0 shares playlists, and 1 to 4 reset playlists with "",
                                // "devel", "test" or "release". A matching entry at position 5 or
                                // later only shows the success toast.
                                if (feedback.equals(commandList[i])) {
                                    if (i == 0) {
                                        MiSoundManager.getInstance().setAlarmSchedule("want_share_playlists", "");

                                    } else if (i == 1) {
                                        MiSoundManager.getInstance().setAlarmSchedule("want_reset_playlists", "");

                                    } else if (i == 2) {
                                        MiSoundManager.getInstance().setAlarmSchedule("want_reset_playlists", "devel");

                                    } else if (i == 3) {
                                        MiSoundManager.getInstance().setAlarmSchedule("want_reset_playlists", "test");

                                    } else if (i == 4) {
                                        MiSoundManager.getInstance().setAlarmSchedule("want_reset_playlists", "release");
                                    }

                                    MainPage.initViews().showToastRes(R.string.feed_back_success, false);

                                    return;
                                }
                            }


                            // The three prefixes come from string resources, so changing those
                            // strings changes which typed commands are recognised.
                            final String setFeedback = context.getString(R.string.i_want_to_set);
                            final String getFeedback = context.getString(R.string.i_want_to_get);
                            final String lookFeedback = context.getString(R.string.look_state);

                            if (feedback.startsWith(setFeedback)) {
                                int startIndex = setFeedback.length();
                                // The key=value text lies between the end of the prefix and the
                                // last "#*". For example, prefix P with text P + "vol=5#*" gives
                                // "vol=5", so key "vol" and value "5". With "a=b=c" the value is
                                // only "b". Empty text between the markers, or text with no "=",
                                // falls through and is sent as feedback.
                                int endIndex = feedback.lastIndexOf("#*");

                                if (endIndex > startIndex) {
                                    String keyAndValueString = feedback.substring(startIndex, endIndex);

                                    if (keyAndValueString != null) {
                                        String[] keyValues = keyAndValueString.split("=");

                                        if (keyValues != null && keyValues.length >= 2) {
                                            final String key = keyValues[0];
                                            final String value = keyValues[1];

                                            if (key != null && value != null) {
                                                MiSoundManager.getInstance().setAlarmSchedule(key, value);

                                                MainPage.initViews().showToastRes(R.string.feed_back_success, false);

                                                return;
                                            }
                                        }
                                    }
                                }

                            } else if (feedback.startsWith(getFeedback)) {
                                // The key is the text between the get prefix and the last "#*".
                                // The success toast shows at once, before any result arrives;
                                // empty text here falls through and is sent as feedback.
                                int startIndex = getFeedback.length();
                                int endIndex = feedback.lastIndexOf("#*");

                                if (endIndex > startIndex) {
                                    final String keyString = feedback.substring(startIndex, endIndex);

                                    if (keyString != null) {
                                        MiSoundManager.getInstance().fetchProperty(keyString, new MiSoundManager.OnStringResultListener() {
                                            @Override
                                            public void onResult(final String result) {
                                                // The result is passed back through
                                                // initViews().post, so the text box update runs from
                                                // the page's queue rather than inside the listener.
                                                initViews().post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        String content = feedback + "\n";
                                                        content += "Return:\n";
                                                        content += result;

                                                        // rootView is checked because the page may have been
                                                        // released before the result arrived.
                                                        if (rootView != null) {
                                                            ViewWrapper.findById(rootView, R.id.feedback_text).setText2(content);
                                                        }

                                                        // For the key "support", the returned string is also
                                                        // opened as an ACTION_VIEW intent; a failure to
                                                        // start it is caught and printed.
                                                        if ("support".equals(keyString)) {
                                                            Uri uri = Uri.parse(result);

                                                            if (uri != null) {
                                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                                try {
                                                                    context.startActivity(intent);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }

                                    MainPage.initViews().showToastRes(R.string.feed_back_success, false);

                                    return;
                                }

                            } else if (feedback.startsWith(lookFeedback)) {
                                // Look-state always fetches "support", whatever follows the
                                // prefix. It shows the result in the text box and tries to open
                                // it, and any exception is ignored.
                                MiSoundManager.getInstance().fetchProperty("support", new MiSoundManager.OnStringResultListener() {
                                    @Override
                                    public void onResult(final String result) {
                                        initViews().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                String content = feedback + "\n";
                                                content += "Return:\n";
                                                content += result;

                                                if (rootView != null) {
                                                    ViewWrapper.findById(rootView, R.id.feedback_text).setText2(content);
                                                }

                                                try {
                                                    Uri uri = Uri.parse(result);
                                                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                    context.startActivity(intent);

                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                    }
                                });

                                MainPage.initViews().showToastRes(R.string.feed_back_success, false);

                                return;
                            }
                        }
                    }

                } else {
                    // Empty text is rejected with a toast, and nothing is sent.
                    MainPage.initViews().showToastRes(R.string.feed_back_can_not_be_empty, true);

                    return;
                }

                // Contact is not trimmed and may be empty; it is sent as typed.
                String contact = ViewWrapper.findById(rootView, R.id.feedback_contact).getText2().toString();

                // Clean data
                ViewWrapper.findById(rootView, R.id.feedback_text).setText2("");
                ViewWrapper.findById(rootView, R.id.feedback_contact).setText2("");

                String json = buildFeedbackJson(feedback, contact);

                // The loading indicator is hidden in both onFailure and onSuccess.
                MainPage.initViews().showLoading();

                HttpHelper.post("https://feedback.example/upgrade/feedback", json, "application/json", new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int i, Header[] headers, final String msg, Throwable throwable) {
                        MainPage.initViews().hideLoading();

                        initViews().post(new Runnable() {
                            @Override
                            public void run() {
                                MainPage.initViews().showToastRes(R.string.feed_back_failed, false);

                                Log.i(TAG, "Send Feedback=============onFailure() msg= " + msg);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(int i, Header[] headers, final String msg) {
                        MainPage.initViews().hideLoading();

                        initViews().post(new Runnable() {
                            @Override
                            public void run() {
                                // The send counts as a success only when the response parses to an
                                // object whose "success" is the Boolean true; the page then
                                // returns to "10". A null body, an unparsable body, or a missing,
                                // non-Boolean or false "success" shows the failed toast.
                                if (msg != null) {
                                    HashMap<String, Object> resultMap = (HashMap<String, Object>) JSONValue.parse(msg);
                                    if (resultMap != null) {
                                        Object successObject = resultMap.get("success");

                                        if (successObject != null) {
                                            if (successObject instanceof Boolean) {
                                                boolean suc = (Boolean) successObject;
                                                if (suc) {
                                                    MainPage.initViews().showToastRes(R.string.feed_back_success, false);
                                                    MainAppPage.initViews().switchChildAnimated("10", true,
                                                            R.anim.push_left_in, R.anim.push_right_out);
                                                    return;
                                                }
                                            }
                                        }

                                        // "msg" is read as a String and only logged.
                                        String errorMessage = (String) resultMap.get("msg");
                                        Log.i(TAG, "Send Feedback=============onSuccess() msg= " + errorMessage);
                                    }
                                }

                                MainPage.initViews().showToastRes(R.string.feed_back_failed, false);
                            }
                        });
                    }
                });
            }
        });

        // Loaded here and cleared in onRelease; the commit handler reads it when clicked.
        commandList = context.getResources().getStringArray(R.array.inner_command_list);



        // Set the device name
        String deviceType = context.getString(R.string.device_name);

        // The context must be a MiSoundActivity, or this cast throws; buildFeedbackJson makes the
        // same cast.
        MiSoundActivity miSoundActivity = (MiSoundActivity) context;
        SoundContext soundContext = miSoundActivity.getSoundContext();

        if (soundContext != null && soundContext.soundDevice != null && soundContext.soundDevice.connected) {
            final String modelName = soundContext.soundDevice.model;
            if ("S601".equals(modelName) || "S602".equals(modelName)) {
                deviceType = context.getString(R.string.device_name_s6);

            } else if ("S1201".equals(modelName)) {
                deviceType = context.getString(R.string.device_name_s12);
            }
        }

        ViewWrapper.findById(rootView, R.id.btn_goto_mi_sound_bbs).setText2(context.getString(R.string.goto_mi_speaker_bbs, deviceType));
        ViewWrapper.findById(rootView, R.id.btn_goto_mi_sound_bbs).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageManager pm = context.getPackageManager();
                boolean appFound = false;
                if (pm != null) {
                    // Installed packages are scanned for the forum app's package name. If it is
                    // not found, or the package manager is null, only the browser path runs.
                    List<PackageInfo> allpkginfo = pm.getInstalledPackages(0);
                    for (PackageInfo packageInfo : allpkginfo) {
                        if (packageInfo != null && "com.xiaomi.bbs".equals(packageInfo.packageName)) {
                            appFound = true;
                            break;
                        }
                    }
                }

                if (appFound) {
                    try {
                        // First tries the app's own action with forum id extras. If that throws,
                        // it launches the app's splash activity by explicit component. If that
                        // also throws, appFound is reset so the browser fallback below runs.
                        Intent intent = new Intent("com.xiaomi.bbs.action_show_m_site");
                        intent.putExtra("fid", "480");
                        intent.putExtra("action_type", 5);
                        context.startActivity(intent);

                    } catch (Exception e) {
                        try {
                            Intent intent1 = new Intent("android.intent.action.MAIN");
                            intent1.addCategory("android.intent.category.LAUNCHER");
                            ComponentName componentName = new ComponentName("com.xiaomi.bbs", "com.xiaomi.bbs.activity.SplashActivity");
                            intent1.setComponent(componentName);

                            context.startActivity(intent1);

                        } catch (Exception e1) {
                            appFound = false;
                        }
                    }
                }

                if (!appFound) {
                    try {
                        // Browser fallback; any failure to start it is ignored.
                        Uri uri = Uri.parse("http://bbs.example/f-480");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                        context.startActivity(intent);

                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    @Override
    public void onRelease() {
        // After release, commandList is null, so framed text skips exact command matching and the
        // prefix checks and is sent as ordinary feedback.
        commandList = null;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {

    }

    @Override
    public void onHide() {

    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Only the back key is consumed; other keys return false.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            MainAppPage.initViews().switchChildAnimated("10", true, R.anim.push_left_in,
                    R.anim.push_right_out);

            return true;
        }

        return false;
    }

    /**
     * Builds a top-level map with version "1", content, contact, app_version and app_type, plus
     * nested mobile_device and sound_device maps. The nested maps are added before they are
     * filled, which works because the outer map holds references to them. Everything is serialized
     * once, at the end.
     */
    private String buildFeedbackJson(String content, String contact) {
        Map<String, Object> json = new HashMap<String, Object>();

        json.put("version", "1");
        json.put("content", content);
        json.put("contact", contact);

        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;

        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The app's version name gets a suffix chosen by the version_type resource: "release",
        // "test" or "devel". Any other value adds no suffix.
        String app_version = pi.versionName;
        String versionType = context.getString(R.string.version_type);
        if (versionType != null) {
            if ("release".equals(versionType)) {
                app_version += context.getString(R.string.release_version);

            } else if ("test".equals(versionType)) {
                app_version += context.getString(R.string.test_version);

            } else if ("devel".equals(versionType)) {
                app_version += context.getString(R.string.develop_version);
            }
        }

        json.put("app_version", app_version);
        json.put("app_type", "android");

        Map<String, Object> mobileDevice = new HashMap<String, Object>();
        Map<String, Object> soundDevice = new HashMap<String, Object>();

        json.put("mobile_device", mobileDevice);
        json.put("sound_device", soundDevice);

        // SDK level, release and model go through String.valueOf, so a null model becomes the text
        // "null".
        mobileDevice.put("android_sdk", String.valueOf(Build.VERSION.SDK_INT));
        mobileDevice.put("android_version", String.valueOf(Build.VERSION.RELEASE));
        mobileDevice.put("mobile_model", String.valueOf(Build.MODEL));
        mobileDevice.put("build_id", Build.DISPLAY);
        mobileDevice.put("build_info", Build.FINGERPRINT);
        mobileDevice.put("manufacturer", Build.MANUFACTURER);

        // Reads a system property through reflection on SystemProperties.get(String), a static
        // method, so the class object passed to invoke is not used as a receiver. Any failure is
        // swallowed, and that key is left out of mobile_device.
        try {
            String str2 = "android.os.SystemProperties";
            Class miuiBuildClass = Class.forName(str2);
            Method m = miuiBuildClass.getDeclaredMethod("get", String.class);

            String fullMiuiVersion = (String) m.invoke(miuiBuildClass, "ro.miui.ui.version.name");
            mobileDevice.put("miui_version", fullMiuiVersion);

        } catch (Exception e) {
        }

        MiSoundActivity miSoundActivity = (MiSoundActivity) context;
        SoundContext soundContext = miSoundActivity.getSoundContext();
        // Unlike the forum label, this does not require the device to be connected. With no
        // device, sound_device is sent as an empty object.
        if (soundContext != null && soundContext.soundDevice != null) {
            soundDevice.put("firmware_Version", soundContext.soundDevice.firmwareVersion);
            soundDevice.put("hardware_version", soundContext.soundDevice.model);
            soundDevice.put("serial_number", soundContext.soundDevice.serialNumber);
            soundDevice.put("features", String.valueOf(soundContext.soundDevice.features));
            soundDevice.put("apiLevel", String.valueOf(soundContext.soundDevice.featureApi));
        }

        String jsonString = JSONValue.toJSONString(json);

        return jsonString;
    }

    private String[] commandList = null;
}
