package com.mi.umi.controlpoint;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import com.mi.umi.controlpoint.data.Alarm;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Artist;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.Folder;
import com.mi.umi.controlpoint.data.MusicSource;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.StorageDevice;
import com.mi.umi.controlpoint.data.aidl.AddToPlaylist;
import com.mi.umi.controlpoint.data.aidl.AlarmList;
import com.mi.umi.controlpoint.data.aidl.AlbumOrRadioList;
import com.mi.umi.controlpoint.data.aidl.ArtistList;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.ConnectTask;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.DownloadState;
import com.mi.umi.controlpoint.data.aidl.FolderList;
import com.mi.umi.controlpoint.data.aidl.HeartBeat;
import com.mi.umi.controlpoint.data.aidl.MiotAuth;
import com.mi.umi.controlpoint.data.aidl.MusicSourceList;
import com.mi.umi.controlpoint.data.aidl.NewPlaylist;
import com.mi.umi.controlpoint.data.aidl.PlayState;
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
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.DeviceDiscoveryHelper;
import com.mi.umi.controlpoint.utils.DeviceParser;
import com.mi.umi.controlpoint.utils.XmlNode;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.seamless.xml.ParserException;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpDeviceListUpnpDeviceType;
import org.solnonix.net.controlpoint.CpProxy;
import org.solnonix.net.controlpoint.ICpDeviceListListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1.Browse;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgRenderingControl1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComAlarmClock1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComNetworkShare1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComPlaylist1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComPlaylist1.AddURI;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComPlaylist1.Create;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComPlaylist1.Reorder;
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
import org.solnonix.net.core.PropertyError;
import org.solnonix.net.core.SubnetList;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

// Holds the device records, the connection and proxy state, and the property-change
// listeners that forward events to the event listener.
public class RemoteManager {
	private static final String TAG = RemoteManager.class.getSimpleName();

	/**
	 * A non-static inner class, so every record keeps a reference to its enclosing RemoteManager.
	 * All fields start null and are filled in individually.
	 */
	private class DeviceRecord {
		public CpDevice primaryDevice = null;
		public CpDevice secondaryDevice = null;
		public CpDevice tertiaryDevice = null;
		public String deviceName = null;
		public SoundDevice soundDevice = null;
	}

	private MiSoundService service = null;
	private DeviceDiscoveryHelper discoveryHelper = null;
	private boolean initialized = false;
	public boolean connected = false;
	/**
	 * A zero-length array holds no data; only its identity is used, as a monitor. The same holds
	 * for devicesLock, targetLock and lockBuffer. Replacing any of these fields with a new object
	 * would split the code that shares it across separate monitors.
	 */
	private byte[] listenerLock = new byte[0];
	private HashMap<String, SoundServiceListener> listeners = new HashMap<>();
	private Library library = null;
	private boolean connected2 = false;
	private ControlPointStack controlPointStack = null;
	private DatabaseManager databaseManager = null;
	private boolean closing = false;
	private String updateState = "update_noupdate_state";
	private boolean busy = false;
	private byte[] devicesLock = new byte[0];
	/**
	 * Keyed by string, so putting a record under an existing key replaces the earlier record.
	 */
	private HashMap<String, DeviceRecord> deviceRecords = new HashMap<>();
	private CpDeviceListUpnpDeviceType deviceList = null;
    /**
     * rebuildProxy copies currentDevice under this lock and then works from that copy.
     */
	private byte[] targetLock = new byte[0];
	private DeviceRecord currentDevice = null;
	private CpProxyXiaomiComQueue1 queueProxy = null;
	private CpProxyXiaomiComPlaylist1 playlistProxy = null;
	private CpProxyXiaomiComNetworkShare1 networkShareProxy = null;
	private CpProxyUpnpOrgAVTransport1 avTransportProxy = null;
	private CpProxyUpnpOrgRenderingControl1 renderingControlProxy = null;
	private CpProxyUpnpOrgContentDirectory1 contentDirectoryProxy = null;
    /**
     * Public and nullable. A rebuild disposes this proxy and may leave it null, so every user
     * checks for null before each call.
     */
	public CpProxyXiaomiComSystemProperties1 systemPropertiesProxy = null;
	public CpProxyXiaomiComAlarmClock1 alarmClockProxy = null;
	// playlist object id -> last known update id
	private HashMap<String, Long> updateIds = new HashMap<>();
	/**
	 * Forwards to the event listener as event 17, if one is set. The other forwarding listeners
	 * use 16, 18, 19 and 20. Each code must stay tied to its listener, because receivers tell
	 * events apart only by that number.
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
	 * Only logs, like the content-directory, transfer-ID and network-share listeners. No event
	 * reaches the event listener from these four.
	 */
	private IPropertyChangeListener avTransportListener = new IPropertyChangeListener() {
		@Override
		public void notifyChange() {
			Log.i(TAG, "MiSoundService mAVTransportChangeListener.notifyChange()===============================");
		}
	};
	private IPropertyChangeListener contentDirectoryListener = new IPropertyChangeListener() {
		@Override
		public void notifyChange() {
			Log.i(TAG, "MiSoundService mContentDirectoryChangeListener.notifyChange()===============================");
		}
	};
	private IPropertyChangeListener containerUpdateIdsListener = new IPropertyChangeListener() {
		@Override
		public void notifyChange() {
			Log.i(TAG, "MiSoundService mContainerUpdateIDsChangeListener.notifyChange()===============================");
			if (eventListener != null) {
				eventListener.postMessage(16);
			}
		}
	};
	private IPropertyChangeListener systemUpdateIdListener = new IPropertyChangeListener() {
		@Override
		public void notifyChange() {
			Log.i(TAG, "MiSoundService mSystemUpdateIDChangeListener.notifyChange()===============================");
			if (eventListener != null) {
				eventListener.postMessage(18);
			}
		}
	};
	private IPropertyChangeListener transferIdListener = new IPropertyChangeListener() {
		@Override
		public void notifyChange() {
			Log.i(TAG, "MiSoundService mTransferIDChangeListener.notifyChange()===============================");
		}
	};
	private IPropertyChangeListener networkShareListener = new IPropertyChangeListener() {
		@Override
		public void notifyChange() {
			Log.i(TAG, "MiSoundService mNetworkShareChangeListener.notifyChange()===============================");
		}
	};
	private IPropertyChangeListener lastChangeListener = new IPropertyChangeListener() {
		@Override
		public void notifyChange() {
			Log.i(TAG, "MiSoundService mLastChangeListener.notifyChange()===============================");
			if (eventListener != null) {
				eventListener.postMessage(19);
			}
		}
	};
	private IPropertyChangeListener renderingControlListener = new IPropertyChangeListener() {
		@Override
		public void notifyChange() {
			Log.i(TAG, "MiSoundService mRenderingControlChangeListener.notifyChange()===============================");
			if (eventListener != null) {
				eventListener.postMessage(20);
			}
		}
	};
	private ParserPool parserPool = null;
	private long avSystemUpdateId = 0L;
	private long avSystemUpdateTime = 0L;
	private long lastCdsUpdateId = 0L;
	private long lastAlarmTime = 0L;
	private long lastPropUpdateId = 0L;
	private long lastPropUpdateTime = 0L;
	private Handler handler = null;
	/**
	 * Each property listener above reads this field when it fires, not when it is built. Assigning
	 * it later takes effect without re-registering anything. While it is null, change events are
	 * logged and then dropped.
	 */
	private PropertyChangeHandleThread eventListener = null;
    /**
     * Starts at 1 and is reset to 1 on success, on no Wi-Fi and on reconnect. Repairs run while it
     * is at most 2, so counting codes get two repair rounds (1 to 2, 2 to 3) before the third
     * failure reconnects. -22, -33 and -44 only count when their device is missing.
     */
	private int heartBeatErrorTimes = 1;
	private byte[] lockBuffer = new byte[0];

/**
 * Drives discovery and connection to sound devices through an openhome control point. All work is
 * serialized as numbered messages on a main-looper handler, and results go to listeners registered
 * by tag.
 */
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
                            int remainTimeout = AppConfig.scanTimeoutMs - AppConfig.requestTimeoutMs;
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
                                ArrayList<SoundDevice> dbSoundDevices = databaseManager.getDeviceHistoryBySsid(DensityUtils.getWifiSsid(service));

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
                            checkHeartBeat((HeartBeat) message.obj);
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

