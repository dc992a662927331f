/*
 * Runs a bound Android service that owns one RemoteManager and exposes it to clients through an
 * AIDL binder stub, in which almost every method forwards to a single controller call. onCreate
 * builds the controller and starts its UPnP proxy. Only if that succeeds does it register a Wi-Fi
 * connectivity receiver and a voice-data receiver; otherwise it posts message 3, which ends the
 * process. Connectivity broadcasts become handler messages 1 and 2, which restart or stop the
 * local HTTP server and tell the controller about the change. Each stub call that reaches the
 * controller checks it for null first and falls back to a fixed default. A synchronized map
 * gathers diagnostic values that getVersion serializes to JSON.
 */
package com.mi.umi.controlpoint;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.AddToPlaylist;
import com.mi.umi.controlpoint.data.aidl.AlarmList;
import com.mi.umi.controlpoint.data.aidl.AlbumOrRadioList;
import com.mi.umi.controlpoint.data.aidl.ArtistList;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.ConnectTask;
import com.mi.umi.controlpoint.data.aidl.FolderList;
import com.mi.umi.controlpoint.data.aidl.MiotAuth;
import com.mi.umi.controlpoint.data.aidl.MusicSourceList;
import com.mi.umi.controlpoint.data.aidl.NewPlaylist;
import com.mi.umi.controlpoint.data.aidl.PlayingProgress;
import com.mi.umi.controlpoint.data.aidl.PlaylistList;
import com.mi.umi.controlpoint.data.aidl.PlaylistListState;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.data.aidl.SoundDeviceList;
import com.mi.umi.controlpoint.data.aidl.SoundEffect;
import com.mi.umi.controlpoint.data.aidl.SoundStoreInfo;
import com.mi.umi.controlpoint.data.aidl.SoundWifiConfig;
import com.mi.umi.controlpoint.data.aidl.StorageDeviceList;
import com.mi.umi.controlpoint.data.aidl.SystemState;
import com.mi.umi.controlpoint.data.aidl.SystemStatus;
import com.mi.umi.controlpoint.httpserver.HttpServerManager;
import com.mi.umi.controlpoint.utils.DeviceDiscoveryHelper;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.tool.crash.NativeCrashReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONValue;

public class MiSoundService extends Service {

    private static final String LOG_TAG = MiSoundService.class.getSimpleName();
    /**
     * Diagnostic values keyed by name. putValue and putNestedValue store a "<key>_time"
     * millisecond timestamp beside each value. Every access runs under this service's monitor: the
     * synchronized methods and getVersion's synchronized block lock the same object.
     */
    private HashMap<String, Object> dataCache = new HashMap<String, Object>();
    /**
     * Created once in the constructor and returned from every onBind, so all bound clients share
     * one stub and read the same controller field.
     */
    private final IBinder binder;
    /**
     * Stays null until onCreate. It is set back to null when the proxy fails to start and again in
     * onDestroy. Stub methods treat null as "not ready" and return their defaults.
     */
    private RemoteManager controller;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service.
     * Android constructs services on the main thread, so messages 1, 2 and 3 run there, one at a
     * time, between lifecycle callbacks.
     */
    private Handler messageHandler;
    /**
     * Registered only in onCreate's success branch. onDestroy unregisters it only while controller
     * is non-null, and that is exactly the case in which it was registered.
     */
    private BroadcastReceiver connectivityReceiver;
    private BroadcastReceiver voiceReceiver;

