/*
 * Drives the page that brings a sound device onto the network and then connects the app to it over
 * one of four paths: a search, a stored device UDN, the last four characters of the device's own
 * access-point SSID after a Wi-Fi switch, or an IP address. Every path fills the shared
 * connectTask, stamps its timeout field with the current time, hands it to MiSoundManager, and
 * arms a 5-second watchdog message on the handler. Status reports from the service arrive in
 * checkServiceConnectTask, which re-arms the watchdog and restarts the task when the report does
 * not match. The Wi-Fi-switch path chains handler messages 2, 1 and 3: it waits for the phone to
 * return to the target network, then starts the serial-number connect. Most changes to connectTask
 * run inside runnables posted to a view, and the handler exists only between onCreate and
 * onRelease.
 */
package com.mi.umi.controlpoint.devicesetup;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.StatisticsManager;
import com.mi.umi.controlpoint.data.SoundConfig;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.ConnectTask;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.layers.SoundConfigPage;
import com.mi.umi.controlpoint.addmusic.BottomPlayerPage;
import com.mi.umi.controlpoint.channellist.ChannelListPage;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.DeviceDiscoveryHelper;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Sound Discovery and Connection Page
 */
public class SoundNetworkConfigPage extends ViewStackUi {

    /**
     * Used as the log tag and as the prefix of the error text thrown by initViews.
     */
    private static final String logTag = SoundNetworkConfigPage.class.getSimpleName();

    /**
     * The single page object that initInstance creates; all static access goes through initViews.
     */
    protected static SoundNetworkConfigPage instance = null;

    /**
     * Obtained in onCreate and set back to null in onRelease, so switchWifiTo does nothing outside
     * that window.
     */
    private WifiManager wifiManager = null;
    
    /**
     * The one connection task shared by every flow in this class; its port field holds the task
     * kind as set here: 1 search, 2 UDN, 3 Wi-Fi switch then serial suffix, 4 IP.
     */
    private ConnectTask connectTask = new ConnectTask();
    /**
     * Null until onCreate and again after onRelease, so most senders test it for null before
     * posting messages.
     */
    private Handler handler = null;

    protected SoundNetworkConfigPage(Context context, boolean singleInstance) {
        super(context, singleInstance);
    }

    /**
     * Must be called before initViews; calling it again replaces the earlier instance.
     */
    public static void initInstance(Context context, boolean singleInstance) {
        instance = new SoundNetworkConfigPage(context, singleInstance);
    }

