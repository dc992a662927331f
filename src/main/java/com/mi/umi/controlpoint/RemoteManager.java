package com.mi.umi.controlpoint;

import android.os.Handler;
import android.util.Log;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.utils.DeviceDiscoveryHelper;
import java.util.HashMap;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpDeviceListUpnpDeviceType;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgRenderingControl1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComAlarmClock1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComNetworkShare1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComPlaylist1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComQueue1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComSystemProperties1;
import org.solnonix.net.core.ControlPointStack;
import org.solnonix.net.core.Library;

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
	private SoundDevice currentSoundDevice = null;
	private byte[] devicesLock = new byte[0];
	/**
	 * Keyed by string, so putting a record under an existing key replaces the earlier record.
	 */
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
				eventListener.notifyEvent(17);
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
				eventListener.notifyEvent(16);
			}
		}
	};
	private IPropertyChangeListener systemUpdateIdListener = new IPropertyChangeListener() {
		@Override
		public void notifyChange() {
			Log.i(TAG, "MiSoundService mSystemUpdateIDChangeListener.notifyChange()===============================");
			if (eventListener != null) {
				eventListener.notifyEvent(18);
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
				eventListener.notifyEvent(19);
			}
		}
	};
	private IPropertyChangeListener renderingControlListener = new IPropertyChangeListener() {
		@Override
		public void notifyChange() {
			Log.i(TAG, "MiSoundService mRenderingControlChangeListener.notifyChange()===============================");
			if (eventListener != null) {
				eventListener.notifyEvent(20);
			}
		}
	};
	private ParserPool parserPool = null;
	private long avSystemUpdateId = 0L;
	private long avSystemUpdateTime = 0L;
	private long lastCdsUpdateId = 0L;
	private long lastAlarmTime = 0L;
	private long lastStateTime = 0L;
	private long lastPropUpdateTime = 0L;
	private Handler handler = null;
	/**
	 * Each property listener above reads this field when it fires, not when it is built. Assigning
	 * it later takes effect without re-registering anything. While it is null, change events are
	 * logged and then dropped.
	 */
	private AppConfig eventListener = null;
	private int heartBeatErrorTimes = 1;
	private byte[] lockBuffer = new byte[0];


}