    // the constructor
    public MiSoundService() {
        // SoundServiceStub is an inner class, so its methods read this instance's controller and
        // messageHandler fields directly, including values set later in onCreate.
        this.binder = new SoundServiceStub(this);
        this.controller = null;

        // Message codes are 1 for Wi-Fi connected, 2 for Wi-Fi disconnected, and 3 to stop the
        // service and kill the process.
        this.messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        // Drops any further copies of message 1 already queued, so a burst of
                        // CONNECTED broadcasts causes at most one server restart per handled
                        // message.
                        messageHandler.removeMessages(1);

                        // Restarting is the default; only the SSID prefix check below can turn it
                        // off. When it is off, neither the HTTP server nor the controller hears
                        // about this connection.
                        boolean shouldRestartProxy = true;

                        // the speaker's own hotspot does not need the local http server
                        if (DensityUtils.isWifiConnected(MiSoundService.this)) {
                            // getWifiSsid can return null, and the null check keeps the restart in
                            // that case.
                            String wiFiSSID = DensityUtils.getWifiSsid(MiSoundService.this);
                            if (wiFiSSID != null && wiFiSSID.startsWith("xiaomi-wifispeaker-")) {
                                shouldRestartProxy = false;
                            }
                        }

                        if (shouldRestartProxy) {
                            // Stops a server that is still running before calling init, so init
                            // and start2 always act on a stopped server. The controller is
                            // notified only after start2 has run.
                            if (HttpServerManager.getInstance().isRunning()) {
                                HttpServerManager.getInstance().stop();
                            }

                            HttpServerManager.getInstance().init(MiSoundService.this);
                            HttpServerManager.getInstance().start2();

                            if (controller != null) {
                                controller.notifyWiFiNetworkConnected();
                            }
                        }
                        break;

                    case 2:
                        // Stops the server whether or not case 1 started it, including after a
                        // connection that the SSID check skipped.
                        messageHandler.removeMessages(2);
                        HttpServerManager.getInstance().stop();

                        if (controller != null) {
                            controller.notifyWiFiNetworkDisconnect();
                        }
                        break;

                    case 3:
                        // The process is ended right after stopSelf, so onDestroy's teardown is
                        // not guaranteed to run. System.exit is a second attempt in case
                        // killProcess returns.
                        stopSelf();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                        break;
                }
            }
        };

        // Reads only the Wi-Fi network's state, not which network is active. States other than
        // CONNECTED and DISCONNECTED, such as CONNECTING, send no message.
        this.connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    if (manager != null) {
                        NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        if (networkInfo != null) {
                            String logMsg;
                            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                                logMsg = "MiSoundService===========WiFi网络可用!" + " name=" + networkInfo.getTypeName();
                                Log.i(LOG_TAG, logMsg);
                                // Removing before sending keeps at most one message 1 waiting in
                                // the queue. The same pattern is used for message 2 below.
                                messageHandler.removeMessages(1);
                                messageHandler.sendEmptyMessage(1);
                            } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                                Log.i(LOG_TAG, "MiSoundService===========WiFi网络断开!");
                                messageHandler.removeMessages(2);
                                messageHandler.sendEmptyMessage(2);
                            }
                        }
                    }
                }
            }
        };

        // Passes the string extra to controller.setVoicePcmData unchanged. The broadcast is
        // dropped when the extra is missing or the controller is not ready.
        this.voiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("umi.intent.action.VOICE_PCM_DATA".equals(intent.getAction())) {
                    Log.i("AudioRecordFloatLayer", "Receive  MiSoundService.ACTION_VOICE_PCM_DATA   pcmData_encode");
                    String pcmData = intent.getStringExtra("voice_pcm_encode");
                    if (pcmData != null && controller != null) {
                        controller.setVoicePcmData(pcmData);
                    }
                }
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG, "MiSoundService==================================onCreate");

        NativeCrashReport crashReport = new NativeCrashReport();
        crashReport.init(this);

        StatisticsManager.initialize(this);

        // Joins the build manufacturer and the device ID with a hyphen, for example "MAKER" and
        // "abc123" give "MAKER-abc123". onDestroy later appends ".local" to this value for
        // setMdnsConnection.
        AppConfig.manufacturer = Build.MANUFACTURER + "-" + DensityUtils.getDeviceId(this);

        // The controller is created before the proxy starts and stays assigned only when
        // startUpnpProxy returns true.
        this.controller = new RemoteManager(this);

        // CONNECTIVITY_ACTION is a sticky broadcast, so registering the receiver delivers the
        // current Wi-Fi state at once. When Wi-Fi is already connected, that posts message 1 and
        // starts the HTTP server shortly after startup.
        if (controller.startUpnpProxy()) {
            controller.disconnectSoundDevice();
            controller.start3();
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            // Register the voiceReceiver for this app's own broadcast only: not exported where
            // Android has the flag, and behind the app's signature permission before that.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(voiceReceiver, new IntentFilter("umi.intent.action.VOICE_PCM_DATA"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(voiceReceiver, new IntentFilter("umi.intent.action.VOICE_PCM_DATA"), getPackageName() + ".permission.VOICE_PCM_DATA", null);
            }

            // History-device discovery starts only after the controller, the proxy and both
            // receivers are set up.
            DeviceDiscoveryHelper.discoverHistoryDevices(this);
        } else {
            // the proxy could not be started, so shut the service process down
            controller = null;
            // Posting the message instead of acting here lets onCreate return before message 3
            // stops the service and kills the process.
            messageHandler.removeMessages(3);
            messageHandler.sendEmptyMessage(3);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "MiSoundService==================================onDestroy");

        // Statistics and the HTTP server are shut down whether or not a controller exists.
        StatisticsManager.destroy();

        HttpServerManager.getInstance().stop();

        if (controller != null) {
            // unregister listeners
            unregisterReceiver(connectivityReceiver);
            // Unregistering a receiver that was never registered throws IllegalArgumentException.
            // The controller null check prevents that, because both receivers are registered only
            // when the proxy started.
            unregisterReceiver(voiceReceiver);

            // Teardown runs in this order: notifyResumed, stop2, the mDNS name
            // "<manufacturer>.local", a connection reset, then stopping the device search and the
            // proxy last.
            controller.notifyResumed();
            controller.stop2();

            controller.setMdnsConnection(AppConfig.manufacturer + ".local");

            if (controller.isConnected()) {
                // The reset runs only while connected, with the same (false, 0) arguments that the
                // stub's stop passes to notifyConnectionState.
                controller.resetConnection(false, 0);
            }

            controller.stopSearchUpnpDevice();
            controller.stopUpnpProxy();
        }
        // Once this is null, any binder call that arrives after destruction returns its fallback
        // value instead of touching the stopped controller.
        this.controller = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "MiSoundService==================================onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent. The intent is never read here, so a null intent does no harm.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Overwrites any earlier value under the same key. For example, putValue("mRemoteManager",
     * "yes") sets both "mRemoteManager" and "mRemoteManager_time".
     */
    public synchronized void putValue(String keyName, Object value) {
        dataCache.put(keyName, value);
        dataCache.put(keyName + "_time", System.currentTimeMillis());
    }

    public synchronized void putNestedValue(String keyName, String subKey, Object value) {
        // The key must hold a HashMap or nothing. A value stored there by putValue makes this cast
        // throw ClassCastException. The timestamp goes inside the nested map as "<subKey>_time",
        // not at the top level.
        HashMap<String, Object> sub = (HashMap<String, Object>) dataCache.get(keyName);
        if (sub == null) {
            sub = new HashMap<String, Object>();
            dataCache.put(keyName, sub);
        }
        sub.put(subKey, value);
        sub.put(subKey + "_time", System.currentTimeMillis());
    }

    /**
     * Binder calls run on binder threads, not on the main thread that writes controller. Each
     * method falls back to null, 0, 0L, -1, -1L, false, "NORMAL" or an empty list when controller
     * is null, and the default differs from method to method.
     */
    class SoundServiceStub extends IMiSoundService.Stub {
        MiSoundService service = null;

        SoundServiceStub(MiSoundService service) {
            this.service = service;
        }

        @Override
        public void registerListener(String methodName, SoundServiceListener mListener) throws RemoteException {
            if (controller != null) {
                controller.addListener(methodName, mListener);
            }
        }

        @Override
        public void unregisterListener(String methodName, SoundServiceListener mListener) throws RemoteException {
            if (controller != null) {
                controller.removeListener(methodName, mListener);
            }
        }

        @Override
        public MusicSourceList getMusicSources(int limit, int idx) {
            // limit and idx are passed through unchanged, and null means not ready.
            return controller != null ? controller.getCachedMusicSources(limit, idx) : null;
        }

        @Override
        public void next() throws RemoteException {
            if (controller != null) {
                // Only refreshes the controller's UPnP device search; no playback call is made.
                controller.refreshSearchUpnpDevice();
            }
        }

        @Override
        public void previous() throws RemoteException {
            if (controller != null) {
                // Cancels the controller's pending connect task.
                controller.cancelConnectTask();
            }
        }

        @Override
        public void rewind() throws RemoteException {
            if (controller != null) {
                // Calls the same controller.notifyResumed that onDestroy calls at the start of its
                // teardown.
                controller.notifyResumed();
            }
        }

        @Override
        public void fastForward() throws RemoteException {
            // Posts message 3, which stops the service and kills the process. This works even when
            // controller is null, because messageHandler is set in the constructor.
            Log.i(LOG_TAG, "MiSoundService==================================notifyDestory");
            if (messageHandler != null) {
                messageHandler.removeMessages(3);
                messageHandler.sendEmptyMessage(3);
            }
        }

        @Override
        public void seekTo(long position) throws RemoteException {
            if (controller != null) {
                // The long position reaches seekToTrack unchanged.
                controller.seekToTrack(position);
            }
        }

        @Override
        public void pause() throws RemoteException {
            if (controller != null) {
                // Disconnects the current sound device, the same call onCreate makes before
                // start3.
                controller.disconnectSoundDevice();
            }
        }

        @Override
        public void resume() throws RemoteException {
            if (controller != null) {
                // Forwards to controller.notifySuspended.
                controller.notifySuspended();
            }
        }

        @Override
        public void play() throws RemoteException {
            if (controller != null) {
                controller.play();
            }
        }

        @Override
        public void stop() throws RemoteException {
            if (controller != null) {
                // Sends notifyConnectionState(false, 0), the same arguments onDestroy passes to
                // resetConnection.
                controller.notifyConnectionState(false, 0);
            }
        }

        @Override
        public void seek(long position) throws RemoteException {
            if (controller != null) {
                // The long goes straight to controller.setVolume with no range check or conversion
                // here.
                controller.setVolume(position);
            }
        }

        @Override
        public void setVolume(int position) throws RemoteException {
            if (controller != null) {
                // The int argument becomes the controller's delay-stop value.
                controller.setDelayStop(position);
            }
        }

        @Override
        public void setShuffle(boolean value) {
            if (controller != null) {
                // Sets the controller's busy flag from the boolean.
                controller.setBusy(value);
            }
        }

        @Override
        public void setEqualizer(int arg4, boolean arg5) {
            if (controller != null) {
                // Both arguments go in order to setTipVoiceVolume. getVolume reads the value back
                // through getTipVoiceVolume.
                controller.setTipVoiceVolume(arg4, arg5);
            }
        }

        @Override
        public void setUrisAndTitles(List<String> uris, List<String> titles) throws RemoteException {
            if (controller != null) {
                // Both lists are passed as given to storeIds, and any length check between them is
                // left to the controller.
                controller.storeIds(uris, titles);
            }
        }

        @Override
        public void setRepeat(boolean value) {
            if (controller != null) {
                // Paired with isPlaying, which reads the same setting through
                // isTipVoiceVolumeBySystem.
                controller.setTipVoiceVolumeBySystem(value);
            }
        }

        @Override
        public void setLooping(boolean value) throws RemoteException {
            if (controller != null) {
                // Passes the flag to resetUpdate.
                controller.resetUpdate(value);
            }
        }

        @Override
        public void setTitle(String title) throws RemoteException {
            if (controller != null) {
                // The string becomes the play mode. getArtist reads it back, with "NORMAL" as its
                // default.
                controller.setPlayMode(title);
            }
        }

        @Override
        public void removeFromQueue(String path) throws RemoteException {
            if (controller != null) {
                // Removes the network share at the given path. checkPermission adds one and
                // getFileName looks one up.
                controller.removeNetworkShare(path);
            }
        }

        @Override
        public int getVolume() {
            // Returns 0 when not ready, which clients cannot tell apart from a real volume of 0.
            return controller != null ? controller.getTipVoiceVolume() : 0;
        }

        @Override
        public String getTitle() throws RemoteException {
            return controller != null ? controller.getDeviceName() : null;
        }

        @Override
        public long getPosition() throws RemoteException {
            // Returns the controller's volume as a long, and 0L when not ready.
            return controller != null ? controller.getVolume() : 0L;
        }

        @Override
        public boolean isPlaying() {
            return controller != null ? controller.isTipVoiceVolumeBySystem() : false;
        }

        @Override
        public String getArtist() throws RemoteException {
            // Unlike most getters here, falls back to the string "NORMAL" instead of null.
            return controller != null ? controller.getPlayMode() : "NORMAL";
        }

        @Override
        public boolean isLoaded() throws RemoteException {
            // Reports the controller's connection state, the same check onDestroy uses before
            // resetting the connection.
            return controller != null ? controller.isConnected() : false;
        }

        @Override
        public boolean isAvailable(String path) {
            // Returns the result of addToCache, so this call also adds the path to the cache.
            // false means either not ready or a false result from addToCache.
            return controller != null ? controller.addToCache(path) : false;
        }

        // deviceList
        @Override
        public void connectDevice(ConnectTask task, boolean arg3) throws RemoteException {
            if (controller != null) {
                // Connects using the task and flag as given. startConnect and cancelConnect use
                // the serial-number and IP variants with the same task type.
                controller.connectToSoundDevice(task, arg3);
            }
        }

        @Override
        public void startConnect(ConnectTask task) {
            if (controller != null) {
                controller.connectToSoundDeviceBySerialNumber(task);
            }
        }

        @Override
        public void cancelConnect(ConnectTask task) {
            if (controller != null) {
                controller.connectToSoundDeviceByIp(task);
            }
        }

        @Override
        public void setUris(List<String> connectTask) throws RemoteException {
            if (controller != null) {
                // The list of strings is passed to removeFoundDevices.
                controller.removeFoundDevices(connectTask);
            }
        }

        @Override
        public void setSource(String arg4) throws RemoteException {
            if (controller != null) {
                controller.setDeviceName(arg4);
            }
        }

        @Override
        public SoundDeviceList getDeviceList() throws RemoteException {
            SoundDeviceList list;
            // A ready controller returns whatever list it holds. When not ready, a new list with
            // selectedIndex -1 and no devices is returned, so callers never get null.
            if (controller != null) {
                list = controller.getSoundDeviceList();
            } else {
                list = new SoundDeviceList();
                list.selectedIndex = -1;
                list.devices = new ArrayList<>();
            }
            return list;
        }

        @Override
        public SoundDevice getCurrentDevice() throws RemoteException {
            return controller != null ? controller.getConnectedDevice() : null;
        }

        @Override
        public MiotAuth getMiotAuth() {
            return controller != null ? controller.getMiotAuth() : null;
        }

        @Override
        public void setDebugMode(boolean arg3) {
            if (controller != null) {
                // The debug flag maps to the controller's Bluetooth discovery setting, which
                // isRunning reads back.
                controller.setBtDiscovery(arg3);
            }
        }

        @Override
        public void setBluetooth(boolean arg3) {
            if (controller != null) {
                controller.setSmartChatEnabled(arg3);
            }
        }

        @Override
        public void setPin(String arg4) {
            if (controller != null) {
                // Each of these single-value setters pairs with a getter below, for example setPin
                // with getSsid through the DNS server value and setPassword with getIp through the
                // TTS actor.
                controller.setDnsServer(arg4);
            }
        }

        @Override
        public void setPassword(String arg4) {
            if (controller != null) {
                controller.setTipTtsActor(arg4);
            }
        }

        @Override
        public void setSecret(String arg4) {
            if (controller != null) {
                // Goes to the same setVoicePcmData as the voice broadcast, so binder clients and
                // the receiver feed one input.
                controller.setVoicePcmData(arg4);
            }
        }

        @Override
        public void reset() {
            if (controller != null) {
                // Clears the controller's MIoT session. getMiotAuth returns null until the
                // controller is ready.
                controller.clearMiotSession();
            }
        }

        @Override
        public void setName(String arg4) {
            if (controller != null) {
                controller.setDbCache(arg4);
            }
        }

        @Override
        public void setNightMode(boolean arg3) {
            if (controller != null) {
                controller.setTtsVoiceTip(arg3);
            }
        }

        @Override
        public void setBrightness(int arg3) {
            if (controller != null) {
                // The int is passed as the Wi-Fi switch mode without validation.
                controller.setWifiSwitchMode(arg3);
            }
        }

        @Override
        public void setVibrate(boolean arg3) {
            if (controller != null) {
                controller.setPlaylistRecordTime(arg3);
            }
        }

        @Override
        public void setMono(boolean arg3) {
            if (controller != null) {
                controller.setBtFunction(arg3);
            }
        }

        @Override
        public void setSoundEffect(SoundEffect value) {
            if (controller != null) {
                controller.setSoundEffect(value);
            }
        }

        @Override
        public void setAirplane(boolean arg3) {
            if (controller != null) {
                controller.setFadeModel(arg3);
            }
        }

        @Override
        public void setMuted(boolean arg3) {
            if (controller != null) {
                controller.setVoiceTipAsrFirst(arg3);
            }
        }

        @Override
        public void setAutoPlay(boolean arg3) {
            if (controller != null) {
                controller.setCacheFunction(arg3);
            }
        }

        @Override
        public int getStatusCode(boolean arg4) {
            // Returns -1 when not ready; otherwise it returns getNetworkMode's result for the
            // given flag.
            return controller != null ? controller.getNetworkMode(arg4) : -1;
        }

        @Override
        public void clearAll() {
            if (controller != null) {
                // Toggles the controller's Bluetooth source; nothing is cleared here.
                controller.toggleBtSource();
            }
        }

        @Override
        public String getToken() {
            // Reads the value that setName stores through setDbCache.
            return controller != null ? controller.getDbCache() : null;
        }

        @Override
        public SoundWifiConfig getWifiConfig() {
            return controller != null ? controller.getWifiConfig() : null;
        }

        @Override
        public SoundEffect getSoundEffect() {
            return controller != null ? controller.getSoundEffect() : null;
        }

        @Override
        public boolean isShuffle() {
            return controller != null ? controller.isSmartChatEnabled() : false;
        }

        @Override
        public String getIp() {
            return controller != null ? controller.getTipTtsActor() : null;
        }

        @Override
        public String getSsid() {
            return controller != null ? controller.getDnsServer() : null;
        }

        @Override
        public String getTag() {
            // Reads the value that setTag stores through setKeySeekMode.
            return controller != null ? controller.getKeySeekMode() : null;
        }

        @Override
        public boolean isEnabled() {
            return controller != null ? controller.isTtsVoiceTip() : false;
        }

        @Override
        public boolean isRunning() {
            return controller != null ? controller.isBtDiscovery() : false;
        }

        @Override
        public boolean isLocked() {
            return controller != null ? controller.isBtFunction() : false;
        }

        @Override
        public boolean isPaused() {
            return controller != null ? controller.isPlaylistRecordTime() : false;
        }

        @Override
        public boolean isReady() {
            return controller != null ? controller.isFadeModel() : false;
        }

        @Override
        public boolean isConnecting() {
            return controller != null ? controller.isVoiceTipAsrFirst() : false;
        }

        // player status
        @Override
        public SystemStatus getSystemStatus() throws RemoteException {
            return controller != null ? controller.getSystemStatus() : null;
        }

        @Override
        public SystemState getSystemState(boolean arg4, boolean arg5) throws RemoteException {
            // Both flags pass straight through, and null means not ready.
            return controller != null ? controller.getSystemState(arg4, arg5) : null;
        }

        @Override
        public PlaylistListState getPlaylistListState() throws RemoteException {
            return controller != null ? controller.getPlaylistListState() : null;
        }

        @Override
        public PlayingProgress getPlayingProgress() throws RemoteException {
            return controller != null ? controller.getPlayingProgress() : null;
        }

        @Override
        public Audio getCurrentAudio() {
            return controller != null ? controller.getCurrentMedia() : null;
        }

        // storage
        @Override
        public StorageDeviceList getMountedStorages() throws RemoteException {
            return controller != null ? controller.browseMediaStorage() : null;
        }

        @Override
        public FolderList getFolderList(String id, int startIndex, int count) throws RemoteException {
            // startIndex and count pass through unchanged for paging. The list getters below
            // follow the same pattern and return null when not ready.
            return controller != null ? controller.browseFolders(id, startIndex, count) : null;
        }

        @Override
        public AudioList getAudioListByName(String name, String id, int startIndex, int count) throws
                RemoteException {
            // Uses the four-argument browseAudio overload. getPlaylistAudioList uses the
            // three-argument one.
            return controller != null ? controller.browseAudio(name, id, startIndex, count) : null;
        }

        @Override
        public StorageDeviceList getStorages() throws RemoteException {
            return controller != null ? controller.browseStorages() : null;
        }

        @Override
        public String getFileName() throws RemoteException {
            return controller != null ? controller.findNetworkShare() : null;
        }

        @Override
        public boolean checkPermission(String arg4, String arg5, String arg6) throws RemoteException {
            return controller != null ? controller.addNetworkShare(arg4, arg5, arg6) : false;
        }

        // audio
        @Override
        public AudioList getAudioListBy(String id, int startIndex, int count) throws RemoteException {
            return controller != null ? controller.browseTracks(id, startIndex, count) : null;
        }

        @Override
        public AudioList getAudioListOf(String id) {
            return controller != null ? controller.getTracksById(id) : null;
        }

        @Override
        public AudioList getAudioListRange(int startIndex, int count) {
            // Pages through the controller's cached tracks without an id.
            return controller != null ? controller.getCachedTracks(startIndex, count) : null;
        }

        @Override
        public AudioList getAudioListFor(String id, int startIndex, int count) throws RemoteException {
            return controller != null ? controller.browseAudio2(id, startIndex, count) : null;
        }

        @Override
        public AudioList getAudioListByIndex(String id, int startIndex, int count) {
            return controller != null ? controller.getTracks(id, startIndex, count) : null;
        }

        @Override
        public AudioList getFilteredAudioList(String id, String filter, int startIndex, int count) {
            return controller != null ? controller.getTracksByValue(id, filter, startIndex, count) : null;
        }

        @Override
        public boolean isScanning() throws RemoteException {
            return controller != null ? controller.isCacheFunctionOn() : false;
        }

        @Override
        public boolean isFavorite(String path) {
            // Returns deleteCached's result, so calling it removes the path from the cache.
            return controller != null ? controller.deleteCached(path) : false;
        }

        @Override
        public boolean isExist(String path) {
            // Returns clearCached's result, so calling it clears the cached entry for the path.
            return controller != null ? controller.clearCached(path) : false;
        }

        @Override
        public long insertAudio(String id, String name, long mimeType, boolean duration, String arg8,
                                String arg9, String arg10, int arg11) throws RemoteException {
            // All eight arguments go to createAlarm in order. When not ready the result is -1L,
            // unlike the playlist id getters, which return 0L.
            return controller != null ? controller.createAlarm(id, name, mimeType, duration, arg8,
                    arg9, arg10, arg11) : -1L;
        }

        @Override
        public void updateAudio(long id, String arg3, String arg4, long arg5, boolean arg7, String arg8, String
                arg9, String arg10, int arg11) throws RemoteException {
            if (controller != null) {
                // All nine arguments go to updateAlarm in order; nothing happens when not ready.
                controller.updateAlarm(id, arg3, arg4, arg5, arg7, arg8, arg9, arg10, arg11);
            }
        }

        @Override
        public void removeAudio(long id) throws RemoteException {
            if (controller != null) {
                // The id is the one returned by insertAudio's createAlarm.
                controller.destroyAlarm(id);
            }
        }

        @Override
        public void setIndex(int arg3) throws RemoteException {
            if (controller != null) {
                // Paired with getCount, which reads the same delay-track-stop value and returns 0
                // when not ready.
                controller.setDelayTrackStop(arg3);
            }
        }

        @Override
        public int getCount() throws RemoteException {
            return controller != null ? controller.getDelayTrackStop() : 0;
        }

        @Override
        public long[] getAudioIds() {
            // Returns null, not an empty array, when not ready.
            return controller != null ? controller.getCachedIds() : null;
        }

        // alarm
        @Override
        public AlarmList getAlarms() throws RemoteException {
            return controller != null ? controller.getAlarmList() : null;
        }

        @Override
        public String getDelayStopInfo() throws RemoteException {
            return controller != null ? controller.getDelayStop() : null;
        }

        // album
        @Override
        public AlbumOrRadioList getAlbumsByName(String id, int startIndex, int count) throws RemoteException {
            return controller != null ? controller.browseAlbumsOrRadios(id, startIndex, count) : null;
        }

        @Override
        public AlbumOrRadioList getAlbumList(int startIndex, int count) {
            return controller != null ? controller.getCachedAlbums(startIndex, count) : null;
        }

        // artist
        @Override
        public ArtistList getArtistsByName(String id, int startIndex, int count) throws RemoteException {
            return controller != null ? controller.browseArtists(id, startIndex, count) : null;
        }

        @Override
        public ArtistList getArtistList(int startIndex, int count) {
            return controller != null ? controller.getCachedArtists(startIndex, count) : null;
        }

        // playlist
        @Override
        public NewPlaylist createNamedPlaylist(String name, String arg3, String arg4) throws RemoteException {
            // Three-string overload; createPlaylistFromAudio and createPlaylist below use the
            // other two creation paths.
            return controller != null ? controller.createPlaylist(name, arg3, arg4) : null;
        }

        @Override
        public long getIdByName(String name, String arg3) throws RemoteException {
            // Returns renamePlaylist's long result, and 0L when not ready.
            return controller != null ? controller.renamePlaylist(name, arg3) : 0L;
        }

        @Override
        public AudioList getPlaylistAudioList(String id, int startIndex, int count) throws RemoteException {
            return controller != null ? controller.browseAudio(id, startIndex, count) : null;
        }

        @Override
        public AddToPlaylist addToPlaylist(String arg3, String arg4, String arg5, int arg6) throws
                RemoteException {
            return controller != null ? controller.addToPlaylist(arg3, arg4, arg5, arg6) : null;
        }

        @Override
        public NewPlaylist createPlaylistFromAudio(String arg3, AudioList arg4) throws RemoteException {
            return controller != null ? controller.createPlaylist(arg3, arg4) : null;
        }

        @Override
        public NewPlaylist createPlaylist(String arg3, AlbumOrRadio arg4, AudioList arg5) throws
                RemoteException {
            return controller != null ? controller.createPlaylistWithSource(arg3, arg4, arg5) : null;
        }

        @Override
        public long getIdByIndex(String arg3, int arg4) throws RemoteException {
            // The four move and reorder calls from here on return the controller's long result, or
            // 0L when not ready.
            return controller != null ? controller.moveItemToIndex(arg3, arg4) : 0L;
        }

        @Override
        public long getSizeByName(String arg3, String arg4) throws RemoteException {
            return controller != null ? controller.moveItemBefore(arg3, arg4) : 0L;
        }

        @Override
        public long getSizeByPath(String arg3, String arg4, String arg5) throws RemoteException {
            return controller != null ? controller.moveItemRelative(arg3, arg4, arg5) : 0L;
        }

        @Override
        public long getLengthOf(String arg3, String arg4) throws RemoteException {
            return controller != null ? controller.reorderPlaylists(arg3, arg4) : 0L;
        }

        @Override
        public void setCover(String arg3, String arg4) throws RemoteException {
            if (controller != null) {
                // Both strings go to setAVTransportUri in order.
                controller.setAVTransportUri(arg3, arg4);
            }
        }

        @Override
        public void setAlbumList(AlbumOrRadioList arg3) throws RemoteException {
            if (controller != null) {
                controller.addListToPlaylist(arg3);
            }
        }

        @Override
        public void removeItem(String arg3) throws RemoteException {
            if (controller != null) {
                controller.deletePlaylist(arg3);
            }
        }

        @Override
        public void setPlayList(List<String> Uris) throws RemoteException {
            if (controller != null) {
                // Deletes every playlist named in the list in one call.
                controller.deletePlaylists(Uris);
            }
        }

        @Override
        public PlaylistList getPlaylists(int startIndex, int count) throws RemoteException {
            return controller != null ? controller.browsePlaylists(startIndex, count) : null;
        }

        @Override
        public Playlist getPlaylist(String id) throws RemoteException {
            return controller != null ? controller.getPlaylistInfo(id) : null;
        }

        @Override
        public void setAudioListWithCallback(String id, AudioList arg3, AddToPlaylistBatchListener arg4) throws
                RemoteException {
            if (controller != null) {
                // When not ready the listener is never called, so a caller waiting on it must also
                // handle silence.
                controller.addTracksInBackground(id, arg3, arg4);
            }
        }

        // system
        @Override
        public SoundStoreInfo getStoreInfo() {
            return controller != null ? controller.getSoundStoreInfo2() : null;
        }

        @Override
        public void setTag(String tags) {
            if (controller != null) {
                controller.setKeySeekMode(tags);
            }
        }

        @Override
        public void reboot() throws RemoteException {
            if (controller != null) {
                // Calls controller.previous, not a reboot command.
                controller.previous();
            }
        }

        @Override
        public void setDeviceName(String value) throws RemoteException {
            if (controller != null) {
                controller.setUpdateCommand(value);
            }
        }

        @Override
        public String getDeviceId() {
            return controller != null ? controller.getTransportState() : null;
        }

        @Override
        public String getFirmwareVersion() throws RemoteException {
            return controller != null ? controller.getUsbScanStatus() : null;
        }

        @Override
        public String getMacAddress() throws RemoteException {
            return controller != null ? controller.getUsbStatus() : null;
        }

        @Override
        public String getModelName() throws RemoteException {
            return controller != null ? controller.getUpdateLogInfo() : null;
        }

        @Override
        public String getSerialNumber() throws RemoteException {
            return controller != null ? controller.getCurrentVersion() : null;
        }

        @Override
        public String getRegion() throws RemoteException {
            return controller != null ? controller.getNewVersion() : null;
        }

        @Override
        public String getLanguage() throws RemoteException {
            return controller != null ? controller.getUpdateSummary() : null;
        }

        @Override
        public String getLastError() throws RemoteException {
            return controller != null ? controller.getUpdateState() : null;
        }

        @Override
        public String getDescription() throws RemoteException {
            return controller != null ? controller.getUpdateStateProgress() : null;
        }

        @Override
        public void factoryReset() throws RemoteException {
            if (controller != null) {
                // Calls controller.next.
                controller.next();
            }
        }

        @Override
        public void restart() throws RemoteException {
            if (controller != null) {
                controller.stopSearchSoundDevice();
            }
        }

        @Override
        public void scan() throws RemoteException {
            if (controller != null) {
                // Starts the controller's normal update.
                controller.enterNormalUpdate();
            }
        }

        @Override
        public void sleep() throws RemoteException {
            if (controller != null) {
                controller.applyDebugLevel();
            }
        }

        @Override
        public void wakeUp() throws RemoteException {
            if (controller != null) {
                controller.release();
            }
        }

        @Override
        public void mute() throws RemoteException {
            if (controller != null) {
                // mute and unmute start and stop the controller's handler timer.
                controller.startHandlerTimer();
            }
        }

        @Override
        public void unmute() throws RemoteException {
            if (controller != null) {
                controller.stopHandlerTimer();
            }
        }

        @Override
        public void lock() throws RemoteException {
            if (controller != null) {
                // lock and unlock call the controller's stop and pause.
                controller.stop();
            }
        }

        @Override
        public void unlock() throws RemoteException {
            if (controller != null) {
                controller.pause();
            }
        }

        @Override
        public void setPosition(long position) throws RemoteException {
            if (controller != null) {
                // The position goes to controller.seek.
                controller.seek(position);
            }
        }

        @Override
        public String getUpdateMode() throws RemoteException {
            return controller != null ? controller.getUpdateMode() : null;
        }

        @Override
        public void setAlbum(String album) throws RemoteException {
            if (controller != null) {
                controller.setUpdateMode(album);
            }
        }

        @Override
        public String getUpdateType() throws RemoteException {
            return controller != null ? controller.getUpdateType() : null;
        }

        @Override
        public void setArtist(String artist) throws RemoteException {
            if (controller != null) {
                controller.setUpdateType(artist);
            }
        }

        @Override
        public void setTimeout(long timeout) {
            if (controller != null) {
                // The timeout value is passed to setSystemTime unchanged.
                controller.setSystemTime(timeout);
            }
        }

        @Override
        public String getVersion() throws RemoteException {
            // Runs on every call, so the JSON always holds "mRemoteManager" as "yes" or "no" along
            // with its timestamp, even when not ready.
            putValue("mRemoteManager", controller != null ? "yes" : "no");
            if (controller != null) {
                controller.dumpState();
            }
            // Serializing under the same monitor as putValue keeps the map from changing during
            // the walk. The output looks like
            // {"mRemoteManager":"no","mRemoteManager_time":<millis>}, with nested maps included.
            synchronized (MiSoundService.this) {
                return JSONValue.toJSONString(dataCache);
            }
        }

        @Override
        public void setProperty(String key, String value) throws RemoteException {
            if (controller != null) {
                // The key and value pass through unchanged; getProperty reads them back the same
                // way.
                controller.setProperty(key, value);
            }
        }

        @Override
        public String getProperty(String key) throws RemoteException {
            return controller != null ? controller.getProperty(key) : null;
        }
    }
}
