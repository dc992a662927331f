/*
 * Drives the device-setup page where the user picks the Wi-Fi network and password that a sound
 * device should join. Showing, hiding or retargeting the page goes through dispatchVisibility,
 * which clears the chosen network, spins a loading indicator and runs scanCurrentWifi on a
 * background thread to preselect the phone's current network. A manual pick can instead come from
 * WifiSelectorPage. Both paths end in bindWifi, which fills the SSID and password fields and
 * restores a password saved per BSSID in SharedPreferences. The shared session object carries the
 * target SSID, the chosen access point and the password until connectWifi hands it to
 * ConfigSoundNetwork. setTarget must run before anything can be bound, because bindWifi does
 * nothing while session.ssid is null.
 */
package com.mi.umi.controlpoint.devicesetup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.dialog.CommonDialogMenu;
import com.mi.umi.controlpoint.dialog.WifiSelectorPage;
import com.mi.umi.controlpoint.data.DeviceInfo;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.layers.SoundConfigPage;
import com.mi.umi.controlpoint.utils.AppSettingsHelper;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * A UiLayer kept as a process-wide singleton; handlers and the background scan post their UI work
 * through initViews(), so the instance must exist before any of them runs.
 */
public class SelectedWifiForDeviceStep3 extends UiLayer {

    /**
     * Where the back button and the hardware back key send the user. The same if-chain in the back
     * click handler and in onKeyEvent interprets it, so a new value needs handling in both places.
     */
    public enum BackTarget {
        /**
         * Default value; this and any value not matched in the back chains returns to
         * SoundConfigPage child "2" and releases SoundNetworkConfigPage.
         */
        BACK_TO_UNKNOWN,

        BACK_TO_SELECT_RESET_WIFI_DEVICE_STEP2,

        BACK_TO_SOUND_DEVICE_MANAGE,

        BACK_TO_MAIN_APP,

        BACK_TO_RESET_DEVICE_WIFI_STEP1,

        /**
         * Not a final destination. On back, the sound context is checked for a firmware user id
         * and an access token, and if both are present backTarget is replaced by the value
         * LoginScreen.release() returns.
         */
        LOGIN_XIAOMI_ACCOUNT,
    }

    /**
     * Also the SharedPreferences file name for saved passwords, so renaming the class changes the
     * file and previously saved passwords are no longer found.
     */
    private static  final    String    logTag = SelectedWifiForDeviceStep3.class.getSimpleName();

    /**
     * Set by initInstance68 and read through initViews; it stays null until initInstance68 runs.
     */
    protected static    SelectedWifiForDeviceStep3  instance = null;

    /**
     * Mutable state for one setup run: ssid is the target set by setTarget, device the chosen
     * access point, password the typed text, and wifiConnected the state of the save-password
     * toggle. It is private and assigned only here, so the same object is kept for the page's
     * lifetime, including the one handed to ConfigSoundNetwork.
     */
    private com.mi.umi.controlpoint.data.SoundConfig             session = new com.mi.umi.controlpoint.data.SoundConfig();

    /**
     * Set by setTarget; the login case in the back handling may overwrite it permanently.
     */
    private BackTarget backTarget = BackTarget.BACK_TO_UNKNOWN;
    /**
     * True after a manual pick from WifiSelectorPage; while it is true, dispatchVisibility(true)
     * keeps the choice instead of rescanning. setTarget clears it, and so does the page becoming
     * invisible.
     */
    private boolean wifiSelected = false;

    /**
     * Must be called before initViews. Calling it again replaces the instance, and every handler
     * that calls initViews() then posts through the new one.
     */
    public static void initInstance68(Context context, boolean landscape) {
        instance = new SelectedWifiForDeviceStep3(context, landscape);
    }


