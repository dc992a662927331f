package com.mi.umi.controlpoint;

import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import com.mi.umi.controlpoint.data.aidl.AlbumOrRadioList;
import com.mi.umi.controlpoint.data.aidl.ConnectTask;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.NewPlaylist;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.DeviceDiscoveryHelper;
import com.mi.umi.controlpoint.utils.DeviceParser;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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

public class RemoteManager {
	private static final String TAG = RemoteManager.class.getSimpleName();

	private MiSoundService service = null;
	private DeviceDiscoveryHelper discoveryHelper = null;
	
	private boolean initialized = false;

	public boolean connected = false;
	private byte[] listenerLock = new byte[0];
	private HashMap<String, SoundServiceListener> listeners = new HashMap<String, SoundServiceListener>();
	private String updateState = "update_noupdate_state";
	private boolean busy = false;

	private byte[] devicesLock = new byte[0];
	private HashMap<String, DeviceRecord> deviceRecords = new HashMap<String, DeviceRecord>();
	
	private class DeviceRecord {
		public CpDevice primaryDevice = null;
		public CpDevice secondaryDevice = null;
		public CpDevice tertiaryDevice = null;
		public String deviceName = null;
		public SoundDevice soundDevice = null;
	}
	private CpDeviceListUpnpDeviceType deviceList = null;

	private byte[] targetLock = new byte[0];
	private DeviceRecord currentDevice = null;


	private CpProxyXiaomiComQueue1           queueProxy = null;
	private CpProxyXiaomiComPlaylist1        playlistProxy = null;
	private CpProxyXiaomiComNetworkShare1    networkShareProxy = null;

	private CpProxyUpnpOrgAVTransport1       avTransportProxy = null;
	private CpProxyUpnpOrgRenderingControl1  renderingControlProxy = null;
	private CpProxyUpnpOrgContentDirectory1  contentDirectoryProxy = null;
	public CpProxyXiaomiComSystemProperties1 systemPropertiesProxy = null;
	public CpProxyXiaomiComAlarmClock1       alarmClockProxy = null;

	// playlist object id -> last known update id
	private HashMap<String, Long> updateIds = new HashMap<String, Long>();

	private IPropertyChangeListener systemPropertyListener = new IPropertyChangeListener() {
		@Override
		public void notifyChange() {
			Log.i(TAG, "MiSoundService mSystemPropertyChangeListener.notifyChange()===============================");
			if (eventListener != null) eventListener.onEvent(17);
		}
	};

	private IPropertyChangeListener avTransportListener   = new IPropertyChangeListener() {
		@Override
		public void notifyChange() {
			Log.i(TAG, "MiSoundService mAVTransportChangeListener.notifyChange()===============================");
		}
	};

	private IPropertyChangeListener contentDirectoryListener   = new IPropertyChangeListener() {
		@Override
		public void notifyChange() {
			Log.i(TAG, "MiSoundService mContentDirectoryChangeListener.notifyChange()===============================");
		}
	};

	private IPropertyChangeListener containerUpdateIdsListener   = new IPropertyChangeListener() {
		@Override
		public void notifyChange() {
			Log.i(TAG, "MiSoundService mContainerUpdateIDsChangeListener.notifyChange()===============================");
			if (eventListener != null) eventListener.onEvent(16);
		}
	};

	private IPropertyChangeListener systemUpdateIdListener = new IPropertyChangeListener() {
		@Override
		public void notifyChange() {
			Log.i(TAG, "MiSoundService mSystemUpdateIDChangeListener.notifyChange()===============================");
			if (eventListener != null) eventListener.onEvent(18);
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
			if (eventListener != null) eventListener.onEvent(19);
		}
	};

	private IPropertyChangeListener renderingControlListener = new IPropertyChangeListener() {
		@Override
		public void notifyChange() {
			Log.i(TAG, "MiSoundService mRenderingControlChangeListener.notifyChange()===============================");
			if (eventListener != null) eventListener.onEvent(20);
		}
	};

	private Handler handler = null;
	private byte[] lockBuffer = new byte[0];
	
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
				if (device != null) device.deviceName = currentDevice.deviceName;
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
		setMdnsConnection(ControlPointManager.hostName + ".local:" + DensityUtils.getLocalAddress(service) + ":9905");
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

}
