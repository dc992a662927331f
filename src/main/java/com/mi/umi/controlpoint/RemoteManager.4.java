package com.mi.umi.controlpoint;

import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import com.mi.umi.controlpoint.data.aidl.ConnectTask;
import com.mi.umi.controlpoint.data.aidl.HeartBeat;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.data.aidl.SoundDeviceList;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.DeviceDiscoveryHelper;
import com.mi.umi.controlpoint.utils.DeviceParser;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import org.json.simple.JSONValue;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComSystemProperties1;
import org.solnonix.net.core.ControlPointStack;

/**
 * Locks: devicesLock guards deviceRecords, targetLock guards currentDevice, listenerLock guards
 * listeners. Connection work is sequenced through handler messages.
 */
public class RemoteManager {
    private static final String TAG = RemoteManager.class.getSimpleName();

    private MiSoundService service = null;
    private DeviceDiscoveryHelper discoveryHelper = null;
    private boolean initialized = false;
    public boolean connected = false;
    /**
     * Zero-length arrays used only as monitors.
     */
    private byte[] listenerLock = new byte[0];
    private HashMap<String, SoundServiceListener> listeners = new HashMap<String, SoundServiceListener>();
    private boolean connected2 = false;
    private ControlPointStack controlPointStack = null;
    private DatabaseManager databaseManager = null;
    private boolean closing = false;
    private boolean busy = false;
    private byte[] devicesLock = new byte[0];
    private HashMap<String, DeviceRecord> deviceRecords = new HashMap<String, DeviceRecord>();
    private byte[] targetLock = new byte[0];
    private DeviceRecord currentDevice = null;
    private CpProxyUpnpOrgAVTransport1 avTransportProxy = null;
    private CpProxyUpnpOrgContentDirectory1 contentDirectoryProxy = null;
    public CpProxyXiaomiComSystemProperties1 systemPropertiesProxy = null;
    /**
     * Any system property change posts 17 to the event listener, or does nothing before one is
     * set.
     */
    private IPropertyChangeListener systemPropertyListener = new IPropertyChangeListener() {
        @Override
        public void notifyChange() {
            Log.i(TAG, "MiSoundService mSystemPropertyChangeListener.notifyChange()===============================");
            if (eventListener != null) {
                eventListener.postMessage(17);
            }
        }
    };
    /**
     * These ids and times are reset to 0 on connect, and nothing in this class advances them.
     * While a time stays 0, any id mismatch gives a duration of roughly the current epoch millis,
     * which is over 60 s, so the single-digit code is chosen.
     */
    private long avSystemUpdateId = 0;
    private long avSystemUpdateTime = 0;
    private long lastCdsUpdateId = 0;
    private long lastAlarmTime = 0;
    private long lastPropUpdateId = 0;
    private long lastPropUpdateTime = 0;
    private Handler handler = null;
    private EventNotifier eventListener = null;
    /**
     * Starts at 1 and is reset to 1 on success, on no Wi-Fi and on reconnect. Repairs run while it
     * is at most 2, so counting codes get two repair rounds (1 to 2, 2 to 3) before the third
     * failure reconnects. -22, -33 and -44 only count when their device is missing.
     */
    private int heartBeatErrorTimes = 1;
    /**
     * One entry per discovered UDN. Primary backs system properties, secondary AV transport and
     * tertiary content directory. Each non-null device holds a ref that the release paths drop
     * with removeRef.
     */
    private class DeviceRecord {
        public CpDevice primaryDevice = null;
        public CpDevice secondaryDevice = null;
        public CpDevice tertiaryDevice = null;
        public String deviceName = null;
        public SoundDevice soundDevice = null;
    }