    /**
     * Returns the singleton and throws RuntimeException when initInstance68 has not run yet.
     */
    public static SelectedWifiForDeviceStep3 initViews() {
        if(instance == null) {
            throw new RuntimeException(logTag + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    protected SelectedWifiForDeviceStep3(Context context, boolean landscape) {
        super(context, landscape);
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup)View.inflate(context, R.layout.mi_sound_config_sound_select_wifi_for_device_step_3, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        // Pushes the content below the status bar by the height MiuiStatusBarUtil reports.
        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight,0,0);

        ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login target: without a firmware user id and an access token in the sound
                // context, back goes to SoundConfigPage child "1" and stops. Otherwise backTarget
                // is replaced for good by LoginScreen's own target, and the chain below handles
                // it.
                if(backTarget == BackTarget.LOGIN_XIAOMI_ACCOUNT) {
                    com.mi.umi.controlpoint.data.SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
                    if(soundContext == null || soundContext.firmware == null || soundContext.firmware.userId == null || soundContext.token == null || soundContext.token.accessToken == null) {
                        SoundConfigPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
                        return;
                    } else {
                        backTarget = LoginScreen.initViews().release();
                    }
                }
                // Mirror of the chain in onKeyEvent, so keep the two in step. Each known target
                // switches a child of SoundConfigPage or MainPage with the push animations.
                if(backTarget == BackTarget.BACK_TO_SELECT_RESET_WIFI_DEVICE_STEP2) {
                    SoundConfigPage.initViews().switchChildAnimated("6", true, R.anim.push_left_in, R.anim.push_right_out);
                    return;
                } else if(backTarget == BackTarget.BACK_TO_SOUND_DEVICE_MANAGE) {
                    MainPage.initViews().switchChildAnimated("3", true, R.anim.push_left_in, R.anim.push_right_out);
                    return;
                } else if(backTarget == BackTarget.BACK_TO_MAIN_APP) {
                    MainPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
                    return;
                } else if(backTarget == BackTarget.BACK_TO_RESET_DEVICE_WIFI_STEP1) {
                    SoundConfigPage.initViews().switchChildAnimated("5", true, R.anim.push_left_in, R.anim.push_right_out);
                    return;
                } else {
                    // Fallback, including BACK_TO_UNKNOWN: switch with static animations and
                    // release the network-config page.
                    SoundConfigPage.initViews().switchChildAnimated("2", true, R.anim.push_static, R.anim.push_static);
                    SoundNetworkConfigPage.initViews().release();
                }
            }
        });

        ViewWrapper.findById(rootView, R.id.current_wifi_ssid_container).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

                // Null or empty scan results do not open the picker; checkWifiAccessPoints4
                // instead prompts about missing location permission or disabled location services.
                List<ScanResult> scanResultList = wifiManager.getScanResults();
                if(scanResultList == null || scanResultList.size() == 0) {
                    checkWifiAccessPoints4(wifiManager);
                    return;
                }