                                if ((device != null) && (device.ip != null)) {
                                    Log.i(RemoteManager.TAG, "MiSoundService MSG_ID_CONNECT_TO_THE_DEVICE_BY_IP============================" + "1=" + device.ip);
                                    Log.i(RemoteManager.TAG, "MiSoundService MSG_ID_CONNECT_TO_THE_DEVICE_BY_IP============================" + "2=" + ipAddress);
                                    // The IP must match exactly. On a match the task's host is
                                    // replaced by the device udn before connecting.
                                    if (ipAddress.equals(device.ip)) {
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

/**
 * This class owns the UPnP library, device discovery, the connected device's proxies and the
 * listener callbacks. Deferred work is posted to handler by message number.
 */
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
            this.connected2 = false;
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
                    this.connected2 = true;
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
        this.connected2 = false;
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
        Log.i(TAG, "MiSoundService startSearchUpnpDevice=========================Start  mOhNetLibraryInitialized=" + this.connected2);
        // closing is set once a search list exists and is cleared only by stopSearchUpnpDevice. A
        // second start without a stop therefore does nothing.
        if (this.connected2 && !this.closing) {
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
                                listSoundDevice = database.getDeviceHistoryBySsid(DensityUtils.getWifiSsid(RemoteManager.this.service));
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
                                        // The last device of the record to go drops it, as in the
                                        // root and server branches.
                                        if (deviceRecord1.primaryDevice == null && deviceRecord1.tertiaryDevice == null) {
                                            RemoteManager.this.deviceRecords.remove(udn);
                                            synchronized (RemoteManager.this.listenerLock) {
                                                for (SoundServiceListener onReady : RemoteManager.this.listeners.values()) {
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
                                    // only when no root or renderer device remains in it.
                                    if (deviceRecord3 == null || (deviceRecord3.primaryDevice == null && deviceRecord3.secondaryDevice == null)) {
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
            this.lastPropUpdateId = 0;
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

/**
 * Locks: devicesLock guards deviceRecords, targetLock guards currentDevice, listenerLock guards
 * listeners. Connection work is sequenced through handler messages.
 */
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
                                    database.saveDeviceHistory(deviceRecord.soundDevice, serialNumber);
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
                                database.saveDeviceHistory(deviceRecord.soundDevice, serialNumber);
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
     * or null when nothing was parsed or the proxy is gone. If not connected when the thread
     * starts, nothing is posted and checkHeartBeat does not run for this round.
     */
    private void startHeartBeatThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "RemoteManager HeartBeat------------------------------------------Start");
                if (connected) {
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
                    if (DensityUtils.isNetworkAvailable(service) && DensityUtils.isWifiConnected(service)) {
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
                                        serviceListener.onPlaybackComplete();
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
                        ArrayList<SoundDevice> connectedHistory = database.getDeviceHistoryBySsid(targetDeviceSN);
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
                        connectTask1.connected = true;
                        connectTask1.port = 2;
                        connectTask1.host = serialNumber;
                        connectTask1.timeout = System.currentTimeMillis();
                        connectToSoundDevice(connectTask1, true);
                    } else {
                        ConnectTask connectTask1 = new ConnectTask();
                        connectTask1.connected = true;
                        connectTask1.port = 1;
                        connectTask1.timeout = System.currentTimeMillis();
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
        if (connectTask == null || connectTask.host == null || connectTask.host.isEmpty()) {
            ConnectTask scanTask = new ConnectTask();
            scanTask.connected = true;
            scanTask.port = 1;
            scanTask.timeout = System.currentTimeMillis();
            handler.sendMessageDelayed(handler.obtainMessage(11, scanTask), AppConfig.scanTimeoutMs);
            handler.sendMessage(handler.obtainMessage(10, scanTask));
        } else {
            if (discoveryHelper != null && connectTask != null) {
                discoveryHelper.discoverByUuid(connectTask.host);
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
                + (connectTask != null ? connectTask.host : null));
        if (connectTask == null || connectTask.host == null || connectTask.host.isEmpty()) {
            Log.i(TAG, "connectToSoundDeviceBySerialNumberAfter4==================1");
            ConnectTask scanTask = new ConnectTask();
            scanTask.connected = true;
            scanTask.port = 1;
            scanTask.timeout = System.currentTimeMillis();
            handler.sendMessageDelayed(handler.obtainMessage(11, scanTask), AppConfig.scanTimeoutMs);
            handler.sendMessage(handler.obtainMessage(10, scanTask));
        } else {
            if (discoveryHelper != null && connectTask != null) {
                discoveryHelper.discoverByAddress(connectTask.host);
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
                + (connectTask != null ? connectTask.host : null));
        if (connectTask == null || connectTask.host == null || connectTask.host.isEmpty()) {
            Log.i(TAG, "connectToSoundDeviceByIp==================1");
            ConnectTask scanTask = new ConnectTask();
            scanTask.connected = true;
            scanTask.port = 1;
            scanTask.timeout = System.currentTimeMillis();
            handler.sendMessageDelayed(handler.obtainMessage(11, scanTask), AppConfig.scanTimeoutMs);
            handler.sendMessage(handler.obtainMessage(10, scanTask));
        } else {
            if (discoveryHelper != null && connectTask != null) {
                discoveryHelper.discoverByIp(connectTask.host);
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
                        if (macEnd != null && deviceRecord.soundDevice.mac != null
                                && deviceRecord.soundDevice.mac.length() > 4) {
                            String devMacEnd = deviceRecord.soundDevice.mac.substring(deviceRecord.soundDevice.mac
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
                                    serviceListener.onReady();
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

	public boolean isConnected() {
		Log.i(TAG, "MiSoundService isConnectedUpnpDevice=============================mConnected=" + connected);
		Log.i(TAG, "MiSoundService isConnectedUpnpDevice=============================mSystemProperity=" + systemPropertiesProxy);
		Log.i(TAG, "MiSoundService isConnectedUpnpDevice=============================mTargetSoundDevice=" + currentDevice);
		Log.i(TAG, "MiSoundService isConnectedUpnpDevice=============================mUpnpAVTransport=" + avTransportProxy);
		Log.i(TAG, "MiSoundService isConnectedUpnpDevice=============================mUpnpContentDirectory=" + contentDirectoryProxy);
		Log.i(TAG, "MiSoundService isConnectedUpnpDevice=============================mUpgradeState=" + updateState);

		// A device that reports any upgrade state other than "update_noupdate_state" counts as not
		// connected, even with every proxy in place. The system properties, AV transport and
		// content directory proxies must all exist as well.
		synchronized (targetLock) {
			if (connected &&
					currentDevice != null &&
					"update_noupdate_state".equals(updateState) &&
					systemPropertiesProxy != null &&
					avTransportProxy != null && contentDirectoryProxy != null) {
				Log.i(TAG, "MiSoundService isConnectedUpnpDevice=============================true");
				return true;
			}
		}
		Log.i(TAG, "MiSoundService isConnectedUpnpDevice=============================false");
		return false;
	}

	public SoundDevice getConnectedDevice() {
		Log.i(TAG, "MiSoundService getConnectedUpnpDevice=============================mTargetSoundDevice=" + currentDevice);
		if (currentDevice != null && currentDevice.primaryDevice != null) Log.i(TAG, "MiSoundService getConnectedUpnpDevice=============================mTargetSoundDevice="+currentDevice.primaryDevice.getUdn());
		synchronized (targetLock) {
			SoundDevice device = null;
			// Unlike isConnected, this ignores the upgrade state and the system properties proxy,
			// so a device can be returned while isConnected is false.
			if (connected &&
					currentDevice != null &&
					currentDevice.primaryDevice != null &&
					avTransportProxy != null &&
					contentDirectoryProxy != null) {
				device = DeviceParser.fromCpDevice(currentDevice.primaryDevice);
				// The locally held name replaces whatever name the parser produced.
				if (device != null) device.name = currentDevice.deviceName;
				return device;
			}
		}
		return null;
	}

	public String connectSystemProperties(CpDevice device) {
		// With a null device, the field is left untouched and the default state is returned.
		String upgradeState = "update_noupdate_state";
		if (device != null) {
			try {
				systemPropertiesProxy = new CpProxyXiaomiComSystemProperties1(device);
				systemPropertiesProxy.setPropertyChanged(systemPropertyListener);
				systemPropertiesProxy.subscribe();
				// The alarm clock proxy gets no listener and no subscription, so it raises no
				// events.
				alarmClockProxy = new CpProxyXiaomiComAlarmClock1(device);
				networkShareProxy = new CpProxyXiaomiComNetworkShare1(device);
				networkShareProxy.setPropertyChanged(networkShareListener);
				networkShareProxy.subscribe();

				updateState = systemPropertiesProxy.syncGetString("UpdateState");
				// A null or empty UpdateState is treated as no pending upgrade.
				if (updateState == null || updateState.equals("")) updateState = "update_noupdate_state";
			} catch (Exception e) {
				Log.e(TAG, "RemoteManager===========mSystemProperity.syncGetString(\"UpdateState\")");
				e.printStackTrace();
			}
			// If any step above threw, this returns whatever updateState held before the call.
			upgradeState = updateState;
		}
		return upgradeState;
	}

	/**
	 * Each proxy's listener is detached before unsubscribe and dispose. The fields are nulled even
	 * when they were already null, so calling this twice is harmless.
	 */
	public void disconnectSystemProperties() {
		if (systemPropertiesProxy != null) {
			systemPropertiesProxy.setPropertyChanged(null);
			systemPropertiesProxy.unsubscribe();
			systemPropertiesProxy.dispose();
		}
		systemPropertiesProxy = null;

		if (alarmClockProxy != null) {
			alarmClockProxy.dispose();
		}
		alarmClockProxy = null;

		if (networkShareProxy != null) {
			networkShareProxy.setPropertyChanged(null);
			networkShareProxy.unsubscribe();
			networkShareProxy.dispose();
		}
		networkShareProxy = null;
	}

	/**
	 * The queue and playlist proxies are not subscribed. Only AV transport (event 19 via
	 * LastChange) and rendering control (event 20) push changes from this group.
	 */
	public void connectAvProxies(CpDevice device) {
		if (device != null) {
			queueProxy = new CpProxyXiaomiComQueue1(device);
			playlistProxy = new CpProxyXiaomiComPlaylist1(device);
			avTransportProxy = new CpProxyUpnpOrgAVTransport1(device);
			avTransportProxy.setPropertyChanged(avTransportListener);
			avTransportProxy.setPropertyLastChangeChanged(lastChangeListener);
			avTransportProxy.subscribe();
			renderingControlProxy = new CpProxyUpnpOrgRenderingControl1(device);
			renderingControlProxy.setPropertyChanged(renderingControlListener);
			renderingControlProxy.subscribe();
		}
	}

	public void disconnectAvProxies() {
		if (queueProxy != null) queueProxy.dispose();
		queueProxy = null;
		if (playlistProxy != null) playlistProxy.dispose();
		playlistProxy = null;
		if (avTransportProxy != null) {
			avTransportProxy.setPropertyChanged(null);
			avTransportProxy.setPropertyLastChangeChanged(null);
			avTransportProxy.unsubscribe();
			avTransportProxy.dispose();
		}
		avTransportProxy = null;
		if (renderingControlProxy != null) {
			renderingControlProxy.setPropertyChanged(null);
			renderingControlProxy.unsubscribe();
			renderingControlProxy.dispose();
		}
		renderingControlProxy = null;
	}

	/**
	 * Container update IDs raise event 16 and the system update ID raises event 18. The other
	 * content directory changes are only logged.
	 */
	public void connectContentDirectory(CpDevice device) {
		if (device != null) {
			contentDirectoryProxy = new CpProxyUpnpOrgContentDirectory1(device);
			contentDirectoryProxy.setPropertyChanged(contentDirectoryListener);
			contentDirectoryProxy.setPropertyContainerUpdateIDsChanged(containerUpdateIdsListener);
			contentDirectoryProxy.setPropertySystemUpdateIDChanged(systemUpdateIdListener);
			contentDirectoryProxy.setPropertyTransferIDsChanged(transferIdListener);
			contentDirectoryProxy.subscribe();
		}
	}

	public void disconnectContentDirectory() {
		if (contentDirectoryProxy != null) {
			contentDirectoryProxy.setPropertyChanged(null);
			contentDirectoryProxy.setPropertyContainerUpdateIDsChanged(null);
			contentDirectoryProxy.setPropertySystemUpdateIDChanged(null);
			contentDirectoryProxy.setPropertyTransferIDsChanged(null);
			contentDirectoryProxy.unsubscribe();
			contentDirectoryProxy.dispose();
		}
		contentDirectoryProxy = null;
	}

	/**
	 * device must not be null, because device.udn is read below. Listeners are called while
	 * listenerLock is held. A RemoteException from one listener is caught so the others are still
	 * called.
	 */
	private void notifyConnectSuccess(ConnectTask task, SoundDevice device, String upgradeState) {
		synchronized (listenerLock) {
			Collection<SoundServiceListener> col = listeners.values();
			if (col != null) {
				Iterator<SoundServiceListener> it  = col.iterator();
				while (it.hasNext()) {
					SoundServiceListener listener = it.next();
					if (listener != null) {
						try {
							listener.onConnected(task, device, upgradeState);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		if (discoveryHelper != null) discoveryHelper.stopDiscovery();

		// Discovery is stopped only after every listener has been told. The published string has
		// the form "<hostName>.local:<local address>:9905".
		setMdnsConnection(AppConfig.manufacturer + ".local:" + DensityUtils.getLocalIpAddress(service) + ":9905");
		Log.i(TAG, "MiSoundService notifyClientConnectSuccess   ConnectSuccess=====================udn=" + device.udn + ",upgradeState=" + upgradeState);
	}

	private void notifyDisconnect(String udn, int reason) {
		synchronized (listenerLock) {
			Collection<SoundServiceListener> col = listeners.values();
			if (col != null) {
				Iterator<SoundServiceListener> it  = col.iterator();
				while (it.hasNext()) {
					SoundServiceListener listener = it.next();
					if (listener != null) {
						try {
							listener.onDisconnected(udn, reason);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		Log.i(TAG, "MiSoundService notifyClientDisconnect   Disconnect=====================udn=" + udn);
	}

	/**
	 * Returns 0 for a null objectId and for an id with no recorded update id.
	 */
	private long getUpdateId(String objectId) {
		long updateId = 0;
		if (objectId != null) {
			synchronized (lockBuffer) {
				Long uid = updateIds.get(objectId);
				if (uid == null) return 0;
				else updateId = uid;
			}
		}
		return updateId;
	}

	private void putUpdateId(String objectId, long updateId) {
		synchronized (lockBuffer) {
			updateIds.put(objectId, updateId);
		}
	}

	/**
	 * Pairs the lists by index and stops at the shorter one. For example, 3 object ids and 2
	 * update ids store only the first 2 pairs. Pairs with a null member are skipped. A non-numeric
	 * update id throws NumberFormatException, and pairs stored before it stay stored.
	 */
	private void putUpdateIds(ArrayList<String> objectIds, ArrayList<String> updateIds) {
		if (objectIds == null || updateIds == null) return;
		int count = 0;
		if (objectIds.size() < updateIds.size()) count = objectIds.size();
		else count = updateIds.size();
		if (count <= 0) return;

		synchronized (lockBuffer) {
			for (int i = 0; i < count; i++) {
				String objectId = objectIds.get(i);
				String updateId = updateIds.get(i);
				if (objectId != null && updateId != null) this.updateIds.put(objectId, Long.parseLong(updateId));
			}
		}
	}

	private void removeUpdateId(String objectId) {
		synchronized (lockBuffer) {
			if (updateIds.containsKey(objectId)) updateIds.remove(objectId);
		}
	}

	private void clearUpdateIds() {
		synchronized (lockBuffer) {
			updateIds.clear();
		}
	}

	public String getDeviceName() {
		if (connected && systemPropertiesProxy != null) {
			try {
				return systemPropertiesProxy.syncGetString("DeviceName");
			} catch (Exception e) {
				handleProxyError(systemPropertiesProxy, e);
			}
		}
		return null;
	}

	/**
	 * Listeners hear of the new name only after the remote set succeeded. The locks are taken in
	 * the order targetLock, then listenerLock. Any other path that holds both must use the same
	 * order, or the two can deadlock.
	 */
	public void setDeviceName(String deviceName) {
		if (connected && systemPropertiesProxy != null) {
			try {
				systemPropertiesProxy.syncSetString("DeviceName", deviceName);
				synchronized (targetLock) {
					if (currentDevice != null) {
						currentDevice.deviceName = deviceName;
						if (currentDevice.primaryDevice != null) {
							String udn = currentDevice.primaryDevice.getUdn();
							synchronized (listenerLock) {
								Collection<SoundServiceListener> col = listeners.values();
								if (col != null) {
									Iterator<SoundServiceListener> it  = col.iterator();
									while (it.hasNext()) {
										SoundServiceListener listener = it.next();
										if (listener != null) {
											try {
												listener.onPropertyChanged(udn, deviceName);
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
			} catch (Exception e) {
				handleProxyError(systemPropertiesProxy, e);
			}
		}
	}

	/**
	 * Instance 0, channel "Master". A result of 0 can mean a real zero volume, a disconnected
	 * device or a failed call.
	 */
	public long getVolume() {
		if (connected && renderingControlProxy != null) {
			try {
				return renderingControlProxy.syncGetVolume(0, "Master");
			} catch (Exception e) {
				handleProxyError(renderingControlProxy, e);
			}
		}
		return 0;
	}

	public void setVolume(long volume) {
		if (connected && renderingControlProxy != null) {
			try {
				renderingControlProxy.syncSetVolume(0, "Master", volume);
			} catch (Exception e) {
				handleProxyError(renderingControlProxy, e);
			}
		}
	}

	void setTipVoiceVolume(int vol, boolean isTest) {
		if (connected && systemPropertiesProxy != null) {
			try {
				if (isTest) {
					systemPropertiesProxy.syncSetString("TipVoiceVolumeTest", String.valueOf(vol));
				} else {
					systemPropertiesProxy.syncSetString("TipVoiceVolume", String.valueOf(vol));
				}
			} catch (Exception e) {
				handleProxyError(systemPropertiesProxy, e);
			}
		}
	}
	
	/**
	 * A non-numeric value makes parseInt throw into the catch below. A missing value, a failure or
	 * no connection all give 0.
	 */
	int getTipVoiceVolume() {
		if (connected && systemPropertiesProxy != null) {
			try {
				String vol = systemPropertiesProxy.syncGetString("TipVoiceVolume");
				if (vol != null) return Integer.parseInt(vol);
			} catch (Exception e) {
				handleProxyError(systemPropertiesProxy, e);
			}
		}
		return 0;
	}
	
	void setTipVoiceVolumeBySystem(boolean isBySystem) {
		if (connected && systemPropertiesProxy != null) {
			try {
				systemPropertiesProxy.syncSetString("TipVoiceVolumeBySystem", isBySystem? "on" : "off");
			} catch (Exception e) {
				handleProxyError(systemPropertiesProxy, e);
			}
		}
	}
	
	/**
	 * Only the exact string "on" reads as true. A null or any other value gives false.
	 */
	boolean isTipVoiceVolumeBySystem() {
		if (connected && systemPropertiesProxy != null) {
			try {
				return "on".equals(systemPropertiesProxy.syncGetString("TipVoiceVolumeBySystem"));
			} catch (Exception e) {
				handleProxyError(systemPropertiesProxy, e);
			}
		}
		return false;
	}

	/**
	 * handler must be assigned before this is called. Removing message 1 first keeps at most one
	 * pending tick, 1000 ms out.
	 */
	public void startHandlerTimer() {
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 1000);
	}

	public void stopHandlerTimer() {
		handler.removeMessages(1);
	}
	/**
	 * Returns null when not connected, when the call fails or when no settings come back.
	 */
	public String getPlayMode() {
		String playMode = null;
		if (connected && avTransportProxy != null) {
			try {
				CpProxyUpnpOrgAVTransport1.GetTransportSettings gts = avTransportProxy.syncGetTransportSettings(0);
				if (gts != null) playMode = gts.getPlayMode();
			} catch (Exception e) {
				handleProxyError(avTransportProxy, e);
			}
		}
		Log.i(TAG, "PlayMode=======================================getPlayMode=" + playMode);
		return playMode;
	}
	
	public void setPlayMode(String playMode) {
		Log.i(TAG, "PlayMode=======================================setPlayMode=" + playMode);
		if (connected && avTransportProxy != null) {
			try {
				avTransportProxy.syncSetPlayMode(0, playMode);
			} catch (Exception e) {
				handleProxyError(avTransportProxy, e);
			}
		}
	}

	/**
	 * Null description and content are sent as empty strings. playlistName is passed unchanged.
	 * The new object's update id is recorded so a later rename can send it. Returns null when not
	 * connected or when the call fails.
	 */
	public NewPlaylist createPlaylist(String playlistName, String playlistDescription, String playlist) {
		NewPlaylist newPlaylist = null;
		if (connected && playlistProxy != null) {
			if (playlistDescription == null) playlistDescription = "";
			if (playlist == null) playlist = "";

			CpProxyXiaomiComPlaylist1.Create c = null;
			try {
				c = playlistProxy.syncCreate(0, playlistName, playlistDescription, playlist);
			} catch (Exception e) {
				handleProxyError(playlistProxy, e);
			}
			if (c != null) {
				long numTracksAdded = c.getNumTracksAdded();
				long newLength = c.getNewLength();
				String assignedObjectID = c.getAssignedObjectID();
				long newUpdateID = c.getNewUpdateID();

				newPlaylist = new NewPlaylist();
				newPlaylist.numTracksAdded = numTracksAdded;
				newPlaylist.newLength = newLength;
				newPlaylist.assignedObjectId = assignedObjectID;
				newPlaylist.newUpdateId = newUpdateID;

				putUpdateId(newPlaylist.assignedObjectId, newPlaylist.newUpdateId);
			}
		}
		return newPlaylist;
	}

	/**
	 * Sends the last known update id, or 0 if none is known. On failure, -1 is both stored as the
	 * known update id and returned. The next rename of the same object then sends -1.
	 */
	public long renamePlaylist(String objectId, String playlistName) {
		if (connected && objectId != null && playlistName != null && playlistProxy != null) {
			long newUpdateId = -1L;
			long prevUpdateId = getUpdateId(objectId);
			try {
				newUpdateId = playlistProxy.syncRename(0, objectId, playlistName, prevUpdateId);
			} catch (Exception e) {
				handleProxyError(playlistProxy, e);
			}
			putUpdateId(objectId, newUpdateId);
			return newUpdateId;
		}
		return -1L;
	}

	/**
	 * Runs on a new thread and empties the caller's albumsOrRadios list as it goes.
	 */
	public void addListToPlaylist(final AlbumOrRadioList albumList) {
		if (albumList != null && albumList.albumsOrRadios != null && albumList.albumsOrRadios.size() > 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList albums = albumList.albumsOrRadios;
					ArrayList temp = new ArrayList();
					// send the items in batches of 20, pausing a second between batches
					while (albums.size() > 0) {
						temp.clear();
						// For example, 45 items give batches of 20, 20 and 5. That makes three
						// separate unnamed playlists, about three seconds in all, since the sleep
						// also follows the last batch.
						for (int i = 0; i < 20 && albums.size() > 0; i++) temp.add(albums.remove(0));
						// If the connection drops midway, the remaining batches are still taken
						// from the list and dropped without being sent.
						if (temp.size() > 0 && connected && playlistProxy != null) {
							String playlistDIDL = DidlXml.buildRadioList(temp);
							if (playlistDIDL != null) {
								CpProxyXiaomiComPlaylist1.Create c = null;
								try {
									c = playlistProxy.syncCreate(0, "", "", playlistDIDL);
								} catch (Exception e) {
									handleProxyError(playlistProxy, e);
								} finally {
									// Runs in finally so a successful create is recorded even when
									// the error path was also taken.
									if (c != null) {
										String assignedObjectID = c.getAssignedObjectID();
										long newUpdateID = c.getNewUpdateID();
										putUpdateId(assignedObjectID, newUpdateID);
									}
								}
							}
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}

	/**
	 * The update id is forgotten even when the remote delete failed.
	 */
	public void deletePlaylist(String objectId) {
		if (connected && playlistProxy != null) {
			try {
				playlistProxy.syncDelete(0, objectId);
			} catch (Exception e) {
				handleProxyError(playlistProxy, e);
			}
			removeUpdateId(objectId);
		}
	}

	/**
	 * Deletes one id every 100 ms on a new thread, checking the connection before each id. Local
	 * update ids are removed even for ids that were never sent. The caller must not change
	 * playlistIds while this runs, or iteration throws ConcurrentModificationException.
	 */
	public void deletePlaylists(final List<String> playlistIds) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (playlistIds != null) {
					for (String playlistId : playlistIds) {
						if (connected && playlistProxy != null) {
							try {
								playlistProxy.syncDelete(0, playlistId);
							} catch (Exception e) {
								handleProxyError(playlistProxy, e);
							}
						}
						removeUpdateId(playlistId);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

/**
 * Front end for the device's playlist and content directory services. Every call returns null, or
 * -1 for the move methods, when not connected or the needed proxy is null. It caches an update id
 * per playlist or folder id, and each write sends that id and stores the one the device returns.
 */
    /**
     * 
     * @param playlistId 播放列表ID
     * @return 播放列表对象
     */
    public Playlist getPlaylistInfo(String playlistId) {
        Playlist output = null;
        if (!connected || contentDirectoryProxy == null)
            return null;
    
        Browse browse = null;
        try {
            // Asks for the metadata of the single object playlistId itself (start 0, count 1), not
            // its children.
            browse = contentDirectoryProxy.syncBrowse(playlistId, "BrowseMetadata", "*", 0, 1, "");
        } catch (Exception e) {
            handleProxyError(contentDirectoryProxy, e);
        }
        // browse stays null when the call threw, so a proxy error also ends in a null result.
        if (browse == null)
            return null;
    
        String result = browse.getResult();
        if (result == null)
            return null;
    
        org.a.a.b.a.a_2 upnpReader = parserPool.acquireItem();
        // An exhausted pool makes the whole lookup return null rather than block.
        if (upnpReader == null)
            return null;
    
        org.a.a.b.b.b_2 doc = null;
        try {
            doc = upnpReader.a(result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The reader goes back to the pool in finally, so a parse exception cannot leak a
            // pooled reader.
            parserPool.releaseItem(upnpReader);
        }
    
        if (doc == null)
            return null;
    
        List<org.a.a.b.b.a.b> container = doc.a();
        if (container == null || container.size() <= 0)
            return null;
    
        // Only the first non-null container whose title is not "Attributes" is used; the break
        // ends the loop after it.
        for (org.a.a.b.b.a.b folder : container) {
            if (folder == null)
                continue;
    
            output = new Playlist();
            output.id = folder.a();
            output.title = folder.c();
            // Containers titled "Attributes" are skipped and never counted as playlists.
            if ("Attributes".equals(output.title)) {
                output = null;
                continue;
            }
    
            List<org.a.a.b.b.c.b> attributes = folder.i();
            if (attributes != null && attributes.size() > 0) {
                for (org.a.a.b.b.c.b attribute : attributes) {
                    if ("albumArtURI".equals(attribute.b())) {
                        java.net.URI icon = (java.net.URI) attribute.a();
                        if (icon != null) {
                            output.creator = icon.toString();
                        }
                    } else if ("containerUpdateID".equals(attribute.b())) {
                        output.dateAdded = (Integer) attribute.a();
                    } else if ("countTrack".equals(attribute.b())) {
                        output.type = (Integer) attribute.a();
                    } else if ("playlistType".equals(attribute.b())) {
                        output.description = (String)attribute.a();
                    } else if ("cpType".equals(attribute.b())) {
                        output.coverUrl = (String)attribute.a();
                    } else if ("cpID".equals(attribute.b())) {
                        output.tagline = (String)attribute.a();
                    }
                }
            }
    
            // USB and AUX sources get a localized title from the service in place of the
            // device-supplied one.
            if ("usb".equals(output.description)) {
                output.title = this.service.getString(R.string.usb_device);
            }
    
            if ("aux".equals(output.description)) {
                output.title = this.service.getString(R.string.aux);
            }
    
            break;
        }
    
        return output;
    }

    /**
     * @param startIndex 起始位置
     * @param requestCount 要请求的数量
     * @return 播放列表数组
     */
    public PlaylistList browsePlaylists(int startIndex, int requestCount) {
        if (!connected || contentDirectoryProxy == null)
            return null;

        Browse browse = null;
        try {
            browse = contentDirectoryProxy.syncBrowse("PL:", "BrowseDirectChildren", "*", startIndex, requestCount, "");
        } catch (Exception e) {
            handleProxyError(contentDirectoryProxy, e);
        }
        if (browse == null)
            return null;

        long returnCount = browse.getNumberReturned();
        long totalCount = browse.getTotalMatches();
        long updateID = browse.getUpdateID();
        String result = browse.getResult();

        PlaylistList output = new PlaylistList();
        output.startIndex = returnCount;
        output.count = totalCount;
        output.parentId = updateID;

        // An empty result still returns the counts, but the "PL:" update id is not stored on this
        // path.
        if (result == null || result.equals(""))
            return output;

        // If no reader is available or parsing fails, the counts are returned with playlists left
        // unset and the "PL:" update id is still stored.
        org.a.a.b.a.a_2 upnpReader = parserPool.acquireItem();
        if (upnpReader != null) {
            org.a.a.b.b.b_2 doc = null;
            try {
                doc = upnpReader.a(result);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                parserPool.releaseItem(upnpReader);
            }

            if (doc != null) {
                List<org.a.a.b.b.a.b> containers = doc.a();
                if (containers != null && containers.size() > 0) {
                    output.playlists = new ArrayList<Playlist>();

                    ArrayList<String> idList = new ArrayList<String>();
                    ArrayList<String> updateIdList = new ArrayList<String>();
                    for (org.a.a.b.b.a.b container : containers) {
                        if (container == null)
                            continue;
                        String name = container.c();
                        if ("Attributes".equals(name))
                            continue;

                        Playlist playlist = new Playlist();
                        playlist.title = name;
                        playlist.id = container.a();

                        List<org.a.a.b.b.c.b> attributes = container.i();
                        if (attributes != null && attributes.size() > 0) {
                            for (org.a.a.b.b.c.b attribute : attributes) {
                                if ("albumArtURI".equals(attribute.b())) {
                                    java.net.URI icon = (java.net.URI) attribute.a();
                                    if (icon != null) {
                                        playlist.creator = icon.toString();
                                    }
                                } else if ("containerUpdateID".equals(attribute.b())) {
                                    playlist.dateAdded = (Integer) attribute.a();
                                } else if ("countTrack".equals(attribute.b())) {
                                    playlist.type = (Integer) attribute.a();
                                } else if ("playlistType".equals(attribute.b())) {
                                    playlist.description = (String)attribute.a();
                                } else if ("cpType".equals(attribute.b())) {
                                    playlist.coverUrl = (String)attribute.a();
                                }
                                else if ("cpID".equals(attribute.b())) {
                                    playlist.tagline = (String)attribute.a();
                                }
                            }
                        }

                        if ("usb".equals(playlist.description)) {
                            playlist.title = this.service.getString(R.string.usb_device);
                        }

                        if ("aux".equals(playlist.description)) {
                            playlist.title = this.service.getString(R.string.aux);
                        }

                        output.playlists.add(playlist);
                        idList.add(playlist.id);
                        // The two lists stay index-aligned: entry i of updateIdList belongs to
                        // entry i of idList.
                        updateIdList.add(String.valueOf(playlist.dateAdded));
                    } // end for

                    storeIds(idList, updateIdList);
                }
            }
        }

        // The stored "PL:" update id is what later playlist calls use; it is refreshed on every
        // non-empty browse.
        putUpdateId("PL:", output.parentId);

        return output;
    }

    /**
     * @param playlistIds 播放列表id数组
     * @param updateIds updateId数组
     */
    public void storeIds(List<String> playlistIds, List<String> updateIds) {
        // Both lists must actually be ArrayList instances; any other List implementation throws
        // ClassCastException here.
        this.putUpdateIds((ArrayList<String>) playlistIds, (ArrayList<String>) updateIds);
    }

    /**
     * @param folderId 文件夹id
     * @param startIndex 起始位置
     * @param requestCount 要请求的数量
     * @return 音频列表对象
     */
    public AudioList browseAudio(String folderId, int startIndex, int requestCount) {
        // A null or empty folder id returns null before any connection check.
        if (folderId == null || folderId.equals(""))
            return null;

        if (!connected || contentDirectoryProxy == null)
            return null;

        Browse browse = null;
        try {
            browse = contentDirectoryProxy.syncBrowse(folderId, "BrowseDirectChildren", "*", startIndex, requestCount, "");
        } catch (Exception e) {
            handleProxyError(contentDirectoryProxy, e);
        }
        if (browse == null)
            return null;

        long returnCount = browse.getNumberReturned();
        long totalCount = browse.getTotalMatches();
        long updateID = browse.getUpdateID();
        String result = browse.getResult();

        AudioList output = new AudioList();
        output.startIndex = returnCount;
        output.count = totalCount;
        output.folderId = updateID;

        if (result == null || result.equals(""))
            return output;

        org.a.a.b.a.a_2 upnpReader = parserPool.acquireItem();
        if (upnpReader != null) {
            org.a.a.b.b.b_2 doc = null;
            try {
                doc = upnpReader.a(result);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                parserPool.releaseItem(upnpReader);
            }

            if (doc != null) {
                List<org.a.a.b.b.b.e> items = doc.b();
                if (items != null && items.size() > 0) {
                    output.audios = new ArrayList<Audio>();

                    for (org.a.a.b.b.b.e item : items) {
                        if (item == null)
                            continue;

                        item.c();

                        Audio audio = new Audio();
                        audio.title = item.c();
                        audio.id = item.a();
                        // Composer is filled only for items that are instances of org.a.a.b.b.b.g.
                        // Their artist names are joined with commas, so ["A", "B"] gives "A,B",
                        // and a null or empty list gives the localized "unknown" string.
                        if (item instanceof org.a.a.b.b.b.g) {
                            org.a.a.b.b.f[] artistList = ((org.a.a.b.b.b.g)item).l();
                            if (artistList != null && artistList.length > 0) {
                                audio.composer = "";
                                for (org.a.a.b.b.f artist : artistList) {
                                    audio.composer += artist.a() + ",";
                                }
                                if (audio.composer.length() > 0) {
                                    audio.composer = audio.composer.substring(0, audio.composer.length()-1);
                                }
                            }
                            else {
                                audio.composer = this.service.getString(R.string.unknown);
                            }
                        }

                        List<org.a.a.b.b.c.b> attributes = item.i();
                        if (attributes != null && attributes.size() > 0) {
                            for (org.a.a.b.b.c.b attribute : attributes) {
                                String property = attribute.b();
                                if ("albumArtURI".equals(property)) {
                                    java.net.URI icon = (java.net.URI) attribute.a();
                                    if (icon != null) {
                                        audio.artists.add(icon.toString());
                                    }
                                } else if ("lyricsURI".equals(property)) {
                                    java.net.URI icon = (java.net.URI) attribute.a();
                                    if (icon != null) {
                                        audio.genre = icon.toString();
                                    }
                                } else if ("album".equals(property)) {
                                    audio.title3 = (String) attribute.a();
                                } else if ("status".equals(property)) {
                                    audio.enableState = (String)attribute.a();
                                }
                            }
                        }

                        List<org.a.a.b.b.i> resources = item.g();
                        if (resources != null && resources.size() > 0) {
                            String uri = null;
                            for (org.a.a.b.b.i resource : resources) {
                                if (resource == null)
                                    continue;
                                uri = resource.l();
                                // Only the first two query parameters are read, by position: the
                                // first value becomes kind and the second becomes path,
                                // whatever their keys are. A query with more or fewer than two
                                // parameters leaves both unset, and a non-numeric first value
                                // leaves kind unchanged.
                                if (uri != null && uri.startsWith("x-mi://cp/track?")) { // x-mi://cp/track?cp=1&id=2
                                    String[] fragments = uri.split("\\?");
                                    if (fragments != null && fragments.length == 2) {
                                        if (fragments[1] != null) {
                                            String[] params = fragments[1].split("&"); // cp=1&id=2
                                            if (params != null && params.length == 2) {
                                                if (params[0] != null) {
                                                    String[] keyValue = params[0].split("="); // cp=1
                                                    if (keyValue != null && keyValue.length == 2) {
                                                        if (keyValue[1] != null && !keyValue[1].equals("")) {
                                                            try {
                                                                audio.kind = Integer.parseInt(keyValue[1]);
                                                            } catch (Exception e) {}
                                                        }
                                                    }
                                                }
                                                if (params[1] != null) {
                                                    String[] keyValue = params[1].split("="); // id=2
                                                    if (keyValue != null && keyValue.length == 2) {
                                                        if (keyValue[1] != null) {
                                                            audio.path = keyValue[1];
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (audio.url == null)
                                        audio.url = uri;
                                }
                                else {
                                    audio.url = uri;
                                }
                            }
                        }

                        output.audios.add(audio);
                    } // end for
                }
            }
        }

        // The folder's update id is stored even when no reader was available or parsing failed.
        putUpdateId(folderId, output.folderId);

        return output;
    }

    /**
     * @param playlistId 播放列表id
     * @param uri URI
     * @param metaData MetaData
     * @param index 位置
     * @return 返回AddToPlaylist对象
     */
    public AddToPlaylist addToPlaylist(String playlistId, String uri, String metaData, int index) {
        if (!connected || playlistProxy == null)
            return null;

        // The stored update id for this playlist is passed with the add. It is replaced by the id
        // the device returns, so calls for the same playlist must not overlap.
        long updateID = getUpdateId(playlistId);

        // A null uri is sent as an empty string.
        if (uri == null)
            uri = "";

        AddURI addURI = null;
        try {
            // without a known update id, "PL:-10" first gets a placeholder entry
            if (updateID == 0 && "PL:-10".equals(playlistId)) {
                // The placeholder add is sent at the requested index, and its returned update id
                // is the one the real add uses.
                addURI = playlistProxy.syncAddURI(0, playlistId, updateID, "unknown", "none", index);
                if (addURI != null) {
                    updateID = addURI.getNewUpdateID();
                }
            }
            // For "PL:-10", any URI without this exact prefix, including an empty one, is replaced
            // by the placeholder text before sending.
            if ("PL:-10".equals(playlistId) && !uri.startsWith("x-mi://cp/track?cp=1208&id=")) {
                uri = "Uri is not used";
            }
            addURI = playlistProxy.syncAddURI(0, playlistId, updateID, uri, metaData, index);
        } catch (Exception e) {
            handleProxyError(playlistProxy, e);
        }

        if (addURI == null)
            return null;

        AddToPlaylist output = new AddToPlaylist();
        output.playlistId = addURI.getNumTracksAdded();
        output.audioId = addURI.getNewLength();
        output.position = addURI.getNewUpdateID();

        putUpdateId(playlistId, output.position);

        // an update id that advanced by one counts as one added track
        if ("PL:-10".equals(playlistId) && output.playlistId == 0 && output.position == updateID+1) {
            // Example: the stored update id is 7 and the response has newUpdateId 8 with
            // numTracksAdded 0, so the result reports 1 added track. When the placeholder call ran
            // first, the comparison is against the placeholder's returned id.
            output.playlistId = 1;
        }

        return output;
    }

    /**
     * @param playlistId 播放列表id
     * @param audioList 要添加的音频列表对象
     * @param listener 事件监听者对象
     */
    public void addTracksInBackground(final String playlistId, final AudioList audioList, final AddToPlaylistBatchListener listener) {
        // Empty or missing input reports (0, 0) to the listener on the calling thread and starts
        // no thread.
        if (playlistId == null || audioList == null || audioList.audios == null || audioList.audios.size() <= 0) {
            if (listener != null) {
                // A listener exception is caught and printed so it cannot escape to the caller or
                // end the worker thread.
                try {
                    listener.onAddResult(0, 0);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Audio> audioList_ = new ArrayList<Audio>(audioList.audios);
                ArrayList<Audio> audios = new ArrayList<Audio>();

                long updateId = getUpdateId(playlistId);
                int totalCount = audioList.audios.size();
                int successCount = 0;
                int addCount = 0;
                String uri = null;
                String metaData = null;
                // tracks are sent in batches of up to 20
                while (audioList_.size() > 0) {
                    for (int a = 0; audioList_.size() > 0 && a < 20; a++) {
                        audios.add(audioList_.remove(0));
                    } // end for

                    // A track URI is sent only for a batch of exactly one track. Larger batches
                    // carry every track in metaData and send the fixed placeholder as the URI.
                    if (audios.size() == 1) {
                        Audio audio = audios.get(0);
                        uri = audio != null ? audio.getTrackUri() : "Uri is not used";
                        if (uri == null || uri.equals("")) {
                            uri = "Uri is not used";
                        }
                    }
                    else {
                        uri = "Uri is not used";
                    }

                    metaData = DidlXml.buildAudioListFlagged(null, audios, true);

                    // A disconnect or a missing proxy mid-run skips the send but still drains the
                    // batch, so those tracks end up counted as not added.
                    if (metaData != null && connected && playlistProxy != null) {
                        AddURI addURI = null;
                        try {
                            if (updateId == 0 && "PL:-10".equals(playlistId)) {
                                addURI = playlistProxy.syncAddURI(0, playlistId, updateId, "unknown", "none", -1);
                                if (addURI != null) {
                                    updateId = addURI.getNewUpdateID();
                                }
                            }
                            addURI = playlistProxy.syncAddURI(0, playlistId, updateId, uri, metaData, -1);
                        } catch (Exception e) {
                            handleProxyError(playlistProxy, e);
                        }

                        if (addURI != null) {
                            long addCount_ = addURI.getNumTracksAdded();
                            addCount += (int) addCount_;
                            // Each batch is sent with the update id returned by the previous one,
                            // so batches must stay sequential on this one thread.
                            updateId = addURI.getNewUpdateID();

                            putUpdateId(playlistId, updateId);
                        }
                    }

                    audios.clear();
                    try {
                        // successCount grows once per batch whatever the outcome, so only the
                        // pause after the first batch is 1000 ms and later pauses are 300 ms.
                        if (successCount == 0) {
                            Thread.sleep(1000);
                        }
                        else {
                            Thread.sleep(300);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    successCount ++;
                }

                if (listener != null) {
                    try {
                        // The second argument is the tracks not reported as added. Example: 45
                        // queued and the device reports 40 added gives onAddResult(40, 5).
                        listener.onAddResult(addCount, totalCount-addCount);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }

            } // end run
        }).start();

    }

    /**
     * @param playlistName 播放列表名称
     * @param audioList 音频列表，初始化播放列表的信息，可以为null
     * @return NewPlaylist对象
     */
    public NewPlaylist createPlaylist(String playlistName, AudioList audioList) {
    	return createPlaylistWithSource(playlistName, null, audioList);
    }

    
    /**
     * @param playlistName 播放列表名称
     * @param radio 电台
     * @param audioList 音频列表，初始化播放列表的信息，可以为null
     * @return NewPlaylist对象
     */
    public NewPlaylist createPlaylistWithSource(String playlistName, AlbumOrRadio radio, final AudioList audioList) {
        if (!connected || playlistName == null) {
            return null;
        }

        NewPlaylist created = null;
        if (playlistProxy != null) {
            Create create = null;
            try {
            	String radioMetaData = "";
            	if (radio != null) {
            		radioMetaData = DidlXml.buildRadioItem(radio);
            		if (radioMetaData == null)
            			radioMetaData = "";
            	}
                // A null or missing radio is sent as empty metadata, never null.
                create = playlistProxy.syncCreate(0, playlistName, "", radioMetaData);
            } catch (Exception e) {
                handleProxyError(playlistProxy, e);
            }
            if (create != null) {
                long nrTracks = create.getNumTracksAdded();
                long newLength = create.getNewLength();
                String id = create.getAssignedObjectID();
                long updateId = create.getNewUpdateID();

                created = new NewPlaylist();
                created.numTracksAdded = nrTracks;
                created.newLength = newLength;
                created.assignedObjectId = id;
                created.newUpdateId = updateId;
            }
        }

        if (created != null) {
            putUpdateId(created.assignedObjectId, created.newUpdateId);

            // Tracks are added only when the device assigned an object id. The playlist is
            // returned at once while the tracks are still being added.
            if (created.assignedObjectId != null && audioList != null && audioList.audios != null && audioList.audios.size() > 0) {
                final NewPlaylist created_ = created;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The wait before the first batch and the wait after it are both 1000
                            // ms. Later batches pause 100 ms. No listener is told the outcome.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        ArrayList<Audio> audioList_ = new ArrayList<Audio>(audioList.audios);
                        ArrayList<Audio> audios = new ArrayList<Audio>();
                        // The first batch for a freshly created playlist is sent with update id 0,
                        // not the id stored from the create response; later batches use the id
                        // returned by the previous add.
                        long updateId = 0;
                        int successCount = 0;
                        String uri = null;
                        String metaData = null;
                        // tracks are sent in batches of up to 20
                        while (audioList_.size() > 0) {
                            // Like addTracksInBackground, this sends from its own copy in
                            // batches of up to 20 and leaves the caller's audioList.audios as it was.
                            for (int a = 0; audioList_.size() > 0 && a < 20; a++) {
                                audios.add(audioList_.remove(0));
                            } // end for

                            uri = "Uri is not used";
                            if (audios.size() == 1) {
                                Audio audio = audios.get(0);
                                if (audio != null) {
                                    uri = audio.getTrackUri();
                                }
                                if (uri == null || uri.equals("")) {
                                    uri = "Uri is not used";
                                }
                            }

                            metaData = DidlXml.buildAudioListFlagged(null, audios, true);

                            if (metaData != null && connected && playlistProxy != null) {
                                AddURI addURI = null;
                                try {
                                    addURI = playlistProxy.syncAddURI(0, created_.assignedObjectId, updateId, uri, metaData, -1);
                                } catch (Exception e) {
                                    handleProxyError(playlistProxy, e);
                                }

                                if (addURI != null) {
                                    updateId = addURI.getNewUpdateID();

                                    putUpdateId(created_.assignedObjectId, updateId);
                                }
                            }

                            audios.clear();

                            try {
                                if (successCount == 0) {
                                    Thread.sleep(1000);
                                }
                                else {
                                    Thread.sleep(100);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            successCount ++;
                        }
                    }
                }).start();
            }
        }

        return created;
    }


    // just use proxies to call service

    /**
     * @param playlistId 播放列表ID
     * @param newIndex 要移动到的新的位置
     */
    public long moveItemToIndex(String playlistId, int newIndex) {
        // -1 signals no connection, no proxy, or a failed call; otherwise the device's new update
        // id is returned.
        if (!connected || playlistProxy == null) {
            return -1;
        }

        long updateId = getUpdateId(playlistId);

        long result = -1;
        Reorder reorder = null;
        try {
            // newIndex is sent as a decimal string in the same argument slot moveItemBefore uses
            // for a track id. The update id is stored only when the device returns a result.
            reorder = playlistProxy.syncReorder(0, playlistId, updateId, String.valueOf(newIndex), new String());

            if (reorder != null) {
                result = reorder.getNewUpdateID();
                putUpdateId(playlistId, result);
            }
        } catch (Exception e) {
            handleProxyError(playlistProxy, e);
        }

        return result;
    }

    /**
     * 
     * @param playlistId 播放列表ID
     * @param newIndexTrackId
     */
    public long moveItemBefore(String playlistId, String newIndexTrackId) {
        if (!connected || playlistProxy == null) {
            return -1;
        }

        long updateId = getUpdateId(playlistId);

        long result = -1;
        Reorder reorder = null;
        try {
            // The target argument is sent as an empty string.
            reorder = playlistProxy.syncReorder(0, playlistId, updateId, newIndexTrackId, new String());

            if (reorder != null) {
                result = reorder.getNewUpdateID();
                putUpdateId(playlistId, result);
            }
        } catch (Exception e) {
            handleProxyError(playlistProxy, e);
        }

        return result;
    }

    /**
     * @param playlistId 播放列表ID
     * @param moveID
     * @param targetID
     */
    public long moveItemRelative(String playlistId, String moveID, String targetID) {
        if (!connected || playlistProxy == null) {
            return -1;
        }

        long updateId = getUpdateId(playlistId);

        long result = -1;
        Reorder reorder = null;
        try {
            // Both ids are passed through unchanged; the result is the new update id, or -1 on
            // failure.
            reorder = playlistProxy.syncReorder(0, playlistId, updateId, moveID, targetID);

            if (reorder != null) {
                result = reorder.getNewUpdateID();
                putUpdateId(playlistId, result);
            }
        } catch (Exception e) {
            handleProxyError(playlistProxy, e);
        }

        return result;
    }

/**
 * Wraps the UPnP/OpenHome proxies for one connected speaker. Every call first checks connected and
 * its proxy; when either is missing it returns null, false or nothing without touching the
 * network.
 */
    /**
     * Browses the album container for one storage type. Returns null when disconnected or the
     * Browse call fails. A result whose XML cannot be parsed is still returned with its counts set
     * and no album list.
     */
    public AlbumOrRadioList browseAlbumsOrRadios(String storageType, int startIndex, int maxCount) {
    	if (!connected || contentDirectoryProxy == null) 
    		return null;
    	
    	CpProxyUpnpOrgContentDirectory1.Browse browseResult = null;
		try {
			// Standard ContentDirectory Browse arguments: object id, flag, "*" for every property,
			// start index, requested count, and "" for no sort order.
			browseResult = contentDirectoryProxy.syncBrowse("A:/ALBUM|"+storageType, "BrowseDirectChildren", "*", startIndex, maxCount, "");
		} catch (Exception e) {
			handleProxyError(contentDirectoryProxy, e);
		}
		if (browseResult != null) {
	    	long returnedCount = browseResult.getNumberReturned();
	    	long totalCount = browseResult.getTotalMatches();
	    	long containerUpdateId = browseResult.getUpdateID();
	    	String browseResultString = browseResult.getResult();
	    	
	    	AlbumOrRadioList result = new AlbumOrRadioList();
	    	// startIndex receives the number returned in this page rather than the requested
	    	// start, count receives the total matches, and parentId receives the container update
	    	// ID.
	    	result.startIndex = returnedCount;
	    	result.count = totalCount;
	    	result.parentId = containerUpdateId;

	    	if (browseResultString != null) {
	    		// acquireItem may return null. The list is then left unset, but the counts above
	    		// are kept.
	    		org.a.a.b.a.a_2 parser = parserPool.acquireItem();
	    		if (parser != null) {
	    			org.a.a.b.b.b_2 docResult = null;
	    			try {
	    				docResult = parser.a(browseResultString);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Released in finally so the pooled parser goes back even when parsing
						// throws.
						parserPool.releaseItem(parser);
					}
					if (docResult != null) {
						List<org.a.a.b.b.a.b> albumList = docResult.a();
						if (albumList != null) {
							// Created whenever the parser returns a list, so an empty page yields
							// an empty list rather than null.
							result.albumsOrRadios = new ArrayList<AlbumOrRadio>();
							for (org.a.a.b.b.a.b item : albumList) {
								if (item != null) {
									AlbumOrRadio albumOrRadio = new AlbumOrRadio();
									albumOrRadio.id = item.a();
									albumOrRadio.description = item.b();
									albumOrRadio.title = item.c();
									
									// The countTrack value is stored in createTime. Only the first
									// such property is read.
									List<org.a.a.b.b.c.b> propList = item.i();
									if (propList != null && propList.size() > 0) {
										for (org.a.a.b.b.c.b prop : propList) {
											if ("countTrack".equals(prop.b())) {
												albumOrRadio.createTime = ((Integer)prop.a()).intValue();
												break;
											}
										}										
									}
									
									// Only "MS:USB" and "MS:EMMC" set sortOrder, to 1001 and
									// 1002. Any other string leaves the field unchanged.
									if("MS:USB".equals(storageType)) {
							            albumOrRadio.sortOrder = 1001;
									} else if("MS:EMMC".equals(storageType)) {
							            albumOrRadio.sortOrder = 1002;
									}
									
									result.albumsOrRadios.add(albumOrRadio);
								}
							}
						}
					}
	    		}
	    	}
	    	
	    	return result;
		}
		return null;
	}
    
    /**
     * Browses the children of the given id. The id is sent as passed, unlike the album browse,
     * which builds its own.
     */
    public AudioList browseAudio(String storageType, String id, int startIndex, int maxCount) {
    	if (!connected || contentDirectoryProxy == null) 
    		return null;
    	
    	CpProxyUpnpOrgContentDirectory1.Browse browseResult = null;
		try {
			browseResult = contentDirectoryProxy.syncBrowse(id, "BrowseDirectChildren", "*", startIndex, maxCount, "");
		} catch (Exception e) {
			handleProxyError(contentDirectoryProxy, e);
		}
		
		if (browseResult != null) {
	    	long returnedCount = browseResult.getNumberReturned();
	    	long totalCount = browseResult.getTotalMatches();
	    	long containerUpdateId = browseResult.getUpdateID();
	    	String browseResultString = browseResult.getResult();
	    	AudioList result = new AudioList();
	    	result.startIndex = returnedCount;
	    	result.count = totalCount;
	    	result.folderId = containerUpdateId;

	    	if (browseResultString != null) {
	    		org.a.a.b.a.a_2 parser = parserPool.acquireItem();
	    		if (parser != null) {
	    			org.a.a.b.b.b_2 docResult = null;
	    			try {
	    				docResult = parser.a(browseResultString);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						parserPool.releaseItem(parser);
					}
					if (docResult != null) {

						List<org.a.a.b.b.b.e> itemList = docResult.b();
						// audios stays unset when the page is empty, unlike the album browse.
						if (itemList != null && itemList.size() >0) {
							result.audios = new ArrayList<Audio>();
							for (org.a.a.b.b.b.e item : itemList) {
								if (item != null) {
									Audio audio = new Audio();
									audio.id = item.a();
									audio.title = item.c();
									audio.composer = item.d();
									
									// For this item type the artists replace the value from
									// item.d(). They are joined with commas, so "A" and "B" give
									// "A,B". With no artists the value becomes the localized
									// "unknown" string.
									if(item instanceof org.a.a.b.b.b.g) {
										org.a.a.b.b.f[] artistArray =  ((org.a.a.b.b.b.g)item).l();
										if (artistArray != null && artistArray.length > 0) {
											audio.composer ="";
											for (org.a.a.b.b.f artist : artistArray) {
												audio.composer += artist.a() + ",";
											}
											if (audio.composer.length() > 0)
												audio.composer = audio.composer.substring(0, audio.composer.length() -1);
										} else {
											audio.composer = service.getString(R.string.unknown);
										}
									}
									
									// albumArtURI values are appended to artists, lyricsURI goes
									// to genre, and album goes to title3. Later duplicates of
									// lyricsURI or album overwrite earlier ones.
									List<org.a.a.b.b.c.b> propList = item.i();
									if (propList != null && propList.size() > 0) {
										for (org.a.a.b.b.c.b prop : propList) {
											String type = prop.b();
											if ("albumArtURI".equals(type)) {
												URI uri = ((URI)prop.a());
												if (uri != null) {
													audio.artists.add(uri.toString());
												}
												
											} else if ("lyricsURI".equals(type)) {
												URI uri = ((URI)prop.a());
												if (uri != null) {
													audio.genre = uri.toString();
												}
												
											} else if ("album".equals(type)) {
												audio.title3= (String)prop.a();
											}
										}										
									}
									
									
									// Only the first resource supplies the playback URL.
									List<org.a.a.b.b.i> resList = item.g();
									if(resList != null && resList.size() > 0) {
										org.a.a.b.b.i res = resList.get(0);
										if (res != null) {
											audio.url = res.l();	
										}										
									}
									
									if("MS:USB".equals(storageType)) {
							            audio.sortOrder = 1001;
									} else if("MS:EMMC".equals(storageType)) {
							            audio.sortOrder = 1002;
									}
									
									result.audios.add(audio);
								}
							}
							
						}

					}
	    		}
	    	}
	    	
	    	return result;
		}
		return null;
	}
    

	
	/**
	 * All AVTransport calls target instance 0. Play speed "1" is normal speed.
	 */
	public void play() {
		if (!connected || avTransportProxy == null) 
    		return;
		
		try {
			avTransportProxy.syncPlay(0, "1");
		} catch (Exception e) {
			handleProxyError(avTransportProxy, e);
		}
	}
	
	/**
	 * progress is in seconds and is sent as an HH:MM:SS absolute-time target. For example, 3725
	 * gives hours 1, minutes 125 / 60 = 2 and seconds 5.
	 */
	public void seek(long progress) {
    	if (!connected || avTransportProxy == null) 
    		return;
    	
    	String h = DensityUtils.formatTwoDigits((int)progress / 3600);
    	String minute = DensityUtils.formatTwoDigits((int)(progress % 3600) / 60);
    	String second = DensityUtils.formatTwoDigits((int)progress % 60);
    	try {
			avTransportProxy.syncSeek(0, "ABS_TIME", h+":"+minute+":"+second);
		} catch (Exception e) {
			handleProxyError(avTransportProxy, e);
		}
    }
	
	public void pause() {
    	if (!connected || avTransportProxy == null) 
    		return;
    	
    	try {
			avTransportProxy.syncPause(0);
		} catch (Exception e) {
			handleProxyError(avTransportProxy, e);
		}
    }
	
	public void stop() {
		if (!connected || avTransportProxy == null) 
    		return;
		
		try {
			avTransportProxy.syncStop(0);
		} catch (Exception e) {
			handleProxyError(avTransportProxy, e);
		}
	}
    
	public void previous() {
    	if (!connected || avTransportProxy == null) 
    		return;
    	
    	try {
			avTransportProxy.syncPrevious(0);
		} catch (Exception e) {
			handleProxyError(avTransportProxy, e);
		}
    }
    
    public void next() {
    	if (!connected || avTransportProxy == null) 
    		return;
    	
    	try {
			avTransportProxy.syncNext(0);
		} catch (Exception e) {
			handleProxyError(avTransportProxy, e);
		}
    }
    
    /**
     * Returns null both when disconnected and when the call fails, so callers cannot tell the two
     * apart.
     */
    public String findNetworkShare() {
    	if (!connected || networkShareProxy == null) 
    		return null;
    	
    	try {
			return networkShareProxy.syncFind();
		} catch (Exception e) {
			handleProxyError(networkShareProxy, e);
		}
    	return null;
    }
    
    /**
     * false covers a refused add, a disconnected state and a failed call alike.
     */
    public boolean addNetworkShare(String account, String password, String server) {
    	if (!connected || networkShareProxy == null) 
    		return false;
    	
    	try {
    		return networkShareProxy.syncAdd(account, password, server);
		} catch (Exception e) {
			handleProxyError(networkShareProxy, e);
		}
    	return false;
    }
    
    public void removeNetworkShare(String uri) {
    	if (!connected || networkShareProxy == null) 
    		return;
    	
    	try {
    		networkShareProxy.syncRemove(uri);
		} catch (Exception e) {
			handleProxyError(networkShareProxy, e);
		}
    }
    
    

    public void setAVTransportUri(String uri, String metadata) {
        if (!connected || avTransportProxy == null) 
    		return;
       
    	try {
			avTransportProxy.syncSetAVTransportURI(0, uri, metadata);
    	} catch (Exception e) {
    		handleProxyError(avTransportProxy, e);
    	}
    }
    
    public void seekToTrack(long trackNr) throws RemoteException{
    	if (!connected || avTransportProxy == null) 
    		return;
    	
    	try {
			avTransportProxy.syncSeek(0, "TRACK_NR", String.valueOf(trackNr));
    	} catch (Exception e) {
    		handleProxyError(avTransportProxy, e);
    	}
    }
    
    /**
     * Returns null when disconnected, when the reply is null, or when it is not a JSON object.
     */
    public SystemStatus getSystemStatus() {
    	if (!connected || systemPropertiesProxy == null) 
    		return null;

    	SystemStatus status = null;
    	try {
			String statusString = systemPropertiesProxy.syncGetString("fastCall?command=status");
			if (statusString != null) {
				// json-simple parses an object into a HashMap subclass. A non-object reply makes
				// this cast throw, which is caught below and passed to handleProxyError.
				HashMap<String, String> statusMap = (HashMap<String, String>)JSONValue.parse(statusString);
				if (statusMap != null) {
					status = new SystemStatus();
					// Keys are matched exactly as written here, spelling included. A missing key
					// leaves its field null.
					status.deviceName = statusMap.get("DeviceName");
					status.fmFunction = statusMap.get("fm_function");
					status.usbFunction = statusMap.get("usb_function");
					status.commitVersion = statusMap.get("commit_version");
					status.softwareVersion = statusMap.get("softward_version");
					status.deviceRegisterStatus = statusMap.get("device_register_status");
					status.hardwareVersion = statusMap.get("hardward_version");
					
					return status;
				}
			}
    	} catch (Exception e) {
    		handleProxyError(systemPropertiesProxy, e);
    	}
		return status;
    }
    
    /**
     * Reads the current track's metadata. The DIDL parser is tried first, and its failures are
     * only printed so the fallback below still runs.
     */
    public Audio getCurrentMedia() {
    	if (!connected || avTransportProxy == null) 
    		return null;
    	
    	Audio audio = null;
    	try {
			CpProxyUpnpOrgAVTransport1.GetMediaInfo mediaInfo = avTransportProxy.syncGetMediaInfo(0);
			if (mediaInfo != null) {
				String metaDataString = mediaInfo.getCurrentURIMetaData();
				if (metaDataString != null) {
					org.a.a.b.a.a_2 parser = parserPool.acquireItem();
		    		if (parser != null) {
		    			org.a.a.b.b.b_2 docResult = null;
		    			try {
		    				docResult = parser.a(metaDataString);
						} catch (ParserException e) {
							e.printStackTrace();
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							parserPool.releaseItem(parser);
						}
		    			
						if (docResult != null) {
							List<org.a.a.b.b.b.e> itemList = docResult.b();
							if (itemList != null && itemList.size() >0) {
								// Only the first non-null item is used; the break at the end stops
								// the loop.
								for (org.a.a.b.b.b.e item : itemList) {
									if (item != null) {
										audio = new Audio();
										audio.id = item.a();
										audio.title = item.c();
										// Any literal "&amp;" left after parsing is turned back
										// into "&" in the title, and likewise in the composer
										// below.
										if (audio.title != null && audio.title.contains("&amp;")) {
											audio.title = audio.title.replace("&amp;", "&");
										}
										
										if(item instanceof org.a.a.b.b.b.g) {
											org.a.a.b.b.f[] artistArray =  ((org.a.a.b.b.b.g)item).l();
											if (artistArray != null && artistArray.length > 0) {
												audio.composer ="";
												for (org.a.a.b.b.f artist : artistArray) {
													audio.composer += artist.a() + ",";
												}
												if (audio.composer.length() > 0)
													audio.composer = audio.composer.substring(0, audio.composer.length() -1);
											} else {
												audio.composer = service.getString(R.string.unknown);
											}
											
											if (audio.composer != null && audio.composer.contains("&amp;")) {
												audio.composer = audio.composer.replace("&amp;", "&");
											}
										}
										
										List<org.a.a.b.b.c.b> propList = item.i();
										if (propList != null && propList.size() > 0) {
											for (org.a.a.b.b.c.b prop : propList) {
												String type = prop.b();
												if ("albumArtURI".equals(type)) {
													URI uri = ((URI)prop.a());
													if (uri != null) {
														audio.artists.add(uri.toString());
													}
													
												} else if ("lyricsURI".equals(type)) {
													URI uri = ((URI)prop.a());
													if (uri != null) {
														audio.genre = uri.toString();
													}
													
												} else if ("album".equals(type)) {
													audio.title3= (String)prop.a();
												} else if ("status".equals(type)) {
													audio.enableState= (String)prop.a();
												}
											}										
										}
										
										
										List<org.a.a.b.b.i> resList = item.g();
										if(resList != null && resList.size() > 0) {
											org.a.a.b.b.i res = resList.get(0);
											if (res != null) {
												audio.url = res.l();	
											}										
										}
										
										break;
									}
								}
							}

						}
		    		}
					
					// Fall back to the plain metadata parser when the DIDL parse gave nothing
					if (audio == null) {
						audio = DidlXml.parseAudio(metaDataString);
					}
				}
			}
    	} catch (Exception e) {
    		handleProxyError(avTransportProxy, e);
    	}
		return audio;
    }

/**
 * Wraps the AVTransport, system-properties and alarm-clock proxies of one connected device. Every
 * call first checks connected and the proxy, and returns null, 0 or -1 when either is missing.
 * Proxy and parse exceptions go to handleProxyError, and the default or partial result is returned
 * in their place.
 */
    /**
     * appendPlaylist adds a getPlaylistInfo call, and appendPositionInfo adds a GetPositionInfo
     * call plus a metadata parse. Returns null when disconnected or when the response is null or
     * not a JSON object.
     */
    public SystemState getSystemState(boolean appendPositionInfo, boolean appendPlaylist) {
        org.a.a.b.b.b_2 didl = null;
        SystemState systemState = null;
        if (connected && systemPropertiesProxy != null) {
            try {
                String responseString = systemPropertiesProxy.syncGetString("fastCall?command=state");

                if (responseString != null) {
                    // json-simple gives a JSONObject, which is a HashMap, for an object. It gives
                    // null for text it cannot parse. Any other JSON type fails the cast and is
                    // handled below.
                    HashMap root = (HashMap)JSONValue.parse(responseString);
                    if (root != null) {
                        systemState = new SystemState();
                        systemState.currentState = (String)root.get("current_state");
                        systemState.playMode = (String)root.get("play_mode");
                        systemState.transportChannel = (String)root.get("transport_channel");
                        systemState.playlistSyncIndex = (String)root.get("playlist_sync_index");
                        systemState.playlistTransportUri = (String)root.get("playlist_transport_uri");
                        if ("x-mi://sys/cache".equals(systemState.playlistTransportUri)) {
                            systemState.playlistTransportUri = "x-mi://sys/playlist?id=-10";
                        }
                        String trackIdx = (String)root.get("track_idx");
                        if (trackIdx != null) {
                            // The device sends numbers as strings, so they are parsed here, and a
                            // missing key leaves the field unset.
                            systemState.trackIndex = Long.parseLong(trackIdx);
                        }
                        String trackNumber = (String)root.get("track_number");
                        if (trackNumber != null) {
                            systemState.trackNumber = Long.parseLong(trackNumber);
                        }
                        systemState.trackUri = (String)root.get("track_uri");
                        String relTime = (String)root.get("rel_time");
                        String trackDuration;
                        String[] parts;
                        if (relTime != null) {
                            parts = relTime.split(":");
                            if (parts != null && parts.length == 3) {
                                int h = Integer.parseInt(parts[0]);
                                int m = Integer.parseInt(parts[1]);
                                int s = Integer.parseInt(parts[2]);
                                // Converts "H:MM:SS" to seconds, so "1:02:05" gives 3600 + 120 + 5
                                // = 3725. Any format other than exactly three parts leaves the
                                // field unset. A non-numeric part throws, which ends parsing, and
                                // the partly filled state is returned after handleProxyError.
                                systemState.relativeTime = h * 3600 + m * 60 + s;
                            }
                        }
                        trackDuration = (String)root.get("track_duration");
                        if (trackDuration != null) {
                            parts = trackDuration.split(":");
                            if (parts != null && parts.length == 3) {
                                int h = Integer.parseInt(parts[0]);
                                int m = Integer.parseInt(parts[1]);
                                int s = Integer.parseInt(parts[2]);
                                systemState.trackDuration = h * 3600 + m * 60 + s;
                            }
                        }
                        systemState.auxStatus = (String)root.get("aux_status");
                        systemState.usbStatus = (String)root.get("usb_status");
                        if (appendPlaylist && systemState.playlistSyncIndex != null) {
                            Playlist playlist = getPlaylistInfo(systemState.playlistSyncIndex);
                            if (playlist != null) {
                                systemState.playlistTitle = playlist.title;
                                systemState.playlistDescription = playlist.description;
                                systemState.playlistCreator = playlist.creator;
                            }
                        }

                        if (appendPositionInfo && avTransportProxy != null) {
                            try {
                                // Instance id 0 is passed to the AVTransport call, as in the other
                                // AVTransport calls in this class.
                                CpProxyUpnpOrgAVTransport1.GetPositionInfo positionInfo = avTransportProxy.syncGetPositionInfo(0);
                                if (positionInfo != null) {
                                    String metaData = positionInfo.getTrackMetaData();
                                    if (metaData != null) {
                                        // A parser taken from the pool must go back through
                                        // recycle, which the finally block does even when parsing
                                        // throws. If no parser is available, currentAudio is left
                                        // unset.
                                        org.a.a.b.a.a_2 xmlParser = parserPool.acquireItem();
                                        if (xmlParser != null) {
                                            try {
                                                didl = xmlParser.a(metaData);
                                            } catch (ParserException ignore) {
                                                ignore.printStackTrace();
                                            } catch (XmlPullParserException ignore) {
                                                ignore.printStackTrace();
                                            } catch (Exception ignore) {
                                                ignore.printStackTrace();
                                            } finally {
                                                parserPool.releaseItem(xmlParser);
                                            }
                                            // didl stays null when the DIDL parse fails, and the
                                            // same metadata is then read as a JSON object instead.
                                            // Both branches fill the same Audio fields, so a field
                                            // mapping changed in one should change in the other.
                                            if (didl != null) {
                                                List<org.a.a.b.b.b.e> items = didl.b();
                                                if (items != null && items.size() > 0) {
                                                    Iterator<org.a.a.b.b.b.e> iterator = items.iterator();
                                                    // Only the first non-null item describes the current track
                                                    while (iterator.hasNext()) {
                                                        org.a.a.b.b.b.e item = iterator.next();
                                                        if (item == null) continue;
                                                        Audio song = new Audio();
                                                        song.id = item.a();
                                                        song.title = item.c();
                                                        // Only the "&amp;" entity is unescaped; other
                                                        // entities in the title are kept as they are.
                                                        if (song.title != null && song.title.contains("&amp;")) {
                                                            song.title = song.title.replace("&amp;", "&");
                                                        }

                                                        if (item instanceof org.a.a.b.b.b.g) {
                                                            org.a.a.b.b.f[] artists = ((org.a.a.b.b.b.g)item).l();
                                                            if (artists != null && artists.length > 0) {
                                                                // Artist names are joined with commas and the
                                                                // trailing comma is cut, so artists "A" and "B" give
                                                                // "A,B". When there are no artists, the localized
                                                                // unknown string is used. This applies only to
                                                                // org.a.a.b.b.b.g items.
                                                                song.composer = "";
                                                                for (org.a.a.b.b.f artist : artists) {
                                                                    song.composer += artist.a() + ",";
                                                                }
                                                                if (song.composer.length() > 0) {
                                                                    song.composer = song.composer.substring(0, song.composer.length() - 1);
                                                                }
                                                            } else {
                                                                song.composer = service.getString(R.string.unknown);
                                                            }
                                                            if (song.composer != null && song.composer.contains("&amp;")) {
                                                                song.composer = song.composer.replace("&amp;", "&");
                                                            }
                                                        }

                                                        // Properties are stored in Audio fields whose names
                                                        // differ from their source: albumArtURI goes into
                                                        // artists, lyricsURI into genre, album into title3
                                                        // and status into enableState. The JSON branch uses
                                                        // the same mapping for album and albumArtURI.
                                                        List<org.a.a.b.b.c.b> propertyList = item.i();
                                                        if (propertyList != null && propertyList.size() > 0) {
                                                            for (org.a.a.b.b.c.b property : propertyList) {
                                                                String name = property.b();
                                                                if ("albumArtURI".equals(name)) {
                                                                    URI uri = (URI)property.a();
                                                                    if (uri != null) {
                                                                        song.artists.add(uri.toString());
                                                                    }
                                                                } else if ("lyricsURI".equals(name)) {
                                                                    URI uri = (URI)property.a();
                                                                    if (uri != null) {
                                                                        song.genre = uri.toString();
                                                                    }
                                                                } else if ("album".equals(name)) {
                                                                    song.title3 = (String)property.a();
                                                                } else if ("status".equals(name)) {
                                                                    song.enableState = (String)property.a();
                                                                }
                                                            }
                                                        }

                                                        List<org.a.a.b.b.i> resourceList = item.g();
                                                        if (resourceList != null && resourceList.size() > 0) {
                                                            // Only the first resource supplies the playback url;
                                                            // the others are ignored.
                                                            org.a.a.b.b.i resource = resourceList.get(0);
                                                            if (resource != null) {
                                                                song.url = resource.l();
                                                            }
                                                        }

                                                        systemState.currentAudio = song;
                                                        break;
                                                    }
                                                }
                                            } else {
                                                // root, which held the state response, is reused
                                                // here for the metadata object. This is harmless
                                                // only because every state field has already been
                                                // copied into systemState.
                                                root = (HashMap<String, Object>)JSONValue.parse(metaData);
                                                if (root != null) {
                                                    Audio song = new Audio();
                                                    // In the JSON form the id is left empty and songID
                                                    // is stored in path, unlike the DIDL form, which
                                                    // fills id.
                                                    song.id = "";
                                                    song.path = (String)root.get("songID");
                                                    JSONArray uris = (JSONArray)root.get("trackURIs");
                                                    if (uris != null && uris.size() > 0) {
                                                        song.url = (String)uris.get(0);
                                                    }
                                                    song.title3 = (String)root.get("album");
                                                    song.artists.add((String)root.get("albumArtURI"));
                                                    song.composer = (String)root.get("creator");
                                                    if (song.composer != null && song.composer.contains("&amp;")) {
                                                        song.composer = song.composer.replace("&amp;", "&");
                                                    }
                                                    song.title = (String)root.get("title");
                                                    if (song.title != null && song.title.contains("&amp;")) {
                                                        song.title = song.title.replace("&amp;", "&");
                                                    }
                                                    systemState.currentAudio = song;
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // Position errors are caught here, separately from the outer
                                // handler, so the state parsed above is still returned without
                                // currentAudio.
                                handleProxyError(avTransportProxy, ex);
                            }
                        }

                        return systemState;
                    }
                }
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return systemState;
    }

    public PlaylistListState getPlaylistListState() {
        PlaylistListState playlistListState = null;
        if (connected && systemPropertiesProxy != null) {
            try {
                String responseString = systemPropertiesProxy.syncGetString("fastCall?command=state_playlists");

                if (responseString != null) {
                    HashMap root = (HashMap)JSONValue.parse(responseString);
                    if (root != null) {
                        playlistListState = new PlaylistListState();
                        // json-simple returns JSON integers as Long. A missing count or index
                        // becomes 0, and a non-integer value fails the cast and goes to
                        // handleProxyError.
                        Long count = (Long)root.get("count");
                        if (count != null) {
                            playlistListState.count = count;
                        } else {
                            playlistListState.count = 0L;
                        }
                        Long index = (Long)root.get("index");
                        if (index != null) {
                            playlistListState.index = index;
                        } else {
                            playlistListState.index = 0L;
                        }
                        playlistListState.transportUri = (String)root.get("playlist_transport_uri");
                        // Same cache-to-playlist rewrite as in getSystemState.
                        if ("x-mi://sys/cache".equals(playlistListState.transportUri)) {
                            playlistListState.transportUri = "x-mi://sys/playlist?id=-10";
                        }
                        return playlistListState;
                    }
                }
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return playlistListState;
    }

    /**
     * Duration and position use the same H:MM:SS conversion as getSystemState. A missing or
     * malformed value leaves that field at its default, while a non-numeric part goes to
     * handleProxyError.
     */
    public PlayingProgress getPlayingProgress() {
        PlayingProgress playingProgress = null;
        if (connected && avTransportProxy != null) {
            try {
                CpProxyUpnpOrgAVTransport1.GetPositionInfo positionInfo = avTransportProxy.syncGetPositionInfo(0);
                if (positionInfo != null) {
                    playingProgress = new PlayingProgress();
                    String trackDuration = positionInfo.getTrackDuration();
                    String[] parts;
                    int h, m, s;
                    if (trackDuration != null) {
                        parts = trackDuration.split(":");
                        if (parts != null && parts.length == 3) {
                            h = Integer.parseInt(parts[0]);
                            m = Integer.parseInt(parts[1]);
                            s = Integer.parseInt(parts[2]);
                            playingProgress.duration = h * 3600 + m * 60 + s;
                        }
                    }
                    String relTime = positionInfo.getRelTime();
                    if (relTime != null) {
                        parts = relTime.split(":");
                        if (parts != null && parts.length == 3) {
                            h = Integer.parseInt(parts[0]);
                            m = Integer.parseInt(parts[1]);
                            s = Integer.parseInt(parts[2]);
                            playingProgress.position = h * 3600 + m * 60 + s;
                        }
                    }

                    return playingProgress;
                }
            } catch (Exception ex) {
                handleProxyError(avTransportProxy, ex);
            }
        }
        return playingProgress;
    }

    /**
     * Returns null when disconnected, when the call fails or when no transport info comes back.
     */
    public String getTransportState() {
        if (connected && avTransportProxy != null) {
            try {
                CpProxyUpnpOrgAVTransport1.GetTransportInfo transportInfo = avTransportProxy.syncGetTransportInfo(0);
                if (transportInfo != null) {
                    return transportInfo.getCurrentTransportState();
                }
            } catch (Exception ex) {
                handleProxyError(avTransportProxy, ex);
            }
        }
        return null;
    }

    public String getUpdateLogInfo() {
        if (connected && systemPropertiesProxy != null) {
            try {
                return systemPropertiesProxy.syncGetString("UpdateLogInfo");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return null;
    }

    public String getCurrentVersion() {
        if (connected && systemPropertiesProxy != null) {
            try {
                return systemPropertiesProxy.syncGetString("CurrentVersion");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return null;
    }

    public String getNewVersion() {
        if (connected && systemPropertiesProxy != null) {
            try {
                return systemPropertiesProxy.syncGetString("NewVersion");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return null;
    }

    public String getUpdateSummary() {
        if (connected && systemPropertiesProxy != null) {
            try {
                String currentVersion = systemPropertiesProxy.syncGetString("CurrentVersion");
                String newVersion = systemPropertiesProxy.syncGetString("NewVersion");
                String updateMode = systemPropertiesProxy.syncGetString("UpdateMode");
                if (updateMode == null || updateMode.equals("")) {
                    updateMode = "normal";
                }
                // Joins the values as "current&new&mode", for example "1.2&1.3&normal". A missing
                // or empty mode becomes "normal", and a null version appears as the text "null".
                // Any one failing call discards the whole summary.
                String updateSummary = currentVersion + "&" + newVersion + "&" + updateMode;
                return updateSummary;
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return null;
    }

    public void setUpdateCommand(String command) {
        if (connected && systemPropertiesProxy != null) {
            // Queued handler messages with what 1 are removed before the command is sent. The
            // handler must be set whenever connected is true.
            handler.removeMessages(1);
            try {
                systemPropertiesProxy.syncSetString("Update", command);
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
    }

    public void enterNormalUpdate() {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString("UpdateEnterNormal", "");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
    }

    public void resetUpdate(boolean force) {
        if (connected && systemPropertiesProxy != null) {
            // Removes queued handler messages with what 2, 1, 14 and 15 before the reset is sent.
            // force sends "reset,all" in place of "reset".
            handler.removeMessages(2);
            handler.removeMessages(1);
            handler.removeMessages(14);
            handler.removeMessages(15);
            try {
                systemPropertiesProxy.syncSetString("Update", force ? "reset,all" : "reset");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
    }

    public String getUpdateStateProgress() {
        String updateStateProgress = null;
        if (connected && systemPropertiesProxy != null) {
            try {
                updateStateProgress = systemPropertiesProxy.syncGetString("UpdateStateProgress");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }

        // Expects "progress,state". Only when there are exactly two comma-separated parts is the
        // cached updateState replaced, so "50,abc" sets it to "abc". This also runs after a failed
        // or skipped call, in which case nothing changes.
        if (updateStateProgress != null) {
            String[] parts = updateStateProgress.split(",");
            if (parts != null && parts.length == 2) {
                if (parts[1] != null) {
                    updateState = parts[1];
                }
            }
        }
        return updateStateProgress;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public String getUpdateState() {
        String updateState = null;
        if (connected && systemPropertiesProxy != null) {
            try {
                updateState = systemPropertiesProxy.syncGetString("UpdateState");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        // The cached updateState is overwritten even with null, which happens when disconnected or
        // when the call fails.
        this.updateState = updateState;
        return updateState;
    }

    public void setMdnsConnection(String connection) {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString("mdns_connection", connection);
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
    }

    public long createAlarm(String clientUri, String clientId, long creatTime, boolean enable, String playMode, String programUri, String programMetaData, int volume) {
        if (connected && alarmClockProxy != null) {
            try {
                return alarmClockProxy.syncCreateAlarm(clientUri, clientId, creatTime, enable, playMode, programUri, programMetaData, volume);
            } catch (Exception ex) {
                handleProxyError(alarmClockProxy, ex);
            }
        }
        // -1 is returned both when disconnected and when the call fails.
        return -1;
    }

    public void updateAlarm(long id, String clientUri, String clientId, long creatTime, boolean enable, String playMode, String programUri, String programMetaData, int volume) {
        if (connected && alarmClockProxy != null) {
            try {
                alarmClockProxy.syncUpdateAlarm(id, clientUri, clientId, creatTime, enable, playMode, programUri, programMetaData, volume);
            } catch (Exception ex) {
                handleProxyError(alarmClockProxy, ex);
            }
        }
    }

    public void destroyAlarm(long id) {
        if (connected && alarmClockProxy != null) {
            try {
                alarmClockProxy.syncDestroyAlarm(id);
            } catch (Exception ex) {
                handleProxyError(alarmClockProxy, ex);
            }
        }
    }

    public AlarmList getAlarmList() {
        AlarmList alarmList = null;
        if (connected && alarmClockProxy != null) {
            try {
                CpProxyXiaomiComAlarmClock1.ListAlarms listAlarms = alarmClockProxy.syncListAlarms();
                if (listAlarms != null) {
                    alarmList = new AlarmList();
                    alarmList.name = listAlarms.getCurrentAlarmListVersion();
                    String currentAlarmList = listAlarms.getCurrentAlarmList();
                    // An empty or missing list string skips parsing. The returned AlarmList then
                    // has its version set but alarms unassigned.
                    if (currentAlarmList != null && !currentAlarmList.equals("")) {
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        // Refuse DTDs and entity expansion where the parser supports it
                        try {
                            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        } catch (ParserConfigurationException ignore) {
                        }
                        factory.setExpandEntityReferences(false);
                        DocumentBuilder builder = factory.newDocumentBuilder();
                        // A parse or number error anywhere below goes to handleProxyError. The
                        // AlarmList created above is still returned, holding the version and any
                        // alarms read before the error.
                        Document document = builder.parse(new ByteArrayInputStream(currentAlarmList.getBytes()));
                        if (document != null) {
                            XmlNode documentNode = XmlNode.parse(document);
                            if (documentNode != null) {
                                // The Alarm elements are read from under the AlarmList element of
                                // the document.
                                ArrayList<XmlNode> nodeList = documentNode.getChild("AlarmList").getChild("Alarm").getSiblings();
                                if (nodeList != null && nodeList.size() > 0) {
                                    alarmList.alarms = new ArrayList<Alarm>();
                                    for (XmlNode node : nodeList) {
                                        if (node != null) {
                                            Alarm alarm = new Alarm();
                                            String idStr = node.getAttribute("ID");
                                            if (idStr != null) {
                                                alarm.id2 = Long.parseLong(idStr);
                                            }
                                            alarm.startTime = node.getAttribute("StartTime");
                                            alarm.duration = node.getAttribute("Duration");
                                            String repeatStr = node.getAttribute("Repeat");
                                            if (repeatStr != null) {
                                                alarm.repeat = Long.parseLong(repeatStr);
                                            }
                                            String isEnabled = node.getAttribute("Enabled");
                                            if (isEnabled != null) {
                                                // Any nonzero integer counts as enabled, so "2" is
                                                // true and "0" is false. A non-integer value throws.
                                                alarm.enabled = Integer.parseInt(isEnabled) != 0;
                                            }
                                            alarm.programUri = node.getAttribute("ProgramURI");
                                            alarm.programMetaData = node.getAttribute("ProgramMetaData");
                                            alarm.playMode = node.getAttribute("PlayMode");
                                            String volumeStr = node.getAttribute("Volume");
                                            if (volumeStr != null) {
                                                alarm.volume = Integer.parseInt(volumeStr);
                                            }
                                            alarmList.alarms.add(alarm);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return alarmList;
                }
            } catch (Exception ex) {
                handleProxyError(alarmClockProxy, ex);
            }
        }
        return alarmList;
    }

    public void setDelayStop(int minutes) {
        if (connected && systemPropertiesProxy != null) {
            try {
                // The minutes are sent as a decimal string, for example 30 becomes "30".
                systemPropertiesProxy.syncSetString("delay_stop", String.valueOf(minutes));
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
    }

    public String getDelayStop() {
        if (connected && systemPropertiesProxy != null) {
            try {
                return systemPropertiesProxy.syncGetString("delay_stop");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return null;
    }

    public void setDelayTrackStop(int number) {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString("delay_track_stop", String.valueOf(number));
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
    }

    public int getDelayTrackStop() {
        if (connected && systemPropertiesProxy != null) {
            try {
                String tmp = systemPropertiesProxy.syncGetString("delay_track_stop");
                // Null or empty gives 0. A non-numeric value throws, which is handled below, and 0
                // is returned.
                return tmp == null || tmp.isEmpty() ? 0 : Integer.valueOf(tmp);
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return 0;
    }

    public String getUpdateType() {
        if (connected && systemPropertiesProxy != null) {
            try {
                return systemPropertiesProxy.syncGetString("UpdateType");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return null;
    }

    /**
     * Unlike the other setters, this one sends without checking connected or the proxy.
     */
    public void setUpdateType(String updateType) {
        try {
            systemPropertiesProxy.syncSetString("UpdateType", updateType);
        } catch (Exception ex) {
            handleProxyError(systemPropertiesProxy, ex);
        }
    }

    public String getUpdateMode() {
        if (connected && systemPropertiesProxy != null) {
            try {
                return systemPropertiesProxy.syncGetString("UpdateMode");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return null;
    }

    public void setUpdateMode(String updateMode) {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString("UpdateMode",updateMode);
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
    }

    /**
     * Proxy failures are passed to handleProxyError, not rethrown as RemoteException.
     */
    public void setProperty(String key, String value) throws RemoteException {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString(key, value);
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
    }

    /**
     * Returns null when disconnected or when the call fails, the same as a null value from the
     * device.
     */
    public String getProperty(String key) throws RemoteException {
        if (connected && systemPropertiesProxy != null) {
            try {
                return systemPropertiesProxy.syncGetString(key);
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return null;
    }

    public void applyDebugLevel() {
        if (library != null) {
            // The levels are bit flags, OR-ed into one mask that is passed in a single call.
            int debugLevel = DebugLevel.Error.intValue()
                    | DebugLevel.Event.intValue()
                    | DebugLevel.Network.intValue()
                    | DebugLevel.Http.intValue()
                    | DebugLevel.SsdpMulticast.intValue()
                    | DebugLevel.SsdpUnicast.intValue();
            library.setDebugLevel(debugLevel);
        }
    }

    public void release() {
        initialized = true;
    }

    public String getUsbScanStatus() {
        if (connected && systemPropertiesProxy != null) {
            try {
                return systemPropertiesProxy.syncGetString("usb_scan_status");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return null;
    }

    public String getUsbStatus() {
        if (connected && systemPropertiesProxy != null) {
            try {
                return systemPropertiesProxy.syncGetString("usb_status");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return null;
    }

// Cache, smart-chat, Wi-Fi and storage queries sent to the device through its
// system properties proxy.
	public void setCacheFunction(boolean isNeedCache){
		if(connected && systemPropertiesProxy != null){
			try {
				systemPropertiesProxy.syncSetString("cache_function", isNeedCache?"on":"off");
			} catch(Exception e) {
				handleProxyError(systemPropertiesProxy, e);
			} 			
		}
	}
	
	/**
	 * Any reply other than exactly "on", including null or a failed call, reads as off.
	 */
	public boolean isCacheFunctionOn(){
		boolean cacheOn = false;
		if(connected && systemPropertiesProxy != null){
			try {
				String cache = systemPropertiesProxy.syncGetString("cache_function");
				cacheOn = "on".equals(cache);
			} catch(Exception e) {
				handleProxyError(systemPropertiesProxy, e);
			}
		}
		return cacheOn;
	}
	
	public long[] getCachedIds(){
		ArrayList<Long> ids = null;
		String url = null;
		// Integer.MAX_VALUE asks for every cached entry from offset 0 in one call.
		int count = Integer.MAX_VALUE;
		String content = null;
		if(connected && systemPropertiesProxy != null) {		
			url = String.format("fastCall?command=cache&cmd=list&offset=%d&count=%d&dl=id_status", 0, count);
			if(url != null){
				try {
					content = systemPropertiesProxy.syncGetString(url);
					if(content != null){
						HashMap jsonMap = (HashMap) JSONValue.parse(content);
						if(jsonMap != null){
							// json-simple parses JSON integers as Long, so each element of
							// "status" must be an integer for the unboxing below.
							ids = (ArrayList<Long>)jsonMap.get("status");
						}
					}
				} catch(Exception e){
					handleProxyError(systemPropertiesProxy, e);
				} 				
			}						
		}
		long[] idArray = null;
		// Returns null, not an empty array, when nothing is cached or the call fails.
		if(ids != null && ids.size() > 0){
			idArray = new long[ids.size()];
			for(int i=0; i<ids.size(); i++){
				idArray[i] = ids.get(i);
			}
		}
		return idArray;
	}
	
	public AudioList getTracksById(String ids){
		AudioList tracks = null;
		String url = null;
		String content = null;
		
		if(connected && systemPropertiesProxy != null) {		
			// ids goes into the query unencoded, so it must already be fit to place in a query
			// string.
			url = String.format("fastCall?command=cache&cmd=list&id=%s&dl=list", ids);
			if(url != null){
				try {
					content = systemPropertiesProxy.syncGetString(url);
					if(content != null){
						HashMap jsonMap = (HashMap) JSONValue.parse(content);
						if(jsonMap != null){
							// Once the reply parses, a list is returned even if it holds no
							// tracks. Null means not connected, or the call or the parse failed.
							tracks = new AudioList();
							tracks.count = (Long)jsonMap.get("total");
							tracks.startIndex = (Long)jsonMap.get("count");
							
							ArrayList<HashMap<String, Object>> jsonTracks = (ArrayList<HashMap<String, Object>>)jsonMap.get("tracks");
							if(jsonTracks != null && jsonTracks.size() > 0){
								Audio track;
								for (HashMap<String, Object> jsonTrack : jsonTracks) {
									track = new Audio();
									track.id= String.valueOf(jsonTrack.get("id"));
									track.title = (String)jsonTrack.get("title");
									track.composer = (String)jsonTrack.get("artist");
									String picUri = (String)jsonTrack.get("picture");
									if(picUri != null) {
										track.artists.add(picUri);
									}
									track.enableState = (String)jsonTrack.get("status");
									tracks.audios.add(track);
								}
								// startIndex is replaced by the number of tracks actually read. When
								// "tracks" is empty, startIndex keeps the server's "count".
								tracks.startIndex = (long)tracks.audios.size();
							}
						}
					}
				} catch(Exception e){
					handleProxyError(systemPropertiesProxy, e);
				} 				
			}						
		}
		return tracks;
	}	
	
	public AudioList getTracks(String type, int offset, int count){
		AudioList tracks = null;
		String url = null;
		// A null or empty type is sent as "summary".
		if (type == null || type.equals("")) {
			type = "summary";
		}
		
		String content = null;
		if(connected && systemPropertiesProxy != null) {		
			url = String.format("fastCall?command=cache&cmd=list&type=%s&offset=%d&count=%d&dl=%s",
					type, offset, count, "list");
			if(url != null){
				try {
					content = systemPropertiesProxy.syncGetString(url);
					if(content != null){
						HashMap jsonMap = (HashMap) JSONValue.parse(content);
						if(jsonMap != null){
							tracks = new AudioList();
							tracks.count = (Long)jsonMap.get("total");
							tracks.startIndex = (Long)jsonMap.get("count");
							
							ArrayList<HashMap<String, Object>> jsonTracks = (ArrayList<HashMap<String, Object>>)jsonMap.get("tracks");
							if(jsonTracks != null && jsonTracks.size() > 0){
								Audio track;
								for (HashMap<String, Object> jsonTrack : jsonTracks) {
									track = new Audio();
									track.id= String.valueOf(jsonTrack.get("id"));
									track.title = (String)jsonTrack.get("title");
									track.composer = (String)jsonTrack.get("artist");
									String picUri = (String)jsonTrack.get("picture");
									if(picUri != null) {
										track.artists.add(picUri);
									}
									track.enableState = (String)jsonTrack.get("status");
									tracks.audios.add(track);
								}
								tracks.startIndex = (long)tracks.audios.size();
							}
						}
					}
				} catch(Exception e){
					handleProxyError(systemPropertiesProxy, e);
				} 				
			}						
		}
		return tracks;
	}
	
	public boolean deleteCached(String id){
		String url = null;
		String content = null;
		if(connected && systemPropertiesProxy != null) {		
			url = String.format("fastCall?command=cache&cmd=del&id=%s", id);
			if(url != null){
				try {
					content = systemPropertiesProxy.syncGetString(url);
					if(content != null){
						HashMap jsonMap = (HashMap) JSONValue.parse(content);
						if(jsonMap != null){
							Long status = (Long)jsonMap.get("status");
							// Only a numeric status of exactly 0 counts as success. A missing
							// status, a reply that does not parse, or no connection all return
							// false.
							if(status != null && status.longValue() == 0){
								return true;
							}
						}
					}
				} catch(Exception e){
					handleProxyError(systemPropertiesProxy, e);
				} 				
			}						
		}
		return false;
	}
	
	public boolean clearCached(String type){
		String url = null;
		String content = null;
		if(connected && systemPropertiesProxy != null) {		
			// The type is passed in the id parameter of the clear command.
			url = String.format("fastCall?command=cache&cmd=clear&id=%s", type);
			if(url != null){
				try {
					content = systemPropertiesProxy.syncGetString(url);
					if(content != null){
						HashMap jsonMap = (HashMap) JSONValue.parse(content);
						if(jsonMap != null){
							Long status = (Long)jsonMap.get("status");
							if(status != null && status.longValue() == 0){
								return true;
							}
						}
					}
				} catch(Exception e){
					handleProxyError(systemPropertiesProxy, e);
				} 				
			}						
		}
		return false;
	}
	
	public AudioList getCachedTracks(int offset, int count){
		AudioList tracks = null;
		String type = "cached";
		String url = null;
		String content = null;
		if(connected && systemPropertiesProxy != null) {		
			url = String.format("fastCall?command=cache&cmd=list&type=%s&offset=%d&count=%d&dl=%s",
					type, offset, count, "full");
			if(url != null){
				try {
					content = systemPropertiesProxy.syncGetString(url);
				} catch(Exception e){
					handleProxyError(systemPropertiesProxy, e);
				} 				
				
				// Parsing runs outside the try, so content stays null if the proxy call threw. A
				// reply that is not a JSON object, a non-numeric cp_type or a field of the wrong
				// type throws out to the caller instead of reaching handleProxyError.
				if(content != null){
					HashMap jsonMap = (HashMap) JSONValue.parse(content);
					if(jsonMap != null){
						ArrayList<HashMap<String, Object>> jsonTracks = (ArrayList<HashMap<String, Object>>)jsonMap.get("tracks");
						if(jsonTracks != null && jsonTracks.size() > 0){
							// Unlike getTracksById and getTracks, an empty or missing "tracks"
							// array yields null rather than an empty list.
							tracks = new AudioList();
							
							tracks.count = (Long)jsonMap.get("total");
							tracks.startIndex = (Long)jsonMap.get("count");
							
							Audio track;
							for (HashMap<String, Object> jsonTrack : jsonTracks) {
								track = new Audio();
								track.id= String.valueOf(jsonTrack.get("id"));
								track.title = (String)jsonTrack.get("title");
								track.composer= (String)jsonTrack.get("artist");
								track.title3 = (String)jsonTrack.get("album");
								String cp_type = (String)jsonTrack.get("cp_type");
								// A missing or empty cp_type gives kind = -1. That matches neither
								// 1205 nor 1207, so cp_id is copied as is.
								if(cp_type != null && !cp_type.equals("")){
									track.kind = Integer.parseInt(cp_type);
								}else{
									track.kind = -1;
								}
								if(track.kind == 1205){
									String cp_id = (String)jsonTrack.get("cp_id");
									if(cp_id != null){
										String parm = "lcode=";
										int begin = parm.length();
										int end = cp_id.indexOf('&');
										// Assumes cp_id begins with "lcode=", so the code is read
										// from index 6 up to the first '&'. For
										// "lcode=ab12&itemcode=x9", path becomes "ab12" and itemCode becomes
										// "x9". With no '&', or nothing between the prefix and it,
										// path stays unset.
										if(end > begin){
											track.path= cp_id.substring(begin, end);
										}
										parm = "&itemcode=";
										int temp = cp_id.indexOf(parm);
										// itemCode is set only when "&itemcode=" appears after the first
										// character, and it takes everything after that marker to
										// the end of cp_id.
										if(temp > 0){
											track.itemCode= cp_id.substring(temp+parm.length());
										}
									}
								}else{
									track.path= (String)jsonTrack.get("cp_id");
								}
								track.genre = (String)jsonTrack.get("lyrics");
								// Pictures are appended in the order picture, picture1, picture2,
								// and missing ones are skipped. An index in artists therefore does not
								// tell which field the picture came from.
								String picUri = (String)jsonTrack.get("picture");
								if(picUri != null) {
									track.artists.add(picUri);
								}
								picUri = (String)jsonTrack.get("picture1");
								if(picUri != null) {
									track.artists.add(picUri);
								}
								picUri = (String)jsonTrack.get("picture2");
								if(picUri != null) {
									track.artists.add(picUri);
								}
								
								track.url = (String)jsonTrack.get("uri");
								// For this source type the playable address is URL-encoded after "url=".
								if(track.url != null && track.kind == 1207){
									String parm = "url=";
									int temp = track.url.indexOf(parm);
									if(temp > 0){
										track.url = track.url.substring(temp+parm.length());
										if(track.url!=null && !track.url.equals("")){
											try {
												track.url = URLDecoder.decode(track.url, "utf-8");
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
										}
									}
								}
								// Falls back to the "url" field when "uri" is missing, or when the
								// part after "url=" is empty.
								if(track.url==null || track.url.equals("")){
									track.url = (String)jsonTrack.get("url");
								}
								
								
								track.enableState = (String)jsonTrack.get("status");
								// sortOrder is set to 1003 on every item built from a cache listing.
								track.sortOrder=1003;	
								tracks.audios.add(track);
							}
							return tracks;
						}
					}
				}
			}						
		}
		return tracks;
	}
	
	public ArtistList getCachedArtists(int offset, int count){
		String type = "artist_cached";
		String url = null;
		String content = null;
		if(connected && systemPropertiesProxy != null) {		
			url = String.format("fastCall?command=cache&cmd=list_type&type=%s&offset=%d&count=%d",
					type, offset, count);
			if(url != null){
				try {
					content = systemPropertiesProxy.syncGetString(url);
				} catch(Exception e){
					handleProxyError(systemPropertiesProxy, e);
				} 				
				
				if(content != null){
					HashMap jsonMap = (HashMap) JSONValue.parse(content);
					if(jsonMap != null){
						Long total=(Long)jsonMap.get("total");
						ArrayList<HashMap<String, Object>> jsonValues = (ArrayList<HashMap<String, Object>>)jsonMap.get("values");
						// Null is returned when not connected, when the call fails and when the
						// page has no entries.
						if(jsonValues != null && jsonValues.size() > 0){
							ArtistList result = new ArtistList();
							Artist artistOrAlbum;
							for (HashMap<String, Object> jsonValue : jsonValues) {
								artistOrAlbum = new Artist();
								artistOrAlbum.title = (String)jsonValue.get("artist");
								String totalTrack = (String)jsonValue.get("total");
								if(totalTrack!=null){
									// Each entry's "total" arrives as a string. A non-numeric
									// value throws out of this method, because parsing sits
									// outside the try.
									artistOrAlbum.trackCount = Integer.parseInt(totalTrack);
								}
								artistOrAlbum.sortOrder = 1003;	
								result.artists.add(artistOrAlbum);
							}
							// A missing overall "total" becomes 0, while startIndex is always the number of
							// entries read on this page.
							if(total!=null){
								result.count = total.longValue();
							}else{
								result.count = 0;
							}
							result.startIndex = result.artists.size();
							return result;
						}
					}
				}
			}						
		}
		return null;
	}
	
	public AlbumOrRadioList getCachedAlbums(int offset, int count){
		String type = "album_cached";
		String url = null;
		String content = null;
		if(connected && systemPropertiesProxy != null) {		
			url = String.format("fastCall?command=cache&cmd=list_type&type=%s&offset=%d&count=%d",
					type, offset, count);
			if(url != null){
				try {
					content = systemPropertiesProxy.syncGetString(url);
				} catch(Exception e){
					handleProxyError(systemPropertiesProxy, e);
				} 				
				
				if(content != null){
					HashMap jsonMap = (HashMap) JSONValue.parse(content);
					if(jsonMap != null){
						Long total=(Long)jsonMap.get("total");
						ArrayList<HashMap<String, Object>> jsonValues = (ArrayList<HashMap<String, Object>>)jsonMap.get("values");
						if(jsonValues != null && jsonValues.size() > 0){
							AlbumOrRadioList result = new AlbumOrRadioList();
							AlbumOrRadio albumOrRadio;
							for (HashMap<String, Object> jsonValue : jsonValues) {
								albumOrRadio = new AlbumOrRadio();
								albumOrRadio.title = (String)jsonValue.get("album");
								String totalTrack = (String)jsonValue.get("total");
								// Same string-to-int rule as the artist count: a non-numeric value
								// throws out of this method.
								if(totalTrack!=null){
									albumOrRadio.createTime = Integer.parseInt(totalTrack);
								}
								albumOrRadio.sortOrder = 1003;	
								result.albumsOrRadios.add(albumOrRadio);
							}
							if(total!=null){
								result.count = total.longValue();
							}else{
								result.count = 0;
							}
							result.startIndex = result.albumsOrRadios.size();
							return result;
						}
					}
				}
			}						
		}
		return null;
	}
	
	public MusicSourceList getCachedMusicSources(int offset, int count){
		String type = "cp_type_cached";
		String url = null;
		String content = null;
		if(connected && systemPropertiesProxy != null) {		
			url = String.format("fastCall?command=cache&cmd=list_type&type=%s&offset=%d&count=%d",
					type, offset, count);
			if(url != null){
				try {
					content = systemPropertiesProxy.syncGetString(url);
				} catch(Exception e){
					handleProxyError(systemPropertiesProxy, e);
				} 				
				
				if(content != null){
					HashMap jsonMap = (HashMap) JSONValue.parse(content);
					if(jsonMap != null){
						Long total=(Long)jsonMap.get("total");
						ArrayList<HashMap<String, Object>> jsonValues = (ArrayList<HashMap<String, Object>>)jsonMap.get("values");
						if(jsonValues != null && jsonValues.size() > 0){
							MusicSourceList result = new MusicSourceList();
							MusicSource musicSource;
							for (HashMap<String, Object> jsonValue : jsonValues) {
								musicSource = new MusicSource();
								musicSource.title = (String)jsonValue.get("cp_type");
								String totalTrack = (String)jsonValue.get("total");
								// Same string-to-int rule as the artist count: a non-numeric value
								// throws out of this method.
								if(totalTrack!=null){
									musicSource.sourceType = Integer.parseInt(totalTrack);
								}
								musicSource.sortOrder = 1003;	
								result.sources.add(musicSource);

							}
							if(total != null){
								result.count = total.longValue();
							}else{
								result.count = 0;
							}
							result.startIndex = result.sources.size();
							return result;
						}
					}
				}
			}						
		}
		return null;
	}
	
	public AudioList getTracksByValue(String key, String value, int offset, int count){
		AudioList tracks = null;
		String url = null;
		
		String content = null;
		if(connected && systemPropertiesProxy != null) {		
			try {
				// value is URL-encoded so that '&' or '=' in it cannot split the query, while key
				// is inserted as is. If encoding fails, the raw value is sent.
				value = URLEncoder.encode(value, "utf-8");
			} catch (UnsupportedEncodingException e1) {
			}
			
			url = String.format("fastCall?command=cache&cmd=list&type=%s&value=%s&offset=%d&count=%d",
					key, value, offset, count);
			if(url != null){
				try {
					content = systemPropertiesProxy.syncGetString(url);
				} catch(Exception e){
					handleProxyError(systemPropertiesProxy, e);
				} 				
				
				if(content != null){
					HashMap jsonMap = (HashMap) JSONValue.parse(content);
					if(jsonMap != null){
						ArrayList<HashMap<String, Object>> jsonTracks = (ArrayList<HashMap<String, Object>>)jsonMap.get("tracks");
						if(jsonTracks != null && jsonTracks.size() > 0){
							tracks = new AudioList();
							
							tracks.count = (Long)jsonMap.get("total");
							tracks.startIndex = (Long)jsonMap.get("count");
							
							Audio track;
							for (HashMap<String, Object> jsonTrack : jsonTracks) {
								track = new Audio();
								track.id= String.valueOf(jsonTrack.get("id"));
								track.title = (String)jsonTrack.get("title");
								track.composer= (String)jsonTrack.get("artist");
								track.title3 = (String)jsonTrack.get("album");
								String cp_type = (String)jsonTrack.get("cp_type");
								if(cp_type != null && !cp_type.equals("")){
									track.kind = Integer.parseInt(cp_type);
								}else{
									track.kind = -1;
								}
								// Same cp_id layout as in getCachedTracks: path is taken between
								// "lcode=" and the first '&', and itemCode after "&itemcode=".
								if(track.kind == 1205){
									String cp_id = (String)jsonTrack.get("cp_id");
									if(cp_id != null){
										String parm = "lcode=";
										int begin = parm.length();
										int end = cp_id.indexOf('&');
										if(end > begin){
											track.path= cp_id.substring(begin, end);
										}
										parm = "&itemcode=";
										int temp = cp_id.indexOf(parm);
										if(temp > 0){
											track.itemCode= cp_id.substring(temp+parm.length());
										}
									}
								}else{
									track.path= (String)jsonTrack.get("cp_id");
								}
								track.genre = (String)jsonTrack.get("lyrics");
								String picUri = (String)jsonTrack.get("picture");
								if(picUri != null) {
									track.artists.add(picUri);
								}
								picUri = (String)jsonTrack.get("picture1");
								if(picUri != null) {
									track.artists.add(picUri);
								}
								picUri = (String)jsonTrack.get("picture2");
								if(picUri != null) {
									track.artists.add(picUri);
								}
								
								track.url = (String)jsonTrack.get("uri");
								// For this source type the playable address is URL-encoded after "url=".
								if(track.url != null && track.kind == 1207){
									String parm = "url=";
									// Same split as in getCachedTracks: "url=" must follow at
									// least one character, and the decoded part replaces url.
									int temp = track.url.indexOf(parm);
									if(temp > 0){
										track.url = track.url.substring(temp+parm.length());
										if(track.url!=null && !track.url.equals("")){
											try {
												track.url = URLDecoder.decode(track.url, "utf-8");
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
										}
									}
								}
								if(track.url==null || track.url.equals("")){
									track.url = (String)jsonTrack.get("url");
								}
								
								
								track.enableState = (String)jsonTrack.get("status");
								track.sortOrder=1003;	
								tracks.audios.add(track);
							}
							tracks.startIndex = (long)tracks.audios.size();
							return tracks;
						}
					}
				}
			}						
		}
		return null;
	}
	
	public boolean addToCache(String uri){
		String url = null;
		String content = null;
		
		if(connected && systemPropertiesProxy != null) {		
			try {
				// uri is URL-encoded for the same reason: a uri with its own query string would
				// otherwise be cut at its first '&'.
				uri = URLEncoder.encode(uri, "utf-8");
			} catch (UnsupportedEncodingException e1) {
			}
			
			url = String.format("fastCall?command=cache&cmd=add&uri=%s", uri);
			if(url != null){
				try {
					content = systemPropertiesProxy.syncGetString(url);
				} catch(Exception e){
					handleProxyError(systemPropertiesProxy, e);
				} 				
				
				if(content != null){
					HashMap jsonMap = (HashMap) JSONValue.parse(content);
					if(jsonMap != null){
						Long status = (Long)jsonMap.get("status");
						if(status != null && status.longValue() == 0){
							return true;
						}
					}
				}
			}						
		}
		return false;
	}
	
	public void setWifiSwitchMode(int mode){
		if(connected && systemPropertiesProxy != null){
			try {
				systemPropertiesProxy.syncSetString("wifi_switch_mode", String.valueOf(mode));
			} catch(Exception e) {
				handleProxyError(systemPropertiesProxy, e);
			} 			
		}
	}
	
	/**
	 * Returns -1 when not connected, when the property is missing and when it is not a number.
	 * With isPassive set, a proxy failure is not passed to handleProxyError.
	 */
	public int getNetworkMode(boolean isPassive){
		int networkMode = -1;
		if(connected && systemPropertiesProxy != null) {				
			try {
				String content = systemPropertiesProxy.syncGetString("network_mode");
				if(content == null){
					return networkMode;
				}
				try {
					networkMode = Integer.parseInt(content);
				} catch (Exception e) {
				}
			} catch(Exception e) {
				if(!isPassive){
					handleProxyError(systemPropertiesProxy, e);
				}
			} 
		}
		return networkMode;
	}
	
	public SoundWifiConfig getWifiConfig(){
		SoundWifiConfig wifiConfig = null;
		if(connected && systemPropertiesProxy != null){
			try {
				String content = systemPropertiesProxy.syncGetString("wifi_config_params");
				if(content != null){
					// The config object is created before parsing. A reply that is not a JSON
					// object therefore yields an empty config. A non-numeric network_mode goes to
					// the catch, and the object is still returned with the fields set before that
					// point.
					wifiConfig = new SoundWifiConfig();
					HashMap jsonMap = (HashMap) JSONValue.parse(content);
					if(jsonMap != null){
						String str = (String)jsonMap.get("network_mode");
						if(str != null){
							wifiConfig.networkMode= Integer.parseInt(str);
						}
						// The ssid under key "1" goes to ssid1, and the ssid and key_mgmt under key
						// "2" go to ssid2 and keyMgmt2.
						HashMap jsonMap0in1 = (HashMap)jsonMap.get("1");
						if(jsonMap0in1!= null){
							wifiConfig.ssid1= (String)jsonMap0in1.get("ssid");
						}
						HashMap jsonMap1in2 = (HashMap)jsonMap.get("2");
						if(jsonMap1in2!= null){
							wifiConfig.ssid2= (String)jsonMap1in2.get("ssid");
							wifiConfig.keyMgmt2= (String)jsonMap1in2.get("key_mgmt");
						}
					}
				}
			} catch(Exception e) {
				handleProxyError(systemPropertiesProxy, e);
			} 	
		}
		return wifiConfig;
	}
	
	public SoundStoreInfo getSoundStoreInfo2() {
		SoundStoreInfo soundStorageInfo = null;
		if(connected && systemPropertiesProxy != null){
			try {
			    String content = systemPropertiesProxy.syncGetString("media_store_status");
				if(content != null){
					Log.i(TAG, "MiSoundService=====getSoundStoreInfo()==media_store_status=" +content); 
					// As in getWifiConfig, an empty but non-null result means the reply was not a
					// JSON object. A non-numeric field stops filling at that point, and the partly
					// filled object is returned.
					soundStorageInfo = new SoundStoreInfo();
					HashMap jsonMap = (HashMap) JSONValue.parse(content);
					if(jsonMap != null){
						String str = (String)jsonMap.get("total");
						if(str != null){
							soundStorageInfo.total= Long.parseLong(str);
						}
						str = (String)jsonMap.get("used");
						if(str != null){
							soundStorageInfo.used= Long.parseLong(str);
						}
						str = (String)jsonMap.get("used_percent");
						if(str != null){
							soundStorageInfo.usedPercent= Integer.parseInt(str);
						}
					}
				}
			} catch(Exception e) {
				handleProxyError(systemPropertiesProxy, e);
			} 	
		}
		return soundStorageInfo;
	}
	
	public boolean isSmartChatEnabled(){
		boolean isOn = false;
		if(connected && systemPropertiesProxy != null) {
			try {
				String s = systemPropertiesProxy.syncGetString("RsvpTechSmartChat");
				// Same rule as the cache switch: anything but exactly "on" reads as disabled.
				isOn = "on".equals(s);
			} catch(Exception e) {
				handleProxyError(systemPropertiesProxy, e);
			} 
		}
		return isOn;
	}

	public void setSmartChatEnabled(boolean enabled){
		if(connected && systemPropertiesProxy != null) {
			try {
				String s = enabled ? "on" : "off";
				systemPropertiesProxy.syncSetString("RsvpTechSmartChat", s);
			} catch(Exception e) {
				handleProxyError(systemPropertiesProxy, e);
			} 
		}
	}

/**
 * Owns the UPnP control-point proxies for the currently selected sound device and wraps each
 * device property in a typed getter or setter. Every call first checks the connected flag and a
 * non-null proxy.
 */
    /**
     * This is the pattern for every accessor below. When not connected or the proxy is null, the
     * call is skipped silently. A thrown call goes to handleProxyError, which asks for a proxy
     * rebuild only on a timeout.
     */
    void setBtFunction(boolean open) {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString("bt_function", open ? "on" : "off");
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
    }

    /**
     * Only the exact string "on" counts as true. A null result, skipping the call or a failure all
     * yield false.
     */
    boolean isBtFunction() {
        boolean ret = false;
        if (connected && systemPropertiesProxy != null) {
            try {
                String result = systemPropertiesProxy.syncGetString("bt_function");
                ret = "on".equals(result);
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
        return ret;
    }

    void setBtDiscovery(boolean open) {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString("bt_discovery", open ? "on" : "off");
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
    }

    boolean isBtDiscovery() {
        boolean ret = false;
        if (connected && systemPropertiesProxy != null) {
            try {
                String result = systemPropertiesProxy.syncGetString("bt_discovery");
                ret = "on".equals(result);
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
        return ret;
    }

    /**
     * The returned string is thrown away. The call is made only for its effect on the device.
     */
    void toggleBtSource() {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncGetString("fastCall?command=umi_cli&argv=toggle_source btvcp");
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
    }

    /**
     * A null effect is ignored and nothing is sent.
     */
    void setSoundEffect(SoundEffect effect) {
        if (connected && systemPropertiesProxy != null && effect != null) {
            try {
                String json = SoundEffect.toJson(effect);
                systemPropertiesProxy.syncSetString("eq_param", json);
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
    }

    /**
     * Returns null when the key is unset, the call is skipped or it fails. A parse failure inside
     * fromJson is caught and handled the same way as a proxy failure.
     */
    SoundEffect getSoundEffect() {
        SoundEffect effect = null;
        if (connected && systemPropertiesProxy != null) {
            try {
                String param = systemPropertiesProxy.syncGetString("eq_param");
                if (param != null) {
                    effect = SoundEffect.fromJson(param);
                }
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
        return effect;
    }


    /**
     * Off writes "" rather than another mode name. isTtsVoiceTip reads any value other than "tts"
     * as off.
     */
    void setTtsVoiceTip(boolean on) {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString("voice_tip_method", on ? "tts" : "");
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
    }

    boolean isTtsVoiceTip() {
        boolean ret = false;
        if (connected && systemPropertiesProxy != null) {
            try {
                String result = systemPropertiesProxy.syncGetString("voice_tip_method");
                ret = "tts".equals(result);
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
        return ret;
    }

    /**
     * Stored as "1" or "0" instead of "on" or "off".
     */
    void setFadeModel(boolean on) {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString("fade_model", on ? "1" : "0");
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
    }

    boolean isFadeModel() {
        boolean ret = false;
        if (connected && systemPropertiesProxy != null) {
            try {
                String result = systemPropertiesProxy.syncGetString("fade_model");
                ret = "1".equals(result);
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
        return ret;
    }

    void setKeySeekMode(String mode) {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString("key_seek_mode", mode);
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
    }

    String getKeySeekMode() {
        String ret = null;
        if (connected && systemPropertiesProxy != null) {
            try {
                ret = systemPropertiesProxy.syncGetString("key_seek_mode");
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
        return ret;
    }

    void setPlaylistRecordTime(boolean on) {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString("playlist_transport_record_time", on ? "on" : "off");
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
    }

    boolean isPlaylistRecordTime() {
        boolean ret = false;
        if (connected && systemPropertiesProxy != null) {
            try {
                String result = systemPropertiesProxy.syncGetString("playlist_transport_record_time");
                ret = "on".equals(result);
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
        return ret;
    }

    public void setDnsServer(String dns) {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString("dns_server", dns);
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
    }

    public String getDnsServer() {
        String ret = null;
        if (connected && systemPropertiesProxy != null) {
            try {
                ret = systemPropertiesProxy.syncGetString("dns_server");
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
        return ret;
    }

    public void setTipTtsActor(String actor) {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString("TipTtsActor", actor);
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
    }

    public String getTipTtsActor() {
        String ret = null;
        if (connected && systemPropertiesProxy != null) {
            try {
                ret = systemPropertiesProxy.syncGetString("TipTtsActor");
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
        return ret;
    }

    public void setDbCache(String data) {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString("db_cache_1", data);
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
    }

    public String getDbCache() {
        String ret = null;
        if (connected && systemPropertiesProxy != null) {
            try {
                ret = systemPropertiesProxy.syncGetString("db_cache_1");
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
        return ret;
    }

    public void setVoicePcmData(String pcmFile) {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString("voice_pcm_data", pcmFile);
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
    }

    /**
     * Returns null when the session is unset, not valid JSON, or the call is skipped or fails.
     */
    public MiotAuth getMiotAuth() {
        MiotAuth miotAuth = null;
        if (connected && systemPropertiesProxy != null) {
            try {
                String data = systemPropertiesProxy.syncGetString("miot_session");
                if (data != null) {
                    // If the JSON is not an object, for example an array, the cast throws. That
                    // exception is neither ProxyError nor PropertyError, so handleProxyError only
                    // prints it and no rebuild follows.
                    HashMap result = (HashMap) JSONValue.parse(data);
                    if (result != null) {
                        miotAuth = new MiotAuth();
                        // Missing keys leave the matching field null. A non-string value throws
                        // ClassCastException and is handled like the failed cast above.
                        miotAuth.uid = (String) result.get("uid");
                        miotAuth.did = (String) result.get("did");
                        miotAuth.token = (String) result.get("token");
                        miotAuth.session = (String) result.get("session");
                    }
                }
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
        return miotAuth;
    }

    /**
     * Writes the literal "unbind" into the same key that getMiotAuth parses.
     */
    public void clearMiotSession() {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString("miot_session", "unbind");
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
    }

    public void setVoiceTipAsrFirst(boolean value) {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString("voice_tip_asr_first", value ? "on" : "off");
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
    }

    public boolean isVoiceTipAsrFirst() {
        boolean ret = false;
        if (connected && systemPropertiesProxy != null) {
            try {
                String result = systemPropertiesProxy.syncGetString("voice_tip_asr_first");
                ret = result != null && "on".equals(result);
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
        return ret;
    }

    /**
     * Sent as a plain decimal string. For example, 1500 becomes "1500".
     */
    public void setSystemTime(long systemTime) {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString("system_time", String.valueOf(systemTime));
            } catch (Exception e) {
                handleProxyError(systemPropertiesProxy, e);
            }
        }
    }

    /**
     * A fixed pool of 10 instances. The permit count always equals the number of free slots, so a
     * thread holding a permit is sure to find a free item.
     */
    private static class ParserPool {
        private final static int POOL_COUNT = 10;
        private org.a.a.b.a.a_2[] items = new org.a.a.b.a.a_2[POOL_COUNT];
        private boolean[] inUse = new boolean[POOL_COUNT];
        /**
         * Fairness hands out permits in the order callers arrived, so a waiting caller is not
         * passed over by later ones.
         */
        private final Semaphore available = new Semaphore(POOL_COUNT, true);

        public ParserPool() {
            for (int i = 0; i < POOL_COUNT; i++) {
                items[i] = new org.a.a.b.a.a_2();
                inUse[i] = false;
            }
        }

        public org.a.a.b.a.a_2 acquireItem() {
            org.a.a.b.a.a_2 parser = null;
            try {
                // Blocks while all 10 are out. If interrupted, the method returns null and no
                // permit is held.
                available.acquire();
                // Cannot return null here, because the permit just taken stands for one slot that
                // is still free.
                parser = takeFreeItem();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return parser;
        }

        /**
         * A permit comes back only when the item really was in use. A second release, or an object
         * that is not from this pool, leaves the count unchanged.
         */
        public void releaseItem(org.a.a.b.a.a_2 item) {
            if (markItemFree(item)) {
                available.release();
            }
        }

        /**
         * Synchronized so two holders of a permit never claim the same slot.
         */
        private synchronized org.a.a.b.a.a_2 takeFreeItem() {
            for (int i = 0; i < POOL_COUNT; i++) {
                if (!inUse[i]) {
                    inUse[i] = true;
                    return items[i];
                }
            }
            return null;
        }

        private synchronized boolean markItemFree(org.a.a.b.a.a_2 item) {
            for (int i = 0; i < POOL_COUNT; i++) {
                // Compares by identity, so an equal but distinct object is not treated as a pooled
                // item.
                if (items[i] == item) {
                    if (inUse[i]) {
                        inUse[i] = false;
                        return true;
                    }
                    return false;
                }
            }

            return false;
        }
    }

    /**
     * Only a timeout leads to a rebuild. A ProxyError must carry code 2 and the message
     * "Connection timed out". A PropertyError needs only that message. Every other exception is
     * printed and dropped.
     */
    private void handleProxyError(CpProxy proxy, Exception exception) {
        if (proxy == null) {
            Log.e(TAG, "RemoteManager=============handlerProxyObjectRebuild:===obj: null");
        } else {
            Log.e(TAG, "RemoteManager=============handlerProxyObjectRebuild:===obj: " + proxy.getClass().getSimpleName());
            // A null exception skips the checks and still asks for a rebuild.
            if (exception != null) {
                if (exception instanceof ProxyError) {
                    ProxyError proxyError = (ProxyError) exception;
                    if (2 == proxyError.getErrorCode() && "Connection timed out".equals(exception.getMessage())) {
                        proxyError.printStackTrace();
                    } else {
                        exception.printStackTrace();
                        return;
                    }
                } else if (exception instanceof PropertyError) {
                    PropertyError propertyError = (PropertyError) exception;
                    if ("Connection timed out".equals(exception.getMessage())) {
                        propertyError.printStackTrace();
                    } else {
                        exception.printStackTrace();
                        return;
                    }
                } else {
                    exception.printStackTrace();
                    return;
                }
            }

            // Posts what = 2 with the failing proxy as the message object, so the rebuild runs on
            // the handler's thread and not inside the failed call.
            handler.sendMessage(handler.obtainMessage(2, proxy));
        }
    }

    /**
     * Replaces only the proxy of the same type as the one given. It quits early when not
     * connected, when there is no current device, or when the network is down.
     */
    private void rebuildProxy(CpProxy proxy) {
        if (proxy == null || !connected) {
            return;
        }
        DeviceRecord record = null;
        synchronized (targetLock) {
            record = currentDevice;
        }

        try {
            // Without a device or a network the old proxy is kept and not disposed.
            if (record == null || !DensityUtils.isNetworkAvailable(service) || !DensityUtils.isWifiConnected(service)) {
                return;
            }
            if (proxy instanceof CpProxyXiaomiComQueue1) {
                if (queueProxy != null) {
                    queueProxy.dispose();
                }
                // The field is cleared before rebuilding. If the record lacks the needed device or
                // the constructor throws, it stays null and the accessors' null checks skip later
                // calls.
                queueProxy = null;
                if (record.secondaryDevice != null) {
                    queueProxy = new CpProxyXiaomiComQueue1(record.secondaryDevice);
                }
            } else if (proxy instanceof CpProxyXiaomiComPlaylist1) {
                if (playlistProxy != null) {
                    playlistProxy.dispose();
                }
                playlistProxy = null;
                if (record.secondaryDevice != null) {
                    playlistProxy = new CpProxyXiaomiComPlaylist1(record.secondaryDevice);
                }
            } else if (proxy instanceof CpProxyXiaomiComNetworkShare1) {
                if (networkShareProxy != null) {
                    // Listeners are detached before unsubscribe and dispose, so the old proxy
                    // stops delivering callbacks while being torn down.
                    networkShareProxy.setPropertyChanged(null);
                    networkShareProxy.unsubscribe();
                    networkShareProxy.dispose();
                }
                networkShareProxy = null;
                if (record.primaryDevice != null) {
                    networkShareProxy = new CpProxyXiaomiComNetworkShare1(record.primaryDevice);
                    networkShareProxy.setPropertyChanged(networkShareListener);
                    networkShareProxy.subscribe();
                }
            } else if (proxy instanceof CpProxyUpnpOrgAVTransport1) {
                if (avTransportProxy != null) {
                    avTransportProxy.setPropertyChanged(null);
                    avTransportProxy.setPropertyLastChangeChanged(null);
                    avTransportProxy.unsubscribe();
                    avTransportProxy.dispose();
                }

                avTransportProxy = null;
                if (record.secondaryDevice != null) {
                    avTransportProxy = new CpProxyUpnpOrgAVTransport1(record.secondaryDevice);
                    avTransportProxy.setPropertyChanged(avTransportListener);
                    // The new proxy gets its listeners before subscribe, so the first events after
                    // subscribing are not missed.
                    avTransportProxy.setPropertyLastChangeChanged(lastChangeListener);
                    avTransportProxy.subscribe();
                }
            } else if (proxy instanceof CpProxyUpnpOrgRenderingControl1) {
                if (renderingControlProxy != null) {
                    renderingControlProxy.setPropertyChanged(null);
                    renderingControlProxy.unsubscribe();
                    renderingControlProxy.dispose();
                }

                renderingControlProxy = null;
                if (record.secondaryDevice != null) {

                    renderingControlProxy = new CpProxyUpnpOrgRenderingControl1(record.secondaryDevice);
                    renderingControlProxy.setPropertyChanged(renderingControlListener);
                    renderingControlProxy.subscribe();
                }
            } else if (proxy instanceof CpProxyUpnpOrgContentDirectory1) {
                if (contentDirectoryProxy != null) {
                    contentDirectoryProxy.setPropertyChanged(null);
                    contentDirectoryProxy.setPropertyContainerUpdateIDsChanged(null);
                    contentDirectoryProxy.setPropertySystemUpdateIDChanged(null);
                    contentDirectoryProxy.setPropertyTransferIDsChanged(null);
                    contentDirectoryProxy.unsubscribe();
                    contentDirectoryProxy.dispose();
                }
                contentDirectoryProxy = null;
                if (record.tertiaryDevice != null) {
                    contentDirectoryProxy = new CpProxyUpnpOrgContentDirectory1(record.tertiaryDevice);
                    contentDirectoryProxy.setPropertyChanged(contentDirectoryListener);
                    contentDirectoryProxy.setPropertyContainerUpdateIDsChanged(containerUpdateIdsListener);
                    contentDirectoryProxy.setPropertySystemUpdateIDChanged(systemUpdateIdListener);
                    contentDirectoryProxy.setPropertyTransferIDsChanged(transferIdListener);
                    contentDirectoryProxy.subscribe();
                }
            } else if (proxy instanceof CpProxyXiaomiComSystemProperties1) {
                if (systemPropertiesProxy != null) {
                    systemPropertiesProxy.setPropertyChanged(null);
                    systemPropertiesProxy.unsubscribe();
                    systemPropertiesProxy.dispose();
                }

                systemPropertiesProxy = null;

                if (record.primaryDevice != null) {
                    systemPropertiesProxy = new CpProxyXiaomiComSystemProperties1(record.primaryDevice);
                    systemPropertiesProxy.setPropertyChanged(systemPropertyListener);
                    systemPropertiesProxy.subscribe();
                }
            } else if (proxy instanceof CpProxyXiaomiComAlarmClock1) {
                if (alarmClockProxy != null) {
                    alarmClockProxy.dispose();
                }

                alarmClockProxy = null;

                if (record.primaryDevice != null) {
                    alarmClockProxy = new CpProxyXiaomiComAlarmClock1(record.primaryDevice);
                }
            }
        } catch (Exception e) {
            // a failed rebuild is ignored
        }
    }


    /**
     * A single worker that takes integer codes from an unbounded queue. The loop that uses them is
     * run by the thread itself.
     */
    private class PropertyChangeHandleThread extends Thread {

        private byte[] lock = new byte[0];

        private boolean running = false;

        private LinkedBlockingQueue<Integer> messageQueue = new LinkedBlockingQueue<Integer>();

        private Thread worker = null;

        public PropertyChangeHandleThread(String threadName) {
            super(threadName);
        }

        private void startWorker() {
            if (worker == null || !worker.isAlive()) {
                worker = (worker == null) ? this : new Thread(this, getName());
                worker.start();
            }
        }

        public void startHandling() {
            Log.i(TAG, "PropertyChangeHandleThread->startPropertyChangeHandleThread========================Start");
            synchronized (lock) {
                Log.i(TAG, "PropertyChangeHandleThread->startPropertyChangeHandleThread: mThreadRunning=" + running);
                // The running flag and the queue are changed together under lock, so start and
                // stop calls cannot interleave.
                if (!running) {
                    running = true;
                    messageQueue.clear();
                    try {
                        // A Thread can be started only once, so after the worker has ended a
                        // new thread runs this loop.
                        startWorker();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            Log.i(TAG, "PropertyChangeHandleThread->startPropertyChangeHandleThread========================End");
        }

        public void stopHandling() {
            Log.i(TAG, "PropertyChangeHandleThread->stopPropertyChangeHandleThread========================Start");
            synchronized (lock) {
                Log.i(TAG, "PropertyChangeHandleThread->stopPropertyChangeHandleThread: mThreadRunning=" + running);
                if (running) {
                    running = false;
                    // Pending codes are dropped first, so the -1 that follows is the next item
                    // taken.
                    messageQueue.clear();
                    try {
                        // -1 tells the handling loop to exit
                        messageQueue.put(-1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            Log.i(TAG, "PropertyChangeHandleThread->stopPropertyChangeHandleThread========================End");
        }

        /**
         * Drops every queued code. If the worker is not running, it is started just as
         * startHandling would do.
         */
        public void resetHandling() {
            Log.i(TAG, "PropertyChangeHandleThread->resetPropertyChangeHandleThread========================Start");
            synchronized (lock) {
                Log.i(TAG, "PropertyChangeHandleThread->resetPropertyChangeHandleThread: mThreadRunning=" + running);
                if (running) {
                    messageQueue.clear();
                } else {
                    running = true;
                    messageQueue.clear();
                    try {
                        startWorker();
                    } catch (IllegalThreadStateException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            Log.i(TAG, "PropertyChangeHandleThread->resetPropertyChangeHandleThread========================End");
        }

        /**
         * Starts the worker if needed and then queues the code. The running flag is read under
         * lock, but the start happens after the lock is released.
         */
        public void postMessage(int i) {
            Log.i(TAG, "PropertyChangeHandleThread->sendMessage========================Start");
            boolean running;
            synchronized (lock) {
                running = this.running;
            }
            Log.i(TAG, "PropertyChangeHandleThread->resetPropertyChangeHandleThread: running=" + running);
            if (!running) {
                startHandling();
            }
            try {
                // The queue has no capacity limit, so put does not wait for space.
                messageQueue.put(i);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "PropertyChangeHandleThread->sendMessage========================End");
        }


		@Override
		public void run()
		{
	        Log.i(TAG, "PropertyChangeHandleThread->run()=========start work!");
	        
			String previousSrc = null;
			int previousChannel = 0;
			String previousChannelName = null;
			
	        while (true)
	        {
	        	//检查线程状态
	        	synchronized(lock) {
	        		if (!running) {
	        			Log.i(TAG, "PropertyChangeHandleThread->run(): mThreadRunning=" + running + " and Exit"); 

	        			break;
	        		}
	        	}
				
	        	if(messageQueue != null) {        	
					int msg = -1;
					try {
						msg = messageQueue.take();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}	        	
		        	
		        	Log.i(TAG, "PropertyChangeHandleThread->run()========Handle Msg: " + msg);
		        	
		        	switch(msg) {
		        	case 19: {
		        		if(avTransportProxy != null) {
				        	String propertiesXML = null;
				        	try {
				        		propertiesXML = avTransportProxy.getPropertyLastChange();
							} catch (Exception e) {
								handleProxyError(avTransportProxy, e);
							}
				        	if(propertiesXML != null && propertiesXML.length() > 0) {
				        		PlayState playState = new PlayState();
				                try {
				        	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				        	        DocumentBuilder db = null;
				        	        db = dbf.newDocumentBuilder();
				        	        Document dom = null;
				        	        dom = db.parse(new ByteArrayInputStream(propertiesXML.getBytes()));
				        			if(dom != null) {
				        				XmlNode xmlParser = XmlNode.parse(dom);
				        				if(xmlParser != null) {
				        					//AV Transport部分
				        					XmlNode stateXMLRoot =
				        							xmlParser.getChild("Event");             //事件标签
				        					XmlNode stateXML =
				        							stateXMLRoot.getChild("InstanceID");		//实例ID标签
				        					XmlNode transportState =
				        							stateXML.getChild("TransportState");	//走带状态标签
				        					playState.transportState = transportState.getAttribute("val");
				        					if(playState != null) {
				        						if("PAUSED_PLAYBACK".equals(playState.transportState)
				        								|| "STOPPED".equals(playState.transportState)) {
				        							handler.removeMessages(1);
				        						} else if("PLAYING".equals(playState.transportState)
				        								|| "TRANSITIONING".equals(playState.transportState)) {
				        							handler.removeMessages(1);
				        							handler.sendEmptyMessageDelayed(1, 1000L);
				        						}
				        					}
				        					XmlNode playMode =
				        							stateXML.getChild("CurrentPlayMode");
				        					playState.playMode = playMode.getAttribute("val");
				        					long numTracks = Long.parseLong(
				        							stateXML.getChild("NumberOfTracks").getAttribute("val"));
				        					if(numTracks > Integer.MAX_VALUE)
				        						playState.trackCount = Integer.MAX_VALUE;
				        					else
				        						playState.trackCount = (int)numTracks;
				        					long currTrack = Long.parseLong(stateXML.getChild("CurrentTrack").getAttribute("val"));
				        					
				        					if(currTrack > Integer.MAX_VALUE)
				        						playState.currentTrack = Integer.MAX_VALUE;
				        					else
				        						playState.currentTrack = (int)currTrack;
				        					playState.transport = stateXML.getChild("mi:Transport").getAttribute("val");
				        					playState.playlistUri = stateXML.getChild("mi:playlist_transport_uri").getAttribute("val");
				        		        	if("x-mi://sys/cache".equals(playState.playlistUri)) {
				    			                playState.playlistUri = "x-mi://sys/playlist?id=-10";
				                        		previousSrc = null;
				                        		previousChannel = 0;
				                        		previousChannelName = null;
				        		        	} else if(!"PLAYLIST".equals(playState.transport)) {
				                        		previousSrc = null;
				                        		previousChannel = 0;
				                        		previousChannelName = null;
				        		        	} else if(playState.playlistUri != null
				        		        			&& (previousSrc == null || !previousSrc.equals(playState.playlistUri))) {
				        		        		previousSrc = playState.playlistUri;
				        		        		previousChannel = 0;
				        		        		try {
				    		        		       	int index = playState.playlistUri.lastIndexOf('=');
				    		        		        if(index <= 0 || index+1 >= playState.playlistUri.length()) {
				    		        		        	previousChannelName = null;
				    		        		        	previousChannel = 0;
				    		        		        } else {
				    		        					String previousChannelId = "PL:" + playState.playlistUri.substring(index+1);
				    		        					Playlist previousPlaylist = null;
				    		        					synchronized(listenerLock) {
				    		        						Collection<SoundServiceListener> serviceListeners = listeners.values();
				    		        						if(serviceListeners != null) {
				    		        							String className = MiSoundManager.class.getSimpleName();
				    		        							for(SoundServiceListener listener : serviceListeners) {
				    		        								if(listener != null && className.equals(listener.getServiceName())) {
				    		        									try {
				    		        										previousPlaylist = listener.getPlaylist(previousChannelId);
				    		        									} catch (RemoteException e) {
				    		        										e.printStackTrace();
				    		        										previousPlaylist = null;
				    		        									}
				    		        									break;
				    		        								}
				    		        							}
				    		        						}
				    		        					}
				    		        					if(previousPlaylist == null)
				    		        						previousPlaylist = getPlaylistInfo(previousChannelId);
				    		        					if(previousPlaylist == null) {
				    		        						previousChannelName = null;
				    		        						previousChannel = 0;
				    		        					} else if("radio".equals(previousPlaylist.description)) {
				    		        						previousChannel = 1;
				    		        						previousChannelName = previousPlaylist.creator;
				    		        					} else {
				    		        						previousChannel = 0;
				    		        						previousChannelName = null;
				    		        					}
				    		        				}
				        		        		} catch(Exception e) {
				        		        			previousChannelName = null;
				        		        			throw e;
				        		        		}
				        		        	}
				        		        	
				        					XmlNode CMRoot = stateXML;//mi:SystemUpdateId 在InstanceID标签内
				        					String systemUpdateId = CMRoot.getChild("mi:SystemUpdateId").getAttribute("value");
				        					if(systemUpdateId != null) {
				        						avSystemUpdateId = Long.parseLong(systemUpdateId);
				        						avSystemUpdateTime = System.currentTimeMillis();
				        					}
				        		        	//RelativeTimePosition 当前播放时间
				        		        	String relativeTimePosition = CMRoot.getChild("RelativeTimePosition").getAttribute("val");
				        		        	if(relativeTimePosition != null) {
				        		        		String[] position = relativeTimePosition.split(":");
				        		        		if(position != null && position.length == 3) {
				        		        			int seconds1 = Integer.parseInt(position[0])*3600;
				        		        			int seconds2 = Integer.parseInt(position[1])*60;
				        		        			int seconds3 = Integer.parseInt(position[2]);
				        		        			playState.position = seconds1+seconds2+seconds3;
				        		        		}
				        		        	}
				        		        	//CurrentTrackDuration 当前歌曲总时长
				        		        	String duration = CMRoot.getChild("CurrentTrackDuration").getAttribute("val");
				        		        	if(duration != null) {
				        		        		String[] durations = duration.split(":");
				        		        		if(durations != null && durations.length == 3) {
				        		        			int seconds1 = Integer.parseInt(durations[0])*3600;
				        		        			int seconds2 = Integer.parseInt(durations[1])*60;
				        		        			int seconds3 = Integer.parseInt(durations[2]);
				        		        			playState.duration = seconds1+seconds2+seconds3;
				        		        		}
				        		        	}
				        		        	String currentMetaData = CMRoot.getChild("CurrentTrackMetaData").getAttribute("val");
				        		        	if(currentMetaData != null && currentMetaData.length() > 0) {
				        		        		org.a.a.b.b.b_2 didlContent = null;
				        		        		org.a.a.b.a.a_2 parser = parserPool.acquireItem();
					        		        	if(parser != null) {
					        		        		try {
					        		        			didlContent = parser.a(currentMetaData);
					        		        		} catch (ParserException e) {
					        		        			e.printStackTrace();
					        		        		} catch (XmlPullParserException e) {
					        		        			e.printStackTrace();
					        		        		} catch (Exception e) {
					        		        			e.printStackTrace();
					        		        		} finally {
					        		        			parserPool.releaseItem(parser);
					        		        		}
									                if(didlContent != null)
									                {
									                	List<org.a.a.b.b.b.e> itemList = didlContent.b();
									                	if(itemList != null && itemList.size() > 0) {
											            	for(org.a.a.b.b.b.e item : itemList) {
											            		if(item != null) {
											            			Audio audio = new Audio();
											            			audio.id = item.a();
											            			audio.title = item.c();					//音频标题，歌曲名称
											            			if(audio.title != null) {
											            				audio.title = audio.title.replace("&amp;", "&");
											            			}
											            			if(item instanceof org.a.a.b.b.b.g) {
											            				org.a.a.b.b.f[] artists = ((org.a.a.b.b.b.g)item).l();
											            				if(artists != null && artists.length > 0) {
											            					audio.composer = "";	
											            					for(org.a.a.b.b.f artist : artists) {
											            						audio.composer = audio.composer + artist.a() + ",";
											            					}
											            					if(audio.composer.length() > 0) {
											            						audio.composer = audio.composer.substring(0, audio.composer.length()-1);
											            					}
											            				} else {
											            					audio.composer = service.getString(R.string.unknown); 
											            				}
											            				if(audio.composer != null && audio.composer.contains("&amp;")) {
											            					audio.composer = audio.composer.replace("&amp;", "&");
											            				}									                				
											            			}
											            			
											            			List<org.a.a.b.b.c.b> didlPropertyList = item.i();
											            			if(didlPropertyList != null && didlPropertyList.size() > 0) {
											            				for(org.a.a.b.b.c.b didlProperty : didlPropertyList) {
											            					String attributeName = didlProperty.b();
											            					if("albumArtURI".equals(attributeName)) {
											            						URI uri = (URI)didlProperty.a();
											            						if(uri != null)
											            							audio.artists.add(uri.toString());
											            					} else if("lyricsURI".equals(attributeName)) {
											            						URI uri = (URI)didlProperty.a();
											            						if(uri != null)
											            							audio.genre = uri.toString();
											            					} else if("album".equals(attributeName)) {
											            						audio.title3 = (String)didlProperty.a();
											            					} else if("status".equals(attributeName)) {
											            						audio.enableState = (String)didlProperty.a();
											            					}
											            				}
											            			}
											            			
											            			List<org.a.a.b.b.i> resourceList = item.g();
											            			if(resourceList != null && resourceList.size() > 0) {
											            				org.a.a.b.b.i resource = resourceList.get(0);
											            				if(resource != null) {
											            					audio.url = resource.l();
											            				}
											            	        }
											            			
											            			// A radio channel without cover art falls back to the channel's cover
											            			if(audio.artists.size() == 0 && previousSrc != null
											            					&& previousChannel != 0 && previousChannelName != null) {
											            				audio.artists.add(previousChannelName);
											            			}
											            			playState.audio = audio;
											            			break;
											            		}
											            	}
									                	}
										            } else {
									            		Map<String, Object> map = (Map<String, Object>)JSONValue.parse(currentMetaData);
									            		if(map != null) {
									            			Audio audio = new Audio();
									            			audio.id = "";
									            			audio.path = (String)map.get("songID");
									            			JSONArray resources = (JSONArray)map.get("trackURIs");
									            			if(resources != null && resources.size() > 0) {
									            				audio.url = (String)resources.get(0);
									            			}
									            			audio.title3 = (String)map.get("album");
									            			audio.artists.add((String)map.get("albumArtURI"));
									            			audio.composer = (String)map.get("creator");
									            			if(audio.composer != null && audio.composer.contains("&amp;")) {
									            				audio.composer = audio.composer.replace("&amp;", "&");
									            			}
									            			audio.title = (String)map.get("title");
									            			if(audio.title != null && audio.title.contains("&amp;")) {
									            				audio.title = audio.title.replace("&amp;", "&");
									            			}
									            			playState.audio = audio;
									            		}
										            }
			        		        			}
				        		        		if(playState.audio == null) {
				        		        			playState.audio = DidlXml.parseAudio(currentMetaData);
				        		        		}
				        		        	}
				        		        	
				        		        	// Without usable track metadata an AVT source is described by its media info
				        		        	if((playState.audio == null || playState.audio.title == null)
				        		        			&& "AVT".equals(playState.transport) && avTransportProxy != null) {
				        		        		try {
				        		        			CpProxyUpnpOrgAVTransport1.GetMediaInfo mediaInfo = avTransportProxy.syncGetMediaInfo(0L);
				        		        			if(mediaInfo != null) {
				        		        				String uriMetaData = mediaInfo.getCurrentURIMetaData();
				        		        				if(uriMetaData != null) {
				        		        					org.a.a.b.b.b_2 didlContent = null;
				        		        					org.a.a.b.a.a_2 parser = parserPool.acquireItem();
				        		        					if(parser != null) {
				        		        						try {
				        		        							didlContent = parser.a(uriMetaData);
				        		        						} catch (ParserException e) {
				        		        							e.printStackTrace();
				        		        						} catch (XmlPullParserException e) {
				        		        							e.printStackTrace();
				        		        						} catch (Exception e) {
				        		        							e.printStackTrace();
				        		        						} finally {
				        		        							parserPool.releaseItem(parser);
				        		        						}
				        		        						if(didlContent != null) {
				        		        							List<org.a.a.b.b.b.e> itemList = didlContent.b();
				        		        							if(itemList != null && itemList.size() > 0) {
				        		        								for(org.a.a.b.b.b.e item : itemList) {
				        		        									if(item != null) {
				        		        										Audio audio = new Audio();
				        		        										audio.id = item.a();
				        		        										audio.title = item.c();					//音频标题，歌曲名称
				        		        										if(audio.title != null) {
				        		        											audio.title = audio.title.replace("&amp;", "&");
				        		        										}
				        		        										if(item instanceof org.a.a.b.b.b.g) {
				        		        											org.a.a.b.b.f[] artists = ((org.a.a.b.b.b.g)item).l();
				        		        											if(artists != null && artists.length > 0) {
				        		        												audio.composer = "";
				        		        												for(org.a.a.b.b.f artist : artists) {
				        		        													audio.composer = audio.composer + artist.a() + ",";
				        		        												}
				        		        												if(audio.composer.length() > 0) {
				        		        													audio.composer = audio.composer.substring(0, audio.composer.length()-1);
				        		        												}
				        		        											} else {
				        		        												audio.composer = service.getString(R.string.unknown);
				        		        											}
				        		        											if(audio.composer != null && audio.composer.contains("&amp;")) {
				        		        												audio.composer = audio.composer.replace("&amp;", "&");
				        		        											}
				        		        										}
				        		        										
				        		        										List<org.a.a.b.b.c.b> didlPropertyList = item.i();
				        		        										if(didlPropertyList != null && didlPropertyList.size() > 0) {
				        		        											for(org.a.a.b.b.c.b didlProperty : didlPropertyList) {
				        		        												String attributeName = didlProperty.b();
				        		        												if("albumArtURI".equals(attributeName)) {
				        		        													URI uri = (URI)didlProperty.a();
				        		        													if(uri != null)
				        		        														audio.artists.add(uri.toString());
				        		        												} else if("lyricsURI".equals(attributeName)) {
				        		        													URI uri = (URI)didlProperty.a();
				        		        													if(uri != null)
				        		        														audio.genre = uri.toString();
				        		        												} else if("album".equals(attributeName)) {
				        		        													audio.title3 = (String)didlProperty.a();
				        		        												} else if("status".equals(attributeName)) {
				        		        													audio.enableState = (String)didlProperty.a();
				        		        												}
				        		        											}
				        		        										}
				        		        										
				        		        										List<org.a.a.b.b.i> resourceList = item.g();
				        		        										if(resourceList != null && resourceList.size() > 0) {
				        		        											org.a.a.b.b.i resource = resourceList.get(0);
				        		        											if(resource != null) {
				        		        												audio.url = resource.l();
				        		        											}
				        		        										}
				        		        										playState.audio = audio;
				        		        										break;
				        		        									}
				        		        								}
				        		        							}
				        		        						}
				        		        					}
				        		        					if(playState.audio == null) {
				        		        						playState.audio = DidlXml.parseAudio(uriMetaData);
				        		        					}
				        		        				}
				        		        			}
				        		        		} catch (Exception e) {
				        		        			handleProxyError(avTransportProxy, e);
				        		        		}
				        		        	}
				        				}
				        			}
				                } catch(SAXException e) {
									e.printStackTrace();
								} catch(IOException e) {
									e.printStackTrace();
								} catch(ParserConfigurationException e) {
									e.printStackTrace();
								} catch(Exception e) {
									e.printStackTrace();
								}
				                
				                service.putNestedValue("RemoteManager", "onLastChangeChanged", playState.transportState);
	        		        	synchronized(listenerLock) {
	        		                Collection<SoundServiceListener> serviceListeners = listeners.values();
	        		                if(serviceListeners != null) {
	        		                    for(SoundServiceListener listener : serviceListeners) {
	        		                    	if(listener != null) {
	        		                    		try {
	        		                    			listener.onPlayStateChanged(playState);
	        		                    		} catch (RemoteException e) {
	        		                    			e.printStackTrace();
	        		                    		}
	        		                    	}
	        		                    }
	        		                }
	        		        	}
				        	}
		        		}
		        	} break;
		        	case 17:
		        	{
		        		if(systemPropertiesProxy != null) {
		    	        	String propertiesXML = null;
		    	        	try {
		    	        		propertiesXML = systemPropertiesProxy.getPropertyLastChange();
							} catch (Exception e) {
								handleProxyError(systemPropertiesProxy, e);
							}
		    	        	if(propertiesXML != null && propertiesXML.length() > 0) {
		    	                try {
		    	        	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    	        	        DocumentBuilder db = null;
		    	        	        db = dbf.newDocumentBuilder();
		    	        	        Document dom = null;
		    	        	        dom = db.parse(new ByteArrayInputStream(propertiesXML.getBytes()));
		    	        			if(dom != null) {
		    	        				XmlNode xmlParser = XmlNode.parse(dom);
		    	        				if(xmlParser != null) {
		    	        					XmlNode stateXMLRoot =
		    	        							xmlParser.getChild("Event");             //事件标签
		    	        					XmlNode CMRoot =
		    	        							stateXMLRoot.getChild("mi:SystemUpdateId");
		    	        					
		    	        					String systemUpdateID = CMRoot.getAttribute("Value");
		    	        					if(systemUpdateID != null) {
		    				        			lastPropUpdateId = Long.parseLong(systemUpdateID);
		    				        			lastPropUpdateTime = System.currentTimeMillis();
		    	        					}
					        		
		    	        					XmlNode xmlParser2 =
		    	        							stateXMLRoot.getChild("SystemProperty");
		    	        					if(xmlParser2 != null) {
		    	        						String property = xmlParser2.getAttribute("Name");
		    	        				        if("transport_channel".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
		    	        				        	if(currentValue != null) {
		    	        				        		synchronized(listenerLock) {
		    	        	        		                Collection<SoundServiceListener> serviceListeners = listeners.values();
		    	        	        		                if(serviceListeners != null) {
		    	        	        		                    for(SoundServiceListener listener : serviceListeners) {
		    	        	        		                    	try {
		    	        	        		                    		if(listener != null)
		    	        	        		                    			listener.onErrorOccurred(currentValue);
		    	        	        								} catch (RemoteException e) {
		    	        	        									e.printStackTrace();
		    	        	        								}
		    	        	        		                    }
		    	        	        		                }
		    	        				        		}
		    	        				        	}
		    	        				        } else if("UpdateState".equals(property)) {
		    	        				        	updateState = xmlParser2.getAttribute("Value");								//设备升级状态
		    	        				        	if(updateState != null) {
			    	        				        	synchronized(listenerLock) {
			    	        	        		                Collection<SoundServiceListener> serviceListeners = listeners.values();
			    	        	        		                if(serviceListeners != null) {
			    	        	        		                    for(SoundServiceListener listener : serviceListeners) {
			    	        	        		                    	try {
			    	        	        		                    		if(listener != null)
			    	        	        		                    			listener.onTrackChanged(updateState);
			    	        	        								} catch (RemoteException e) {
			    	        	        									e.printStackTrace();
			    	        	        								}
			    	        	        		                    }
			    	        	        		                }
			    	        				        		}
		    	        				        	}
		    	        				        } else if("eq_param".equals(property)) {						//音效模式
		    	        				        	String param = xmlParser2.getAttribute("Value");
		    	        				        	if(param != null) {
		    	        				        		SoundEffect soundEffect = SoundEffect.fromJson(param);
		    	        				        		if(soundEffect != null) {
		    	        				        			synchronized(listenerLock) {
		    	        			        		        	Collection<SoundServiceListener> serviceListeners = listeners.values();
		    	        			        		        	if(serviceListeners != null) {
		    	        			        		        		for(SoundServiceListener listener : serviceListeners) {
		    	        			        		        			try {
		    	        			        		        				if(listener != null)
		    	        			        		        					listener.onSoundEffectChanged(soundEffect);
		    	        			        		        			} catch (RemoteException e) {
		    	        			        		        				e.printStackTrace();
		    	        			        		        			}
		    	        			        		        		}
		    	        			        		        	}
		    	        				        			}
		    	        				        		}
		    	        				        	}
		    	        				        } else if("mdns_connection".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
		    	        				        	Log.i(TAG, "MiSoundService mSystemPropertyChangeListener.notifyChange()===============================mdnsList="+currentValue);
		    	        				        	if(currentValue != null) {
		    	        				        		synchronized(listenerLock) {
		    	        	        		                Collection<SoundServiceListener> serviceListeners = listeners.values();
		    	        	        		                if(serviceListeners != null) {
		    	        	        		                    for(SoundServiceListener listener : serviceListeners) {
		    	        	        		                    	try {
		    	        	        		                    		if(listener != null)
		    	        	        		                    			listener.onPlaylistChanged(currentValue);
		    	        	        									} catch (RemoteException e) {
		    	        	        										e.printStackTrace();
		    	        	        									}
		    	        	        								}
		    	        	        		                }
		    	        				        		}
		    	        				        	}
		    	        				        } else if("usb_status".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
		    	        				        	Log.i(TAG, "MiSoundService mSystemPropertyChangeListener.notifyChange()===============================usbStatus="+currentValue);
		    	        				        	if(currentValue != null) {
		    	        				        		synchronized(listenerLock) {
		    	        	        		                Collection<SoundServiceListener> serviceListeners = listeners.values();
		    	        	        		                if(serviceListeners != null) {
		    	        	        		                    for(SoundServiceListener listener : serviceListeners) {
		    	        	        		                    	try {
		    	        	        		                    		if(listener != null)
		    	        	        		                    			listener.onDeviceChanged(currentValue);
		    	        	        									} catch (RemoteException e) {
		    	        	        										e.printStackTrace();
		    	        	        									}
		    	        	        								}
		    	        	        		                }
		    	        				        		}
		    	        				        	}
		    	        				        } else if("usb_connection".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
		    	        				        	Log.i(TAG, "MiSoundService mSystemPropertyChangeListener.notifyChange()===============================usbList="+currentValue);
		    	        				        	if(currentValue != null) {
		    	        				        		synchronized(listenerLock) {
		    	        	        		                Collection<SoundServiceListener> serviceListeners = listeners.values();
		    	        	        		                if(serviceListeners != null) {
		    	        	        		                    for(SoundServiceListener listener : serviceListeners) {
		    	        	        		                    	try {
		    	        	        		                    		if(listener != null)
		    	        	        		                    			listener.onMessage(currentValue);
		    	        	        									} catch (RemoteException e) {
		    	        	        										e.printStackTrace();
		    	        	        									}
		    	        	        								}
		    	        	        		                }
		    	        				        		}
		    	        				        	}
		    	        				        } else if("aux_status".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
		    	        				        	Log.i(TAG, "MiSoundService mSystemPropertyChangeListener.notifyChange()===============================auxStatus="+currentValue);
		    	        				        	if(currentValue != null) {
		    	        				        		synchronized(listenerLock) {
		    	        	        		                Collection<SoundServiceListener> serviceListeners = listeners.values();
		    	        	        		                if(serviceListeners != null) {
		    	        	        		                    for(SoundServiceListener listener : serviceListeners) {
		    	        	        		                    	try {
		    	        	        		                    		if(listener != null)
		    	        	        		                    			listener.onWarning(currentValue);
		    	        	        									} catch (RemoteException e) {
		    	        	        										e.printStackTrace();
		    	        	        									}
		    	        	        								}
		    	        	        		                }
		    	        				        		}
		    	        				        	}
		    	        				        } else if("DeviceName".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
		    	        				        	Log.i(TAG, "MiSoundService mSystemPropertyChangeListener.notifyChange()===============================deviceName="+currentValue);
		    	        				        	if(currentValue != null) {
		    	        	                           	CpDevice device = null;
		    	        	                           	synchronized(targetLock) {
		    	        	                           		if(currentDevice != null) {
		    	        	                           			currentDevice.deviceName = currentValue;
		    	        	                                	device = currentDevice.primaryDevice;
		    	        	                           		}
		    	        	                           	}
		    	        	                           	if(device != null) {
			    	        	                           	String udn = device.getUdn();
			    	        	                           	synchronized(listenerLock) {
			    	        	        		                Collection<SoundServiceListener> serviceListeners = listeners.values();
			    	        	        		                if(serviceListeners != null) {
			    	        	        		                    for(SoundServiceListener listener : serviceListeners) {
			    	        	        		                    	try {
			    	        	        		                    		if(listener != null)
			    	        	        		                    			listener.onPropertyChanged(udn, currentValue);
			    	        	        									} catch (RemoteException e) {
			    	        	        										e.printStackTrace();
			    	        	        									}
			    	        	        								}
			    	        	        		                }
			    	        	        		            }
		    	        	                           		SoundDevice renderingDevice = DeviceParser.fromCpDevice(device);
		    	        	                           		if(renderingDevice != null) {
		    	        	                           			renderingDevice.name = currentValue;
		    	        	    	    		            	try {
		    	        	    	    		            		DatabaseManager manager = new DatabaseManager(service);
		    	        	    	    		            		manager.saveDeviceNameHistory(renderingDevice.udn, renderingDevice.name);
		    	        	    	    		            		manager.close();
		    	        	    	    		            	} catch (Exception e) {}
			    	        	                           	}
		    	        	                           	}
		    	        				        	}
		    	        				        } else if("cache_status".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
		    	        				        	if(currentValue != null) {
		    	        				        		Map<String, Object> result = (Map<String, Object>) JSONValue.parse(currentValue);
		    	        				        		if(result != null) {
		    	        				        			DownloadState downloadState = new DownloadState();
		    	        				        			
		    	        				        			Long localFiles = (Long) result.get("cached");
		    	        				        			if(localFiles != null)
		    	        				        				downloadState.cachedCount = localFiles.intValue();
		    	        				        			
		    	        				        			int unavailableFiles = 0;
		    	        				        			localFiles = (Long) result.get("cacherr");
		    	        				        			if(localFiles != null)
		    	        				        				unavailableFiles = localFiles.intValue();
		    	        				        			localFiles = (Long) result.get("caching");
		    	        				        			if(localFiles != null)
		    	        				        				unavailableFiles += localFiles.intValue();
		    	        				        			downloadState.pendingCount = unavailableFiles;
		    	        				        			
		    	        				        			localFiles = (Long) result.get("total");
		    	        				        			if(localFiles != null)
		    	        				        				downloadState.totalCount = localFiles.intValue();
		    	        				        			
		    	        				        			localFiles = (Long) result.get("current");
		    	        				        			if(localFiles != null)
		    	        				        				downloadState.current = localFiles.longValue();
		    	        				        			
		    	        				        			localFiles = (Long) result.get("progress");
		    	        				        			if(localFiles != null)
		    	        				        				downloadState.progress = localFiles.intValue();
		    	        				        			
		    	        				        			localFiles = (Long) result.get("status");
		    	        				        			if(localFiles != null)
		    	        				        				downloadState.status = localFiles.intValue();
		    	        				        			
		    	        				        			String displayStatus = (String) result.get("event_type");
		    	        				        			if(displayStatus != null && displayStatus.equals("progress"))
		    	        				        				downloadState.inProgress = true;
		    	        				        			else
		    	        				        				downloadState.inProgress = false;
		    	        				        			
		    				                				synchronized(listenerLock) {
		    				                					Collection<SoundServiceListener> listenerList = listeners.values();
		    				                					if(listenerList != null) {
		    				                						for(SoundServiceListener listener : listenerList) {
		    				                							try {
		    				                								if(listener != null)
		    				                									listener.onDownloadStateChanged(downloadState);
		    				                							} catch (RemoteException e) {
		    				                								e.printStackTrace();
		    				                							}
		    				                						}
		    				                					}
		    				                				}
		    	        				        		}	
		    	        				        	}
		    	        				        } else if("wifi_switch_mode".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
		    	        				        	Log.i(TAG, "MiSoundService mSystemPropertyChangeListener.notifyChange()=========wifi_switch_mode:jsonData="+currentValue);
		    	        				        	if(currentValue != null && currentValue.equals("1")) {
		    	        				        		if(currentDevice != null && currentDevice.primaryDevice != null) {
		    	        				        			String udn = currentDevice.primaryDevice.getUdn();
		    	        				        			synchronized (devicesLock) {
		    	        				        				if(deviceRecords.containsKey(udn)) {
		    	        				        					DeviceRecord deviceRecord = deviceRecords.get(udn);
		    	        				        					if(deviceRecord != null) {
	    	        				        							if(deviceRecord.primaryDevice != null) {
	    	        				        								deviceRecord.primaryDevice.removeRef();
	    	        				        							}
	    	        				        							deviceRecord.primaryDevice = null;
	    	        				        							deviceRecord.deviceName = null;
	    	        				        							if(deviceRecord.secondaryDevice != null) {
	    	        				        								deviceRecord.secondaryDevice.removeRef();
	    	        				        							}
	    	        				        							deviceRecord.secondaryDevice = null;
	    	        				        							if(deviceRecord.tertiaryDevice != null) {
	    	        				        								deviceRecord.tertiaryDevice.removeRef();
	    	        				        							}
	    	        				        							deviceRecord.tertiaryDevice = null;
		    	        				        					}
		    	        				        					deviceRecords.remove(udn);
		    	        				        				}
		    	        				        			}
		    	        				        		}
		    	        				        		
		    	        				        		notifyConnectionState(false, -7);
		    	        				        		
			    	        				        	synchronized(listenerLock) {
			    	        	        		                Collection<SoundServiceListener> serviceListeners = listeners.values();
			    	        	        		                if(serviceListeners != null) {
			    	        	        		                    for(SoundServiceListener listener : serviceListeners) {
			    	        	        		                    	if(listener != null) {
			    	        	        		                    		try {
			    	        	        		                    			listener.onReady();
			    	        	        		                    			listener.onDisconnected(null, -7);
			    	        	        		                    		} catch (RemoteException e) {
			    	        	        		                    			e.printStackTrace();
			    	        	        		                    		}
			    	        	        		                    	}
			    	        	        		                    }
			    	        	        		                }
			    				        		}
		    	        				        	}
		    	        				        } else if("TipVoiceVolumeTest".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
		    	        				        	if(currentValue != null && !"".equals(currentValue)) {
		    	        				        		int index = 0;
		    	        				        		try{
		    	        				        			index = Integer.parseInt(currentValue);
		    	        				        			synchronized(listenerLock) {
			    	        			        		        	Collection<SoundServiceListener> serviceListeners = listeners.values();
			    	        			        		        	if(serviceListeners != null) {
			    	        			        		        		for(SoundServiceListener listener : serviceListeners) {
			    	        			        		        			try {
			    	        			        		        				if(listener != null)
			    	        			        		        					listener.setRepeatMode(index);
			    	        			        		        			} catch (RemoteException e) {
			    	        			        		        				e.printStackTrace();
			    	        			        		        			}
			    	        			        		        		}
			    	        			        		        	}
			    	        				        			}
		    	        				        		} catch(Exception e) {}
		    	        				        	}
		    	        				        } else if("TipVoiceVolumeBySystem".equals(property)) {	//提示音的音量跟随系统音量
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");										//提示音传输来的值
		    	        				        	boolean switchFlag = false;
		    	        				        	if("on".equals(currentValue))
		    	        				        		switchFlag = true;
		    			               				synchronized(listenerLock) {
			    			               					Collection<SoundServiceListener> listenerList = listeners.values();
			    			               					if(listenerList != null) {
			    			               						for(SoundServiceListener listener : listenerList) {
			    			               							try {
			    			               								if(listener != null)
			    			               									listener.setMuted(switchFlag);
			    			               							} catch (RemoteException e) {
			    			               								e.printStackTrace();
			    			               							}
			    			               						}
			    			               					}
			    			               				}
		    	        				        } else if("VoiceState".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
		    	        				        	if(currentValue != null) {
		    	        				        		if(initialized) {
		    	        				    	    		try {
		    	        				    	    			if(service != null) {
			    	        				    						Intent intent = new Intent();
			    	        				    						intent.setClass(service, VoiceStateActivity.class);
			    	        				    						intent.putExtra("voiceType", "VoiceState");
			    	        				    						intent.putExtra("jsonData", currentValue);
			    	        				    						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	        				    						service.startActivity(intent);
		    	        				    	    				}
		    	        				    	    		} catch (Exception e) {}
		    	        				        		}
		    				
		    	        				        		Map<String, Object> voiceActionMap = new HashMap<String, Object>();
		    	        				        		voiceActionMap.put("voiceType", "VoiceState");
		    	        				        		voiceActionMap.put("time", System.currentTimeMillis());
		    	        				        		
		    	        				        		Map<String, Object> result = (Map<String, Object>) JSONValue.parse(currentValue);
		    	        				        		if(result != null) {
		    	        				        			String localFiles = (String) result.get("aispeech");
		    	        				        			if(localFiles != null)
		    	        				        				voiceActionMap.put("aispeech", localFiles);
						    				        		localFiles = (String) result.get("aixiaomi");
						    				        		if(localFiles != null)
						    				        			voiceActionMap.put("aixiaomi", localFiles);
		    	        				        		}
		    	        				        		
	    				                				synchronized(listenerLock) {
	    				                					Collection<SoundServiceListener> listenerList = listeners.values();
	    				                					if(listenerList != null) {
	    				                						for(SoundServiceListener listener : listenerList) {
	    				                							try {
	    				                								if(listener != null)
	    				                									listener.onDeviceRemoved(JSONValue.toJSONString(voiceActionMap));
	    				                							} catch (RemoteException e) {
	    				                								e.printStackTrace();
	    				                							}
	    				                						}
	    				                					}
	    				                				}
		    	        				        	}
		    	        				        } else if("voice_action".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
		    	        				        	if(currentValue != null) {
		    	        				        		if(initialized) {
		    	        				    	    		try {
		    	        				    	    			if(service != null) {
			    	        				    						Intent intent = new Intent();
			    	        				    						intent.setClass(service, VoiceStateActivity.class);
			    	        				    						intent.putExtra("voiceType", "VoiceAction");
			    	        				    						intent.putExtra("jsonData", currentValue);
			    	        				    						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	        				    						service.startActivity(intent);
		    	        				    	    				}
		    	        				    	    		} catch (Exception e) {}
		    	        				        		}
		    				
		    	        				        		Map<String, Object> voiceActionMap = new HashMap<String, Object>();
		    	        				        		voiceActionMap.put("voiceType", "VoiceAction");
		    	        				        		voiceActionMap.put("time", System.currentTimeMillis());
		    	        				        		
		    	        				        		Map<String, Object> result = (Map<String, Object>) JSONValue.parse(currentValue);
		    	        				        		if(result != null) {
		    	        				        			String localFiles = (String) result.get("request_id");
		    	        				        			if(localFiles != null)
		    	        				        				voiceActionMap.put("request_id", localFiles);
						    				        		localFiles = (String) result.get("asr");
						    				        		if(localFiles != null)
						    				        			voiceActionMap.put("asr", localFiles);
						    				        		
						    				        		ArrayList<Map<String, Object>> nlpList = 
						    				        				(ArrayList<Map<String, Object>>) result.get("nlp");
						    				        		if(nlpList != null && nlpList.size() > 0) {
						    				        			ArrayList<Map<String, String>> retNlpList = new ArrayList<Map<String, String>>();
						    				        			for(Map<String, Object> nlpItem : nlpList) {
						    				        				Map<String, String> nlpHashMap = new HashMap<String, String>();
						    				        				localFiles = (String)nlpItem.get("domain");
					    				        					if(localFiles != null)
					    				        						nlpHashMap.put("domain", localFiles);
					    				        					
					    				        					Map<String, Object> content = (Map<String, Object>)nlpItem.get("content");
					    				        					if(content != null) {
					    				        						localFiles = (String)content.get("toSpeak");
						    				        					if(localFiles != null)
						    				        						nlpHashMap.put("toSpeak", localFiles);
					    				        					}
					    				        					retNlpList.add(nlpHashMap);
						    				        			}
						    				        			voiceActionMap.put("nlp", retNlpList);
						    				        		}
		    	        				        		}
		    	        				        		
	    				                				synchronized(listenerLock) {
	    				                					Collection<SoundServiceListener> listenerList = listeners.values();
	    				                					if(listenerList != null) {
	    				                						for(SoundServiceListener listener : listenerList) {
	    				                							try {
	    				                								if(listener != null)
	    				                									listener.onDeviceRemoved(JSONValue.toJSONString(voiceActionMap));
	    				                							} catch (RemoteException e) {
	    				                								e.printStackTrace();
	    				                							}
	    				                						}
	    				                					}
	    				                				}
		    	        				        	}
		    	        				        } else if("bt_status".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
	    				                			if(currentValue != null) {
	    				                    			Map<String, Object> result = (Map<String, Object>) JSONValue.parse(currentValue);
	    				                				if(result != null) {
    				                						String rewindBtnStatus = (String)result.get("bt_rcontroller_pair");
	    				                					synchronized(listenerLock) {
		    				                					Collection<SoundServiceListener> listenerList = listeners.values();
		    				                					if(listenerList != null) {
		    				                						for(SoundServiceListener listener : listenerList) {
		    				                							try {
		    				                								if(listener != null)
		    				                									listener.onDeviceAdded(rewindBtnStatus);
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
		    	        			}
		    	                } catch(SAXException e) {
		    						e.printStackTrace();
		    					} catch(IOException e) {
		    						e.printStackTrace();
		    					} catch(ParserConfigurationException e) {
		    						e.printStackTrace();
		    					} catch(Exception e) {
		    						e.printStackTrace();
		    					}
		    	        	}
		        		}
		        	} break;
			        case 16:
			        {
						if(contentDirectoryProxy != null) {
				        	String updateIDs = null;
				        	try {
				        		updateIDs = contentDirectoryProxy.getPropertyContainerUpdateIDs();
							} catch (Exception e) {
								handleProxyError(contentDirectoryProxy, e);
							}
				        	service.putNestedValue("RemoteManager", "onContainerUpdateIDsChanged", updateIDs);
				        	
				        	Log.i(TAG, "MiSoundService onContainerUpdateIDsChanged===============================containerUpdateIds="+updateIDs);
				        	if(updateIDs != null && !"".equals(updateIDs)) {
				        		String[] contenderIdInfo = updateIDs.split(",");
				        		if(contenderIdInfo != null && contenderIdInfo.length >= 2) {
				        			for(int i = 0; i < contenderIdInfo.length; i+=2) {
				        				String contenderID = contenderIdInfo[i].trim();
				        				String updateID = contenderIdInfo[i+1].trim();
				        				if(contenderID != null && !"".equals(contenderID) && updateID != null && !"".equals(updateID)) {
				        					long systemUpdateID = Long.parseLong(updateID);
				        					putUpdateId(contenderID, systemUpdateID);
				        					if(contenderID.startsWith("Q:")) {
				    				        	synchronized(listenerLock) {
				    				                Collection<SoundServiceListener> serviceListeners = listeners.values();
				    				                if(serviceListeners != null) {
				    				                    for(SoundServiceListener listener : serviceListeners) {
				    				                    	try {
															if(listener != null)
																listener.onPositionChanged(contenderID, systemUpdateID);
														} catch (RemoteException e) {
															e.printStackTrace();
														}
				    				                    }
				    				                }
				    				        	}
				        					} else if(contenderID.startsWith("PL:")) {
				        						String[] containerIds = contenderID.split(":");
				        						if(containerIds != null) {
				        							if(containerIds.length == 1) {
				        								synchronized(listenerLock) {
				        									Collection<SoundServiceListener> serviceListeners = listeners.values();
				        									if(serviceListeners != null) {
				        										for(SoundServiceListener listener : serviceListeners) {
				        											try {
				        												if(listener != null)
				        													listener.onDurationChanged(systemUpdateID);
															} catch (RemoteException e) {
																e.printStackTrace();
															}
				        										}
				        									}
				        								}
				        							} else if(containerIds.length == 2 && contenderID != null) {
				        								Log.i(TAG, "PropertyChangeHandleThread->run()========================containerId="+contenderID);
				        								Playlist channel = getPlaylistInfo(contenderID);
				        								Log.i(TAG, "PropertyChangeHandleThread->run()========================channel="+channel);
				        					        	if(channel != null) {
				        					        		if(systemUpdateID >= channel.dateAdded) {
				        					        			channel.dateAdded = systemUpdateID;
				        					        		} else {
				        					        			systemUpdateID = channel.dateAdded;
				        					        		}
				        					        	} else {
				        					        		channel = new Playlist();
				        					        		channel.id = contenderID;
				        					        	}
				        								
				        								synchronized(listenerLock) {
				        									Collection<SoundServiceListener> serviceListeners = listeners.values();
				        									if(serviceListeners != null) {
				        										for(SoundServiceListener listener : serviceListeners) {
				        											try {
				        												if(listener != null)
				        													listener.updatePlaylist(systemUpdateID, channel);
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
				        		}
				        	}
			        	}
			        } break;
			        case 18:
			        {
						if(contentDirectoryProxy != null) {
							long systemUpdateID = 0;
				        	try {
				        		systemUpdateID = contentDirectoryProxy.getPropertySystemUpdateID();
							} catch (Exception e) {
								handleProxyError(contentDirectoryProxy, e);
							}
				        	
				        	lastCdsUpdateId = systemUpdateID;
			                lastAlarmTime = System.currentTimeMillis();
				        	service.putNestedValue("RemoteManager", "onSystemUpdateIDChanged", Long.valueOf(systemUpdateID));
				        	synchronized(listenerLock) {
				                Collection<SoundServiceListener> serviceListeners = listeners.values();
				                if(serviceListeners != null) {
				                    for(SoundServiceListener listener : serviceListeners) {
				                    	try {
											if(listener != null)
												listener.seekTo(systemUpdateID);
														} catch (RemoteException e) {
															e.printStackTrace();
														}
				                    }
				                }
				        	}
			        	}
			        } break;
			        case 20:
			        {
			        	if(avTransportProxy != null) {
			        		String propertiesXML = null;
			        		try {
			        			propertiesXML = renderingControlProxy.getPropertyLastChange();
			        		} catch (Exception e) {
			        			handleProxyError(renderingControlProxy, e);
			        		}
			        		if(propertiesXML != null && propertiesXML.length() > 0) {
			        			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			        			DocumentBuilder db = null;
			        			try {
			        				db = dbf.newDocumentBuilder();
			        			} catch (ParserConfigurationException e) {
			        				e.printStackTrace();
			        			}
			        			if(db != null) {
			        				try {
			        					Document dom = db.parse(new ByteArrayInputStream(propertiesXML.getBytes()));
			        					if(dom != null) {
			        						Element rootElement = dom.getDocumentElement();
			        						if(rootElement != null) {
			        							NodeList volumeNodes = rootElement.getElementsByTagName("Volume");
			        							if(volumeNodes != null && volumeNodes.getLength() > 0) {
			        								for(int i = 0; i < volumeNodes.getLength(); i++) {
			        									Node volumeNode = volumeNodes.item(i);
			        									if(volumeNode != null) {
			        										NamedNodeMap attributes = volumeNode.getAttributes();
			        										if(attributes != null) {
			        											Node channelNode = attributes.getNamedItem("channel");
			        											if(channelNode != null && "Master".equals(channelNode.getNodeValue())) {
			        												Node valueNode = attributes.getNamedItem("val");
			        												if(valueNode != null) {
			        													String volume = valueNode.getNodeValue();
			        													if(volume != null && volume.length() > 0) {
			        														service.putNestedValue("RemoteManager", "onVolumeChanged", volume);
			        														synchronized(listenerLock) {
			        															Collection<SoundServiceListener> serviceListeners = listeners.values();
			        															if(serviceListeners != null) {
			        																for(SoundServiceListener listener : serviceListeners) {
			        																	if(listener != null) {
			        																		try {
			        																			listener.setVolume(Integer.parseInt(volume));
			        																		} catch (RemoteException e) {
			        																			e.printStackTrace();
			        																		}
			        																	}
			        																}
			        															}
			        														}
			        														// Only the first master volume is reported
			        														break;
			        													}
			        												}
			        											}
			        										}
			        									}
			        								}
			        							}
			        						}
			        					}
			        				} catch (SAXException e) {
			        					e.printStackTrace();
			        				} catch (Exception e) {
			        					e.printStackTrace();
			        				}
			        			}
			        		}
			        	}
			        } break;
		        	}
	        	}
	        }
	        
	        synchronized(lock) {
	        	running = false;
	        	if(messageQueue != null) {
	        		messageQueue.clear();
	        	}
	        }
	        Log.i(TAG, "PropertyChangeHandleThread->run()=========stop work!");
		}
    }

    /**
     * Records only the listener count, the connected flag, and whether the current device and each
     * proxy are present. No proxy state is read.
     */
    public void dumpState() {
        service.putNestedValue("RemoteManager", "mIMiSoundServiceListenerMap", listeners.size());
        service.putNestedValue("RemoteManager", "mConnected", connected);
        service.putNestedValue("RemoteManager", "mTargetSoundDevice", currentDevice != null ? "yes" : "no");
        service.putNestedValue("RemoteManager", "mXiaomiComQueue", queueProxy != null ? "yes" : "no");
        service.putNestedValue("RemoteManager", "mXiaomiComPlaylist", playlistProxy != null ? "yes" : "no");
        service.putNestedValue("RemoteManager", "mXiaomiComNetworkShare", networkShareProxy != null ? "yes" : "no");
        service.putNestedValue("RemoteManager", "mUpnpAVTransport", avTransportProxy != null ? "yes" : "no");
        service.putNestedValue("RemoteManager", "mUpnpRenderingControl", renderingControlProxy != null ? "yes" : "no");
        service.putNestedValue("RemoteManager", "mUpnpContentDirectory", contentDirectoryProxy != null ? "yes" : "no");
        service.putNestedValue("RemoteManager", "mSystemProperity", systemPropertiesProxy != null ? "yes" : "no");
    }

/**
 * Thin wrapper over the UPnP control point proxies used by MiSoundService. Each call only runs
 * while connected is true and the matching proxy is set. Errors thrown by a proxy call go to
 * handleProxyError and are not rethrown, so callers see a null or -1 result instead of an
 * exception.
 */
    /**
     * Returns the new update id reported by the device. Returns -1 when not connected, when the
     * playlist proxy is missing, or when the call throws.
     */
    public long reorderPlaylists(String targetUpdateId, String reorderList) {
        long newUpdateId = -1;
        if (connected && playlistProxy != null) {
            // The cached update id for the "PL:" container goes with the request. It must be the
            // most recent one, which is why a successful call stores the returned id straight back
            // under "PL:".
            long updateId = getUpdateId("PL:");
            CpProxyXiaomiComPlaylist1.ReorderPlaylists reorderPlaylists = null;
            try {
                reorderPlaylists = playlistProxy.syncReorderPlaylists(0, "PL:", updateId, targetUpdateId, reorderList);
            } catch (Exception e) {
                handleProxyError(playlistProxy, e);
            }
            if (reorderPlaylists != null) {
                newUpdateId = reorderPlaylists.getNewUpdateID();
                // Only a successful reply refreshes the cache. After a failure the old id stays,
                // and the next call reuses it.
                putUpdateId("PL:", newUpdateId);
            }
        }
        return newUpdateId;
    }

    /**
     * Browses the direct children of containerId, passing start and count through unchanged. It
     * returns null when the browse cannot run or fails. It returns a list whose audios stay null
     * when the result string or the parse is missing. Unlike browseTracks, an empty entry list
     * still gives an empty, non-null audios.
     */
    public AudioList browseAudio2(String containerId, int start, int count) {
        AudioList audioList = null;
        org.a.a.b.a.a_2 parser = null;
        if (connected && contentDirectoryProxy != null) {
            CpProxyUpnpOrgContentDirectory1.Browse browse = null;
            try {
                browse = contentDirectoryProxy.syncBrowse(containerId, "BrowseDirectChildren", "*", start, count, "");
            } catch (Exception e) {
                handleProxyError(contentDirectoryProxy, e);
            }
            if (browse != null) {
                long startIndex = browse.getNumberReturned();
                long countIndex = browse.getTotalMatches();
                long folderId = browse.getUpdateID();
                String didl = browse.getResult();
                audioList = new AudioList();
                audioList.startIndex = startIndex;
                audioList.count = countIndex;
                audioList.folderId = folderId;
                if (didl != null) {
                    // Parsers come from a shared pool. A null from the pool skips parsing, and the
                    // list then keeps only the counters from the Browse reply.
                    parser = parserPool.acquireItem();
                    if (null != parser) {
                        org.a.a.b.b.b_2 didlLite = null;
                        try {
                            didlLite = parser.a(didl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Released in finally so the parser goes back to the pool even when
                            // parsing throws. Otherwise the pool would drain after repeated bad
                            // replies.
                            parserPool.releaseItem(parser);
                        }
                        if (didlLite != null) {
                            List<org.a.a.b.b.b.e> containers = didlLite.b();
                            if (containers != null) {
                                audioList.audios = new ArrayList<Audio>();
                                for (org.a.a.b.b.b.e c : containers) {
                                    if (c != null) {
                                        Audio audio = new Audio();
                                        String localName = c.c();
                                        audio.id = c.a();
                                        audio.title = localName;
                                        // Only one level of escaping is undone: "Tom &amp; Jerry"
                                        // becomes "Tom & Jerry", while "&amp;amp;" becomes
                                        // "&amp;".
                                        if (audio.title != null && audio.title.contains("&amp;")) {
                                            audio.title = audio.title.replace("&amp;", "&");
                                        }
                                        // Composer handling applies only to entries of type g.
                                        // Other entries leave audio.composer untouched.
                                        if (c instanceof org.a.a.b.b.b.g) {
                                            org.a.a.b.b.f[] composers = ((org.a.a.b.b.b.g) c).l();
                                            if (composers != null && composers.length > 0) {
                                                // Names are joined with commas and the trailing
                                                // comma is cut off: ["A", "B"] gives "A,B," and then
                                                // "A,B". The length check always passes here,
                                                // because at least one comma was appended.
                                                audio.composer = "";
                                                for (org.a.a.b.b.f composer : composers) {
                                                    audio.composer += (composer.a() + ",");
                                                }
                                                if (audio.composer.length() > 0) {
                                                    audio.composer = audio.composer.substring(0, audio.composer.length() - 1);
                                                }
                                            } else {
                                                // No composers at all falls back to the localized
                                                // "unknown" string, so the field is never left null
                                                // for type g entries.
                                                audio.composer = service.getString(R.string.unknown);
                                            }
                                            if (audio.composer != null && audio.composer.contains("&amp;")) {
                                                audio.composer = audio.composer.replace("&amp;", "&");
                                            }
                                        }
                                        // For each key the last matching property wins. Values are
                                        // cast straight to URI or String, so the reply must carry
                                        // those types for these keys.
                                        List<org.a.a.b.b.c.b> properties = c.i();
                                        if (properties != null && properties.size() > 0) {
                                            for (org.a.a.b.b.c.b property : properties) {
                                                String key = property.b();
                                                if ("albumArtURI".equals(key)) {
                                                    URI uri = (URI) property.a();
                                                    if (null != uri) {
                                                        audio.artists.add(uri.toString());
                                                    }
                                                } else if ("lyricsURI".equals(key)) {
                                                    URI uri = (URI) property.a();
                                                    if (null != uri) {
                                                        audio.genre = uri.toString();
                                                    }
                                                } else if ("album".equals(key)) {
                                                    audio.title3 = (String) property.a();
                                                } else if ("status".equals(key)) {
                                                    audio.enableState = (String) property.a();
                                                }
                                            }
                                        }
                                        // Every resource is visited, and the order matters for
                                        // audio.url. A plain URL always overwrites it, while a
                                        // track URL only fills it when it is still null.
                                        List<org.a.a.b.b.i> resources = c.g();
                                        if (resources != null && resources.size() > 0) {
                                            for (org.a.a.b.b.i resource : resources) {
                                                if (resource != null) {
                                                    String url = resource.l();
                                                    // Track URLs carry the kind and the path as two query parameters.
                                                    if (url != null && url.startsWith("x-mi://cp/track?")) {
                                                        String[] tmps = url.split("\\?");
                                                        if (tmps != null && tmps.length == 2 && tmps[1] != null) {
                                                            String[] args = tmps[1].split("&");
                                                            if (args != null && args.length == 2) {
                                                                if (args[0] != null) {
                                                                    String[] kind = args[0].split("=");
                                                                    if (kind != null && kind.length == 2 && kind[1] != null && !kind[1].equals("")) {
                                                                        try {
                                                                            // A non-numeric kind is ignored and audio.kind keeps
                                                                            // its prior value.
                                                                            audio.kind = Integer.parseInt(kind[1]);
                                                                        } catch (Exception ignored) {
                                                                        }
                                                                    }
                                                                }
                                                                if (args[1] != null) {
                                                                    String[] path = args[1].split("=");
                                                                    if (path != null && path.length == 2 && path[1] != null) {
                                                                        audio.path = path[1];
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        if (null == audio.url) {
                                                            audio.url = url;
                                                        }
                                                    } else {
                                                        audio.url = url;
                                                    }
                                                }
                                            }
                                        }
                                        audioList.audios.add(audio);
                                    }
                                }
                            }
                        }
                    }
                }
                // The container's update id is cached only after a successful browse, even when
                // parsing produced no entries.
                putUpdateId(containerId, audioList.folderId);
            }
        }
        return audioList;
    }

    /**
     * Lists everything under "MS:" in one request by asking for Integer.MAX_VALUE children from
     * index 0. It returns null when not connected or when the browse fails.
     */
    public StorageDeviceList browseMediaStorage() {
        StorageDeviceList devices = null;
        org.a.a.b.a.a_2 parser = null;
        if (connected && contentDirectoryProxy != null) {
            CpProxyUpnpOrgContentDirectory1.Browse browse = null;
            try {
                browse = contentDirectoryProxy.syncBrowse("MS:", "BrowseDirectChildren", "*", 0, Integer.MAX_VALUE, "");
            } catch (Exception e) {
                handleProxyError(contentDirectoryProxy, e);
            }
            if (null != browse) {
                String didl = browse.getResult();
                devices = new StorageDeviceList();
                devices.updateId = browse.getNumberReturned();
                devices.timestamp = browse.getTotalMatches();
                devices.totalCount = browse.getUpdateID();
                if (didl != null) {
                    parser = parserPool.acquireItem();
                    if (null != parser) {
                        org.a.a.b.b.b_2 didlLite = null;
                        try {
                            didlLite = parser.a(didl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            parserPool.releaseItem(parser);
                        }
                        if (null != didlLite) {
                            List<org.a.a.b.b.a.b> containers = didlLite.a();
                            if (null != containers) {
                                devices.devices = new ArrayList<StorageDevice>();
                                for (org.a.a.b.b.a.b c : containers) {
                                    if (null != c) {
                                        StorageDevice storageDevice = new StorageDevice();
                                        storageDevice.id = c.a();
                                        storageDevice.mountPath = c.b();
                                        storageDevice.title = c.c();
                                        List<org.a.a.b.b.c.b> properties = c.i();
                                        if (properties != null && properties.size() > 0) {
                                            for (org.a.a.b.b.c.b property : properties) {
                                                String key = property.b();
                                                // Only the first "countTrack" property is taken. The
                                                // loop stops there, so later duplicates are ignored.
                                                if ("countTrack".equals(key)) {
                                                    storageDevice.storageType = (Integer) property.a();
                                                    break;
                                                }
                                            }
                                        }
                                        devices.devices.add(storageDevice);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return devices;
    }
    
    /**
     * Same flow as browseMediaStorage but under "S:". The title here is built from the entry id
     * and then URL-decoded.
     */
    public StorageDeviceList browseStorages() {
        StorageDeviceList devices = null;
        org.a.a.b.a.a_2 parser = null;
        if (connected && contentDirectoryProxy != null) {
            CpProxyUpnpOrgContentDirectory1.Browse browse = null;
            try {
                browse = contentDirectoryProxy.syncBrowse("S:", "BrowseDirectChildren", "*", 0, Integer.MAX_VALUE, "");
            } catch (Exception e) {
                handleProxyError(contentDirectoryProxy, e);
            }
            if (null != browse) {
                String didl = browse.getResult();
                devices = new StorageDeviceList();
                devices.updateId = browse.getNumberReturned();
                devices.timestamp = browse.getTotalMatches();
                devices.totalCount = browse.getUpdateID();
                if (didl != null) {
                    parser = parserPool.acquireItem();
                    if (null != parser) {
                        org.a.a.b.b.b_2 didlLite = null;
                        try {
                            didlLite = parser.a(didl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            parserPool.releaseItem(parser);
                        }
                        if (null != didlLite) {
                            List<org.a.a.b.b.a.b> containers = didlLite.a();
                            if (null != containers) {
                                devices.devices = new ArrayList<StorageDevice>();
                                for (org.a.a.b.b.a.b c : containers) {
                                    if (null != c) {
                                        StorageDevice storageDevice = new StorageDevice();
                                        storageDevice.id = c.a();
                                        storageDevice.mountPath = c.b();
                                        // The last "%2F" segment of the id is appended to the
                                        // title. For example, id "S:usb%2Fsda1%2FMusic" with title
                                        // "USB" gives "USB/Music". When "%2F" is absent (-1) or
                                        // sits at index 0, the title is used alone.
                                        int firstIdx = storageDevice.id.lastIndexOf("%2F");
                                        if(firstIdx > 0){
                                            storageDevice.title = c.c() + "/" + storageDevice.id.substring(firstIdx + 3);
                                        }else{
                                            storageDevice.title = c.c();
                                        }
                                        // The title arrives URL-encoded twice.
                                        try {
                                            // Two passes turn "%2520" into "%20" and then into "
                                            // ". URLDecoder also turns "+" into a space on each
                                            // pass.
                                            storageDevice.title = URLDecoder.decode(storageDevice.title, "utf-8");
                                            storageDevice.title = URLDecoder.decode(storageDevice.title, "utf-8");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        List<org.a.a.b.b.c.b> properties = c.i();
                                        if (properties != null && properties.size() > 0) {
                                            for (org.a.a.b.b.c.b property : properties) {
                                                String key = property.b();
                                                if ("countTrack".equals(key)) {
                                                    storageDevice.storageType = (Integer) property.a();
                                                    break;
                                                }
                                            }
                                        }
                                        devices.devices.add(storageDevice);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return devices;
    }

    /**
     * Browses tracks under "A:/TRACKS|" + parentId. Unlike browseAudio2, titles and composers keep
     * "&amp;" as received. Only the first resource supplies the URL. When no entries come back,
     * audios stays null rather than becoming an empty list.
     */
    public AudioList browseTracks(String parentId, int start, int count) {
        AudioList audioList = null;
        org.a.a.b.a.a_2 parser = null;
        if (connected && contentDirectoryProxy != null) {
            CpProxyUpnpOrgContentDirectory1.Browse browse = null;
            try {
                browse = contentDirectoryProxy.syncBrowse("A:/TRACKS|" + parentId, "BrowseDirectChildren", "*", start, count, "");
            } catch (Exception e) {
                handleProxyError(contentDirectoryProxy, e);
            }
            if (browse != null) {
                long startIndex = browse.getNumberReturned();
                long countIndex = browse.getTotalMatches();
                long folderId = browse.getUpdateID();
                String didl = browse.getResult();
                audioList = new AudioList();
                audioList.startIndex = startIndex;
                audioList.count = countIndex;
                audioList.folderId = folderId;
                if (didl != null) {
                    parser = parserPool.acquireItem();
                    if (null != parser) {
                        org.a.a.b.b.b_2 didlLite = null;
                        try {
                            didlLite = parser.a(didl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            parserPool.releaseItem(parser);
                        }
                        if (null != didlLite) {
                            List<org.a.a.b.b.b.e> containers = didlLite.b();
                            if (null != containers && containers.size() > 0) {
                                audioList.audios = new ArrayList<Audio>();
                                for (org.a.a.b.b.b.e c : containers) {
                                    if (null != c) {
                                        Audio audio = new Audio();
                                        audio.id = c.a();
                                        audio.title = c.c();
                                        // Same composer join as in browseAudio2: ["A", "B"] gives
                                        // "A,B", and an empty array gives the localized "unknown".
                                        if (c instanceof org.a.a.b.b.b.g) {
                                            org.a.a.b.b.f[] composers = ((org.a.a.b.b.b.g) c).l();
                                            if (composers != null && composers.length > 0) {
                                                audio.composer = "";
                                                for (org.a.a.b.b.f composer : composers) {
                                                    audio.composer += (composer.a() + ",");
                                                }
                                                if (audio.composer.length() > 0) {
                                                    audio.composer = audio.composer.substring(0, audio.composer.length() - 1);
                                                }
                                            } else {
                                                audio.composer = service.getString(R.string.unknown);
                                            }
                                        }
                                        List<org.a.a.b.b.c.b> properties = c.i();
                                        if (properties != null && properties.size() > 0) {
                                            for (org.a.a.b.b.c.b property : properties) {
                                                String key = property.b();
                                                if ("albumArtURI".equals(key)) {
                                                    URI uri = (URI) property.a();
                                                    if (null != uri) {
                                                        audio.artists.add(uri.toString());
                                                    }
                                                } else if ("lyricsURI".equals(key)) {
                                                    URI uri = (URI) property.a();
                                                    if (null != uri) {
                                                        audio.genre = uri.toString();
                                                    }
                                                } else if ("album".equals(key)) {
                                                    audio.title3 = (String) property.a();
                                                }
                                            }
                                        }
                                        List<org.a.a.b.b.i> resources = c.g();
                                        if (resources != null && resources.size() > 0) {
                                            // Only index 0 is read, and any further resources are
                                            // ignored.
                                            org.a.a.b.b.i resource = resources.get(0);
                                            if (resource != null) {
                                                audio.url = resource.l();
                                            }
                                        }
                                        // Only the two storage roots "MS:USB" and "MS:EMMC" get a
                                        // sort order, 1001 and 1002. Any other parent leaves
                                        // sortOrder at its default.
                                        if ("MS:USB".equals(parentId)) {
                                            audio.sortOrder = 1001;
                                        } else if ("MS:EMMC".equals(parentId)) {
                                            audio.sortOrder = 1002;
                                        }
                                        audioList.audios.add(audio);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return audioList;
    }

    /**
     * Browses sub-folders under "A:/DIRS|" + parentId. It returns null when the browse cannot run
     * or fails, and folders stays null when no entry list was parsed.
     */
    public FolderList browseFolders(String parentId, int start, int count) {
        FolderList folderList = null;
        org.a.a.b.a.a_2 parser = null;
        if (connected && contentDirectoryProxy != null) {
            CpProxyUpnpOrgContentDirectory1.Browse browse = null;
            try {
                browse = contentDirectoryProxy.syncBrowse("A:/DIRS|" + parentId, "BrowseDirectChildren", "*", start, count, "");
            } catch (Exception e) {
                handleProxyError(contentDirectoryProxy, e);
            }
            if (null != browse) {
                long startIndex = browse.getNumberReturned();
                long countIndex = browse.getTotalMatches();
                long folderId = browse.getUpdateID();
                String didl = browse.getResult();
                folderList = new FolderList();
                folderList.startIndex = startIndex;
                folderList.count = countIndex;
                // The reply's update id is stored as parentFolderId.
                folderList.parentFolderId = folderId;
                if (null != didl) {
                    parser = parserPool.acquireItem();
                    if (null != parser) {
                        org.a.a.b.b.b_2 didlLite = null;
                        try {
                            didlLite = parser.a(didl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            parserPool.releaseItem(parser);
                        }
                        if (null != didlLite) {
                            List<org.a.a.b.b.a.b> containers =didlLite.a();
                            if (null != containers) {
                                folderList.folders = new ArrayList<Folder>();
                                for (org.a.a.b.b.a.b c : containers) {
                                    if (null != c) {
                                        Folder folder = new Folder();
                                        folder.id = c.a();
                                        folder.thumbnail = c.b();
                                        folder.title = c.c();
                                        // Same sort order rule as the other browse methods: 1001
                                        // for "MS:USB", 1002 for "MS:EMMC", otherwise unchanged.
                                        if ("MS:USB".equals(parentId)) {
                                            folder.sortOrder = 1001;
                                        } else if ("MS:EMMC".equals(parentId)) {
                                            folder.sortOrder = 1002;
                                        }
                                        List<org.a.a.b.b.c.b> properties = c.i();
                                        if (properties != null && properties.size() > 0) {
                                            for (org.a.a.b.b.c.b property : properties) {
                                                String key = property.b();
                                                if ("countTrack".equals(key)) {
                                                    // The first "countTrack" value becomes childCount,
                                                    // and the loop stops there. It is cast to Integer,
                                                    // so the property must carry that type.
                                                    folder.childCount = (Integer) property.a();
                                                    break;
                                                }
                                            }
                                        }
                                        folderList.folders.add(folder);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return folderList;
    }

    /**
     * Browses artists under "A:/ARTIST|" + parentId. It has the same null rules as browseFolders,
     * with artists left null when no entry list was parsed.
     */
    public ArtistList browseArtists(String parentId, int start, int count) {
        ArtistList artistList = null;
        org.a.a.b.a.a_2 parser = null;
        if (connected && contentDirectoryProxy != null) {
            CpProxyUpnpOrgContentDirectory1.Browse browse = null;
            try {
                browse = contentDirectoryProxy.syncBrowse("A:/ARTIST|" + parentId, "BrowseDirectChildren", "*", start, count, "");
            } catch (Exception e) {
                handleProxyError(contentDirectoryProxy, e);
            }
            if (null != browse) {
                long startIndex = browse.getNumberReturned();
                long countIndex = browse.getTotalMatches();
                long artistId = browse.getUpdateID();
                String didl = browse.getResult();
                artistList = new ArtistList();
                artistList.startIndex = startIndex;
                artistList.count = countIndex;
                artistList.artistId = artistId;
                if (null != didl) {
                    parser = parserPool.acquireItem();
                    if (null != parser) {
                        org.a.a.b.b.b_2 didlLite = null;
                        try {
                            didlLite = parser.a(didl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            parserPool.releaseItem(parser);
                        }
                        if (null != didlLite) {
                            List<org.a.a.b.b.a.b> containers = didlLite.a();
                            if (null != containers) {
                                artistList.artists = new ArrayList<Artist>();
                                for (org.a.a.b.b.a.b c : containers) {
                                    if (null != c) {
                                        Artist artist = new Artist();
                                        artist.id = c.a();
                                        artist.imageUrl = c.b();
                                        artist.title = c.c();
                                        List<org.a.a.b.b.c.b> properties = c.i();
                                        if (properties != null && properties.size() > 0) {
                                            for (org.a.a.b.b.c.b property : properties) {
                                                String key = property.b();
                                                // The first "countTrack" value becomes trackCount,
                                                // and any later duplicates are ignored.
                                                if ("countTrack".equals(key)) {
                                                    artist.trackCount = (Integer) property.a();
                                                    break;
                                                }
                                            }
                                        }
                                        if ("MS:USB".equals(parentId)) {
                                            artist.sortOrder = 1001;
                                        } else if ("MS:EMMC".equals(parentId)) {
                                            artist.sortOrder = 1002;
                                        }
                                        artistList.artists.add(artist);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return artistList;
    }
}
