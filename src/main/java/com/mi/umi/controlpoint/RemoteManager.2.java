package com.mi.umi.controlpoint;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import com.mi.umi.controlpoint.data.aidl.ConnectTask;
import com.mi.umi.controlpoint.data.aidl.HeartBeat;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.data.aidl.SoundDeviceList;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.utils.DeviceDiscoveryHelper;
import com.mi.umi.controlpoint.utils.DensityUtils;
import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpProxy;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComSystemProperties1;
import org.solnonix.net.core.ControlPointStack;
import org.solnonix.net.core.Library;
import org.solnonix.net.core.NetworkAdapter;
import org.solnonix.net.core.SubnetList;

/**
 * Drives discovery and connection to sound devices through an openhome control point. All work is
 * serialized as numbered messages on a main-looper handler, and results go to listeners registered
 * by tag.
 */
public class RemoteManager {
    private static final String TAG = RemoteManager.class.getSimpleName();

    private MiSoundService service;

    private boolean initialized;

    /**
     * A zero-length array used only as a monitor. Every read and write of listeners holds it.
     */
    private byte[] listenerLock;
    private HashMap<String, SoundServiceListener> listeners;

    private boolean connected2;
    private Library library;

    private ControlPointStack controlPointStack;

    private DeviceDiscoveryHelper discoveryHelper;

    private boolean closing;

    private String updateState;

    private HashMap<String, DeviceRecord> deviceRecords;

    public boolean connected;

    private CpProxyUpnpOrgAVTransport1 avTransportProxy;

    public CpProxyXiaomiComSystemProperties1 systemPropertiesProxy;

    private ParserPool parserPool;

    private Handler handler;

    private PropertyChangeHandleThread eventListener;

    private class DeviceRecord {
        public CpDevice primaryDevice = null;
        public CpDevice secondaryDevice = null;
        public CpDevice tertiaryDevice = null;
        public String deviceName = null;
        public SoundDevice soundDevice = null;
    }