                // Shows the overlay ControlPage on child "13", then registers a new listener on
                // WifiSelectorPage, replacing whatever listener was set on the previous click.
                ControlPage.initViews().showPage();
                ControlPage.initViews().switchChild("13", true);
                WifiSelectorPage.initViews().setListener(new WifiSelectorPage.OnWifiSelectedListener() {
                    @Override
                    public void onSelected(final DeviceInfo wifiAccessPoint) {
                        // The update is posted through the singleton rather than applied inside
                        // the callback. Setting wifiSelected makes a later
                        // dispatchVisibility(true) keep this choice, although bindWifi can still
                        // refuse it and clear session.device.
                        if(wifiAccessPoint != null && session != null) {
                            initViews().post(new Runnable() {
                                @Override
                                public void run() {
                                    wifiSelected = true;
                                    session.device = wifiAccessPoint;

                                    bindWifi(wifiAccessPoint.ssid, wifiAccessPoint.bssid, wifiAccessPoint.encrypted);
                                }
                            });
                        }
                    }
                });
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_show_password).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = (EditText)ViewWrapper.findById(rootView, R.id.edit_password).getView();
                if(editText == null) {
                    return;
                }

                // Selected means the password shows as plain text; unselecting restores masking.
                if(ViewWrapper.findById(rootView, R.id.btn_show_password).isSelected()) {
                    ViewWrapper.findById(rootView, R.id.btn_show_password).setSelected(false);
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    ViewWrapper.findById(rootView, R.id.btn_show_password).setSelected(true);
                    editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_save_password).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The toggle's selected state is mirrored into session.wifiConnected, which
                    // bindWifi also sets when it restores a saved password.
                    if(ViewWrapper.findById(rootView, R.id.btn_save_password).isSelected()) {
                        ViewWrapper.findById(rootView, R.id.btn_save_password).setSelected(false);
                        if(session != null)
                            session.wifiConnected = false;
                    } else {
                        ViewWrapper.findById(rootView, R.id.btn_save_password).setSelected(true);
                        if(session != null)
                            session.wifiConnected = true;
                    }
            }
        });

        ((EditText)ViewWrapper.findById(rootView, R.id.edit_password).getView()).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Next action submits the page through btn_next and hides the soft
                // keyboard. Returning true consumes the action; any other action returns false and
                // gets default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    ViewWrapper.findById(rootView, R.id.btn_next).performClick();

                    InputMethodManager imm  = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    return true;

                }
                return false;
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_next).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A device without a scanResult counts as no selection, so a DeviceInfo picked
                // elsewhere must carry its ScanResult for the page to go on.
                if(session == null || session.device == null || session.device.scanResult == null) {
                    MainPage.initViews().showToastRes(R.string.please_select_a_network, true);
                    return;
                }

                // If the field or its text is null, session.password keeps its previous value.
                EditText editText = (EditText)ViewWrapper.findById(rootView, R.id.edit_password).getView();
                if(editText != null) {
                    Editable editable = editText.getText();
                    if(editable != null) {
                        session.password = editable.toString();
                    }
                }

                // An empty password is only accepted for an open network
                if(session.password != null && !session.password.equals("")) {
                    // A non-empty password needs no further check at this point.
                    ;
                } else if(com.xiaomi.mihome.sdk.a_2.a(session.device.scanResult) != 0) {
                    // A null or empty password is refused when the SDK check on the chosen scan
                    // result returns non-zero.
                    MainPage.initViews().showToastRes(R.string.this_wifi_need_a_valid_password, true);
                    return;
                }

                // A password containing a space asks for confirmation through CommonDialogMenu on
                // ControlPage child "9". Continue hides the overlay and connects; Cancel only
                // hides it and leaves the typed password in place.
                if(session.password != null && session.password.contains(" ")) {
                    ControlPage.initViews().showPage();
                    ControlPage.initViews().switchChild("9", true);
                    CommonDialogMenu.initViews().configure(
                            context.getString(R.string.prompt),
                            R.drawable.setting_about,
                            context.getResources().getString(R.string.the_password_contains_space_char),
                            context.getString(R.string.continue_to),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ControlPage.initViews().hidePage();
                                    connectWifi();
                                }
                            },
                            context.getString(R.string.cancel),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ControlPage.initViews().hidePage();
                                }
                            });
                    return;
                }

                // No space in the password: connect at once.
                connectWifi();
            }
        });

        // Initial state: password masked, no SSID shown, empty password box and save toggle off.
        ViewWrapper.findById(rootView, R.id.btn_show_password).setSelected(false);
        ViewWrapper.findById(rootView, R.id.current_wifi_ssid).setText2("");

        ViewWrapper.findById(rootView, R.id.edit_password).setText2("");
        ViewWrapper.findById(rootView, R.id.btn_save_password).setSelected(false);

    }

    @Override
    public void onRelease() {

    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Leaving the page forgets a manual pick and then calls hide, which clears the chosen
        // access point and starts a new scan.
        if(visible == false) {
            wifiSelected = false;
            hide();
        }
    }

    @Override
    public void onHide() {
       // Stops the spinner's rotation; the spinner view itself is hidden only when a scan result
       // is posted.
       ViewWrapper.findById(rootView, R.id.loading_progress).clearAnimation();
    }


    @Override
    public void onPause() {
        // Clears the choice, resets the password fields through bindWifi (only when a target SSID
        // is set, and without a toast because the SSID is null), then hide starts a rescan.
        session.device = null;
        bindWifi(null, null, false);
        hide();
    }


    @Override
    public boolean onKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Same decision as the back button handler. The back key is always consumed, and other
            // keys return false.
            if(backTarget == BackTarget.LOGIN_XIAOMI_ACCOUNT) {
                com.mi.umi.controlpoint.data.SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
                if(soundContext == null || soundContext.firmware == null || soundContext.firmware.userId == null || soundContext.token == null || soundContext.token.accessToken == null) {
                    SoundConfigPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
                    return true;
                } else {
                    backTarget =  LoginScreen.initViews().release();
                }
            }
            if(backTarget == BackTarget.BACK_TO_SELECT_RESET_WIFI_DEVICE_STEP2) {
                SoundConfigPage.initViews().switchChildAnimated("6", true, R.anim.push_left_in, R.anim.push_right_out);
            } else if(backTarget == BackTarget.BACK_TO_SOUND_DEVICE_MANAGE) {
                MainPage.initViews().switchChildAnimated("3", true, R.anim.push_left_in, R.anim.push_right_out);
            } else if(backTarget == BackTarget.BACK_TO_MAIN_APP) {
                MainPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
            } else if(backTarget == BackTarget.BACK_TO_RESET_DEVICE_WIFI_STEP1) {
                SoundConfigPage.initViews().switchChildAnimated("5", true, R.anim.push_left_in, R.anim.push_right_out);
            } else {
                SoundConfigPage.initViews().switchChildAnimated("2", true, R.anim.push_static, R.anim.push_static);
                SoundNetworkConfigPage.initViews().release();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts a setup run. bindWifi refuses any access point whose SSID equals the one given here,
     * and hide clears any earlier choice and rescans.
     */
    public void setTarget(String ssid, BackTarget backTarget_) {
        wifiSelected = false;
        session.ssid = ssid;
        backTarget = backTarget_;
        hide();
    }

    /**
     * Returns the current back target; it only reads state and releases nothing.
     */
    public BackTarget release() {
        return backTarget;
    }

    /**
     * A null BSSID or isSave false turns the password into null, which putEncryptedString stores
     * as a removal. For example, saveWifiPassword(bssid, "pw", false) removes any password saved
     * for that bssid.
     */
    public void saveWifiPassword(String bssid, String password, boolean isSave) {
        if(bssid == null || isSave == false) {
            password = null;
        }

        putEncryptedString(bssid, password);
    }

    /**
     * The key is the BSSID. It writes only when nothing is stored yet or the stored string differs
     * from the given one. A null or empty password is written as null, which SharedPreferences
     * treats as removing the key. Otherwise the encrypted bytes are encoded to a string and
     * stored, and nothing is written when encryption returns null. commit writes synchronously on
     * the calling thread.
     */
    public void putEncryptedString(String key, String password) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(logTag, Context.MODE_PRIVATE);

        String e_password = sharedPreferences.getString(key, null);
        if(e_password == null || e_password.equals(password) == false) {
            if(password == null || password.equals("")) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(key, null);
                editor.commit();
            } else {
                // The key string here must match the one in getEncryptedString, or stored values
                // can no longer be decrypted.
                byte[] keyStream = DensityUtils.encrypt(password, "YOUR_16_BYTE_KEY");
                if (keyStream != null) {
                    String base64_e_password = DensityUtils.encodeToString(keyStream);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(key, base64_e_password);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reverses putEncryptedString: it decodes the stored string, decrypts it and reads the bytes
     * as UTF-8. It returns null when nothing is stored or decryption returns null.
     */
    public String getEncryptedString(String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(logTag, Context.MODE_PRIVATE);

        String base64_e_password = sharedPreferences.getString(key, null);
        if(base64_e_password != null) {
            byte[] e_password = DensityUtils.decodeToBytes(base64_e_password);
            byte[] keyStream = DensityUtils.decrypt(e_password, "YOUR_16_BYTE_KEY");
            if(keyStream != null) {
                String password = null;
                try {
                    // UTF-8 is supported on every Java platform, so the catch below does not fire
                    // in practice; if it did, the password would stay null.
                    password = new String(keyStream, "utf-8");
                } catch (UnsupportedEncodingException e) {
                }
                return password;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Finds the access point that matches the phone's current connection off the UI thread, then
     * posts the result to the UI after 500 ms. It returns early when there is no context or
     * WifiManager.
     */
    private void scanCurrentWifi() {
        if(context == null) {
            return;
        }

        final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if(wifiManager == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                ScanResult wifiAccessPoint = null;

                // If Wi-Fi is off or there is no connection info, wifiAccessPoint stays null and
                // the posted step resets the fields to show no network.
                if(wifiManager != null && wifiManager.isWifiEnabled()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if(wifiInfo != null) {
                        String ssid = wifiInfo.getSSID();
                        // getSSID may wrap the name in double quotes. Each end is stripped
                        // separately, so a quoted Home becomes Home, and a name with only a
                        // leading quote loses just that quote.
                        if(ssid != null && ssid.startsWith("\"")) {
                            ssid = ssid.substring(1, ssid.length());
                        }
                        if(ssid != null && ssid.endsWith("\"")) {
                            ssid = ssid.substring(0, ssid.length() - 1);
                        }

                        if(ssid != null) {
                            List<ScanResult> list = null;
                            // Exceptions from getScanResults are swallowed, and the case is
                            // treated like an empty list.
                            try {
                                list = wifiManager.getScanResults();
                            } catch (Exception e) {
                            }

                            if(list == null || list.size() == 0) {
                                // Runs on this worker thread; the method posts its dialogs to the
                                // UI.
                                checkWifiAccessPoints4(wifiManager);
                            } else {
                                // Pick the first supported access point whose SSID matches the connected network
                                for(ScanResult scanResult_t : list) {
                                    // An access point is skipped, even when its SSID matches, if
                                    // its capabilities mention WEP, EAP or any of the three WAPI
                                    // types, if its level is 0, or if the SDK check does not
                                    // return AP_NONE. The first remaining match wins.
                                    if(scanResult_t != null
                                            && !scanResult_t.capabilities.contains("WEP") && !scanResult_t.capabilities.contains("EAP")
                                            && !scanResult_t.capabilities.contains("WAPI-KEY") && !scanResult_t.capabilities.contains("WAPI-PSK") && !scanResult_t.capabilities.contains("WAPI-CERT")
                                            && scanResult_t.level != 0
                                            && com.xiaomi.mihome.sdk.internal.a.a_2.a(scanResult_t) == com.xiaomi.mihome.sdk.internal.a.a_2.a_3.AP_NONE
                                            ) {
                                        if (ssid.equals(scanResult_t.SSID)) {
                                            wifiAccessPoint = scanResult_t;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                final ScanResult wifiAccessPoint_t = wifiAccessPoint;
                // Back on the UI thread after 500 ms: re-enable the SSID container, set the hint,
                // stop and hide the spinner, then bind either the match or nothing.
                initViews().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(rootView != null) {
                            ViewWrapper.findById(rootView, R.id.current_wifi_ssid_container).setEnabled(true);

                            ((TextView) ViewWrapper.findById(rootView, R.id.current_wifi_ssid).getView()).setHint(R.string.click_select_one_wifi);
                            ViewWrapper.findById(rootView, R.id.loading_progress).clearAnimation();
                            ViewWrapper.findById(rootView, R.id.loading_progress).gone();

                            if (wifiAccessPoint_t != null) {
                                // session.device becomes a new DeviceInfo that carries the
                                // ScanResult btn_next requires. encrypted is true when the SDK
                                // check returns non-zero, and selected starts false.
                                session.device = new DeviceInfo();
                                session.device.scanResult = wifiAccessPoint_t;
                                session.device.ssid = wifiAccessPoint_t.SSID;
                                session.device.bssid = wifiAccessPoint_t.BSSID;
                                session.device.encrypted = com.xiaomi.mihome.sdk.a_2.a(wifiAccessPoint_t) != 0;
                                session.device.selected = false;
                                session.device.level = wifiAccessPoint_t.level;
                                session.device.signalLevel = com.xiaomi.mihome.sdk.a_2.a(com.xiaomi.mihome.sdk.a_2.a(wifiAccessPoint_t.level, 100));
                                session.device.desc = com.xiaomi.mihome.sdk.a_2.a(context, wifiAccessPoint_t);
                                session.device.capabilities = wifiAccessPoint_t.capabilities;

                                bindWifi(wifiAccessPoint_t.SSID, wifiAccessPoint_t.BSSID, session.device.encrypted);
                            } else {
                                // No match: the fields are reset, and because encrypted is false
                                // the password box and save toggle stay disabled.
                                bindWifi(null, null, false);
                            }
                        }
                    }
                }, 500);
            }
        }).start();
    }

    /**
     * Hiding always forces a reset and a rescan through dispatchVisibility(false).
     */
    public void hide() {
        dispatchVisibility(false);
    }

    /**
     * The work is posted to the UI thread. The reset runs when visible is false or no manual pick
     * exists, so dispatchVisibility(true) after a pick does nothing.
     */
    public void dispatchVisibility(final boolean visible) {
        initViews().post(new Runnable() {
            @Override
            public void run() {
                if(wifiSelected == false || visible == false) {
                    session.device = null;

                    ViewWrapper.findById(rootView, R.id.current_wifi_ssid_container).setEnabled(false);
                    ((TextView) ViewWrapper.findById(rootView, R.id.current_wifi_ssid).getView()).setHint("");
                    ViewWrapper.findById(rootView, R.id.loading_progress).show();

                    // The spinner animation and the scan start in a later posted runnable, which
                    // runs after the reset above.
                    initViews().post(new Runnable() {
                        @Override
                        public void run() {
                            Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotation);
                            animation.setInterpolator(new LinearInterpolator());
                            ViewWrapper.findById(rootView, R.id.loading_progress).startAnimation(animation);

                            scanCurrentWifi();
                        }
                    });
                }
            }
        });
    }

    /**
     * Renders one access point, or none, into the SSID and password views. It returns without
     * touching any view when rootView or session.ssid is null.
     */
    private void bindWifi(String ssid, String bssid, boolean isEncrypted) {
        if(rootView == null) {
            return;
        }
        if(session == null || session.ssid == null) {
            return;
        }

        // Reset first: clear the SSID, empty and re-enable the password box, and turn the save
        // toggle off in both the view and the session.
        ViewWrapper.findById(rootView, R.id.current_wifi_ssid).setText2("");

        ViewWrapper.findById(rootView, R.id.edit_password).setEnabled(true);
        ((EditText) ViewWrapper.findById(rootView, R.id.edit_password).getView()).setText("");
        ViewWrapper.findById(rootView, R.id.btn_save_password).setSelected(false);
        session.wifiConnected = false;

        // The password box and save toggle are usable only for encrypted networks, and the hint
        // text matches that state.
        ViewWrapper.findById(rootView, R.id.edit_password).setEnabled(isEncrypted);
        ViewWrapper.findById(rootView, R.id.btn_save_password).setEnabled(isEncrypted);
        if(isEncrypted) {
            ((EditText) ViewWrapper.findById(rootView, R.id.edit_password).getView()).setHint(context.getString(R.string.password));
        } else {
            ((EditText) ViewWrapper.findById(rootView, R.id.edit_password).getView()).setHint(context.getString(R.string.no_password));
        }

        // Masking is restored for each newly bound network.
        ViewWrapper.findById(rootView, R.id.btn_show_password).setSelected(false);
        EditText editText = (EditText)ViewWrapper.findById(rootView, R.id.edit_password).getView();
        if(editText != null) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        if(ssid != null) {
            // An access point without a BSSID, or with the target SSID from setTarget, is refused:
            // the choice is cleared, the inputs are disabled and a not-supported toast is shown.
            if (ssid == null || bssid == null || ssid.equals(session.ssid)) {
                session.device = null;
                ViewWrapper.findById(rootView, R.id.edit_password).setEnabled(false);
                ViewWrapper.findById(rootView, R.id.btn_save_password).setEnabled(false);
                MainPage.initViews().showToastRes(R.string.not_support_wifi, true);
                return;
            }

            ViewWrapper.findById(rootView, R.id.current_wifi_ssid).setText2(ssid);

            ViewWrapper.findById(rootView, R.id.current_wifi_ssid).setSelected(true);

            // Saved passwords are looked up by BSSID. One is restored only for an encrypted
            // network, and restoring it also turns the save toggle on.
            String password = getEncryptedString(bssid);
            if (password != null && isEncrypted) {
                ViewWrapper.findById(rootView, R.id.btn_save_password).setSelected(true);
                session.wifiConnected = true;
                ((EditText) ViewWrapper.findById(rootView, R.id.edit_password).getView()).setText(password);
            } else {
                ViewWrapper.findById(rootView, R.id.btn_save_password).setSelected(false);
                session.wifiConnected = false;
                ((EditText) ViewWrapper.findById(rootView, R.id.edit_password).getView()).setText("");
            }
        }
    }

    /**
     * Called when scan results are empty. With Wi-Fi on, it first requires coarse or fine location
     * permission, and without either it posts a dialog that opens the app settings and skips the
     * next check. If permission passes, or Wi-Fi is off, it checks that the network or GPS
     * location provider is enabled and otherwise posts a dialog that opens location settings. A
     * null manager does nothing.
     */
    private void checkWifiAccessPoints4(WifiManager wifiManager_) {
        boolean pass = true;
        boolean systemLocationServiceEnabled = false;

        if(wifiManager_ != null) {
            if(wifiManager_.isWifiEnabled()) {
                PackageManager pm = context.getPackageManager();
                boolean networkLocationPermission
                        = (pm.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) ? true : false;
                boolean gpsLocationPermission
                        = (pm.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) ? true : false;

                Log.i(logTag, "SelectedWifiForDeviceStep3=========checkWifiAccessPoints()      networkLocationPermission=" + networkLocationPermission);
                Log.i(logTag, "SelectedWifiForDeviceStep3=========checkWifiAccessPoints()      gpsLocationPermission=" + gpsLocationPermission);

                // Either permission on its own is enough.
                boolean hasPermission = networkLocationPermission || gpsLocationPermission;

                if (!hasPermission) {
                    pass = false;

                    // Building the dialog is posted because this method can run on
                    // scanCurrentWifi's worker thread.
                    initViews().post(new Runnable() {
                        @Override
                        public void run() {
                            final String appName = context.getString(R.string.app_name);

                            ControlPage.initViews().showPage();
                            ControlPage.initViews().switchChild("9", true);
                            CommonDialogMenu.initViews().configure(
                                    context.getString(R.string.important_permission_disable),
                                    R.drawable.setting_about,
                                    context.getString(R.string.no_permission_prompt2, appName),
                                    context.getString(R.string.goto_open),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ControlPage.initViews().hidePage();
                                            AppSettingsHelper.openAppSettings(context, context.getPackageName());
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
                }
            }

            // Also reached with Wi-Fi disabled, because pass starts true.
            if(pass) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                    Log.i(logTag, "SelectedWifiForDeviceStep3=========checkWifiAccessPoints()      isNetworkProviderEnabled=" + isNetworkProviderEnabled);
                    Log.i(logTag, "SelectedWifiForDeviceStep3=========checkWifiAccessPoints()      isGpsProviderEnabled=" + isGpsProviderEnabled);

                    systemLocationServiceEnabled = isNetworkProviderEnabled || isGpsProviderEnabled;
                    if (systemLocationServiceEnabled == false) {
                        initViews().post(new Runnable() {
                            @Override
                            public void run() {
                                final String appName = context.getString(R.string.app_name);
                                ControlPage.initViews().showPage();
                                ControlPage.initViews().switchChild("9", true);
                                CommonDialogMenu.initViews().configure(
                                        context.getString(R.string.system_location_service_disable),
                                        R.drawable.setting_about,
                                        context.getString(R.string.location_service_disable_prompt, appName),
                                        context.getString(R.string.goto_open),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ControlPage.initViews().hidePage();
                                                // A failure to open location settings is ignored,
                                                // and the overlay is already hidden by then.
                                                try {
                                                    Intent intent = new Intent();
                                                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                    context.startActivity(intent);
                                                } catch (Exception e) {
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
                    }
                }
            }
        }
    }

    /**
     * Requires a non-null session.device, as btn_next checks. It normalizes the password, resets
     * the page's inputs, switches SoundConfigPage to child "9" without animation and starts
     * ConfigSoundNetwork with the session.
     */
    private void connectWifi() {
        if(session.password == null) {
            session.password = "";
        }
        // Open networks always go out with an empty password, whatever was typed.
        if(session.device.encrypted == false) {
            session.password = "";
        }

        // The views are cleared only after btn_next has copied the typed text into
        // session.password, so clearing the box does not change the value sent.
        ViewWrapper.findById(rootView, R.id.btn_show_password).setSelected(false);
        ViewWrapper.findById(rootView, R.id.current_wifi_ssid).setText2("");

        ViewWrapper.findById(rootView, R.id.edit_password).setText2("");
        ViewWrapper.findById(rootView, R.id.btn_save_password).setSelected(false);

        // Only the reference is copied, so session_bak and session are the same object.
        com.mi.umi.controlpoint.data.SoundConfig session_bak = session;

        SoundConfigPage.initViews().switchChild("9", false);
        ConfigSoundNetwork.initViews().startConfig(session_bak);

        // Broadcasts the stop-scan action once configuration has been started.
        Intent intent = new Intent("com.mi.umi.controlpoint.ACTION_stop_scan");
        context.sendBroadcast(intent);
    }
}