    /**
     * Returns the existing singleton and never creates one; it throws a RuntimeException when
     * initInstance has not run.
     */
    public static SoundNetworkConfigPage initViews() {
        if (instance == null) {
            throw new RuntimeException(logTag + ": Must called the initInstance() before to call getInstance().");
        }

        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_config_sound_discovery_and_connection, null);
    }

    @Override
    public ViewGroup createContainerView() {
        // Returning null means this page declares no separate container view.
        return null;
    }

    @Override
    public void onCreate() {

        // Starts each creation with an empty task, so no state from an earlier page lifetime
        // carries over.
        connectTask.reset();
        
        // Top padding equal to the status bar height keeps the content below the status bar.
        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight,  0, 0);

        // The add-device button cancels pending manager work and moves the config page to child
        // "6", which reports back to this page.
        ViewWrapper.findById(rootView, R.id.btn_add_sound_device).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // skipNext is called before every page or connection change in this class; here it
                // comes before the switch to the Wi-Fi selection flow.
                MiSoundManager.getInstance().skipNext();
                SoundConfigPage.initViews().switchChild("6", true);
                SelectWifiScreen.initViews().setBackTarget(SelectWifiScreen.SelectWifiBackTarget.BACK_TO_DISCOVERY_AND_CONNECTION);
            }
        });

        // Held in a field because switchWifiTo and handler case 1 use it long after onCreate
        // returns.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        
        // A Handler built with no Looper argument binds to the thread that runs onCreate, so every
        // case below runs on that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
               
                Log.e(logTag, "ConfigSoundNetwork: ===========handleMessage msg= :" + msg.what);
                
                switch (msg.what) {

                // WiFi network connected
                case 1: {

                    // Arrival on the target network supersedes the 10-second switch check (message
                    // 2), so both pending messages are dropped before the state test.
                    handler.removeMessages(1);
                    handler.removeMessages(2);
                    Log.e(logTag, "ConfigSoundNetwork: ==========================MSG_ID_WIFI_NETWORK_CONNECTED");

                   // Monitor NETWORK STATE
                    if (wifiManager != null && connectTask.device != null) {

                        Log.e(logTag, "ConfigSoundNetwork: ==========================MSG_ID_WIFI_NETWORK_CONNECTED:"
                                + connectTask.device.state);

                        // The SSID must be longer than 4 characters because case 3 takes its last
                        // four characters; with exactly 4, the suffix would be the whole SSID.
                        // Other states end the chain here.
                        if (connectTask.device.state == SoundConfig.ConfigState.STATE_WAIT_BACK_TO_TARGET_WIFI
                                && connectTask.device != null
                                && connectTask.device.ssid != null && connectTask.device.ssid != null
                                && connectTask.device.ssid.length() > 4) {

                            if (handler != null) {

                                // The one-second delay gives the new connection time to settle
                                // before case 3 polls whether Wi-Fi is actually connected.
                                handler.sendMessageDelayed(handler.obtainMessage(3), 1000);
                            }

                        }
                    }
                }
                    break;

                // WiFi switch result check
                case 2: {

                    // Clears any duplicate so only one switch check is pending at a time.
                    handler.removeMessages(2);
                    
                    // msg.obj carries Boolean.TRUE on the first check after
                    // switchWifiAndConnectSound and Boolean.FALSE on the retry, so the retry
                    // happens at most once per switch.
                    boolean needToResetConnectTask = false;
                    if (msg.obj != null && (msg.obj instanceof Boolean)) {
                        needToResetConnectTask = (Boolean) msg.obj;
                    }
                    
                    // With a device set and obj TRUE, the switch is retried; any other combination
                    // falls through to reporting the failure.
                    boolean switchWifiTimeout = (connectTask.device != null && needToResetConnectTask);

                    if (switchWifiTimeout == true) {

                        //重试
                        connectTask.cancelled = true;
                        // Retries the same scan result and password, then schedules one last check
                        // with FALSE 10 seconds later.
                        switchWifiTo(connectTask.device.device.scanResult, connectTask.device.password);
                        handler.removeMessages(2);
                        handler.sendMessageDelayed(handler.obtainMessage(2, Boolean.FALSE), 10000);

                        break;

                    } else {

                        // Builds the parameters for the failure statistic only when both the
                        // config and its nested device are present; otherwise the event is sent
                        // with an empty map.
                        HashMap<String, String> wifiParams = new HashMap<String, String>();
                        if (connectTask.device != null && connectTask.device.device != null) {
                            wifiParams.put("device_ap_ssid", connectTask.device.ssid);
                            wifiParams.put("WiFi_ssid", connectTask.device.device.ssid);
                            wifiParams.put("WiFi_bssid", connectTask.device.device.bssid);
                            wifiParams.put("WiFi_need_pwd", connectTask.device.device.encrypted ? "yes" : "no");
                            wifiParams.put("WiFi_has_pwd", (connectTask.device.password != null && !connectTask.device.password.equals("")) ? "yes" : "no");
                            wifiParams.put("WiFi_signal_level", String.valueOf(connectTask.device.device.signalLevel));
                            wifiParams.put("WiFi_auth_algorithm", connectTask.device.device.capabilities);
                            wifiParams.put("WiFi_phone_current_ssid", DensityUtils.getWifiSsid(context));
                        }

                        // This event is recorded when message 2 runs without a retry: the phone
                        // did not get back to the target Wi-Fi within the check window.
                        StatisticsManager.getInstance().trackEventWithParams("配置WiFi", "发送WiFi成功,手机切回WiFi失败", wifiParams);


                    }
                }
                    break;

                // Network state check
                case 3: {

                    handler.removeMessages(3);

                    // Case 3 polls once per second until Wi-Fi is connected; it keeps rescheduling
                    // itself while connectTask.device is null or Wi-Fi stays down.
                    boolean isNetworkAvailable = DensityUtils.isWifiConnected(context);
                    if (isNetworkAvailable == true && connectTask.device != null) {
                        
                        ((MiSoundActivity)context).notifyNewDeviceConfigSuccess(connectTask.device.ssid);
                        
                        // The SSID here is the device's own access-point name (logged as
                        // device_ap_ssid), not the home network's SSID.
                        String ssid = connectTask.device.ssid;
                        if (ssid != null) 
                        {
                            // Takes the last four characters of the SSID, for example
                            // "Speaker_A1B2" gives "A1B2"; case 1 only starts this chain for SSIDs
                            // longer than 4 characters.
                            String serialNumberAfter4 = ssid.substring(ssid.length() - 4);

                            Log.e(logTag, "ConfigSoundNetwork: ==========================MSG_ID_NETWORK_STATE_CHANGED: Start Discovery Device and Connect!  " + serialNumberAfter4);

                            if (connectTask.device.device != null && connectTask.device.device.scanResult != null) {
                                // Stores the password under the target network's BSSID so later
                                // setups can reuse it, but only when the scan result is known.
                                SelectedWifiForDeviceStep3.initViews().saveWifiPassword(connectTask.device.device.scanResult.BSSID, connectTask.device.password, connectTask.device.wifiConnected);
                            }

                            StatisticsManager.getInstance().trackEventWithLabel("配置WiFi", "发送WiFi成功,手机切回WiFi成功");


                            // Moves the task from waiting on Wi-Fi to connecting by serial suffix;
                            // that method acts only while the task is still a connected port-3
                            // task.
                            initViews().discoverAndConnectSoundBySerialNumberAfter4(serialNumberAfter4);

                            StatisticsManager.getInstance().trackEventWithLabel("配置WiFi", "手机切回WiFi成功且开始连接");

                        }
                    } else {

                        Log.e(logTag, "ConfigSoundNetwork: ==========================MSG_ID_NETWORK_STATE_CHANGED: 网络暂时不可用,等待....");

                        if (handler != null) {

                            // Keeps polling every second until Wi-Fi becomes available.
                            handler.sendMessageDelayed(handler.obtainMessage(3), 1000);
                        }
                    }
                }
                    break;

                // Connect task check
                case 4: {

                    // Message 4 is the watchdog that each connect start arms for 5 seconds;
                    // reaching this case means no matching report re-armed it in time.
                    handler.removeMessages(4);
                    
                    // Restarts the current task, or falls back to release() when the task lacks
                    // what it needs.
                    restartDiscoveryAndConnectSoundTask();
                    Log.e(logTag, "DiscoveryAndConnection ConfigSoundNetwork MiSoundService ===checkServiceConnectTask=====================Not receive the connect task report for 3s!  restart it!");

                }
                    break;

                default:
                    break;
                }
            }
        };

    }

    @Override
    public void onRelease() {
        
        // Removes all four message kinds so no delayed step runs after the page is released.
        if (handler != null) {
            
            handler.removeMessages(2);
            handler.removeMessages(1);
            handler.removeMessages(3);
            handler.removeMessages(4);

            // Once the handler is null, every null-checked sender in this class stops scheduling.
            handler = null;
        }
        
        wifiManager = null;
        
    }

    @Override
    public void onVisibilityChanged(boolean isVisibledBefore) {
    }

    @Override
    public void onHide() {

        // Hiding cancels every pending step of any flow but keeps the handler, so the page can be
        // shown again without onCreate.
        if (handler != null) {

            handler.removeMessages(2);
            handler.removeMessages(1);
            handler.removeMessages(3);
            handler.removeMessages(4);
        }

        MiSoundManager.getInstance().skipNext();
        // Reset after skipNext so the next flow starts from an empty task; the guards in
        // discoverAndConnectSound depend on connected being false.
        connectTask.reset();
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        return false;
    }

    /***
     * 按当前WiFi下的历史音箱UDN连接,没有记录时发送搜索命令
     * 
     */
    public void release() {

        // Only the first history entry for the current SSID is used; with no SSID, no record, or a
        // database exception, udn stays null and a plain search starts.
        Log.e(logTag, "ConfigSoundNetwork: ========================discoveryAndConnectSoundDevice   1:配置网络不应该走到这里!  ");

        String udn = null;

        try {
            DatabaseManager mDatabaseManager = new DatabaseManager(context);
            String ssid = DensityUtils.getWifiSsid(context);
            if (ssid != null) {

                ArrayList<SoundDevice> devices = mDatabaseManager.getDeviceHistoryBySsid(ssid);

                if (devices != null && devices.size() >= 1) {

                    SoundDevice deviceMatch = devices.get(0);

                    if (deviceMatch != null) {
                        udn = deviceMatch.udn;
                    }

                }
            }
            
            // Close is reached only when no exception is thrown; exceptions are swallowed and
            // leave udn as it was.
            mDatabaseManager.close();

        } catch (Exception e) {
        }

        // A stored empty string is treated the same as no record.
        if (udn == null || udn.equals("")) {

            discoverAndConnectSound(null, false);

        } else {

            // Copied to a final local so the anonymous listener below can use it.
            final String targetUdn = udn;

            // First asks the manager for the current device's name; a device in the result means
            // the app is already connected, so no new connection is started.
            MiSoundManager.getInstance().fetchAudioDeviceName(new MiSoundManager.OnResultListener() {

                @Override
                public void onResult(final AidlPayload payload) {
                    
                    MainPage.initViews().post(new Runnable() {

                        @Override
                        public void run() {
                            
                            // The payload is cast to SoundDevice; a null payload goes to the else
                            // branch and starts a UDN connect.
                            SoundDevice device = (SoundDevice) payload;
                            
                            if (device != null && context != null) {

                                MiSoundManager.getInstance().fetchSystemUpdateId(null);
						
                                ((MiSoundActivity) context).resetTitleBarBackground();
                                // Switches the main, app and bottom-player pages to child "1",
                                // turns the cache back on, and passes the device to the channel
                                // list.
                                MainPage.initViews().switchChild("1", true);
                                MainAppPage.initViews().switchChild("1", true);
                                BottomPlayerPage.initViews().switchChild("1", true);
                                MiSoundManager.getInstance().setCacheEnabled(true);
                                ChannelListPage.initViews().onSoundDeviceChanged(device);

                            } else {

                                // Falls back to a direct UDN connect using the stored history
                                // value.
                                discoverAndConnectSound(targetUdn, false);

                            }
                        }
                    });
                }
            });
        }

    }

    /***
     * @param udn  当udn不为null时为尝试直接通过UDN连接;如果为空,尝试UPNP搜索
     * 
     */
    public void discoverAndConnectSound(final String udn, final boolean isBackToLastDevice) {

        // Cancels any pending watchdog at once, before the posted runnable decides whether a new
        // task starts.
        if (handler != null) {
            handler.removeMessages(4);
        }

        MainPage.initViews().post(new Runnable() {

            @Override
            public void run() {
                
                // Starts only when no task is active and the manager reports completion; otherwise
                // the call does nothing and no watchdog is armed.
                if (connectTask.connected == false && MiSoundManager.getInstance().onCompleted()) {

                    Log.e(logTag, "ConfigSoundNetwork: ========================discoveryAndConnectSound   2:配置网络不应该走到这里!  ");

                    Log.i(logTag, "discoveryAndConnectSound==================targetUdn=" + udn);
                    // 连接中
                    ViewWrapper.findById(rootView, R.id.connecting_label).setText2(
                            context.getString(R.string.connecting_sound_device));

                    connectTask.reset();
                    
                    connectTask.connected = true;
                    
                    // A non-empty udn makes a UDN task (port 2); null or "" makes a search task
                    // (port 1) with a null host, as restartDiscoveryAndConnectSoundTask expects.
                    if (udn != null && !udn.isEmpty()) {

                        connectTask.port = 2;
                        connectTask.host = udn;
                        
                    } else {

                        connectTask.port = 1;
                        connectTask.host = null;
                    }

                    // The start time also identifies the task: checkServiceConnectTask treats a
                    // port-1 report with the same timeout as the same task.
                    connectTask.timeout = System.currentTimeMillis();

                    MiSoundManager.getInstance().skipNext();
                    MiSoundManager.getInstance().notifyConnectionState();
                    MiSoundManager.getInstance().setCacheEnabled(false);

                    // Cache stays off from here until release() turns it back on after a
                    // successful device fetch.
                    MiSoundManager.getInstance().connect(connectTask, isBackToLastDevice);

                    // Arms the 5-second watchdog; each matching service report pushes it back
                    // another 5 seconds.
                    if (handler != null) {
                        handler.removeMessages(4);
                        handler.sendEmptyMessageDelayed(4, 5000);
                    }
                }

            }
        });
    }

    /**
     * 是否正在等待切回目标WiFi
     */
    public boolean hide() {

        // True only between switchWifiAndConnectSound, which sets cancelled, and
        // discoverAndConnectSoundBySerialNumberAfter4, which clears it; handler case 2 sets it
        // again on retry.
        return connectTask.connected && connectTask.port == 3
                && connectTask.cancelled;
    }

    /**
     * Schedules handler case 1 after one second; a repeated call replaces the pending check, so
     * only the last one runs.
     */
    public void scheduleWifiCheck() {

        if (handler != null) {
            handler.removeMessages(1);
            // No-op when the handler is null, that is before onCreate or after onRelease.
            handler.sendEmptyMessageDelayed(1, 1000);
        }

    }

    public void onDestroy() {

    }

    /**
     * 切换WiFi到指定SSID
     * 
     */
    public void switchWifiAndConnectSound(final SoundConfig config) {

        MainPage.initViews().post(new Runnable() {

            @Override
            public void run() {
                if (config != null && config.device != null) {

                    Log.e(logTag, "ConfigSoundNetwork: ========================switchWifiAndConnectSound  " + config.device.ssid);
                    Log.e(logTag, "ConfigSoundNetwork: ========================switchWifiAndConnectSound  " + config.ssid);


                    // Any active task is ended and the manager notified before the switch takes
                    // over the single shared task.
                    if (connectTask.connected) {

                        connectTask.connected = false;
                        connectTask.reset();

                        MiSoundManager.getInstance().skipNext();
                        MiSoundManager.getInstance().notifyConnectionState();
                    }

                    // After the reset the task becomes port 3 with cancelled set, which is what
                    // hide() and the serial-number step check for.
                    connectTask.reset();
                    connectTask.connected = true;
                    connectTask.port = 3;
                    connectTask.device = config;
                    connectTask.cancelled = true;

                    // The return value is ignored; success is judged by the 10-second check and
                    // the wait in case 1.
                    switchWifiTo(connectTask.device.device.scanResult, connectTask.device.password);

                    if (handler != null) {

                        handler.removeMessages(2);
                        // Boolean.TRUE lets case 2 retry the switch once if the phone is not back
                        // on the target network within 10 seconds.
                        handler.sendMessageDelayed(handler.obtainMessage(2, Boolean.TRUE), 10000);
                    }
                }
            }
        });

    }

    /***
     * 发送搜索命令加连接,通过SN后4位连接
     * 
     */
    private void discoverAndConnectSoundBySerialNumberAfter4(final String serialNumberAfter4) {
        // The watchdog is cleared even when the runnable later finds the task is not a port-3
        // task.
        if (handler != null) {
            handler.removeMessages(4);
        }

        MainPage.initViews().post(new Runnable() {

            @Override
            public void run() {
                // Only continues a task begun by switchWifiAndConnectSound; if the task was reset
                // or replaced meanwhile, the suffix is dropped.
                if (connectTask.connected && connectTask.port == 3) {

                    Log.i(logTag, "discoveryAndConnectSoundBySerialNumberAfter4==================serialNumberAfter4=" + serialNumberAfter4);
                    Log.e(logTag, "ConfigSoundNetwork: ========================discoveryAndConnectSoundBySerialNumberAfter4  " + serialNumberAfter4);
                    //连接中
                    ViewWrapper.findById(rootView, R.id.connecting_label).setText2(context.getString(R.string.connecting_sound_device));

                    // Clearing cancelled ends the waiting-for-Wi-Fi state reported by hide().
                    connectTask.cancelled = false;

                    // The host now holds the 4-character suffix, for example "A1B2"; port stays 3.
                    connectTask.host = serialNumberAfter4;

                    connectTask.timeout = System.currentTimeMillis();

                    MiSoundManager.getInstance().skipNext();
                    MiSoundManager.getInstance().notifyConnectionState();
                    MiSoundManager.getInstance().setCacheEnabled(false);

                    // Unlike the other paths, this updates the manager's existing task through
                    // onConnectTaskChanged rather than calling connect.
                    MiSoundManager.getInstance().onConnectTaskChanged(connectTask);

                    if (handler != null) {
                        handler.removeMessages(4);
                        handler.sendEmptyMessageDelayed(4, 5000);
                    }
                }
            }
        });
    }

    /**
     * 发送搜索命令加连接,通过IP连接
     * 
     */
    public void discoverAndConnectSoundByIp(final String ip) {

        if (handler != null) {
            handler.removeMessages(4);
        }

        MainPage.initViews().post(new Runnable() {

            @Override
            public void run() {
                // Same guard as discoverAndConnectSound: ignored while a task is active or the
                // manager has not completed.
                if (connectTask.connected == false && MiSoundManager.getInstance().onCompleted()) {

                    Log.i(logTag, "discoveryAndConnectSoundByIp==================discoveryAndConnectSoundByIp=" + ip);
                    Log.e(logTag, "ConfigSoundNetwork: ========================discoveryAndConnectSoundByIp  " + ip);
                    // 连接中
                    ViewWrapper.findById(rootView, R.id.connecting_label).setText2(context.getString(R.string.connecting_sound_device));

                    connectTask.reset();

                    connectTask.connected = true;

                    // Port 4 marks an IP task; with a null ip, the watchdog later resets the task
                    // and calls release().
                    connectTask.port = 4;

                    connectTask.host = ip;

                    connectTask.timeout = System.currentTimeMillis();

                    MiSoundManager.getInstance().skipNext();
                    MiSoundManager.getInstance().notifyConnectionState();
                    MiSoundManager.getInstance().setCacheEnabled(false);

                    // Passes the new task to the manager with onConnectTaskUpdated rather than
                    // connect.
                    MiSoundManager.getInstance().onConnectTaskUpdated(connectTask);

                    if (handler != null) {
                        handler.removeMessages(4);
                        handler.sendEmptyMessageDelayed(4, 5000);
                    }
                }
            }
        });
    }

    /**
     * Re-sends the current task unchanged except for a fresh timeout; it runs from the watchdog
     * and from a mismatched report.
     */
    private void restartDiscoveryAndConnectSoundTask() {
        if (handler != null) {
            handler.removeMessages(4);
        }
        MainPage.initViews().post(new Runnable() {

            @Override
            public void run() {
                if (connectTask != null) {

                    Log.i(logTag, "discoveryAndConnectSoundByTask==================restartDiscoveryAndConnectSoundTask= task_type=" + connectTask.port);
                    Log.e(logTag, "ConfigSoundNetwork: ========================restartDiscoveryAndConnectSoundTask  task_type=" + connectTask.port);

                    // Any non-search task without a host cannot be resent. For example port 2 with
                    // host null resets the task and goes to release(), which looks up history
                    // again.
                    if (connectTask.port == -1 || ((connectTask.port != 1 && connectTask.host == null))) {
                        connectTask.reset();
                        release();
                        return;
                    }

                    // Marks the task active again in case it was cleared, and restamps the time so
                    // later reports are compared against this attempt.
                    connectTask.connected = true;
                    connectTask.timeout = System.currentTimeMillis();

                    MiSoundManager.getInstance().skipNext();
                    MiSoundManager.getInstance().notifyConnectionState();
                    MiSoundManager.getInstance().setCacheEnabled(false);

                    // isBackToLastDevice is false on every restart, whatever the original call
                    // passed.
                    MiSoundManager.getInstance().connect(connectTask, false);

                    if (handler != null) {
                        handler.removeMessages(4);
                        handler.sendEmptyMessageDelayed(4, 5000);
                    }
                }
            }
        });
    }


    /**
     * Returns true once a switch is requested or the phone is already on the network; that does
     * not mean the connection has finished. False means no attempt was made.
     */
    private boolean switchWifiTo(ScanResult result, String password) {
        boolean wifiConnected = false;
        WifiConfiguration selectConfig = null;
        
        Log.e(logTag, "ConfigSoundNetwork: ============DiscoveryAndConnection==============switchWifiTo 1:" + (result != null ? result.SSID : null));

        // Without a manager or a scan result, nothing is attempted.
        if (wifiManager == null || result == null) {
            return wifiConnected;
        }

        // Turning Wi-Fi on is the only action taken; this call makes no connect attempt, so the
        // caller's later checks decide whether to retry.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            return wifiConnected;
        }

        // Saved networks are searched first so an existing configuration and its network id are
        // reused instead of adding a duplicate.
        List<WifiConfiguration> lsConfigurationList = wifiManager.getConfiguredNetworks();

        if (lsConfigurationList != null) {
            for (WifiConfiguration config : lsConfigurationList) {
                // The first saved configuration that passes both checks becomes selectConfig;
                // later matches are ignored.
                if (config.SSID != null && config.SSID.equalsIgnoreCase(com.xiaomi.mihome.sdk.a_2.a(result.SSID))
                        && com.xiaomi.mihome.sdk.a_2.a(config) == com.xiaomi.mihome.sdk.a_2.a(result)) {

                    selectConfig = config;
                    break;
                }
            }
        }
        if (null != selectConfig) {

            Log.e(logTag, "ConfigSoundNetwork: ==========================switchWifiTo 1: selectConfig.SSID="
                    + selectConfig.SSID + ";selectConfig.BSSID=" + selectConfig.BSSID + ",selectConfig.networkId="
                    + selectConfig.networkId + ",selectConfig.status=" + selectConfig.status);

            WifiInfo connectedInfo = wifiManager.getConnectionInfo();

            // A network id of -1 means the phone is not actually attached, so only a matching SSID
            // with a real id counts as already connected.
            if (connectedInfo != null && com.xiaomi.mihome.sdk.a_2.a(connectedInfo.getSSID(), result.SSID) && connectedInfo.getNetworkId() != -1) {

                Log.e(logTag, "ConfigSoundNetwork: ==========DiscoveryAndConnection================switchWifiTo 1: 已经连接到指定wifi: " + result.SSID);


                return true;
            } else {
                // On API levels above 10 a reflective connect is tried before enableNetwork; older
                // levels only call enableNetwork.
                if (Build.VERSION.SDK_INT > 10) {
                    try {
                        Class<?> wifiManagerClass = Class.forName(WifiManager.class.getName());
                        Log.i("111", "class3:" + wifiManagerClass.getName());
                        Method[] methods = wifiManagerClass.getMethods();
                        boolean hasConnect = false;
                        int a = 0;
                        // Searches the public WifiManager methods for one named connect or
                        // connectNetwork (case-insensitive) whose first parameter is int; if none
                        // is found, only enableNetwork runs.
                        for (a = 0; a < methods.length; a++) {
                            if ((methods[a].getName().equalsIgnoreCase("connect") || methods[a].getName().equalsIgnoreCase("connectNetwork")) && methods[a].getParameterTypes()[0].getName().equals("int")) {
                                hasConnect = true;
                                break;
                            }
                        }
                        if (hasConnect == true) {
                            // A connect method is called with the id and a null second argument;
                            // connectNetwork gets only the id.
                            methods[a].setAccessible(true);

                            if (methods[a].getName().equalsIgnoreCase("connect")) {
                                methods[a].invoke(wifiManager, selectConfig.networkId, null);
                            } else {
                                methods[a].invoke(wifiManager, selectConfig.networkId);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs whether or not the reflective call worked; disableOthers set to true
                    // makes the phone prefer this network.
                    wifiManager.enableNetwork(selectConfig.networkId, true);
                } else {
                    wifiManager.enableNetwork(selectConfig.networkId, true);
                }
            }

        } else {
            // No saved match, so a new configuration is built from the scan result and password
            // and then added.
            WifiConfiguration wifiConf = new WifiConfiguration();
            com.xiaomi.mihome.sdk.a_2.a(wifiConf, result, password);
            // 将配置好的特定WIFI密码信息添加,添加完成后默认是不激活状态,成功返回ID,否则为-1
            int netId = wifiManager.addNetwork(wifiConf);

            Log.e(logTag, "ConfigSoundNetwork: ==========================switchWifiTo 1" + "   addNetwork: networkId=" + netId);


            // A negative id means the add failed, and nothing further is tried.
            if (netId < 0) {
                return false;
            }

            try {
                Class<?> wifiManagerClass = Class.forName(WifiManager.class.getName());
                Log.i("111", "class3:" + wifiManagerClass.getName());
                Method[] methods = wifiManagerClass.getMethods();
                boolean hasConnect = false;
                int a = 0;
                for (a = 0; a < methods.length; a++) {
                    if ((methods[a].getName().equalsIgnoreCase("connect") || methods[a].getName().equalsIgnoreCase("connectNetwork")) && methods[a].getParameterTypes()[0].getName().equals("int")) {
                        hasConnect = true;
                        break;
                    }
                }
                if (hasConnect == true) {
                    methods[a].setAccessible(true);
                    if (methods[a].getName().equalsIgnoreCase("connect")) {
                        methods[a].invoke(wifiManager, netId, null);
                    } else {
                        methods[a].invoke(wifiManager, netId);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Same reflective connect and enableNetwork sequence as above, applied to the new id.
            wifiManager.enableNetwork(netId, true);

        }
        return true;
    }

    /**
     * Called with the task the service is working on; re-arms the watchdog first, so reports keep
     * it from firing.
     */
    public void checkServiceConnectTask(final ConnectTask task) {
        if (handler != null) {
            handler.removeMessages(4);
            handler.sendEmptyMessageDelayed(4, 5000);
        }
        initViews().post(new Runnable() {
            @Override
            public void run() {

                if (connectTask != null) {

                    boolean sameTask = false;

                    // Tasks match when their ports are equal and their hosts are both null or
                    // equal, for example port 2 with host "uuid-1" on both sides.
                    if (task != null && connectTask.port == task.port) {
                        if (connectTask.host == null && task.host == null) {
                            sameTask = true;
                        } else if (connectTask.host != null && connectTask.host.equals(task.host)) {
                            sameTask = true;
                        }
                    }

                    // A port-1 report also matches when its timeout equals the local start time,
                    // even if the local port now differs.
                    sameTask = sameTask || (task != null && connectTask.timeout == task.timeout && task.port == 1);

                    if (sameTask) {
                        Log.e(logTag, "DiscoveryAndConnection ConfigSoundNetwork MiSoundService ==checkServiceConnectTask======================The Same Task!");
                    } else {
                        Log.e(logTag, "DiscoveryAndConnection ConfigSoundNetwork MiSoundService ===checkServiceConnectTask=====================Not the Same Task!");
                        // A mismatch, including a null report, resends the local task so the
                        // service works on the current attempt.
                        restartDiscoveryAndConnectSoundTask();
                    }
                }
            }
        });
    }

    /**
     * True only for UDN or Wi-Fi-switch tasks when the current SSID has a history entry whose
     * first record has a UDN.
     */
    public boolean isNeedConnectDesperately() {

        Log.i(logTag, "isNeedConnectDesperately=====" + connectTask.port);

        boolean isNeedConnectDesperately = false;

        if (connectTask != null &&
                (connectTask.port == 3 || connectTask.port == 2)) {
            try {
                DatabaseManager mDatabaseManager = new DatabaseManager(context);

                ArrayList<SoundDevice> devices = mDatabaseManager.getDeviceHistoryBySsid(DensityUtils.getWifiSsid(context));

                // A database exception leaves the result false.
                isNeedConnectDesperately = (devices != null && devices.size() >= 1 && devices.get(0).udn != null);

                mDatabaseManager.close();

            } catch (Exception e) {
            }
        }

        return isNeedConnectDesperately;
    }

    /**
     * Last-resort connect: looks up the stored UDN for the current SSID and probes for that device
     * directly instead of waiting for a normal search.
     */
    public void discoverAndConnectSoundByUdnDesperately() {
        if (handler != null) {
            handler.removeMessages(4);
        }

        MainPage.initViews().post(new Runnable() {

            @Override
            public void run() {

                // The task is reset before the guard, so an active task does not block this path;
                // the guard then only checks the manager's state.
                connectTask.reset();

                if (connectTask.connected == false && MiSoundManager.getInstance().onCompleted()) {

                    Log.e(logTag, "ConfigSoundNetwork: ========================discoveryAndConnectSoundByUdnDesperately   :配置网络不应该走到这里!  ");

                    Log.i(logTag, "discoveryAndConnectSound==================discoveryAndConnectSoundByUdnDesperately ");
                    // 连接中
                    ViewWrapper.findById(rootView, R.id.connecting_label).setText2(
                            context.getString(R.string.trying_to_connect_the_sound_device));

                    connectTask.reset();

                    connectTask.connected = true;


                    // Same first-record lookup as release(); a missing record or an exception
                    // sends the page to child "4".
                    String udn = null;

                    try {
                        DatabaseManager mDatabaseManager = new DatabaseManager(context);

                        ArrayList<SoundDevice> devices = mDatabaseManager.getDeviceHistoryBySsid(DensityUtils.getWifiSsid(context));

                        if (devices != null && devices.size() >= 1) {
                            SoundDevice deviceMatch = devices.get(0);
                            if (deviceMatch != null) {
                                udn = deviceMatch.udn;
                            }
                        }
                        
                        mDatabaseManager.close();

                    } catch (Exception e) {
                    }
                    if (udn != null && !udn.isEmpty()) {

                        Log.i(logTag, "DiscoveryAndConnection======================开始拼命连接 ");

                        DeviceDiscoveryHelper helper = new DeviceDiscoveryHelper(context);

                        // The %s placeholder is left for the helper to fill with a host; the path
                        // is built from the stored UDN on port 9999.
                        String location = "http://%s:9999/" + udn + "/Upnp/device.xml";

                        // The callbacks may arrive off this thread, so each one checks the page is
                        // still shown and then posts its work back to the page.
                        helper.discoverNewDevices(context, udn, location, DensityUtils.getLocalIpAddress(context), new DeviceDiscoveryHelper.LocationCallback() {

                            @Override
                            public void onDeviceLocation(final String deviceUdn, final String deviceLocation) {
                                Log.i(logTag, "DiscoveryAndConnection======================onFoundSoundDevice: " + deviceUdn);
                                Log.i(logTag, "DiscoveryAndConnection======================onFoundSoundDevice: " + deviceLocation);

                                // If the page is no longer shown, the found device is ignored and
                                // no task starts.
                                if (SoundNetworkConfigPage.initViews().isShown()) {

                                    SoundNetworkConfigPage.initViews().post(new Runnable() {

                                        @Override
                                        public void run() {


                                            // Turns the result into a UDN task with a fresh
                                            // timeout and connects with isBackToLastDevice set to
                                            // true.
                                            connectTask.port = 2;
                                            connectTask.host = deviceUdn;
                                            connectTask.timeout = System.currentTimeMillis();

                                            MiSoundManager.getInstance().skipNext();
                                            MiSoundManager.getInstance().notifyConnectionState();
                                            MiSoundManager.getInstance().setCacheEnabled(false);

                                            MiSoundManager.getInstance().connect(connectTask, true);

                                            if (handler != null) {
                                                handler.removeMessages(4);
                                                handler.sendEmptyMessageDelayed(4, 5000);
                                            }

                                            // One second after connecting, an SSDP alive notice
                                            // for the found device is multicast, in case no
                                            // announcement from the device has been seen.
                                            SoundNetworkConfigPage.initViews().postDelayed(new Runnable() {

                                                @Override
                                                public void run() {

                                                    sendForgedUpnpAlive(deviceUdn, deviceLocation);

                                                }
                                            }, 1000);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFinished() {
                                Log.i(logTag, "DiscoveryAndConnection======================onFoundNothing ");

                                // An empty result resets the task and shows child "4" of the
                                // config page, but only while this page is shown.
                                if (SoundNetworkConfigPage.initViews().isShown()) {

                                    SoundNetworkConfigPage.initViews().post(new Runnable() {

                                        @Override
                                        public void run() {
                                            connectTask.reset();

                                            SoundConfigPage.initViews().switchChild("4", true);

                                        }
                                    });
                                }
                            }
                        });
                    } else {

                        // With no stored UDN, the same fallback runs at once without a probe.
                        connectTask.reset();
                        SoundConfigPage.initViews().switchChild("4", true);

                    }

                }
            }

        });
    }

    /**
     * Returns a UDP socket bound to a free local port, or null when binding fails.
     */
    private DatagramSocket createUpnpSocket() {
        int localPort = 0;
        DatagramSocket socket;

        // Look up a free local port; falls back to port 0 when that fails
        try {
            // A temporary TCP server socket on port 0 reveals a free port number; if that fails,
            // localPort stays 0 and the system picks the UDP port.
            ServerSocket serverSocket = new ServerSocket(0);
            localPort = serverSocket.getLocalPort();
            serverSocket.close();
        } catch (Exception e) {
            Log.i(logTag, "======================can not set port");
        }

        try {
            // A bind failure returns null, and the caller then sends nothing.
            socket = new DatagramSocket(localPort);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        try {
            // Option failures are only printed; the socket is still returned. The 5-second timeout
            // affects receive calls only, not the send done here.
            socket.setReuseAddress(true);
            socket.setSoTimeout(5000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return socket;
    }

    /**
     * Sends on a new thread because Android does not allow network I/O on the main thread.
     */
    private void sendForgedUpnpAlive(final String uuid, final String location) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Builds an SSDP NOTIFY ssdp:alive message naming the found device's location and
                // USN; the HOST header is fixed and does not depend on AppConfig.ssdpAddress.
                String discoveryPacket = "NOTIFY * HTTP/1.1\r\n"
                        + "HOST: 239.255.255.250:1900\r\n"
                        + "BOOTID.UPNP.ORG: 1\r\n"
                        + "CONFIGID.UPNP.ORG: 1\r\n"
                        + "SERVER: Posix/200809.0 UPnP/1.1 umi/1.0\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "LOCATION: " + location
                        + "\r\n"
                        + "NTS: ssdp:alive\r\n"
                        + "NT: urn:schemas-upnp-org:device:UmiSystem:1\r\n"
                        + "USN: uuid:"
                        + uuid
                        + "::urn:schemas-upnp-org:device:UmiSystem:1\r\n\r\n";

                DatagramSocket socket = createUpnpSocket();
                if (socket != null) {
                    try {
                        // The destination address comes from AppConfig.ssdpAddress, while the port
                        // is always 1900, the SSDP port.
                        InetAddress address = InetAddress.getByName(AppConfig.ssdpAddress);
                        // One datagram is sent with no retry; any failure is logged and the socket
                        // is still closed.
                        socket.send(new DatagramPacket(discoveryPacket.getBytes(), discoveryPacket.length(), address, 1900));
                        Log.i(logTag, "DiscoveryAndConnection forgedUpnpDiscoveryPacket===============Send Alive. UMI System Device Added   device.mUUID=" + uuid);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i(logTag, "DiscoveryAndConnection forgedUpnpDiscoveryPacket===============e=" + e.getLocalizedMessage());
                    } finally {
                        // The finally block closes the socket whether the send succeeded or threw.
                        if (socket != null) {
                            socket.close();
                        }
                    }
                }
            }
        }).start();


    }
}