    public RemoteManager(MiSoundService miSoundService) {
        this.service = null;
        this.discoveryHelper = null;

        this.initialized = false;
        this.connected = false;

        this.listenerLock = new byte[0];
        this.listeners = new HashMap<String,SoundServiceListener>();

        this.library = null;
        this.connected2 = false;

        this.controlPointStack = null;

        this.closing = false;
        // "update_noupdate_state" is the only state under which messages 14 and 15 act.
        this.updateState = "update_noupdate_state";

        this.deviceRecords = new HashMap<String,DeviceRecord>();
        this.avTransportProxy = null;
        this.systemPropertiesProxy = null;

        this.parserPool = null;
        this.handler = null;

        this.eventListener = null;

        Log.i(TAG, "MiSoundService RemoteManager==================================onCreate");

        this.service = miSoundService;
        this.discoveryHelper = new DeviceDiscoveryHelper(miSoundService);

        // This must be set before ParserPool is built, so any SAX reader found through the
        // org.xml.sax.driver lookup is this driver.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
        this.parserPool = new ParserPool();

        this.eventListener = new PropertyChangeHandleThread("MessageHandleThread");
        // The handler runs on the service's main looper, so every message id below is handled on
        // that single thread.
        this.handler = new Handler(this.service.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                int i2=0;
                super.handleMessage(message);
                Log.i(RemoteManager.TAG, "handleMessage: " + message.what);
                switch (message.what) {
                    case 0: {
                        // Queued duplicates are dropped, so a burst of adapter notifications is
                        // handled once.
                        handler.removeMessages(0);

                        NetworkAdapter networkAdapter = null;
                        Object localObject1 = (NetworkAdapter) message.obj;
                        Log.i(RemoteManager.TAG, "MiSoundService MSG_ID_NEW_NETWORK_ADDED================Added: adapter=" + localObject1);
                        if (localObject1 == null) {
                            break;
                        }
                        try {
                            if (library == null) {
                                break;
                            }
                            // Skip while the phone is joined to a speaker's own access point
                            String str = DensityUtils.getWifiSsid(service);
                            if ((str != null) && (str.startsWith("xiaomi-wifispeaker-"))) {
                                break;
                            }
                            SubnetList localSubnetList = new SubnetList();
                            networkAdapter = getWiFiNetworkAdapter(localSubnetList);
                            if (networkAdapter != null) {
                                Log.i(RemoteManager.TAG, "MiSoundService INetworkAdapterListener================Added: adapter=" + networkAdapter.getName() + ",mOhNetLibraryInitialized=" + connected2);
                                // The control point stack is started once, for the first WiFi
                                // adapter with a subnet, and message 4 then starts the search.
                                // Later adapters only switch the current subnet. If getSubnet
                                // returns null, connected2 stays false and the next adapter
                                // message tries again.
                                if (!connected2) {
                                    Inet4Address localInet4Address = networkAdapter.getSubnet();
                                    if (localInet4Address != null) {
                                        controlPointStack = library.startCp(localInet4Address);
                                        connected2 = true;
                                        handler.sendEmptyMessage(4);
                                    }
                                } else {
                                    library.setCurrentSubnet(networkAdapter);
                                }
                            } else {
                                Log.i(RemoteManager.TAG, "MiSoundService INetworkAdapterListener================Not found WIFI NetworkAdapter");
                            }
                            localSubnetList.destroy();
                        } catch(Exception e) {
                        }

                        break;
                    }
                    case 1: {
                        // Only one position poll stays queued at a time.
                        handler.removeMessages(1);

                        try {
                            if (avTransportProxy != null) {
                                CpProxyUpnpOrgAVTransport1.GetPositionInfo getPositionInfo = avTransportProxy.syncGetPositionInfo(0L);

                                if (getPositionInfo != null) {
                                    int trackDurationInt = 0;
                                    String trackDuration = getPositionInfo.getTrackDuration();
                                    if (trackDuration != null) {
                                        String[] trackDurationArray = trackDuration.split(":");
                                        if ((trackDurationArray != null) && (trackDurationArray.length == 3)) {
                                            // Only an "h:mm:ss" value is converted. For example,
                                            // "01:02:03" gives 1*3600 + 2*60 + 3 = 3723 seconds;
                                            // any other shape leaves 0. A non-numeric field throws
                                            // and lands in the outer catch.
                                            trackDurationInt = Integer.parseInt(trackDurationArray[0]) * 3600 + Integer.parseInt(trackDurationArray[1]) * 60 + Integer.parseInt(trackDurationArray[2]);
                                        }
                                    }
                                    int relTimeInt = 0;
                                    String relTime = getPositionInfo.getRelTime();
                                    if (relTime != null) {
                                        String[] relTimeArray = relTime.split(":");
                                        if ((relTimeArray != null) && (relTimeArray.length == 3)) {
                                            relTimeInt = Integer.parseInt(relTimeArray[0]) * 3600 + Integer.parseInt(relTimeArray[1]) * 60 + Integer.parseInt(relTimeArray[2]);
                                        }
                                    }

                                    String trackURI = getPositionInfo.getTrackURI();

                                    // Listeners are called on the handler thread while
                                    // listenerLock is held. addListener and removeListener wait
                                    // until every callback has returned. A RemoteException from
                                    // one listener is logged and the loop goes on to the next.
                                    synchronized(listenerLock) {
                                        Collection<SoundServiceListener> collection = listeners.values();

                                        if (collection != null) {
                                            for (SoundServiceListener soundServiceListener : collection) {
                                                if (soundServiceListener != null) {
                                                    try {
                                                        // Polling continues only while some listener returns
                                                        // true. Each such listener queues another poll 5000
                                                        // ms out, but the next poll clears the rest with
                                                        // removeMessages(1), so only one poll runs per
                                                        // round.
                                                        if (soundServiceListener.isAllowed(trackURI, trackDurationInt, relTimeInt, trackDuration, relTime)) {
                                                            handler.sendEmptyMessageDelayed(1, 5000);
                                                        }
                                                    } catch (RemoteException remoteException) {
                                                        remoteException.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure here, including a parse error in the time fields, goes
                            // to handleProxyError with the AV transport proxy.
                            handleProxyError(avTransportProxy, e);
                        }

                        break;
                    }
                    case 2: {
                        rebuildProxy((CpProxy)message.obj);
                        break;
                    }
                    case 3: {
                        stopUpnpProxy();
                        break;
                    }
                    case 4: {
                        startSearchUpnpDevice();
                        break;
                    }
                    case 5: {
                        stopSearchUpnpDevice();
                        break;
                    }
                    case 6: {
                        // Starting a connection cancels both pending timeouts, so neither one can
                        // report failure or start the fallback for this attempt.
                        handler.removeMessages(11);
                        handler.removeMessages(9);
                        ConnectTask connectTask = (ConnectTask)message.obj;
                        if ((connectTask != null) && (connectTask.host != null)) {
                            connectToUpnpDevice2(connectTask, connectTask.host, true);
                        }
                        break;
                    }
                    case 7: {
                        Log.i(RemoteManager.TAG, "MiSoundService MSG_ID_DISCONNECTED_SOUND_DEVICE============================");
                        // arg1 == 1 selects the first resetConnection mode; arg2 is passed through
                        // unchanged.
                        if (message.arg1 == 1) {
                            resetConnection(true, message.arg2);
                        } else {
                            resetConnection(false, message.arg2);
                        }
                        break;
                    }
                    case 8: {
                        // This repeats every 500 ms until a device with this udn is listed. Each
                        // miss notifies listeners with onConnectTaskUpdated. The loop ends when
                        // the device is found or when message 9 removes it.
                        handler.removeMessages(8);
                        Log.i(RemoteManager.TAG, "MiSoundService MSG_ID_CONNECT_TO_THE_DEVICE_BY_UDN============================");
                        ConnectTask connectTask = (ConnectTask) message.obj;
                        if ((connectTask != null) && (connectTask.host != null)) {
                            Log.e(RemoteManager.TAG, "ConfigSoundNetwork: RemoteManager========================MSG_ID_CONNECT_TO_THE_DEVICE_BY_UDN   1:\u914d\u7f6e\u7f51\u7edc\u4e0d\u5e94\u8be5\u8d70\u5230\u8fd9\u91cc!  " + connectTask.host);
                            String udn = connectTask.host;
                            boolean isFind = false;
                            SoundDeviceList devices = getSoundDeviceList();
                            if ((devices != null) && (devices.devices != null) && (devices.devices.size() > 0)) {
                                for (SoundDevice device : devices.devices) {
                                    if ((device != null) && (device.udn != null) && (udn.equals(device.udn))) {
                                        isFind = true;
                                        // Pending search retries and any earlier connect request
                                        // are dropped, so exactly one connect message carries this
                                        // task.
                                        handler.removeMessages(13);
                                        handler.removeMessages(6);
                                        handler.sendMessage(handler.obtainMessage(6, connectTask));
                                        break;
                                    }
                                }
                            }

                            if (!isFind) {
                                handler.sendMessageDelayed(handler.obtainMessage(8, connectTask), 500);

                                synchronized (listenerLock) {
                                    Collection<SoundServiceListener> collection = listeners.values();
                                    if (collection != null) {
                                        for (SoundServiceListener soundServiceListener : collection) {
                                            if (soundServiceListener != null) {
                                                try {
                                                    soundServiceListener.onConnectTaskUpdated(connectTask);
                                                } catch (RemoteException remoteException) {
                                                    remoteException.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Once the device is found, the connect timeout is cancelled.
                                handler.removeMessages(9);
                            }
                        }
                        break;
                    }
                    case 9: {
                        // A timeout ends every lookup loop, whether by udn (8), by serial number
                        // (82) or by IP (83), so none keeps rescheduling itself.
                        handler.removeMessages(9);
                        Log.i(RemoteManager.TAG, "MiSoundService MSG_ID_CONNECT_TO_THE_DEVICE_TIME_OUT============================");
                        handler.removeMessages(8);
                        handler.removeMessages(82);
                        handler.removeMessages(83);

                        ConnectTask connectTask = (ConnectTask) message.obj;
                        // When arg1 is 1, the timeout is reported to listeners and discovery
                        // stops. Otherwise it falls back to connecting to any found device, under
                        // a second deadline.
                        boolean scanNotifyRequest = (message.arg1 == 1);
                        if (scanNotifyRequest) {
                            synchronized (listenerLock) {
                                Collection<SoundServiceListener> collection = listeners.values();
                                if (collection != null) {
                                    for (SoundServiceListener soundServiceListener : collection) {
                                        if (soundServiceListener != null) {
                                            try {
                                                soundServiceListener.onConnectTaskChanged(connectTask);
                                            } catch (RemoteException remoteException) {
                                                remoteException.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }

                            if (discoveryHelper != null) {
                                discoveryHelper.stopDiscovery();
                            }
                        } else {
                            handler.removeMessages(11);

                            ConnectTask requestTask2 = new ConnectTask();
                            requestTask2.connected = true;
                            requestTask2.port = 1;
                            requestTask2.ready = true;
                            // This branch reads connectTask.timeout, so message 9 must then carry
                            // a non-null ConnectTask.
                            requestTask2.timeout = connectTask.timeout;

                            // Time left for the any-device fallback is the scan budget minus what
                            // the targeted request used, floored at 5 ms. For example, 30000 -
                            // 20000 leaves 10000 ms before message 11 ends the fallback; a request
                            // budget at or above the scan budget leaves 5 ms.
                            int remainTimeout = PropertyChangeHandleThread.scanTimeoutMs - PropertyChangeHandleThread.requestTimeoutMs;
                            if (remainTimeout < 5) {
                                remainTimeout = 5;
                            }
                            handler.sendMessageDelayed(handler.obtainMessage(11, requestTask2), remainTimeout);

                            handler.removeMessages(10);
                            // Message 10 runs at once with the new task, and message 11, queued
                            // above, is its deadline.
                            handler.sendMessage(handler.obtainMessage(10, requestTask2));
                        }
                        break;
                    }
                    case 10: {
                        handler.removeMessages(10);
                        Log.i(RemoteManager.TAG, "MiSoundService MSG_ID_SELECT_ANYONE_DEVICE_TO_CONNECT============================");
                        Log.e(RemoteManager.TAG, "ConfigSoundNetwork: RemoteManager========================MSG_ID_SELECT_ANYONE_DEVICE_TO_CONNECT   2:\u914d\u7f6e\u7f51\u7edc\u4e0d\u5e94\u8be5\u8d70\u5230\u8fd9\u91cc!  ");
                        boolean isFind = false;
                        SoundDeviceList devices = getSoundDeviceList();
                        if ((devices != null) && (devices.devices != null) && (devices.devices.size() > 0)) {
                            // Prefer the two devices stored for the current network, else take any device found
                            String lastConnectedSerialNumber = null;
                            String lastConnectedSerialNumber2 = null;
                            try {
                                // Stored devices for the current SSID set the preference order:
                                // first entry, then second entry, then any device with a udn. If
                                // the lookup fails, both stay null and only the any-device pass
                                // runs.
                                DatabaseManager databaseManager = new DatabaseManager(service);
                                ArrayList<SoundDevice> dbSoundDevices = databaseManager.getSoundDevices(DensityUtils.getWifiSsid(service));

                                if (dbSoundDevices != null) {
                                    if (dbSoundDevices.size() >= 1) {
                                        SoundDevice dbSoundDevice = dbSoundDevices.get(0);
                                        if (dbSoundDevice != null) {
                                            lastConnectedSerialNumber = dbSoundDevice.udn;
                                        }

                                        if (dbSoundDevices.size() >= 2) {
                                            dbSoundDevice = dbSoundDevices.get(1);
                                            if (dbSoundDevice != null) {
                                                lastConnectedSerialNumber2 = dbSoundDevice.udn;
                                            }
                                        }
                                    }
                                }

                                databaseManager.close();
                            } catch (Exception e) {
                            }

                            if (lastConnectedSerialNumber != null) {
                                for (SoundDevice device : devices.devices) {
                                    if ((device != null) && (device.udn != null) && (lastConnectedSerialNumber.equals(device.udn))) {
                                        handler.removeMessages(13);
                                        // The task in message.obj is reused and its host is
                                        // overwritten with the chosen udn. Message 10 therefore
                                        // needs a non-null ConnectTask whenever a device is found.
                                        ConnectTask connectTask = (ConnectTask) message.obj;
                                        connectTask.host = device.udn;
                                        handler.removeMessages(6);
                                        handler.sendMessage(handler.obtainMessage(6, connectTask));
                                        isFind = true;
                                        break;
                                    }
                                }
                            }

                            if ((!isFind) && (lastConnectedSerialNumber2 != null)) {
                                for (SoundDevice device : devices.devices) {
                                    if ((device != null) && (device.udn != null) && (lastConnectedSerialNumber2.equals(device.udn))) {
                                        handler.removeMessages(13);
                                        ConnectTask connectTask = (ConnectTask) message.obj;
                                        connectTask.host = device.udn;
                                        handler.removeMessages(6);
                                        handler.sendMessage(handler.obtainMessage(6, connectTask));
                                        isFind = true;
                                        break;
                                    }
                                }

                            }

                            if (!isFind) {
                                for (SoundDevice device : devices.devices) {
                                    if ((device != null) && (device.udn != null)) {
                                        handler.removeMessages(13);
                                        ConnectTask connectTask = (ConnectTask) message.obj;
                                        connectTask.host = device.udn;
                                        handler.removeMessages(6);
                                        handler.sendMessage(handler.obtainMessage(6, connectTask));
                                        isFind = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (!isFind) {
                            // Retries in 500 ms with the same task until a device appears or
                            // message 11 fires.
                            handler.sendMessageDelayed(handler.obtainMessage(10, (ConnectTask) message.obj), 500);

                            synchronized (listenerLock) {
                                Collection<SoundServiceListener> collection = listeners.values();
                                if (collection != null) {
                                    for (SoundServiceListener soundServiceListener : collection) {
                                        if (soundServiceListener != null) {
                                            try {
                                                soundServiceListener.onConnectTaskUpdated((ConnectTask) message.obj);
                                            } catch (RemoteException remoteException) {
                                                remoteException.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // A device was chosen, so the fallback deadline is cancelled.
                            handler.removeMessages(11);
                        }
                        break;
                    }
                    case 11: {
                        handler.removeMessages(11);
                        Log.i(RemoteManager.TAG, "MiSoundService MSG_ID_SELECT_ANYONE_DEVICE_TO_CONNECT_TIME_OUT============================");

                        // The deadline stops the fallback retries before listeners are told.
                        handler.removeMessages(10);

                        synchronized (listenerLock) {
                            Collection<SoundServiceListener> collection = listeners.values();
                            if (collection != null) {
                                for (SoundServiceListener soundServiceListener : collection) {
                                    if (soundServiceListener != null) {
                                        try {
                                            soundServiceListener.onConnectTaskChanged((ConnectTask) message.obj);
                                        } catch (RemoteException remoteException) {
                                            remoteException.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }

                        if (discoveryHelper != null) {
                            discoveryHelper.stopDiscovery();
                        }
                        break;
                    }
                    case 12: {
                        handler.removeMessages(12);
                        // Listeners are told first, then the same object is stored under
                        // "RemoteManager"/"notifyClientDisconnect".
                        notifyDisconnect((String) message.obj, message.arg1);
                        service.putNestedValue("RemoteManager", "notifyClientDisconnect", message.obj);
                        break;
                    }
                    case 13: {
                        refreshSearchUpnpDeviceRetry(message.arg1);
                        break;
                    }
                    case 14: {
                        // Restarting heartbeats drops any queued single heartbeat (15).
                        handler.removeMessages(14);
                        handler.removeMessages(15);
                        // Heartbeats start only while updateState is "update_noupdate_state"; any
                        // other state suppresses them.
                        if ("update_noupdate_state".equals(updateState)) {
                            startHeartBeatThread();
                        }
                        break;
                    }
                    case 15: {
                        handler.removeMessages(15);
                        if ("update_noupdate_state".equals(updateState)) {
                            sendHeartBeat((HeartBeat) message.obj);
                        }
                        break;
                    }
                    case 82: {
                        handler.removeMessages(82);
                        Log.i(RemoteManager.TAG, "MiSoundService MSG_ID_CONNECT_TO_THE_DEVICE_BY_SERIAL_NUMBER_AFTER_4============================" + message.obj);
                        ConnectTask connectTask = (ConnectTask) message.obj;
                        if ((connectTask == null) || (connectTask.host == null)) {
                            break;
                        }
                        Log.e(RemoteManager.TAG, "ConfigSoundNetwork: RemoteManager========================MSG_ID_CONNECT_TO_THE_DEVICE_BY_SERIAL_NUMBER_AFTER_4   " + connectTask.host);
                        String serialNumber = connectTask.host;
                        SoundDeviceList devices = getSoundDeviceList();
                        if ((devices != null) && (devices.devices != null) && (devices.devices.size() > 0)) {
                            Iterator<SoundDevice> iterator = devices.devices.iterator();

                            while (iterator.hasNext()) {
                                SoundDevice device = iterator.next();

                                if ((device != null) && (device.serialNumber != null)) {
                                    Log.i(RemoteManager.TAG, "MiSoundService MSG_ID_CONNECT_TO_THE_DEVICE_BY_SERIAL_NUMBER_AFTER_4============================" + "1=" + device.serialNumber);
                                    Log.i(RemoteManager.TAG, "MiSoundService MSG_ID_CONNECT_TO_THE_DEVICE_BY_SERIAL_NUMBER_AFTER_4============================" + "2=" + serialNumber);
                                    // This is a suffix match, so host may carry just the tail of a
                                    // serial number. For example, "1234" matches "ABC1234". The
                                    // first match in list order wins.
                                    if (device.serialNumber.endsWith(serialNumber)) {
                                        handler.removeMessages(13);
                                        connectTask.host = device.udn;
                                        handler.removeMessages(6);
                                        handler.sendMessage(handler.obtainMessage(6, connectTask));
                                        // i2 is the found flag for cases 82 and 83. It is reset to
                                        // 0 for every message.
                                        i2 = 1;
                                        break;
                                    }
                                }
                            }
                        }

                        if (i2 == 0) {
                            handler.sendMessageDelayed(handler.obtainMessage(82, connectTask), 500);
                            synchronized (listenerLock) {
                                Collection<SoundServiceListener> collection = listeners.values();
                                if (collection != null) {
                                    for (SoundServiceListener soundServiceListener : collection) {
                                        if (soundServiceListener != null) {
                                            try {
                                                soundServiceListener.onConnectTaskUpdated(connectTask);
                                            } catch (RemoteException remoteException) {
                                                remoteException.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            handler.removeMessages(9);
                        }
                        break;
                    }
                    case 83: {
                        handler.removeMessages(83);
                        Log.i(RemoteManager.TAG, "MiSoundService MSG_ID_CONNECT_TO_THE_DEVICE_BY_IP============================" + message.obj);
                        ConnectTask connectTask = (ConnectTask) message.obj;
                        if ((connectTask == null) || (connectTask.host == null)) {
                            break;
                        }
                        Log.e(RemoteManager.TAG, "ConfigSoundNetwork: RemoteManager========================MSG_ID_CONNECT_TO_THE_DEVICE_BY_IP   " + connectTask.host);
                        String ipAddress = connectTask.host;
                        SoundDeviceList devices = getSoundDeviceList();
                        if ((devices != null) && (devices.devices != null) && (devices.devices.size() > 0)) {
                            Iterator<SoundDevice> iterator = devices.devices.iterator();

                            while (iterator.hasNext()) {
                                SoundDevice device = iterator.next();

                                if ((device != null) && (device.ipAddress != null)) {
                                    Log.i(RemoteManager.TAG, "MiSoundService MSG_ID_CONNECT_TO_THE_DEVICE_BY_IP============================" + "1=" + device.ipAddress);
                                    Log.i(RemoteManager.TAG, "MiSoundService MSG_ID_CONNECT_TO_THE_DEVICE_BY_IP============================" + "2=" + ipAddress);
                                    // The IP must match exactly. On a match the task's host is
                                    // replaced by the device udn before connecting.
                                    if (ipAddress.equals(device.ipAddress)) {
                                        handler.removeMessages(13);
                                        connectTask.host = device.udn;
                                        handler.removeMessages(6);
                                        handler.sendMessage(handler.obtainMessage(6, connectTask));
                                        i2 = 1;
                                        break;
                                    }
                                }
                            }
                        }

                        if (i2 == 0) {
                            handler.sendMessageDelayed(handler.obtainMessage(83, connectTask), 500);
                            synchronized (listenerLock) {
                                Collection<SoundServiceListener> collection = listeners.values();
                                if (collection != null) {
                                    for (SoundServiceListener soundServiceListener : collection) {
                                        if (soundServiceListener != null) {
                                            try {
                                                soundServiceListener.onConnectTaskUpdated(connectTask);
                                            } catch (RemoteException remoteException) {
                                                remoteException.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            handler.removeMessages(9);
                        }
                        break;
                    }
                }

                return;


            }
        };
    }

    /**
     * Keeps one listener per tag; adding under an existing tag replaces the earlier listener.
     */
    public void addListener(String tag, SoundServiceListener soundServiceListener) {
        synchronized (listenerLock) {
            if (listeners.containsKey(tag)) {
                listeners.remove(tag);
            }
            listeners.put(tag, soundServiceListener);
        }

        return;
    }

    /**
     * Removes whatever listener is stored under tag, if any.
     */
    public void removeListener(String tag, SoundServiceListener soundServiceListener) {
        synchronized (listenerLock) {
            if (listeners.containsKey(tag)) {
                listeners.remove(tag);
            }
        }

        return;
    }

    /**
     * Does nothing if eventListener is null.
     */
    public void start3() {
        if (this.eventListener != null) {
            this.eventListener.startHandling();
        }
    }

    /**
     * Does nothing if eventListener is null.
     */
    public void stop2() {
        if (this.eventListener != null) {
            this.eventListener.stopHandling();
        }
    }

}
