package com.mi.umi.controlpoint;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import com.mi.umi.controlpoint.data.aidl.ConnectTask;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.utils.DensityUtils;
import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpDeviceListUpnpDeviceType;
import org.solnonix.net.controlpoint.ICpDeviceListListener;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgRenderingControl1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComAlarmClock1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComNetworkShare1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComPlaylist1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComQueue1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComSystemProperties1;
import org.solnonix.net.core.ControlPointStack;
import org.solnonix.net.core.DebugLevel;
import org.solnonix.net.core.IMessageListener;
import org.solnonix.net.core.INetworkAdapterListener;
import org.solnonix.net.core.InitParams;
import org.solnonix.net.core.Library;
import org.solnonix.net.core.LibraryException;
import org.solnonix.net.core.NetworkAdapter;
import org.solnonix.net.core.SubnetList;

/**
 * This class owns the UPnP library, device discovery, the connected device's proxies and the
 * listener callbacks. Deferred work is posted to handler by message number.
 */
public class RemoteManager {
    private static final String TAG = RemoteManager.class.getSimpleName();
    private MiSoundService service = null;
    private boolean started = false;
    public boolean connected = false;
    /**
     * Empty arrays are used only as monitors: listenerLock guards listeners, devicesLock guards
     * deviceRecords, and targetLock guards currentDevice.
     */
    private byte[] listenerLock = new byte[0];
    private HashMap<String, SoundServiceListener> listeners = new HashMap<>();
    private Library library = null;
    private boolean initialized = false;
    private ControlPointStack controlPointStack = null;
    private DatabaseManager databaseManager = null;
    private boolean closing = false;
    private String updateState = "update_noupdate_state";
    private boolean busy = false;
    private byte[] devicesLock = new byte[0];
    private HashMap<String, DeviceRecord> deviceRecords = new HashMap<>();
    private CpDeviceListUpnpDeviceType deviceList = null;
    private byte[] targetLock = new byte[0];
    private DeviceRecord currentDevice = null;
    private CpProxyXiaomiComQueue1 queueProxy = null;
    private CpProxyXiaomiComPlaylist1 playlistProxy = null;
    private CpProxyXiaomiComNetworkShare1 networkShareProxy = null;
    private CpProxyUpnpOrgAVTransport1 avTransportProxy = null;
    private CpProxyUpnpOrgRenderingControl1 renderingControlProxy = null;
    private CpProxyUpnpOrgContentDirectory1 contentDirectoryProxy = null;
    public CpProxyXiaomiComSystemProperties1 systemPropertiesProxy = null;
    public CpProxyXiaomiComAlarmClock1 alarmClockProxy = null;
    private long avSystemUpdateId = 0;
    private long avSystemUpdateTime = 0;
    private long lastCdsUpdateId = 0;
    private long lastAlarmTime = 0;
    private long lastRenderingUpdateTime = 0;
    private long lastPropUpdateTime = 0;
    private Handler handler = null;
    private PropertyChangeHandleThread eventListener = null;

    /**
     * This holds the UmiSystem root device and the renderer and server devices that share its base
     * UDN. Each non-null device slot holds one addRef that must be matched by a removeRef.
     */
    private class DeviceRecord {
        public CpDevice primaryDevice = null;
        public CpDevice secondaryDevice = null;
        public CpDevice tertiaryDevice = null;
        public String deviceName = null;
        public SoundDevice soundDevice = null;
    }