    /**
     * Returns true only on a connect-success path. It returns false for a null serial, an unknown
     * record, a missing primary device, a reset state, missing proxies or devices, or a null
     * upgrade state. Some of those paths queue a retry as message 6.
     */
    private boolean connectToUpnpDevice2(ConnectTask connectTask, String serialNumberTemp, boolean updateCheck) {
        Log.i(TAG, "MiSoundService connectToUpnpDevice()=======targetUdn=" + serialNumberTemp);
        if (serialNumberTemp != null) {
            // Drops queued messages 2, 1, 14 and 15 so none queued for an earlier connection runs
            // after this one.
            handler.removeMessages(2);
            handler.removeMessages(1);
            handler.removeMessages(14);
            handler.removeMessages(15);
            eventListener.resetHandling();
            // The whole connect runs under devicesLock, with targetLock nested inside;
            // getSoundDeviceList nests them in the same order, so keep it.
            synchronized (devicesLock) {
                DeviceRecord deviceRecord = null;
                if (deviceRecords.containsKey(serialNumberTemp)) {
                    deviceRecord = deviceRecords.get(serialNumberTemp);
                }
                if (deviceRecord != null && deviceRecord.primaryDevice != null) {
                    // Zeroes the update ids and times so heartbeat comparisons start fresh for
                    // this device.
                    this.avSystemUpdateId = 0;
                    this.lastCdsUpdateId = 0;
                    this.lastPropUpdateId = 0;
                    this.avSystemUpdateTime = 0;
                    this.lastAlarmTime = 0;
                    this.lastPropUpdateTime = 0;
                    String upgradeState = connectSystemProperties(deviceRecord.primaryDevice);
                    Log.i(TAG, "MiSoundService connectToUpnpDevice()=======upgradeState=" + upgradeState);
                    // Only "update_noupdate_state" also connects AV transport and content
                    // directory. A state starting with "update_reset" drops system properties. Any
                    // other non-null state connects with system properties alone.
                    if (upgradeState != null) {
                        if ("update_noupdate_state".equals(upgradeState)) {
                            // Both other devices are needed. The same task is retried as message 6
                            // in 500 ms, and removing 6 first keeps one retry pending.
                            if (deviceRecord.secondaryDevice == null || deviceRecord.tertiaryDevice == null) {
                                Log.i(TAG,
                                        "connectToUpnpDevice***************  mMediaRenderDevice or mMediaServerDevice 为空! 重新连接...");
                                handler.removeMessages(6);
                                handler.sendMessageDelayed(handler.obtainMessage(6, connectTask), 500);
                                return false;
                            }
                            connectAvProxies(deviceRecord.secondaryDevice);
                            connectContentDirectory(deviceRecord.tertiaryDevice);
                            // connected and busy are set before the proxy check, so a false return
                            // below still leaves connected true.
                            this.connected = true;
                            this.busy = false;
                            if (this.systemPropertiesProxy == null || this.avTransportProxy == null
                                    || this.contentDirectoryProxy == null) {
                                return false;
                            }
                            // Connect success
                            handler.removeMessages(9);
                            synchronized (targetLock) {
                                this.currentDevice = deviceRecord;
                            }
                            if (deviceRecord.soundDevice == null) {
                                deviceRecord.soundDevice = DeviceParser.fromCpDevice(deviceRecord.primaryDevice);
                            }
                            if (deviceRecord.soundDevice != null) {
                                deviceRecord.soundDevice.name = deviceRecord.deviceName;
                                deviceRecord.soundDevice.networkMode = getNetworkMode(false);
                                // Saving history is best effort: failures are swallowed so success
                                // is still reported. The key is the value from getWifiSsid.
                                try {
                                    DatabaseManager database = new DatabaseManager(service);
                                    String serialNumber = DensityUtils.getWifiSsid(service);
                                    database.saveConnectedHistory(deviceRecord.soundDevice, serialNumber);
                                    database.close();
                                } catch (Exception e) {
                                }
                                notifyConnectSuccess(connectTask, deviceRecord.soundDevice, upgradeState);
                                Log.i(TAG,
                                        "MiSoundService = connectToUpnpDevice()===================== ConnectSuccess="
                                                + deviceRecord.deviceName);
                                handler.removeMessages(14);
                                handler.removeMessages(15);
                                // First heartbeat check 20 s after a full connect.
                                handler.sendEmptyMessageDelayed(14, 20 * 1000);
                            }
                            return true;
                        }
                        if (upgradeState.startsWith("update_reset")) {
                            handler.removeMessages(2);
                            handler.removeMessages(1);
                            handler.removeMessages(14);
                            handler.removeMessages(15);
                            eventListener.resetHandling();
                            disconnectSystemProperties();
                            return false;
                        }
                        this.connected = true;
                        this.busy = false;
                        if (this.systemPropertiesProxy == null) {
                            return false;
                        }
                        // Connect success
                        handler.removeMessages(9);
                        synchronized (targetLock) {
                            this.currentDevice = deviceRecord;
                        }
                        if (deviceRecord.soundDevice == null) {
                            deviceRecord.soundDevice = DeviceParser.fromCpDevice(deviceRecord.primaryDevice);
                        }
                        if (deviceRecord.soundDevice != null) {
                            deviceRecord.soundDevice.name = deviceRecord.deviceName;
                            deviceRecord.soundDevice.networkMode = getNetworkMode(false);
                            try {
                                DatabaseManager database = new DatabaseManager(service);
                                String serialNumber = DensityUtils.getWifiSsid(service);
                                database.saveConnectedHistory(deviceRecord.soundDevice, serialNumber);
                                database.close();
                            } catch (Exception e) {
                            }
                            notifyConnectSuccess(connectTask, deviceRecord.soundDevice, upgradeState);
                            Log.i(TAG,
                                    "MiSoundService = connectToUpnpDevice()===================== ConnectSuccess="
                                            + deviceRecord.deviceName);
                            // On this partial connect, heartbeat messages are removed and none is
                            // scheduled.
                            handler.removeMessages(1);
                            handler.removeMessages(14);
                            handler.removeMessages(15);
                        }
                        return true;
                    }
                    Log.i(TAG, "connectToUpnpDevice***************  upgradeState 为空! 重新连接...");
                    handler.removeMessages(6);
                    handler.sendMessageDelayed(handler.obtainMessage(6, connectTask), 500);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Releases device refs only for records whose sound device is absent or not connected. The map
     * is still cleared for all records, and soundDevice is nulled on each.
     */
    private void releaseAllFoundSoundDevices() {
        synchronized (devicesLock) {
            Collection<DeviceRecord> deviceRecordCollection = deviceRecords.values();
            if (deviceRecordCollection != null && deviceRecordCollection.size() > 0) {
                for (DeviceRecord deviceRecord : deviceRecordCollection) {
                    if (deviceRecord != null) {
                        if (deviceRecord.soundDevice == null || !deviceRecord.soundDevice.connected) {
                            if (deviceRecord.primaryDevice != null) {
                                deviceRecord.primaryDevice.removeRef();
                            }
                            deviceRecord.primaryDevice = null;
                            deviceRecord.deviceName = null;
                            if (deviceRecord.secondaryDevice != null) {
                                deviceRecord.secondaryDevice.removeRef();
                            }
                            deviceRecord.secondaryDevice = null;
                            if (deviceRecord.tertiaryDevice != null) {
                                deviceRecord.tertiaryDevice.removeRef();
                            }
                            deviceRecord.tertiaryDevice = null;
                        }
                        deviceRecord.soundDevice = null;
                    }
                }
                deviceRecords.clear();
            }
        }
        Log.i(TAG, "MiSoundService releaseAllFoundSoundDevice------------------------------------------");
    }

    /**
     * The proxy call runs on its own thread. The result is posted as message 15 with a HeartBeat,
     * or null when nothing was parsed. If not connected or the proxy is null when the thread
     * starts, nothing is posted and checkHeartBeat does not run for this round.
     */
    private void startHeartBeatThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "RemoteManager HeartBeat------------------------------------------Start");
                if (connected && systemPropertiesProxy != null) {
                    HeartBeat heartBeat = null;
                    try {
                        String jsonStatus = systemPropertiesProxy.syncGetString("fastCall?command=state_update");
                        Log.i(TAG, "RemoteManager HeartBeat------------------------------------------jsonStatus=" + jsonStatus);
                        if (jsonStatus != null) {
                            // A JSON reply that is not an object fails this cast; the catch below
                            // handles it.
                            HashMap<Object, Object> stateObj = (HashMap<Object, Object>) JSONValue.parse(jsonStatus);
                            if (stateObj != null) {
                                heartBeat = new HeartBeat();
                                // Field mapping that checkHeartBeat relies on: updateid_avt goes
                                // to sequence, updateid_cds to timestamp, updateid_property to
                                // status.
                                String updateIdAVT = (String) stateObj.get("updateid_avt");
                                if (updateIdAVT != null) {
                                    heartBeat.sequence = Long.parseLong(updateIdAVT);
                                }
                                String updateIdCDS = (String) stateObj.get("updateid_cds");
                                if (updateIdCDS != null) {
                                    heartBeat.timestamp = Long.parseLong(updateIdCDS);
                                }
                                String updateIdProperty = (String) stateObj.get("updateid_property");
                                if (updateIdProperty != null) {
                                    heartBeat.status = Long.parseLong(updateIdProperty);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "RemoteManager HeartBeat------------------------------------------Exception: "
                                + e.getClass().getSimpleName());
                        handleProxyError(systemPropertiesProxy, e);
                        Log.i(TAG, "RemoteManager HeartBeat------------------------------------------Exception: "
                                + e.getLocalizedMessage());
                    }
                    handler.removeMessages(15);
                    handler.sendMessage(handler.obtainMessage(15, heartBeat));
                }
            }
        }).start();
    }

    /**
     * Classifies one heartbeat result and either reschedules, repairs a single proxy, reports no
     * network, or tears down and reconnects. Codes: -1 means no result; -2/-22 system properties,
     * -3/-33 AV transport, -4/-44 content directory. Two-digit codes mean the id changed 20 to 60
     * s after the last recorded time, single-digit codes beyond 60 s, and no code under 20 s.
     * Later checks overwrite earlier ones, so a 30 s stale property (-22) plus a 90 s stale
     * content directory (-4) yields -4.
     */
    private void checkHeartBeat(HeartBeat heartBeat) {
        try {
            Log.i(TAG,
                    "RemoteManager HeartBeat-----------------------------------------mHeartBeatErrorTimes="
                            + heartBeatErrorTimes + ",heartBeat=" + heartBeat);
            int errorCode = 0;
            if (heartBeat != null) {
                long currentTime = System.currentTimeMillis();
                Log.i(TAG, "RemoteManager HeartBeat------------------------------------------mLastSysPropSystemUpdateId="
                        + lastPropUpdateId + ";state.mSysPropUpdateId=" + heartBeat.status);
                if (lastPropUpdateId != heartBeat.status) {
                    long dur = currentTime - lastPropUpdateTime;
                    if (dur > 20 * 1000 && dur <= 60 * 1000) {
                        errorCode = -22;
                    } else if (dur > 60 * 1000) {
                        errorCode = -2;
                    }
                }
                Log.i(TAG, "RemoteManager HeartBeat------------------------------------------mLastAvtSystemUpdateId="
                        + avSystemUpdateId + ";state.mAVTUpdateId=" + heartBeat.sequence);
                if (avSystemUpdateId != heartBeat.sequence) {
                    long dur = currentTime - avSystemUpdateTime;
                    if (dur > 20 * 1000 && dur <= 60 * 1000) {
                        errorCode = -33;
                    } else if (dur > 60 * 1000) {
                        errorCode = -3;
                    }
                }
                Log.i(TAG, "RemoteManager HeartBeat------------------------------------------mLastCdsSystemUpdateId="
                        + lastCdsUpdateId + ";state.mCDSUpdateId=" + heartBeat.timestamp);
                if (lastCdsUpdateId != heartBeat.timestamp) {
                    long dur = currentTime - lastAlarmTime;
                    if (dur > 20 * 1000 && dur <= 60 * 1000) {
                        errorCode = -44;
                    } else if (dur > 60 * 1000) {
                        errorCode = -4;
                    }
                }
            } else {
                errorCode = -1;
            }
            Log.i(TAG, "RemoteManager HeartBeat---------------------------------heartBeat=" + heartBeat + ",errorCode="
                    + errorCode);
            if (errorCode == 0) {
                heartBeatErrorTimes = 1;
                handler.removeMessages(14);
                handler.removeMessages(15);
                handler.sendEmptyMessageDelayed(14, 20 * 1000);
                Log.i(TAG, "RemoteManager HeartBeat------------------------------------------End   ^_^");
            } else {
                DeviceRecord deviceRecord;
                synchronized (targetLock) {
                    deviceRecord = currentDevice;
                }
                // -22, -33 and -44 rebuild just the stale proxy without raising the counter, so
                // they can repeat without ever reaching the reconnect branch.
                if (heartBeatErrorTimes <= 2 && deviceRecord != null) {
                    if (DensityUtils.isWifiEnabled(service) && DensityUtils.isWifiConnected(service)) {
                        if (errorCode == -1) {
                            heartBeatErrorTimes += 1;
                            if (deviceRecord.primaryDevice != null) {
                                if (systemPropertiesProxy != null) {
                                    systemPropertiesProxy.setPropertyChanged(null);
                                    systemPropertiesProxy.unsubscribe();
                                    systemPropertiesProxy.dispose();
                                }
                                systemPropertiesProxy = null;
                                if (deviceRecord.primaryDevice != null) {
                                    systemPropertiesProxy = new CpProxyXiaomiComSystemProperties1(
                                            deviceRecord.primaryDevice);
                                    systemPropertiesProxy.setPropertyChanged(systemPropertyListener);
                                    systemPropertiesProxy.subscribe();
                                }
                            }
                        } else if (errorCode == -22) {
                            if (deviceRecord.primaryDevice != null) {
                                disconnectSystemProperties();
                                connectSystemProperties(deviceRecord.primaryDevice);
                            } else {
                                heartBeatErrorTimes += 1;
                            }
                        } else if (errorCode == -33) {
                            if (deviceRecord.secondaryDevice != null) {
                                disconnectAvProxies();
                                connectAvProxies(deviceRecord.secondaryDevice);
                            } else {
                                heartBeatErrorTimes += 1;
                            }
                        } else if (errorCode == -44) {
                            if (deviceRecord.tertiaryDevice != null) {
                                disconnectContentDirectory();
                                connectContentDirectory(deviceRecord.tertiaryDevice);
                            } else {
                                heartBeatErrorTimes += 1;
                            }
                        } else if (errorCode == -2) {
                            heartBeatErrorTimes += 1;
                            if (deviceRecord.primaryDevice != null) {
                                disconnectSystemProperties();
                                connectSystemProperties(deviceRecord.primaryDevice);
                            }
                        } else if (errorCode == -3) {
                            heartBeatErrorTimes += 1;
                            if (deviceRecord.secondaryDevice != null) {
                                disconnectAvProxies();
                                connectAvProxies(deviceRecord.secondaryDevice);
                            }
                        } else if (errorCode == -4) {
                            heartBeatErrorTimes += 1;
                            if (deviceRecord.tertiaryDevice != null) {
                                disconnectContentDirectory();
                                connectContentDirectory(deviceRecord.tertiaryDevice);
                            }
                        }
                        // After a repair the next check comes in 5 s instead of 20 s.
                        handler.removeMessages(14);
                        handler.removeMessages(15);
                        handler.sendEmptyMessageDelayed(14, 5 * 1000);
                        Log.i(TAG,
                                "RemoteManager HeartBeat------------------------------------------End, ===========Failed and Repair");
                        return;
                    }
                    // Wi-Fi is off or not connected, so listeners are told and no reconnect is
                    // tried. A RemoteException from one listener does not stop the rest.
                    Log.i(TAG, "RemoteManager HeartBeat------------------------------------------No WIFI Network!");
                    heartBeatErrorTimes = 1;
                    handler.removeMessages(2);
                    handler.removeMessages(1);
                    handler.removeMessages(14);
                    handler.removeMessages(15);
                    eventListener.resetHandling();
                    synchronized (listenerLock) {
                        Collection<SoundServiceListener> serviceListeners = listeners.values();
                        if (serviceListeners != null) {
                            for (SoundServiceListener serviceListener : serviceListeners) {
                                if (serviceListener != null) {
                                    try {
                                        serviceListener.onNetworkUnavailable();
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                } else if (heartBeatErrorTimes >= 3 || deviceRecord == null) {
                    heartBeatErrorTimes = 1;
                    handler.removeMessages(2);
                    handler.removeMessages(1);
                    handler.removeMessages(14);
                    handler.removeMessages(15);
                    eventListener.resetHandling();
                    notifyConnectionState(true, errorCode);
                    stopSearchSoundDevice();
                    disconnectSoundDevice();
                    refreshSearchUpnpDeviceRetry(10);
                    String serialNumber = null;
                    try {
                        DatabaseManager database = new DatabaseManager(service);
                        String targetDeviceSN = DensityUtils.getWifiSsid(service);
                        ArrayList<SoundDevice> connectedHistory = database.getConnectedHistory(targetDeviceSN);
                        if (connectedHistory != null && connectedHistory.size() >= 1) {
                            SoundDevice lastDeviceSoundDevice = connectedHistory.get(0);
                            if (lastDeviceSoundDevice != null) {
                                serialNumber = lastDeviceSoundDevice.udn;
                            }
                        }
                        database.close();
                    } catch (Exception e) {
                    }
                    if (serialNumber != null) {
                        ConnectTask connectTask1 = new ConnectTask();
                        connectTask1.autoConnect = true;
                        connectTask1.connectType = 2;
                        connectTask1.target = serialNumber;
                        connectTask1.createTime = System.currentTimeMillis();
                        connectToSoundDevice(connectTask1, true);
                    } else {
                        ConnectTask connectTask1 = new ConnectTask();
                        connectTask1.autoConnect = true;
                        connectTask1.connectType = 1;
                        connectTask1.createTime = System.currentTimeMillis();
                        connectToSoundDevice(connectTask1, true);
                    }
                    Log.i(TAG,
                            "RemoteManager HeartBeat------------------------------------------End, ===========Failed and Reconnect!");
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 通知Wi-Fi网络连接成功
     */
    public void notifyWiFiNetworkConnected() {
        Log.i(TAG, "MiSoundService notifyWiFiNetworkConnected()..............................................");
    }

    /**
     * 通知Wi-Fi网络断开连接
     */
    public void notifyWiFiNetworkDisconnect() {
        Log.i(TAG, "MiSoundService notifyWiFiNetworkDisconnect()..............................................");
    }

    /**
     * Removing first collapses repeated calls into one queued 4.
     */
    public void disconnectSoundDevice() {
        handler.removeMessages(4);
        handler.sendEmptyMessage(4);
    }

    /**
     * Also stops the heartbeat (14, 15) before queuing 5.
     */
    public void stopSearchSoundDevice() {
        handler.removeMessages(1);
        handler.removeMessages(14);
        handler.removeMessages(15);
        eventListener.resetHandling();
        handler.removeMessages(5);
        handler.sendEmptyMessage(5);

    }

    /**
     * 取消连接任务
     */
    public void cancelConnectTask() {
        Log.i(TAG, "MiSoundService cancelConnectTask()..............................................");
        handler.removeMessages(10);
        handler.removeMessages(11);
        handler.removeMessages(8);
        handler.removeMessages(82);
        handler.removeMessages(83);
        handler.removeMessages(9);
    }

    /**
     * 连接指定的音响设备
     */
    public boolean connectToSoundDevice(ConnectTask connectTask, boolean updateCheck) {
        // Cancels every pending connect or scan request and timeout so only the new request is
        // live.
        handler.removeMessages(10);
        handler.removeMessages(11);
        handler.removeMessages(8);
        handler.removeMessages(82);
        handler.removeMessages(83);
        handler.removeMessages(9);
        if (connectTask == null || connectTask.target == null || connectTask.target.isEmpty()) {
            ConnectTask scanTask = new ConnectTask();
            scanTask.autoConnect = true;
            scanTask.connectType = 1;
            scanTask.createTime = System.currentTimeMillis();
            handler.sendMessageDelayed(handler.obtainMessage(11, scanTask), AppConfig.scanTimeoutMs);
            handler.sendMessage(handler.obtainMessage(10, scanTask));
        } else {
            if (discoveryHelper != null && connectTask != null) {
                discoveryHelper.discoverByUuid(connectTask.target);
            }
            handler.sendMessageDelayed(handler.obtainMessage(9, (updateCheck ? 1 : 0), 0, connectTask),
                    AppConfig.requestTimeoutMs);
            handler.sendMessage(handler.obtainMessage(8, connectTask));
        }
        return false;
    }

    /**
     * 根据音箱序列号连接指定的音响设备
     */
    public boolean connectToSoundDeviceBySerialNumber(ConnectTask connectTask) {
        handler.removeMessages(10);
        handler.removeMessages(11);
        handler.removeMessages(8);
        handler.removeMessages(82);
        handler.removeMessages(83);
        handler.removeMessages(9);
        Log.i(TAG, "connectToSoundDeviceBySerialNumberAfter4==================serialNumberAfter4="
                + (connectTask != null ? connectTask.target : null));
        if (connectTask == null || connectTask.target == null || connectTask.target.isEmpty()) {
            Log.i(TAG, "connectToSoundDeviceBySerialNumberAfter4==================1");
            ConnectTask scanTask = new ConnectTask();
            scanTask.autoConnect = true;
            scanTask.connectType = 1;
            scanTask.createTime = System.currentTimeMillis();
            handler.sendMessageDelayed(handler.obtainMessage(11, scanTask), AppConfig.scanTimeoutMs);
            handler.sendMessage(handler.obtainMessage(10, scanTask));
        } else {
            if (discoveryHelper != null && connectTask != null) {
                discoveryHelper.discoverByAddress(connectTask.target);
            }
            Log.i(TAG, "connectToSoundDeviceBySerialNumberAfter4==================2");
            handler.sendMessageDelayed(handler.obtainMessage(9, 1, 0, connectTask), AppConfig.requestTimeoutMs);
            handler.sendMessage(handler.obtainMessage(82, connectTask));
        }
        return false;
    }

    /**
     * 根据IP连接指定的音响设备
     */
    public boolean connectToSoundDeviceByIp(ConnectTask connectTask) {
        handler.removeMessages(10);
        handler.removeMessages(11);
        handler.removeMessages(8);
        handler.removeMessages(82);
        handler.removeMessages(83);
        handler.removeMessages(9);
        Log.i(TAG, "connectToSoundDeviceByIp==================ip="
                + (connectTask != null ? connectTask.target : null));
        if (connectTask == null || connectTask.target == null || connectTask.target.isEmpty()) {
            Log.i(TAG, "connectToSoundDeviceByIp==================1");
            ConnectTask scanTask = new ConnectTask();
            scanTask.autoConnect = true;
            scanTask.connectType = 1;
            scanTask.createTime = System.currentTimeMillis();
            handler.sendMessageDelayed(handler.obtainMessage(11, scanTask), AppConfig.scanTimeoutMs);
            handler.sendMessage(handler.obtainMessage(10, scanTask));
        } else {
            if (discoveryHelper != null && connectTask != null) {
                discoveryHelper.discoverByIp(connectTask.target);
            }
            Log.i(TAG, "ip==================2");
            handler.sendMessageDelayed(handler.obtainMessage(9, 1, 0, connectTask), AppConfig.requestTimeoutMs);
            handler.sendMessage(handler.obtainMessage(83, connectTask));
        }
        return false;
    }

    /**
     * arg1 is 1 or 0 for the state and arg2 the error code. A newer call replaces a pending 7, and
     * it is a no-op before a handler is set.
     */
    public void notifyConnectionState(boolean connectState, int errorCode) {
        if (handler != null) {
            handler.removeMessages(7);
            handler.sendMessage(handler.obtainMessage(7, (connectState ? 1 : 0), errorCode));
        }
    }

    /**
     * 获取发现的音箱列表
     */
    public SoundDeviceList getSoundDeviceList() {
        SoundDeviceList soundDeviceList = new SoundDeviceList();
        soundDeviceList.selectedIndex = -1;
        soundDeviceList.devices = new ArrayList<SoundDevice>();
        refreshSearchUpnpDevice();
        String macEnd = DensityUtils.getWifiSsid(service);
        // Only a speaker access point SSID is kept for the skip check below.
        if (macEnd != null && !macEnd.startsWith("xiaomi-wifispeaker-")) {
            macEnd = null;
        }
        synchronized (devicesLock) {
            Log.i(TAG, "MiSoundService getSearchedUpnpDevice======================mRootDeviceMap="
                    + deviceRecords);
            Collection<DeviceRecord> deviceRecordCollection = deviceRecords.values();
            if (deviceRecordCollection != null && deviceRecordCollection.size() > 0) {
                int pos = 0;
                String targetUdn = null;
                synchronized (targetLock) {
                    if (this.currentDevice != null && this.currentDevice.primaryDevice != null) {
                        targetUdn = this.currentDevice.primaryDevice.getUdn();
                    }
                }
                for (DeviceRecord deviceRecord : deviceRecordCollection) {
                    if (deviceRecord != null && deviceRecord.primaryDevice != null) {
                        if (deviceRecord.soundDevice == null) {
                            deviceRecord.soundDevice = DeviceParser.fromCpDevice(deviceRecord.primaryDevice);
                        }
                        if (deviceRecord.soundDevice != null) {
                            deviceRecord.soundDevice.name = deviceRecord.deviceName;
                        } else {
                            continue;
                        }
                        // Skip the speaker whose own access point the phone is currently on
                        if (macEnd != null && deviceRecord.soundDevice.macAddress != null
                                && deviceRecord.soundDevice.macAddress.length() > 4) {
                            String devMacEnd = deviceRecord.soundDevice.macAddress.substring(deviceRecord.soundDevice.macAddress
                                    .length() - 4);
                            if (devMacEnd != null && !devMacEnd.equals("")) {
                                if (macEnd.endsWith(devMacEnd)) {
                                    continue;
                                }
                            }
                        }
                        String udn = deviceRecord.primaryDevice.getUdn();
                        if (udn != null && udn.equals(targetUdn)) {
                            soundDeviceList.selectedIndex = pos;
                        }
                        soundDeviceList.devices.add(deviceRecord.soundDevice);
                        pos += 1;
                    }
                }
            }
        }
        Log.i(TAG, "MiSoundService getSearchedUpnpDevice======================soundDeviceList.mSoundDeviceList.size()="
                + soundDeviceList.devices.size());
        return soundDeviceList;
    }

    /**
     * Releases refs and removes each listed UDN. Unknown or repeated UDNs are ignored, and
     * currentDevice is left as it is.
     */
    public void removeFoundDevices(List<String> deviceUdns) {
        if (deviceUdns != null && deviceUdns.size() > 0) {
            boolean updateList = false;
            synchronized (devicesLock) {
                for (String deviceUdn : deviceUdns) {
                    if (deviceRecords.containsKey(deviceUdn)) {
                        DeviceRecord deviceRecord = deviceRecords.get(deviceUdn);
                        if (deviceRecord != null) {
                            if (deviceRecord.primaryDevice != null) {
                                deviceRecord.primaryDevice.removeRef();
                            }
                            deviceRecord.primaryDevice = null;
                            deviceRecord.deviceName = null;
                            if (deviceRecord.secondaryDevice != null) {
                                deviceRecord.secondaryDevice.removeRef();
                            }
                            deviceRecord.secondaryDevice = null;
                            if (deviceRecord.tertiaryDevice != null) {
                                deviceRecord.tertiaryDevice.removeRef();
                            }
                            deviceRecord.tertiaryDevice = null;
                        }
                        deviceRecords.remove(deviceUdn);
                        updateList = true;
                    }
                }
            }
            // Listeners are told once, after devicesLock is released, and only if something was
            // removed.
            if (updateList) {
                synchronized (listenerLock) {
                    Collection<SoundServiceListener> serviceListeners = listeners.values();
                    if (serviceListeners != null) {
                        for (SoundServiceListener serviceListener : serviceListeners) {
                            if (serviceListener != null) {
                                try {
                                    serviceListener.onDeviceListChanged();
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