    public boolean startUpnpProxy() {
        boolean success = true;
        Log.i(TAG, "MiSoundService startUpnpProxy==============================start ");
        try {
            // If the database cannot be opened, the failure is ignored and the field keeps its
            // previous value, which is null on the first start.
            this.databaseManager = new DatabaseManager(this.service, Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiSound_Dir/database");
        } catch (Exception e) {
        }
        try {
            InitParams initParams = new InitParams();
            // The TCP connect timeout is 5000 ms. M-SEARCH waits 2 seconds and uses a multicast
            // TTL of 2.
            initParams.setTcpConnectTimeoutMs(5000);
            initParams.setMsearchTimeSecs(2);
            initParams.setMsearchTtl(2);
            initParams.setFatalErrorHandler(new IMessageListener() {
                @Override
                public void message(String msg) {
                    Log.e(RemoteManager.TAG, "MiSoundService setFatalErrorHandler================msg=" + msg);
                }
            });
            initParams.setLogOutput(new IMessageListener() {
                @Override
                public void message(String msg) {
                    Log.i(RemoteManager.TAG, "MiSoundService setLogOutput================msg=" + msg);
                }
            });
            initParams.setSubnetAddedListener(new INetworkAdapterListener() {
                @Override
                public void notifyChange(NetworkAdapter subnetAdapter) {
                    if (subnetAdapter != null) {
                        // Only the newest subnet notification stays queued: a pending message 0 is
                        // replaced, with the adapter as its obj.
                        RemoteManager.this.handler.removeMessages(0);
                        RemoteManager.this.handler.sendMessage(RemoteManager.this.handler.obtainMessage(0, subnetAdapter));
                    }
                }
            });
            initParams.setSubnetRemovedListener(new INetworkAdapterListener() {
                @Override
                public void notifyChange(NetworkAdapter subnetAdapter) {
                }
            });
            // initialized is cleared before any work, so a throw anywhere below leaves it false.
            // It becomes true only after a control point starts on a usable subnet.
            this.initialized = false;
            // Only one Library is kept, so the previous one is closed before a new one is created.
            if (this.library != null) {
                this.library.close();
            }
            this.library = new Library();
            this.library.initialise(initParams);
            this.library.setDebugLevel(DebugLevel.Error.intValue());
            this.updateState = "update_noupdate_state";
            // These proxies belong to the previous stack. They are nulled so nothing reaches the
            // closed library through them.
            this.systemPropertiesProxy = null;
            this.alarmClockProxy = null;
            this.queueProxy = null;
            this.playlistProxy = null;
            this.networkShareProxy = null;
            this.avTransportProxy = null;
            this.renderingControlProxy = null;
            this.contentDirectoryProxy = null;
            clearUpdateIds();
            SubnetList adapters = new SubnetList();
            NetworkAdapter subnetAdapter = getWiFiNetworkAdapter(adapters);
            if (subnetAdapter != null) {
                Inet4Address subnetAdapterAddress = subnetAdapter.getSubnet();
                if (subnetAdapterAddress != null) {
                    this.controlPointStack = this.library.startCp(subnetAdapterAddress);
                    this.initialized = true;
                }
            } else {
                Log.i(TAG, "MiSoundService startUpnpProxy================Not found WIFI NetworkAdapter");
            }
            // The adapter list is destroyed once the control point has started on the chosen
            // subnet.
            adapters.destroy();
            Log.i(TAG, "MiSoundService startUpnpProxy==============================end ");
        } catch (LibraryException e2) {
            success = false;
        } catch (Exception e3) {
            success = false;
        }
        // This returns true even when no adapter was found. Check initialized to know whether a
        // control point is running.
        return success;
    }

    public void stopUpnpProxy() {
        Log.i(TAG, "MiSoundService stopUpnpProxy==============================start");
        if (this.databaseManager != null) {
            this.databaseManager.close();
        }
        // Only the reference is dropped here; the stack goes away with the library close below.
        this.controlPointStack = null;
        if (this.library != null) {
            // A library left suspended by notifySuspended is resumed before it is closed.
            this.library.notifyResumed();
            this.library.close();
            this.library = null;
        }
        this.initialized = false;
        Log.i(TAG, "MiSoundService stopUpnpProxy==============================end");
    }

    /**
     * The periodic messages 1, 14 and 15 are removed so none fires while the library is suspended.
     * notifyResumed posts them again.
     */
    public void notifySuspended() {
        Log.i(TAG, "MiSoundService notifySuspended==============================");
        if (this.handler != null) {
            this.handler.removeMessages(1);
            this.handler.removeMessages(14);
            this.handler.removeMessages(15);
        }
        if (this.library != null) {
            this.library.notifySuspended();
        }
    }

    public void notifyResumed() {
        // Timing fields restart at the resume time, so intervals are measured from the resume and
        // not across the suspended period.
        this.avSystemUpdateTime = System.currentTimeMillis();
        this.lastAlarmTime = this.avSystemUpdateTime;
        this.lastPropUpdateTime = this.avSystemUpdateTime;
        if (this.library != null) {
            this.library.notifyResumed();
        }
        if (this.handler != null) {
            this.handler.removeMessages(14);
            this.handler.removeMessages(15);
            // Message 14 is posted only when connected to a device and no update is in progress.
            if (this.connected && this.currentDevice != null && "update_noupdate_state".equals(this.updateState)) {
                this.handler.sendEmptyMessage(14);
            }
            this.handler.removeMessages(1);
            this.handler.sendEmptyMessageDelayed(1, 1000);
        }
        Log.i(TAG, "MiSoundService notifyResumed==============================");
    }

    /**
     * An adapter whose name starts with "wlan" is preferred. The method returns null for a null
     * list or when no adapter qualifies.
     */
    private NetworkAdapter getWiFiNetworkAdapter(SubnetList adapterList) {
        NetworkAdapter wiFiNetworkAdapter = null;
        NetworkAdapter m;
        String name;
        if (adapterList != null) {
            boolean listChanged = false;
            try {
                for (int i2 = 0; i2 < adapterList.size(); i2++) {
                    m = adapterList.getSubnet(i2);
                    if (m != null) {
                        name = m.getName();
                        if (name != null && name.startsWith("wlan")) {
                            Log.i(TAG, "MiSoundService getWiFiNetworkAdapter================Added: adapter=" + name);
                            Log.i(TAG, "MiSoundService getWiFiNetworkAdapter================Added: adapter=" + m.getFullName());
                            wiFiNetworkAdapter = m;
                            break;
                        }
                    }
                }
            } catch (ConcurrentModificationException e) {
                // If the list changes while it is being walked, the search stops and the fallback
                // pass is skipped, so null is returned.
                listChanged = true;
            }
            // No wlan adapter: fall back to the first adapter that is not a tunnel, loopback, mobile, p2p or sit one
            if (wiFiNetworkAdapter == null && !listChanged) {
                try {
                    for (int i = 0; i < adapterList.size(); i++) {
                        m = adapterList.getSubnet(i);
                        if (m != null) {
                            name = m.getName();
                            if (!(name == null || name.startsWith("tun") || name.equals("lo") || name.startsWith("rmnet") || name.startsWith("p2p") || name.startsWith("sit"))) {
                                wiFiNetworkAdapter = m;
                                break;
                            }
                        }
                    }
                } catch (ConcurrentModificationException e2) {
                }
            }
            if (wiFiNetworkAdapter == null) {
                Log.i(TAG, "MiSoundService getWiFiNetworkAdapter================Not found WiFiNetworkAdapter");
            }
        }
        return wiFiNetworkAdapter;
    }

    private void startSearchUpnpDevice() {
        Log.i(TAG, "MiSoundService startSearchUpnpDevice=========================Start  mOhNetLibraryInitialized=" + this.initialized);
        // closing is set once a search list exists and is cleared only by stopSearchUpnpDevice. A
        // second start without a stop therefore does nothing.
        if (this.initialized && !this.closing) {
            // Devices found by the old list are released before that list is destroyed and
            // replaced.
            releaseAllFoundSoundDevices();
            if (this.deviceList != null) {
                this.deviceList.destroy();
            }
            this.closing = true;
            this.deviceList = new CpDeviceListUpnpDeviceType("upnp.org", "UmiSystem", 1, new ICpDeviceListListener() {
                @Override
                public void deviceAdded(CpDevice device) {
                    String udn0 = device.getUdn();
                    String deviceType0 = device.getAttribute("Upnp.deviceType").getValue();
                    if (deviceType0 != null && udn0 != null && deviceType0 != null) {
                        // Both renderer and server type strings are handled in two spellings each.
                        // Types other than these are ignored.
                        if ("urn:schemas-upnp-org:device:UmiSystem:1".equals(deviceType0)) {
                            String storeUdn = null;
                            ArrayList<SoundDevice> listSoundDevice;
                            // Lock order in these callbacks is devicesLock first, then
                            // listenerLock. Other code that takes both must keep this order,
                            // because listener callbacks run while both locks are held.
                            synchronized (RemoteManager.this.devicesLock) {
                                if (!RemoteManager.this.deviceRecords.containsKey(udn0)) {
                                    // addRef is taken only when the device is stored in a record.
                                    // It is paired with the removeRef in deviceRemoved, so a
                                    // duplicate add for a known UDN takes no extra reference.
                                    device.addRef();
                                    DeviceRecord deviceRecord = new DeviceRecord();
                                    deviceRecord.primaryDevice = device;
                                    deviceRecord.deviceName = device.getAttribute("Upnp.FriendlyName").getValue();
                                    RemoteManager.this.deviceRecords.put(udn0, deviceRecord);
                                    Log.i(RemoteManager.TAG,
                                            "MiSoundService Root UMI System Device Added==============udn=" +
                                                    udn0 + ",name=" + deviceRecord.deviceName);
                                    synchronized (RemoteManager.this.listenerLock) {
                                        // Each listener is called on its own, so a RemoteException
                                        // from one does not stop the rest.
                                        Collection<SoundServiceListener> aListCb = RemoteManager.this.listeners.values();
                                        if (aListCb != null) {
                                            for (SoundServiceListener onReady : aListCb) {
                                                if (onReady != null) {
                                                    try {
                                                        onReady.onReady();
                                                    } catch (RemoteException ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            try {
                                DatabaseManager database = new DatabaseManager(RemoteManager.this.service);
                                listSoundDevice = database.getCpList(DensityUtils.getDeviceListKey(RemoteManager.this.service));
                                if (listSoundDevice != null && listSoundDevice.size() >= 1) {
                                    SoundDevice soundDevice1 = listSoundDevice.get(0);
                                    if (soundDevice1 != null) {
                                        storeUdn = soundDevice1.udn;
                                    }
                                }
                                try {
                                    database.close();
                                } catch (Exception ex) {
                                }
                            } catch (Exception ex) {
                            }
                            // Auto-connect happens only for the device stored first in the saved
                            // list, and only while busy is set. busy is cleared before connecting
                            // so later adds of the same device do not connect again. If the
                            // database read fails, storeUdn stays null and nothing connects.
                            if (storeUdn != null && storeUdn.equals(udn0) && RemoteManager.this.busy) {
                                RemoteManager.this.busy = false;
                                ConnectTask task = new ConnectTask();
                                task.connected = true;
                                task.port = 2;
                                task.host = storeUdn;
                                task.timeout = System.currentTimeMillis();
                                RemoteManager.this.connectToSoundDevice(task, true);
                            }
                        } else if ("urn:schemas-upnp-org:device:MediaRenderere:1".equals(deviceType0) || "urn:schemas-upnp-org:device:MediaRenderer:1".equals(deviceType0)) {
                            // Renderer UDNs are reduced to their base UDN by dropping a "-MRE" or
                            // "-MR" suffix, e.g. "uuid:abc-MR" becomes "uuid:abc", so they land in
                            // the record keyed by the UmiSystem root. A renderer that arrives
                            // before its UmiSystem record exists is not stored, so no reference is
                            // taken for it.
                            if (udn0.endsWith("-MRE")) {
                                udn0 = udn0.substring(0, udn0.length() - 4);
                            } else if (udn0.endsWith("-MR")) {
                                udn0 = udn0.substring(0, udn0.length() - 3);
                            }
                            synchronized (RemoteManager.this.devicesLock) {
                                if (RemoteManager.this.deviceRecords.containsKey(udn0)) {
                                    device.addRef();
                                    DeviceRecord deviceRecord1 = RemoteManager.this.deviceRecords.get(udn0);
                                    if (deviceRecord1 != null) {
                                        deviceRecord1.secondaryDevice = device;
                                    }
                                    Log.i(RemoteManager.TAG,
                                            "MiSoundService Root Media Render Device Added==============udn=" + udn0);
                                }
                            }
                        } else if ("urn:schemas-upnp-org:device:MediaServere:1".equals(deviceType0) ||
                                "urn:schemas-upnp-org:device:MediaServer:1".equals(deviceType0)) {
                            // The same base-UDN rule applies to media servers: "-MSE" drops 4
                            // characters and "-MS" drops 3, e.g. "uuid:abc-MS" becomes "uuid:abc".
                            if (udn0.endsWith("-MSE")) {
                                udn0 = udn0.substring(0, udn0.length() - 4);
                            } else if (udn0.endsWith("-MS")) {
                                udn0 = udn0.substring(0, udn0.length() - 3);
                            }
                            synchronized (RemoteManager.this.devicesLock) {
                                if (RemoteManager.this.deviceRecords.containsKey(udn0)) {
                                    device.addRef();
                                    DeviceRecord deviceRecord3 = RemoteManager.this.deviceRecords.get(udn0);
                                    if (deviceRecord3 != null) {
                                        deviceRecord3.tertiaryDevice = device;
                                    }
                                    Log.i(RemoteManager.TAG,
                                            "MiSoundService Root Media Server Device Added==============udn=" + udn0);
                                }
                            }
                        }
                    }
                }

                @Override
                public void deviceRemoved(CpDevice device) {
                    String udn = device.getUdn();
                    String deviceType = device.getAttribute("Upnp.deviceType").getValue();
                    if (deviceType != null && udn != null && deviceType != null) {
                        String deviceName;
                        if ("urn:schemas-upnp-org:device:UmiSystem:1".equals(deviceType)) {
                            deviceName = device.getAttribute("Upnp.FriendlyName").getValue();
                            synchronized (RemoteManager.this.devicesLock) {
                                if (RemoteManager.this.deviceRecords.containsKey(udn)) {
                                    DeviceRecord deviceRecord = RemoteManager.this.deviceRecords.get(udn);
                                    if (deviceRecord != null) {
                                        if (deviceRecord.primaryDevice != null) {
                                            deviceRecord.primaryDevice.removeRef();
                                        }
                                        deviceRecord.primaryDevice = null;
                                        deviceRecord.deviceName = null;
                                        // The record stays while a renderer or server slot still
                                        // holds a device. Listeners hear of the removal only when
                                        // the record itself is dropped.
                                        if (deviceRecord.secondaryDevice == null && deviceRecord.tertiaryDevice == null) {
                                            RemoteManager.this.deviceRecords.remove(udn);
                                            synchronized (RemoteManager.this.listenerLock) {
                                                Collection<SoundServiceListener> aListCb = RemoteManager.this.listeners.values();
                                                if (aListCb != null) {
                                                    for (SoundServiceListener onReady : aListCb) {
                                                        if (onReady != null) {
                                                            try {
                                                                onReady.onReady();
                                                            } catch (RemoteException ex) {
                                                                ex.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    Log.i(RemoteManager.TAG,
                                            "MiSoundService Root UMI System Device Removed==============================udn=" + udn + ",name=" + deviceName);
                                }
                            }
                        } else if ("urn:schemas-upnp-org:device:MediaRenderere:1".equals(deviceType) || "urn:schemas-upnp-org:device:MediaRenderer:1".equals(deviceType)) {
                            if (udn.endsWith("-MRE")) {
                                udn = udn.substring(0, udn.length() - 4);
                            } else if (udn.endsWith("-MR")) {
                                udn = udn.substring(0, udn.length() - 3);
                            }
                            synchronized (RemoteManager.this.devicesLock) {
                                if (RemoteManager.this.deviceRecords.containsKey(udn)) {
                                    DeviceRecord deviceRecord1 = RemoteManager.this.deviceRecords.get(udn);
                                    if (deviceRecord1 != null) {
                                        if (deviceRecord1.secondaryDevice != null) {
                                            deviceRecord1.secondaryDevice.removeRef();
                                        }
                                        deviceRecord1.secondaryDevice = null;
                                    }
                                    Log.i(RemoteManager.TAG,
                                            "MiSoundService Root Media Render Device Removed==============================udn=" + udn);
                                }
                            }
                        } else if ("urn:schemas-upnp-org:device:MediaServere:1".equals(deviceType) || "urn:schemas-upnp-org:device:MediaServer:1".equals(deviceType)) {
                            if (udn.endsWith("-MSE")) {
                                udn = udn.substring(0, udn.length() - 4);
                            } else if (udn.endsWith("-MS")) {
                                udn = udn.substring(0, udn.length() - 3);
                            }
                            synchronized (RemoteManager.this.devicesLock) {
                                if (RemoteManager.this.deviceRecords.containsKey(udn)) {
                                    DeviceRecord deviceRecord3 = RemoteManager.this.deviceRecords.get(udn);
                                    if (deviceRecord3 != null) {
                                        if (deviceRecord3.tertiaryDevice != null) {
                                            deviceRecord3.tertiaryDevice.removeRef();
                                        }
                                        deviceRecord3.tertiaryDevice = null;
                                    }
                                    // This branch drops the whole record and notifies listeners
                                    // once the server slot has been released.
                                    RemoteManager.this.deviceRecords.remove(udn);
                                    synchronized (RemoteManager.this.listenerLock) {
                                        Collection<SoundServiceListener> aListCb = RemoteManager.this.listeners.values();
                                        if (aListCb != null) {
                                            for (SoundServiceListener onReady : aListCb) {
                                                if (onReady != null) {
                                                    try {
                                                        onReady.onReady();
                                                    } catch (RemoteException ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    Log.i(RemoteManager.TAG,
                                            "MiSoundService Root Media Server Device Removed==============================udn=" + udn);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * closing is cleared so that startSearchUpnpDevice can create a new list.
     */
    public void stopSearchUpnpDevice() {
        Log.i(TAG, "MiSoundService stopSearchUpnpDevice=========================START");
        releaseAllFoundSoundDevices();
        if (this.deviceList != null) {
            this.deviceList.destroy();
        }
        this.deviceList = null;
        this.closing = false;
        Log.i(TAG, "MiSoundService stopSearchUpnpDevice=========================END");
    }

    public void refreshSearchUpnpDevice() {
        Log.i(TAG, "MiSoundService refreshSearchUpnpDevice=========================1");
        if (this.deviceList != null) {
            this.deviceList.refresh();
        }
    }

    /**
     * retry counts the refreshes left, including this one. With retry 3, this refreshes and posts
     * message 13 with arg1 2. With retry 1 or less, nothing is rescheduled and listeners get
     * onCompleted.
     */
    private void refreshSearchUpnpDeviceRetry(int retry) {
        Log.i(TAG, "MiSoundService refreshSearchUpnpDevice=========================2");
        // A pending message 13 is dropped first, so only one retry chain is queued at a time.
        this.handler.removeMessages(13);
        if (this.deviceList != null) {
            this.deviceList.refresh();
        }
        int remaining = retry - 1;
        if (remaining > 0) {
            this.handler.sendMessageDelayed(this.handler.obtainMessage(13, remaining, 0), 5000);
            return;
        }
        synchronized (this.listenerLock) {
            Collection<SoundServiceListener> aListCb = this.listeners.values();
            if (aListCb != null) {
                for (SoundServiceListener onCompleted : aListCb) {
                    if (onCompleted != null) {
                        try {
                            onCompleted.onCompleted();
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * This does nothing unless connected. Queued messages 2, 1, 14 and 15 are removed first so
     * none runs against the device being torn down.
     */
    public void resetConnection(boolean autoResetConnection, int retry) {
        String udn = null;
        if (this.connected) {
            this.handler.removeMessages(2);
            this.handler.removeMessages(1);
            this.handler.removeMessages(14);
            this.handler.removeMessages(15);
            this.eventListener.resetHandling();
            // The current device's UDN is read under targetLock before currentDevice is cleared,
            // so it can still be handed on below.
            synchronized (this.targetLock) {
                if (!(this.currentDevice == null || this.currentDevice.primaryDevice == null)) {
                    udn = this.currentDevice.primaryDevice.getUdn();
                }
                this.currentDevice = null;
            }
            this.updateState = "update_noupdate_state";
            disconnectSystemProperties();
            disconnectAvProxies();
            disconnectContentDirectory();
            clearUpdateIds();
            this.avSystemUpdateId = 0;
            this.lastCdsUpdateId = 0;
            this.lastRenderingUpdateTime = 0;
            this.avSystemUpdateTime = 0;
            this.lastAlarmTime = 0;
            this.lastPropUpdateTime = 0;
            // connected is cleared only after the proxies are disconnected and the counters reset.
            this.connected = false;
            if (autoResetConnection) {
                // When autoResetConnection is set, message 12 is posted after 1000 ms with the
                // retry count in arg1 and the previous UDN (possibly null) in obj.
                this.handler.sendMessageDelayed(this.handler.obtainMessage(12, retry, 0, udn), 1000);
            }
        }
    }
}
