/*
 * Keeps one process-wide manager that UI code uses to reach a bound Android service for device
 * connection, playback, playlists, alarms, device settings and paged cached lists. initialize
 * builds the instance and starts a MiSoundProxy worker. bindMiSoundService2 then binds, and
 * onServiceConnected stores the IMiSoundService and registers a ServiceListener2 through which the
 * service pushes events back. Most request methods start a new thread, copy the service field
 * once, make one remote call, print any RemoteException and pass a result, or null, to the
 * caller's callback on that thread. Events arriving in ServiceListener2 go first to the proxy and
 * then to per-event listener lists. Requests made before a service connects skip the remote call.
 */
package com.mi.umi.controlpoint;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.mi.umi.controlpoint.cache.MiSoundProxy;
import com.mi.umi.controlpoint.cache.OffsetListener;
import com.mi.umi.controlpoint.cache.list.CacheInfo;
import com.mi.umi.controlpoint.cache.list.ListSnapshot;
import com.mi.umi.controlpoint.cache.list.PlaylistListResult;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.aidl.AddToPlaylist;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.AlarmList;
import com.mi.umi.controlpoint.data.aidl.AlbumOrRadioList;
import com.mi.umi.controlpoint.data.aidl.ArtistList;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.BooleanPayload;
import com.mi.umi.controlpoint.data.aidl.ConnectTask;
import com.mi.umi.controlpoint.data.aidl.DownloadState;
import com.mi.umi.controlpoint.data.aidl.FolderList;
import com.mi.umi.controlpoint.data.aidl.IntegerValue;
import com.mi.umi.controlpoint.data.aidl.LongPayload;
import com.mi.umi.controlpoint.data.aidl.MiotAuth;
import com.mi.umi.controlpoint.data.aidl.MusicSourceList;
import com.mi.umi.controlpoint.data.aidl.NewPlaylist;
import com.mi.umi.controlpoint.data.aidl.PlayState;
import com.mi.umi.controlpoint.data.aidl.PlaylistList;
import com.mi.umi.controlpoint.data.aidl.PlaylistListState;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.data.aidl.SoundDeviceList;
import com.mi.umi.controlpoint.data.aidl.SoundEffect;
import com.mi.umi.controlpoint.data.aidl.SoundStoreInfo;
import com.mi.umi.controlpoint.layers.MainPage;

import java.util.ArrayList;
import java.util.List;

public class MiSoundManager {
	private final static String TAG = MiSoundManager.class.getSimpleName();
	
	/**
	 * Each initialize call replaces this with a new object rather than reusing it, and getInstance
	 * returns null until the first call.
	 */
	private static MiSoundManager instance = null;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the manager, so
	 * the bindService posted at 203 runs on that thread. Constructing the manager on a thread
	 * without a Looper throws when this field initializes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int what = msg.what;
		}
	};
	
	/**
	 * Passed to OfflineManager and MiSoundProxy, and cast to MiSoundActivity by addAlbums,
	 * getPlaylists, getAudios and reorderPlaylists. Those four therefore require initialize to
	 * have received a MiSoundActivity.
	 */
	private Context context = null;

	/**
	 * Null until onServiceConnected. It is reset by onServiceDisconnected, unbindMiSoundService2,
	 * bindMiSoundService2, initialize and getServiceName, and it is read from many worker threads.
	 */
	private IMiSoundService service = null;
	/**
	 * A new instance per connection. unbindMiSoundService2 passes this same object when
	 * unregistering, together with the name used at registration.
	 */
	private ServiceListener2 serviceListener = null;
	/**
	 * Serves the playlist operations for devices whose soundDevice.newProtocol is false. Every
	 * call passes the fixed device id FakeDeviceId.
	 */
	private OfflineManager offlineManager = null;
	/**
	 * Stays null until initialize assigns it right after construction. Every cache-facing method
	 * and several ServiceListener2 callbacks check it before use.
	 */
	private MiSoundProxy soundProxy = null;

	/**
	 * Set by bindMiSoundService2. It is told after each successful connection and after a
	 * framework-reported disconnect, but not after unbindMiSoundService2.
	 */
	private OnServiceConnectionListener connectionListener = null;

	/**
	 * @see android.content.ServiceConnection
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		/**
		 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName,
		 *      android.os.IBinder)
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder boundService) {
				Log.i(TAG, "MiSoundManager=======================The MiSoundService is connected!=====mTargetSoundDevice");
				// A null binder leaves every field unchanged, and the connection listener is not
				// told.
				if (boundService != null) {
					// asInterface returns the local object when the service runs in this process
					// and a proxy otherwise, so calls on service may or may not cross processes.
					service = IMiSoundService.Stub.asInterface(boundService);
					
					serviceListener = new ServiceListener2();
					try {
						// The name MiSoundActivity must match the one passed to unregisterListener
						// in unbindMiSoundService2.
						service.registerListener("MiSoundActivity", serviceListener);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					
					// The listener is notified even when registerListener threw. Connection is
					// therefore reported whether or not event registration succeeded.
					if (null != connectionListener) {
						connectionListener.onServiceConnected2();
					}
				}
		}

		/**
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "MiSoundManager=======================The MiSoundService is disconnected!");
			// After this, every method guarded by a null check skips its remote call until the
			// next bind. serviceListener keeps its old object.
			service = null;
			if (null != connectionListener) {
				connectionListener.onServiceDisconnected2();
			}
		}
	};
	
	/***********Add for Listener*************/
	private ArrayList<OnSoundDeviceChangedListener> deviceChangedListeners = new ArrayList<OnSoundDeviceChangedListener>();
	/**
	 * Each list is locked on itself in its add and remove methods and in clearAllListeners. Add
	 * allows duplicates except for searchListeners, and ArrayList.remove drops only the first
	 * match, so a listener added twice must be removed twice to stop receiving events.
	 */
	private ArrayList<OnConnectListener> connectListeners = new ArrayList<OnConnectListener>();
	private ArrayList<Object> objectListeners = new ArrayList<Object>();
	/**
	 * Fed by ServiceListener2.setVolume. The same value is also stored in systemUpdateId.
	 */
	private ArrayList<OnSystemUpdateListener> systemUpdateListeners = new ArrayList<OnSystemUpdateListener>();
	/**
	 * Fed by ServiceListener2.setRepeatMode.
	 */
	private ArrayList<OnVolumeListener> volumeListeners = new ArrayList<OnVolumeListener>();
	/**
	 * Holds the mute listeners. They are fed by ServiceListener2.setMuted.
	 */
	private ArrayList<OnMuteListener> booleanListeners = new ArrayList<OnMuteListener>();
	/**
	 * Fed by ServiceListener2.onTrackChanged.
	 */
	private ArrayList<OnStatusListener> statusListeners = new ArrayList<OnStatusListener>();
	/**
	 * Fed by ServiceListener2.onDurationChanged, after the proxy has been handed the same value.
	 */
	private ArrayList<OnPositionListener> positionListeners = new ArrayList<OnPositionListener>();
	/**
	 * Fed by ServiceListener2.updatePlaylist with the index and playlist.
	 */
	private ArrayList<OnPlaylistChangedListener> playlistListeners = new ArrayList<OnPlaylistChangedListener>();
	/**
	 * Fed by ServiceListener2.onPlayStateChanged. These listeners receive the PlayState even when
	 * it is null.
	 */
	private ArrayList<OnPlayStateListener> playStateListeners = new ArrayList<OnPlayStateListener>();
	/**
	 * Fed by ServiceListener2.onPlaylistChanged with a device id.
	 */
	private ArrayList<OnPlaylistRemovedListener> playlistRemovedListeners = new ArrayList<OnPlaylistRemovedListener>();
	/**
	 * Fed by ServiceListener2.onPositionChanged with a device id and index.
	 */
	private ArrayList<OnSoundUpdateListener> soundUpdateListeners = new ArrayList<OnSoundUpdateListener>();
	/**
	 * Fed by ServiceListener2.onDeviceChanged.
	 */
	private ArrayList<OnTrackListener> trackListeners = new ArrayList<OnTrackListener>();
	/**
	 * Fed by ServiceListener2.onWarning.
	 */
	private ArrayList<OnDeviceNameListener> deviceNameListeners = new ArrayList<OnDeviceNameListener>();
	/**
	 * Fed by ServiceListener2.onPropertyChanged. The manager's own onPropertyChanged also feeds it
	 * after a successful setSource.
	 */
	private ArrayList<OnPairListener> pairListeners = new ArrayList<OnPairListener>();
	/**
	 * Fed by ServiceListener2.onDownloadStateChanged.
	 */
	private ArrayList<OnDownloadStateListener> downloadListeners = new ArrayList<OnDownloadStateListener>();
	/**
	 * Fed by ServiceListener2.isAllowed. Adding a listener sends the service a mute request, and
	 * emptying the list sends an unmute request.
	 */
	private ArrayList<OnSearchListener> searchListeners = new ArrayList<OnSearchListener>();
	/**
	 * Fed by ServiceListener2.onSoundEffectChanged.
	 */
	private ArrayList<OnSoundEffectListener> soundEffectListeners = new ArrayList<OnSoundEffectListener>();

	/**
	 * Holds the last value received by ServiceListener2.onDeviceRemoved, or null before any such
	 * event. It is replayed to each new upgrade-state listener and reset to null by
	 * clearAllListeners.
	 */
	private String upgradeState = null;
	/**
	 * Fed by ServiceListener2.onDeviceRemoved.
	 */
	private ArrayList<OnUpgradeStateListener> upgradeStateListeners = new ArrayList<OnUpgradeStateListener>();

	/**
	 * Fed by ServiceListener2.onDeviceAdded.
	 */
	private ArrayList<OnStringChangeListener> stringListeners = new ArrayList<OnStringChangeListener>();
	/***********Add for Listener*************/

	private long systemUpdateId = 0;

	/**
	 * Constructor
	 */
	private MiSoundManager(Context context) {
		this.context = context;
		
		service = null;

		// Built here for every instance, so the old-protocol branches find it set once
		// construction finishes.
		offlineManager = new OfflineManager(context);

		Log.i(TAG, "=======================new MiSoundManager!");
		// Sets a JVM-wide property that XMLReaderFactory.createXMLReader() with no arguments reads
		// to choose its SAX2 driver class. Every later parser creation in the process sees it, not
		// just this class.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
	}

	public static void initialize(Context context) {
		// When replacing an earlier instance, its worker is stopped, its lists are cleared and its
		// service reference is dropped. Code still holding the old reference keeps a manager that
		// has no service and no listeners.
		if(null != instance) {
			if(null != instance.soundProxy) {
				instance.soundProxy.stopWorker();
			}
			instance.clearAllListeners();
			instance.service = null;
			
			instance = null;

			Log.i(TAG, "=======================new MiSoundManager 2!");
		}
		// The proxy is attached only after the constructor returns, so soundProxy is still null
		// while the constructor runs.
		instance = new MiSoundManager(context);
		
		instance.soundProxy = new MiSoundProxy(context);
		// In this class the worker is stopped only by a later initialize or by getServiceName.
		instance.soundProxy.startWorker();
		
		Log.i(TAG, "=======================new MiSoundManager 3!");
	}

	/**
	 * Stops the proxy worker, clears the listeners and forgets the service, but keeps the
	 * instance. getInstance still returns it afterwards. When initialize has never run, this only
	 * logs.
	 */
	public static void getServiceName() {
		if(null != instance) {
			instance.soundProxy.stopWorker();
			instance.clearAllListeners();
			instance.service = null;
		}
		
		Log.i(TAG, "=======================releaseInstance MiSoundManager!");
	}

	/**
	 * Returns null before the first initialize. After a later initialize it returns a different
	 * object, so caching the result across re-initialization keeps the old, emptied manager.
	 */
	public static MiSoundManager getInstance() {
		return instance;
	}

	/**
	 * @param context
	 * @param listener
	 */
	public void bindMiSoundService2(final Context context, OnServiceConnectionListener listener) {
		// Clearing first makes requests issued between this call and onServiceConnected skip the
		// remote call instead of using a previous binding.
		service = null;
		
		connectionListener = listener;
		// An explicit Intent naming MiSoundService in the package of the supplied context.
		final Intent intent = new Intent(context, MiSoundService.class);
		// bindService is posted rather than called, so it runs later on the handler's thread,
		// after this method has logged and returned. BIND_AUTO_CREATE starts the service if it is
		// not already running.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					context.bindService(intent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		Log.i(TAG, "===========================bindMiSoundService()");
	}
	
	/**
	 * @param context
	 */
	public void unbindMiSoundService2(Context context) {
		// The listener is unregistered only when a service is held. Unbinding is attempted in
		// every case, including after onServiceDisconnected has cleared the reference.
		if (service != null) {
			try {
				// Uses the same name and the listener object that onServiceConnected registered.
				service.unregisterListener("MiSoundActivity", serviceListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			service = null;
		}
            try {
            	// unbindService throws IllegalArgumentException when this connection is not
            	// currently bound, for example on a second unbind or an unbind before bind.
            	// Unbinding through this call does not trigger onServiceDisconnected, so
            	// connectionListener is not told.
            	context.unbindService(serviceConnection);
            } catch(IllegalArgumentException e) {
            	e.printStackTrace();
            }
		
		Log.i(TAG, "===========================unbindMiSoundService()");
	}
	
	/**
	 * True exactly while a service reference is held: from onServiceConnected until a disconnect,
	 * unbind, rebind, initialize or getServiceName clears it.
	 */
	public boolean onCompleted() {
		return service != null;
	}
	
	/**
	 * Sends the service's resume call on a new thread. The catch of Exception, besides
	 * RemoteException, keeps any failure of the call from escaping the thread.
	 */
	public void notifySuspended() {
		new Thread(new Runnable() {
			public void run() {
				if(service != null) {
					try {
						service.resume();
					} catch (RemoteException e1) {
						e1.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Sends the service's rewind call on a new thread and handles failures in the same way as
	 * notifySuspended.
	 */
	public void notifyResumed() {
		new Thread(new Runnable() {
			public void run() {
				if(service != null) {
					try {
						service.rewind();
					} catch (RemoteException e1) {
						e1.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Calls the service's fastForward on the caller's thread, unlike the thread-based methods
	 * nearby. A call across processes waits for the remote side.
	 */
	public void stopService() {
		if(service != null) {
			try {
				service.fastForward();
			} catch (RemoteException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Calls the service's sleep synchronously on the caller's thread.
	 */
	public void clearQueue() {
		if(service != null) {
			try {
				service.sleep();
			} catch (RemoteException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Calls the service's wakeUp synchronously on the caller's thread.
	 */
	public void skipPrevious() {
		if(service != null) {
			try {
				service.wakeUp();
			} catch (RemoteException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Fetches the device list on a new thread. The callback runs on that thread and gets null when
	 * no service is held or the call throws.
	 */
	public void getFoundSoundDevices(final OnResultListener callback) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				SoundDeviceList deviceList = null;
				
				Log.i(TAG, "getFoundSoundDevices===========================mMiSoundService=" + 
						(service == null ? String.valueOf(service) : service));
				
				if (service != null) {
					try {
						deviceList = service.getDeviceList();
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(deviceList);
				}
			}
		}).start();
	}
	
	public void addDeviceChangedListener(OnSoundDeviceChangedListener listener) {
		synchronized (deviceChangedListeners) {
			deviceChangedListeners.add(listener);
		}
	}
	
	public void removeDeviceChangedListener(OnSoundDeviceChangedListener listener) {
		synchronized (deviceChangedListeners) {
			if (deviceChangedListeners.contains(listener)) {
				deviceChangedListeners.remove(listener);
			}
		}
	}
	
	public void addConnectListener(OnConnectListener listener) {
		synchronized (connectListeners) {
			Log.i(TAG, "mOnConnectListener =============================add: " + listener);
			connectListeners.add(listener);
		}
	}
	
	public void removeConnectListener(OnConnectListener listener) {
		synchronized (connectListeners) {
			if (connectListeners.contains(listener)) {
				connectListeners.remove(listener);

				Log.i(TAG, "mOnConnectListener =============================remove: " + listener);
			}
		}
	}
	
	public void addSystemUpdateListener(OnSystemUpdateListener listener) {
		synchronized (systemUpdateListeners) {
			systemUpdateListeners.add(listener);
		}
	}
	
	public void removeSystemUpdateListener(OnSystemUpdateListener listener) {
		synchronized (systemUpdateListeners) {
			if (systemUpdateListeners.contains(listener)) {
				systemUpdateListeners.remove(listener);
			}
		}
	}
	
	public void addVolumeListener(OnVolumeListener listener) {
		synchronized (volumeListeners) {
			volumeListeners.add(listener);
		}
	}
	
	public void removeVolumeListener(OnVolumeListener listener) {
		synchronized (volumeListeners) {
			if (volumeListeners.contains(listener)) {
				volumeListeners.remove(listener);
			}
		}
	}
	
	public void addMuteListener(OnMuteListener listener) {
		synchronized (booleanListeners) {
			booleanListeners.add(listener);
		}
	}
	
	public void removeMuteListener(OnMuteListener listener) {
		synchronized (booleanListeners) {
			if (booleanListeners.contains(listener)) {
				booleanListeners.remove(listener);
			}
		}
	}
	
	public void addStatusListener(OnStatusListener listener) {
		synchronized (statusListeners) {
			statusListeners.add(listener);
		}
	}
	
	public void removeStatusListener(OnStatusListener listener) {
		synchronized (statusListeners) {
			if (statusListeners.contains(listener)) {
				statusListeners.remove(listener);
			}
		}
	}
	
	public void addPositionListener(OnPositionListener listener) {
		synchronized (positionListeners) {
			positionListeners.add(listener);
		}
	}
	
	public void removePositionListener(OnPositionListener listener) {
		synchronized (positionListeners) {
			if (positionListeners.contains(listener)) {
				positionListeners.remove(listener);
			}
		}
	}
	
	public void addPlaylistListener(OnPlaylistChangedListener listener) {
		synchronized (playlistListeners) {
			playlistListeners.add(listener);
		}
	}
	
	public void removePlaylistListener(OnPlaylistChangedListener listener) {
		synchronized (playlistListeners) {
			if (playlistListeners.contains(listener)) {
				playlistListeners.remove(listener);
			}
		}
	}
	
	public void addPlayStateListener(OnPlayStateListener listener) {
		synchronized (playStateListeners) {
			playStateListeners.add(listener);
		}
	}
	
	public void removePlayStateListener(OnPlayStateListener listener) {
		synchronized (playStateListeners) {
			if (playStateListeners.contains(listener)) {
				playStateListeners.remove(listener);
			}
		}
	}
	
	public void addPairListener(OnPairListener listener) {
		synchronized (pairListeners) {
			pairListeners.add(listener);
		}
	}
	
	public void removePairListener(OnPairListener listener) {
		synchronized (pairListeners) {
			if (pairListeners.contains(listener)) {
				pairListeners.remove(listener);
			}
		}
	}
	
	public void addDownloadListener(OnDownloadStateListener listener) {
		synchronized (downloadListeners) {
			downloadListeners.add(listener);
		}
	}
	
	public void removeDownloadListener(OnDownloadStateListener listener) {
		synchronized (downloadListeners) {
			if (downloadListeners.contains(listener)) {
				downloadListeners.remove(listener);
			}
		}
	}
	
	public void addSearchListener(OnSearchListener listener) {
		// Clears any query, offset and limit a SearchParams carried before registering it.
		if (null != listener && listener instanceof SearchParams) {
			((SearchParams) listener).query = null;
			((SearchParams) listener).offset = 0;
			((SearchParams) listener).limit = 0;
		}
		
		synchronized (searchListeners) {
			// Unlike the other add methods, this one skips a listener that is already registered.
			if (!searchListeners.contains(listener)) {
				searchListeners.add(listener);
			}
		}
		// Runs on every call, including a duplicate add, and sends the service's mute request from
		// its own thread.
		startHandlerTimer();
	}
	
	/**
	 * Resets the params only when the listener was registered. For example, add A, add B, remove A
	 * leaves one listener and sends nothing. Remove B then makes the size 0 and sends unmute
	 * through stopHandlerTimer.
	 */
	public void removeSearchListener(OnSearchListener listener) {
		synchronized (searchListeners) {
			if (searchListeners.contains(listener)) {
				searchListeners.remove(listener);
				
				if (null != listener && listener instanceof SearchParams) {
					((SearchParams) listener).query = null;
					((SearchParams) listener).offset = 0;
					((SearchParams) listener).limit = 0;
				}
				
				if (searchListeners.size() == 0) {
					stopHandlerTimer();
				}
			}
		}
	}
	
	public void addSoundEffectListener(OnSoundEffectListener listener) {
		synchronized (soundEffectListeners) {
			soundEffectListeners.add(listener);
		}
	}
	
	public void removeSoundEffectListener(OnSoundEffectListener listener) {
		synchronized (soundEffectListeners) {
			if (soundEffectListeners.contains(listener)) {
				soundEffectListeners.remove(listener);
			}
		}
	}

	public void addUpgradeStateListener(OnUpgradeStateListener listener) {
		synchronized (upgradeStateListeners) {
			upgradeStateListeners.add(listener);
		}
		
		// The replay happens outside the lock and on the caller's thread. A listener that joins
		// after an event still learns the current value. Nothing is replayed before the first
		// onDeviceRemoved or after clearAllListeners resets upgradeState.
		if (null != listener && null != upgradeState) {
			listener.onValueChanged(upgradeState);
		}
	}
	
	public void removeUpgradeStateListener(OnUpgradeStateListener listener) {
		synchronized (upgradeStateListeners) {
			if (upgradeStateListeners.contains(listener)) {
				upgradeStateListeners.remove(listener);
			}
		}
	}

	public void addStringListener(OnStringChangeListener listener) {
		synchronized (stringListeners) {
			stringListeners.add(listener);
		}
	}
	
	public void removeStringListener(OnStringChangeListener listener) {
		synchronized (stringListeners) {
			if (stringListeners.contains(listener)) {
				stringListeners.remove(listener);
			}
		}
	}
	
	/**
	 * Clears each list under its own monitor, one after another, so no lock is held across two
	 * lists. Called by initialize and getServiceName on the instance being retired.
	 */
	private void clearAllListeners() {
		synchronized (deviceChangedListeners) {
			deviceChangedListeners.clear();
		}
		
		synchronized (connectListeners) {
			connectListeners.clear();
		}

		synchronized (objectListeners) {
			objectListeners.clear();
		}
		
		synchronized (systemUpdateListeners) {
			systemUpdateListeners.clear();
		}
		
		synchronized (volumeListeners) {
			volumeListeners.clear();
		}
		
		synchronized (booleanListeners) {
			booleanListeners.clear();
		}
		
		synchronized (statusListeners) {
			statusListeners.clear();
		}
		
		synchronized (positionListeners) {
			positionListeners.clear();
		}
		
		synchronized (playStateListeners) {
			playStateListeners.clear();
		}
		
		synchronized (playlistListeners) {
			playlistListeners.clear();
		}
		
		synchronized (playlistRemovedListeners) {
			playlistRemovedListeners.clear();
		}
		
		synchronized (soundUpdateListeners) {
			soundUpdateListeners.clear();
		}
		
		synchronized (trackListeners) {
			trackListeners.clear();
		}
		
		synchronized (deviceNameListeners) {
			deviceNameListeners.clear();
		}
		
		synchronized (pairListeners) {
			pairListeners.clear();
		}
		
		synchronized (downloadListeners) {
			downloadListeners.clear();
			// stopHandlerTimer only starts a thread and returns, so holding the lock here does not wait
			// on the service. It is sent again for the search list below.
			stopHandlerTimer();
		}
		
		synchronized (searchListeners) {
			searchListeners.clear();
			stopHandlerTimer();
		}
		
		synchronized (soundEffectListeners) {
			soundEffectListeners.clear();
		}
		
		synchronized (upgradeStateListeners) {
			// Reset inside the same lock as the list, so a listener added right after cannot be
			// handed a value from before the clear.
			upgradeState = null;
			upgradeStateListeners.clear();
		}

		synchronized (stringListeners) {
			stringListeners.clear();
		}
	}
	
	/**
	 * Calls the service's pause synchronously on the caller's thread.
	 */
	public void onReconnectAttempt() {
		if (service != null) {
			try {
				service.pause();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Calls the service's connectDevice synchronously and returns nothing. Outcomes reported by
	 * the service arrive through ServiceListener2 and are handed to connectListeners.
	 */
	public void connect(ConnectTask connectTask, boolean timeout) {
		if (service != null) {
			try {
				service.connectDevice(connectTask, timeout);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Calls the service's startConnect synchronously on the caller's thread.
	 */
	public void onConnectTaskChanged(ConnectTask connectTask) {
		if (service != null) {
			try {
				service.startConnect(connectTask);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Calls the service's cancelConnect synchronously on the caller's thread.
	 */
	public void onConnectTaskUpdated(ConnectTask connectTask) {
		if (service != null) {
			try {
				service.cancelConnect(connectTask);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Calls the service's stop synchronously on the caller's thread.
	 */
	public void notifyConnectionState() {
		if (service != null) {
			try {
				service.stop();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Calls the service's previous synchronously on the caller's thread.
	 */
	public void skipNext() {
		if (service != null) {
			try {
				service.previous();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the service's isLoaded result. It returns false when no service is held or the call
	 * throws, so false can also mean the state is unknown.
	 */
	public boolean isPlaying() {
		if (service != null) {
			try {
				return service.isLoaded();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	public void fetchAudioDeviceName(final OnResultListener callback) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				SoundDevice soundDevice = null;

				Log.i(TAG, "getConnectedSoundDevice==================mTargetSoundDevice: mMiSoundService=" +
						(service == null ? String.valueOf(service) : service));
				
				// Reading the field once means a disconnect on another thread between the check
				// and the call cannot turn the call into a NullPointerException. Each thread-based
				// method below does the same.
				final IMiSoundService currentService = service;
				if (currentService != null) {
					try {
						soundDevice = currentService.getCurrentDevice();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				// The callback gets null when no service is held or getCurrentDevice throws.
				if (callback != null) {
					callback.onResult(soundDevice);
				}
			}
		}).start();
	}
	
	/**
	 * The list reference is captured, not copied, so changes the caller makes before the thread
	 * runs are what the service receives.
	 */
	public void setFolderPaths(final List<String> folderPaths) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setUris(folderPaths);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Sends the service's next call on a new thread and returns at once.
	 */
	public void refreshSearchUpnpDevice() {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.next();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Passes the service's getTitle result to the callback on the worker thread, or null when
	 * there is none.
	 */
	public void getCurrentSource(final OnStringResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				String valueString = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						valueString = currentService.getTitle();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				if (callback != null) {
					callback.onResult(valueString);
				}
			}
		}).start();
	}
	
	public void onPropertyChanged(final String key, final String value) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setSource(value);
						
						// Local pair listeners hear the key and value only after setSource
						// returned without a RemoteException. They run on this worker thread while
						// the list lock is held, so add and remove calls for pair listeners from
						// other threads wait until all of them have run.
						synchronized (pairListeners) {
							for (OnPairListener listener : pairListeners) {
								if (listener != null) {
									listener.onPairChanged(key, value);
								}
							}
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Narrows the cached long to int, keeping the low 32 bits. For example, 4294967301 becomes 5
	 * and 2147483648 becomes -2147483648.
	 */
	public int getSystemUpdateId() {
		long systemId = systemUpdateId;
		return (int)systemId;
	}
	
	/**
	 * Stores the service's getPosition result in systemUpdateId only on success. The listener gets
	 * 0 when no service is held or the call throws, and the cached value then stays as it was.
	 * ServiceListener2.onConnected calls this with a null listener just to refresh the cache.
	 */
	public void fetchSystemUpdateId(final OnLongResultListener listener) {
		new Thread(new Runnable() {
			public void run() {
				long systemId = 0;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						systemId = currentService.getPosition();
						systemUpdateId = systemId;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				if(listener != null) {
					listener.onLongResult(systemId);
				}
			}
		}).start();
	}
	
	public void seekTo(final long position) {
		// The cache is updated at once, before the remote seek runs, so getSystemUpdateId reports
		// the requested value even if the later call fails.
		systemUpdateId = position;
		
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.seek(position);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Sends the service's setEqualizer call with both arguments. The one-argument setVolume
	 * overload sends the service's setVolume instead, so the choice of overload decides which
	 * remote call runs.
	 */
	public void setVolume(final int volume, final boolean appAction) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setEqualizer(volume, appAction);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * The int from getVolume is widened to long. The listener gets 0 when no service is held or
	 * the call throws, which looks the same as a real 0.
	 */
	public void fetchVolume(final OnLongResultListener listener) {
		new Thread(new Runnable() {
			public void run() {
				int volume = 0;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						volume = currentService.getVolume();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (listener != null) {
					listener.onLongResult(volume);
				}
			}
		}).start();
	}
	
	/**
	 * Sends the service's setRepeat call with the given flag on a new thread.
	 */
	public void setMuted(final boolean repeat) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setRepeat(repeat);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * The callback gets null when no service is held. Otherwise it gets a payload whose enabled
	 * comes from the service's isPlaying, or stays as the new payload set it if the call throws.
	 */
	public void fetchDeviceInfo(final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				BooleanPayload booleanPayload = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					booleanPayload = new BooleanPayload();
					try {
						booleanPayload.enabled = currentService.isPlaying();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(booleanPayload);
				}
			}
		}).start();
	}
	
	/**
	 * Passes the service's getArtist result, or null, to the callback on the worker thread.
	 */
	public void fetchDeviceName(final OnStringResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				String valueString = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						valueString = currentService.getArtist();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(valueString);
				}
			}
		}).start();
	}
	
	/**
	 * Sends the service's setTitle with the given string on a new thread.
	 */
	public void getPlaylist(final String newName) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setTitle(newName);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	public void addAlbums(final AlbumOrRadioList albums, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				// Starts as false, so any path that neither calls the service nor the offline
				// manager reports failure.
				BooleanPayload booleanPayload = new BooleanPayload();
				booleanPayload.enabled = false;
				
				// The stored context must be a MiSoundActivity, or the cast throws on this worker
				// thread. The local name hides the field, so context in the lines below means the
				// SoundContext.
				SoundContext context = ((MiSoundActivity) MiSoundManager.this.context).getSoundContext();
				if(context != null && context.soundDevice != null) {
					// New-protocol devices receive the albums through the service. Other devices
					// store them through the offline manager under FakeDeviceId. When the sound
					// context or its device is missing, the result stays false.
					if(context.soundDevice.newProtocol) {
						final IMiSoundService currentService = service;
						if(currentService != null) {
							try {
								currentService.setAlbumList(albums);
								// Set only after setAlbumList returns, so a RemoteException leaves
								// the result false.
								booleanPayload.enabled = true;
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					} else {
						if (offlineManager != null) {
							booleanPayload.enabled = offlineManager.createPlaylists("FakeDeviceId", albums.albumsOrRadios);
						}
					}
				}
				
				if (callback != null) {
					callback.onResult(booleanPayload);
				}
			}
		}).start();
	}
	
	/**
	 * Passes both strings to the service's getIdByName and returns the result in a LongPayload's
	 * index. The payload is null when no service is held, and non-null but unassigned by this code
	 * when the call throws.
	 */
	public void renamePlaylist(final String favoriteList, final String newName, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				LongPayload longPayload = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					longPayload = new LongPayload();
					try {
						longPayload.index = currentService.getIdByName(favoriteList, newName);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(longPayload);
				}
			}
		}).start();
	}
	
	/**
	 * Fetches the service's playlist for the device synchronously on the caller's thread. It
	 * returns null when there is none or the call throws.
	 */
	public Playlist onTrackChanged(String deviceId) {
		Playlist playlist = null;
		if(service != null) {
			try {
				playlist = service.getPlaylist(deviceId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return playlist;
	}
	
	/**
	 * Always asks the service, unlike getPlaylists, which picks the service or the offline manager
	 * by protocol.
	 */
	public void fetchPlaylists(final int offset, final int limit, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				PlaylistList result = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						result = currentService.getPlaylists(offset, limit);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				if (callback != null) {
					callback.onResult(result);
				}
			}
		}).start();
	}
	
	/**
	 * Get the playlists from the connected device, or from the offline manager for devices without the new protocol
	 */
	public PlaylistList getPlaylists(final int offset, final int limit) {
		// Runs synchronously on the caller's thread and needs the context to be a MiSoundActivity.
		// It returns null when there is no sound context or device, when no service is held for a
		// new-protocol device, or when the call throws. A RemoteException does not fall back to
		// the offline manager.
		SoundContext context = ((MiSoundActivity) MiSoundManager.this.context).getSoundContext();
		if(context != null && context.soundDevice != null) {
			if(context.soundDevice.newProtocol) {
				if(service != null) {
					try {
						return service.getPlaylists(offset, limit);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (offlineManager != null) {
					return offlineManager.browsePlaylists("FakeDeviceId", offset, limit);
				}
			}
		}
		
		return null;
	}

	/**
	 * The page size is AppConfig.pageSize, and index is passed as the starting position. The
	 * callback gets null when no service is held or the call throws.
	 */
	public void fetchAudios(final String deviceId, final int index, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				AudioList audioList = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						audioList = currentService.getPlaylistAudioList(deviceId, index, AppConfig.pageSize);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(audioList);
				}
			}
		}).start();
	}
	
	/**
	 * Get audio entries of a playlist from the connected device, or from the offline manager for devices without the new protocol
	 * @param deviceId
	 * @param offset
	 * @param limit
	 * @return
	 */
	public AudioList getAudios(final String deviceId, final int offset, final int limit) {
		// Uses the same protocol choice and null cases as getPlaylists, again running on the
		// caller's thread.
		SoundContext context = ((MiSoundActivity) MiSoundManager.this.context).getSoundContext();
		if(context != null && context.soundDevice != null) {
			if(context.soundDevice.newProtocol) {
				if(service != null) {
					try {
						return service.getPlaylistAudioList(deviceId, offset, limit);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (offlineManager != null) {
					return offlineManager.browsePlaylistAudios("FakeDeviceId", deviceId, offset, limit);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Add a sound to a playlist
	 * @param playlistId
	 * @param path
	 * @param soundId
	 * @param index
	 * @param callback
	 */
	public void addToPlaylist(final String playlistId, final String path, final String soundId, final int index,
			final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				// Stays null when no service is held or the call throws, and the callback then
				// receives null.
				AddToPlaylist addToPlaylist = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						addToPlaylist = currentService.addToPlaylist(playlistId, path, soundId, index);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(addToPlaylist);
				}
			}
		}).start();
	}
	
	public void addAudiosToPlaylist(final String playlistId, final AudioList audioList, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				// One IntegerValue is shared between the fallback path and every service callback,
				// and it starts at 0.
				final IntegerValue resultValue = new IntegerValue();
				resultValue.number = 0;
				
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						// The service may call this on its own thread, and each call overwrites
						// number and passes the same object on. The index argument is not used.
						AddToPlaylistBatchListener listener = new AddToPlaylistBatchListener.Stub() {
							@Override
							public void onAddResult(int result, int index) throws RemoteException {
								resultValue.number = result;
								if(callback != null) {
									callback.onResult(resultValue);
								}
							}
						};
						currentService.setAudioListWithCallback(playlistId, audioList, listener);
						// Returning here skips the fallback below, so on success the callback
						// hears only from onAddResult. If the service never calls it, the callback
						// never runs.
						return;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				// Reached only when no service is held or the call throws, and it reports number
				// 0.
				if (callback != null) {
					callback.onResult(resultValue);
				}
			}
		}).start();
	}
	
	/**
	 * Sends the name and audios to the service's createPlaylistFromAudio. The callback gets its
	 * NewPlaylist, or null when there is no service or the call fails.
	 */
	public void createPlaylistWithAudios(final String playlistName,
			final AudioList audioList, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				NewPlaylist newPlaylist = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						newPlaylist = currentService.createPlaylistFromAudio(playlistName, audioList);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(newPlaylist);
				}
			}
		}).start();
	}
	
	/**
	 * Like createPlaylistWithAudios but also passes the album to the service's createPlaylist.
	 */
	public void createPlaylistWithAlbum(final String playlistName,
			final AlbumOrRadio album, final AudioList audioList, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				NewPlaylist newPlaylist = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						newPlaylist = currentService.createPlaylist(playlistName, album, audioList);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(newPlaylist);
				}
			}
		}).start();
	}
	
	/**
	 * The payload is never null here. When no service is held, or the call throws, its index is
	 * not assigned by this code, so callers cannot tell failure from a real result by nullness.
	 */
	public void fetchPlaylistInfo(final String deviceId, final int index, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				LongPayload longPayload = new LongPayload();
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						longPayload.index = currentService.getIdByIndex(deviceId, index);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(longPayload);
				}
			}
		}).start();
	}
	
	/**
	 * This overload and the cacheAudioFolder near the end take three Strings and differ only in
	 * the last parameter type. Passing a bare null as that argument therefore cannot compile
	 * without a cast.
	 */
	public void cacheAudioFolder(final String deviceId, final String path, final String catalogId, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				LongPayload longPayload = new LongPayload();
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						longPayload.index = currentService.getSizeByPath(deviceId, path, catalogId);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(longPayload);
				}
			}
		}).start();
	}
	
	public void reorderPlaylists(final String path, final String catalogId, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				LongPayload longPayload = new LongPayload();
				// Same MiSoundActivity requirement and protocol choice as addAlbums. New-protocol
				// devices ask the service's getLengthOf, and others ask the offline manager under
				// FakeDeviceId. The payload is returned even when neither path ran.
				SoundContext context = ((MiSoundActivity) MiSoundManager.this.context).getSoundContext();
				if(context != null && context.soundDevice != null) {
					if(context.soundDevice.newProtocol) {
						final IMiSoundService currentService = service;
						if(currentService != null) {
							try {
								longPayload.index = currentService.getLengthOf(path, catalogId);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					} else {
						if (offlineManager != null) {
							longPayload.index = offlineManager.reorderPlaylists("FakeDeviceId", path, catalogId);
						}
					}
				}
				
				if (callback != null) {
					callback.onResult(longPayload);
				}
			}
		}).start();
	}
	
	/**
	 * Fetches an audio list synchronously on the caller's thread. It returns null without a
	 * service or on RemoteException.
	 */
	public AudioList browseAudios(String id, int offset, int limit) {
		AudioList audioList = null;
		if(service != null) {
			try {
				audioList = service.getAudioListFor(id, offset, limit);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return audioList;
	}
	
	/**
	 * Passes artist and album names with paging to the service's getFilteredAudioList. The
	 * callback gets null when nothing was fetched.
	 */
	public void fetchAudiosBySearch(final String artistName, final String albumName, final int offset, final int limit, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				AudioList audioList = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						audioList = currentService.getFilteredAudioList(artistName, albumName, offset, limit);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(audioList);
				}
			}
		}).start();
	}

	/**
	 * Reports the service's isAvailable result for the device in a payload that is never null.
	 */
	public void addToCache(final String deviceId, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				BooleanPayload booleanPayload = new BooleanPayload();
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						booleanPayload.enabled = currentService.isAvailable(deviceId);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(booleanPayload);
				}
			}
		}).start();
	}
	
	/**
	 * Passes page_index and page_size unchanged to the service's getAudioListRange. The callback
	 * gets null on no service or failure.
	 */
	public void fetchAudiosPage(final int page_index, final int page_size, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				AudioList audioList = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						audioList = currentService.getAudioListRange(page_index, page_size);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(audioList);
				}
			}
		}).start();
	}
	
	/**
	 * Pages the artist list through the service's getArtistList, with the same null rules.
	 */
	public void fetchArtistsPage(final int page_index, final int page_size, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				ArtistList audioList = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						audioList = currentService.getArtistList(page_index, page_size);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(audioList);
				}
			}
		}).start();
	}
	
	/**
	 * Pages the album list through the service's getAlbumList, with the same null rules.
	 */
	public void fetchAlbumsPage(final int page_index, final int page_size, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				AlbumOrRadioList audioList = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						audioList = currentService.getAlbumList(page_index, page_size);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(audioList);
				}
			}
		}).start();
	}
	
	/**
	 * Pages the music sources through the service's getMusicSources, with the same null rules.
	 */
	public void fetchMusicSources(final int page_index, final int page_size, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				MusicSourceList audioList = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						audioList = currentService.getMusicSources(page_index, page_size);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(audioList);
				}
			}
		}).start();
	}
	
	/**
	 * Puts the int returned by the service's getStatusCode into a payload that is never null.
	 */
	public void setAlarmMode(final boolean alarmMode, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				IntegerValue audioList = new IntegerValue();
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						audioList.number = currentService.getStatusCode(alarmMode);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(audioList);
				}
			}
		}).start();
	}
	
	/**
	 * Sends the service's mute call on its own thread. addSearchListener calls this.
	 */
	public void startHandlerTimer() {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.mute();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Sends the service's unmute call on its own thread. removeSearchListener and
	 * clearAllListeners call this. Because each request gets a separate thread, a mute and an
	 * unmute issued close together can reach the service in either order.
	 */
	public void stopHandlerTimer() {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.unmute();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Passes the service's current Audio, or null, to the callback on the worker thread.
	 */
	public void fetchCurrentAudio(final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				Audio current = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						current = currentService.getCurrentAudio();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(current);
				}
			}
		}).start();
	}
	
	/**
	 * Passes the raw string from the service's getDeviceId to the callback. fetchIsPlaying reads
	 * the same call and turns it into a boolean.
	 */
	public void fetchPlaybackState(final OnStringResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				String valueString = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						valueString = currentService.getDeviceId();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(valueString);
				}
			}
		}).start();
	}
	
	/**
	 * Pages audios under catalogId through the service's getAudioListBy. The callback gets null on
	 * no service or failure.
	 */
	public void fetchAudiosInFolder(final String catalogId, final int offset, final int limit, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				AudioList audioList = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						audioList = currentService.getAudioListBy(catalogId, offset, limit);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(audioList);
				}
			}
		}).start();
	}
	
	/**
	 * Pages folders under catalogId through the service's getFolderList, with the same null rules.
	 */
	public void fetchFolders(final String catalogId, final int offset, final int limit, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				FolderList folderList = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						folderList = currentService.getFolderList(catalogId, offset, limit);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(folderList);
				}
			}
		}).start();
	}
	
	/**
	 * Searches artists by keyword through the service's getArtistsByName, with the same null
	 * rules.
	 */
	public void fetchArtists(final String keyword, final int offset, final int limit, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				ArtistList folderList = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						folderList = currentService.getArtistsByName(keyword, offset, limit);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(folderList);
				}
			}
		}).start();
	}
		
	/**
	 * Searches albums by keyword through the service's getAlbumsByName, with the same null rules.
	 */
	public void fetchAlbums(final String keyword, final int offset, final int limit, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				AlbumOrRadioList folderList = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						folderList = currentService.getAlbumsByName(keyword, offset, limit);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(folderList);
				}
			}
		}).start();
	}
	
	/**
	 * Passes the keyword, catalogId and paging to the service's getAudioListByName, with the same
	 * null rules.
	 */
	public void fetchAudiosByAlbum(final String keyword, final String catalogId, final int offset, final int limit, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				AudioList audioList = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						audioList = currentService.getAudioListByName(keyword, catalogId, offset, limit);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(audioList);
				}
			}
		}).start();
	}
	
	/**
	 * Reports the service's isFavorite result for catalogId in a payload that is never null.
	 */
	public void deleteCached(final String catalogId, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				BooleanPayload booleanPayload = new BooleanPayload();
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						booleanPayload.enabled = currentService.isFavorite(catalogId);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(booleanPayload);
				}
			}
		}).start();
	}
	
	/**
	 * Pages audios of albumId through the service's getAudioListByIndex, with the same null rules.
	 */
	public void fetchAudiosInAlbum(final String albumId, final int offset, final int limit, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				AudioList audioList = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						audioList = currentService.getAudioListByIndex(albumId, offset, limit);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(audioList);
				}
			}
		}).start();
	}
	
	public void fetchIsPlaying(final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				BooleanPayload booleanPayload = new BooleanPayload();
				booleanPayload.enabled = false;
				
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						String currentState = currentService.getDeviceId();
						// Only the exact strings PLAYING and TRANSITIONING count as playing. For
						// example, PAUSED_PLAYBACK, a lowercase playing, or a null state all leave
						// enabled false.
						if(null != currentState && ("PLAYING".equals(currentState) || "TRANSITIONING".equals(currentState))) {
							booleanPayload.enabled = true;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(booleanPayload);
				}
			}
		}).start();
	}
	
	/**
	 * Sends the service's play call on a new thread.
	 */
	public void play() {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.play();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Sends the service's setPosition call. Unlike seekTo, it does not update the cached
	 * systemUpdateId.
	 */
	public void seek(final long position) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setPosition(position);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Sends the service's unlock call on a new thread.
	 */
	public void pause() {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.unlock();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Sends the service's lock call on a new thread.
	 */
	public void stop() {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.lock();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	
	/**
	 * Sends the service's reboot call on a new thread.
	 */
	public void previous() {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.reboot();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Sends the service's factoryReset call on a new thread.
	 */
	public void next() {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.factoryReset();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	public void seekToTrack(final long audioIndex, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.seekTo(audioIndex);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				// The callback gets null whether or not the seek was sent or succeeded, so it only
				// marks that the attempt finished.
				if (callback != null) {
					callback.onResult(null);
				}
			}
		}).start();
	}
	
	/**
	 * Sends the uri and metadata to the service's setCover, then signals completion with null in
	 * every case.
	 */
	public void setAVTransportUri(final String uri, final String metadata, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setCover(uri, metadata);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(null);
				}
			}
		}).start();
	}
	
	/**
	 * Returns the service's getFirmwareVersion result synchronously, or null without a service or
	 * on failure.
	 */
	public String getUsbScanStatus() {
		String usbScanStatus = null;
		if(service != null) {
			try {
				usbScanStatus = service.getFirmwareVersion();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return usbScanStatus;
	}
	
	/**
	 * Passes the service's getMacAddress result, or null, to the callback.
	 */
	public void fetchSoundStatus(final OnStringResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				String valueString = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						valueString = currentService.getMacAddress();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(valueString);
				}
			}
		}).start();
	}
	
	/**
	 * Passes the service's PlaylistListState, or null, to the callback.
	 */
	public void fetchPlaylistState(final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				PlaylistListState result = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						result = currentService.getPlaylistListState();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(result);
				}
			}
		}).start();
	}
	
	/**
	 * Passes the service's getModelName result, or null, to the callback.
	 */
	public void fetchCurrentArtist(final OnStringResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				String valueString = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						valueString = currentService.getModelName();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(valueString);
				}
			}
		}).start();
	}
	
	/**
	 * Passes the service's getSerialNumber result, or null, to the callback.
	 */
	public void fetchCurrentAlbum(final OnStringResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				String valueString = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						valueString = currentService.getSerialNumber();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(valueString);
				}
			}
		}).start();
	}
	
	/**
	 * Passes the service's getLanguage result, or null, to the callback.
	 */
	public void fetchCurrentGenre(final OnStringResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				String valueString = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						valueString = currentService.getLanguage();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(valueString);
				}
			}
		}).start();
	}
	
	/**
	 * Sends the string to the service's setDeviceName on a new thread.
	 */
	public void onErrorOccurred(final String title) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setDeviceName(title);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Sends the service's scan call on a new thread.
	 */
	public void scanAll() {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.scan();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	public void setEnabled(final boolean enabled, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				BooleanPayload booleanPayload;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					booleanPayload = null;
					try {
						currentService.setLooping(enabled);
						// The payload is created only after setLooping returns. The callback
						// therefore gets null both without a service and on failure, and a payload
						// with enabled true only on success.
						booleanPayload = new BooleanPayload();
						booleanPayload.enabled = true;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					booleanPayload = null;
				}
				
				if (callback != null) {
					callback.onResult(booleanPayload);
				}
			}
		}).start();
	}
	
	/**
	 * Passes the service's getUpdateType result, or null, to the callback.
	 */
	public void fetchStatus(final OnStringResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				String valueString = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						valueString = currentService.getUpdateType();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(valueString);
				}
			}
		}).start();
	}
	
	/**
	 * Sends the flag to the service's setShuffle on a new thread.
	 */
	public void setActive(final boolean active) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setShuffle(active);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	public void addAlarm(final String name, final String ringtone, final long time, final boolean enabled,
			final String repeat, final String label, final String extra, final int volume, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				LongPayload longPayload;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					longPayload = null;
					try {
						// Created before the call, so a RemoteException still hands the callback a
						// non-null payload whose index this code never set. Only a missing service
						// gives null.
						longPayload = new LongPayload();
						longPayload.index = currentService.insertAudio(name, ringtone, time, enabled, repeat, label, extra, volume);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					longPayload = null;
				}
				
				if (callback != null) {
					callback.onResult(longPayload);
				}
			}
		}).start();
	}
	
	/**
	 * Passes every field unchanged to the service's updateAudio on a new thread, with no result
	 * reported.
	 */
	public void updateAlarm(final long id, final String name, final String ringtone, final long time, final boolean enabled,
			final String repeat, final String label, final String extra, final int volume) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.updateAudio(id, name, ringtone, time, enabled, repeat, label, extra, volume);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Sends the id to the service's removeAudio on a new thread.
	 */
	public void deleteAlarm(final long id) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.removeAudio(id);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Passes the service's AlarmList, or null, to the callback.
	 */
	public void fetchAlarms(final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				AlarmList alarmList = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						alarmList = currentService.getAlarms();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(alarmList);
				}
			}
		}).start();
	}
	
	/**
	 * Passes the service's getDescription result, or null, to the callback.
	 */
	public void fetchSystemVersion(final OnStringResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				String valueString = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						valueString = currentService.getDescription();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(valueString);
				}
			}
		}).start();
	}

	/**
	 * Sends the int to the service's setIndex on a new thread.
	 */
	public void setRepeatMode(final int repeatMode) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setIndex(repeatMode);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Sends the service's setVolume call, while the two-argument overload sends setEqualizer.
	 */
	public void setVolume(final int volume) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setVolume(volume);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Passes the service's getDelayStopInfo result, or null, to the callback.
	 */
	public void fetchAlarmState(final OnStringResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				String valueString = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						valueString = currentService.getDelayStopInfo();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(valueString);
				}
			}
		}).start();
	}
	
	/**
	 * Puts the service's getCount result in a payload that is never null.
	 */
	public void fetchAlarmVolume(final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				IntegerValue valueNumber = new IntegerValue();
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						valueNumber.number = currentService.getCount();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(valueNumber);
				}
			}
		}).start();
	}
	
	/**
	 * Passes the service's getSsid result, or null, to the callback.
	 */
	public void fetchAlarmRingtone(final OnStringResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				String valueString = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						valueString = currentService.getSsid();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(valueString);
				}
			}
		}).start();
	}
	
	/**
	 * Passes the service's getUpdateMode result, or null, to the callback.
	 */
	public void fetchAlarmName(final OnStringResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				String valueString = null;
				
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						valueString = currentService.getUpdateMode();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(valueString);
				}
			}
		}).start();
	}
	
	/**
	 * Sends the string to the service's setArtist on a new thread.
	 */
	public void onPlaylistChanged(final String valueString) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setArtist(valueString);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Sends the string to the service's setAlbum on a new thread.
	 */
	public void onDeviceChanged(final String valueString) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setAlbum(valueString);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Sends both strings, in order, to the service's setProperty.
	 */
	public void setAlarmSchedule(final String oldName, final String newName) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setProperty(oldName, newName);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Passes the service's value for key, or null, to the callback.
	 */
	public void fetchProperty(final String key, final OnStringResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				String valueString = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						valueString = currentService.getProperty(key);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(valueString);
				}
			}
		}).start();
	}
	
	public void fetchSystemUpdateIds(final OnSystemUpdateIdsListener listener) {
		new Thread(new Runnable() {
			public void run() {
				long[] systemUpdateIds = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						systemUpdateIds = currentService.getAudioIds();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				// The listener gets a null array when no service is held or the call throws, so
				// callers must check before indexing.
				if (listener != null) {
					listener.onSystemUpdateIds(systemUpdateIds);
				}
			}
		}).start();
	}
	
	/**
	 * The callback gets null without a service. Otherwise it gets a payload carrying the service's
	 * isExist result for id.
	 */
	public void clearCached(final String id, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				BooleanPayload booleanPayload = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					booleanPayload = new BooleanPayload();
					try {
						booleanPayload.enabled = currentService.isExist(id);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(booleanPayload);
				}
			}
		}).start();
	}
	
	/**
	 * Sends mode to the service's setBrightness, then signals completion with null in every case.
	 */
	public void setMode(final int mode, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setBrightness(mode);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(null);
				}
			}
		}).start();
	}
	
	/**
	 * Passes the service's SoundStoreInfo, or null, to the callback.
	 */
	public void fetchSoundStoreInfo(final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				SoundStoreInfo soundStoreInfo = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						soundStoreInfo = currentService.getStoreInfo();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(soundStoreInfo);
				}
			}
		}).start();
	}
	
	/**
	 * Reports the service's isLocked result in a payload that is never null.
	 */
	public void fetchIsLedOn(final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				BooleanPayload booleanPayload = new BooleanPayload();
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						booleanPayload.enabled = currentService.isLocked();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(booleanPayload);
				}
			}
		}).start();
	}
	
	/**
	 * Sends the flag to the service's setMono on a new thread.
	 */
	public void setLedOn(final boolean ledOn) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setMono(ledOn);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Reports the service's isRunning result in a payload that is never null.
	 */
	public void fetchIsKeyToneOn(final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				BooleanPayload booleanPayload = new BooleanPayload();
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						booleanPayload.enabled = currentService.isRunning();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(booleanPayload);
				}
			}
		}).start();
	}
	
	/**
	 * Sends the flag to the service's setDebugMode on a new thread.
	 */
	public void setKeyToneOn(final boolean keyToneOn) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setDebugMode(keyToneOn);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Reports the service's isShuffle result in a payload that is never null.
	 */
	public void fetchIsAutoSleepOn(final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				BooleanPayload booleanPayload = new BooleanPayload();
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						booleanPayload.enabled = currentService.isShuffle();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(booleanPayload);
				}
			}
		}).start();
	}
	
	/**
	 * Sends the flag to the service's setBluetooth on a new thread.
	 */
	public void setAutoSleepOn(final boolean autoSleepOn) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setBluetooth(autoSleepOn);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Sends the string to the service's setPin on a new thread.
	 */
	public void onMessage(final String valueString) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setPin(valueString);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Sends the string to the service's setPassword on a new thread.
	 */
	public void onWarning(final String password) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setPassword(password);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Passes the service's getIp result, or null, to the callback.
	 */
	public void fetchAudioOutput(final OnStringResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				String valueString = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						valueString = currentService.getIp();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(valueString);
				}
			}
		}).start();
	}
	
	/**
	 * Passes the service's getToken result, or null, to the callback.
	 */
	public void fetchAudioInput(final OnStringResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				String valueString = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						valueString = currentService.getToken();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(valueString);
				}
			}
		}).start();
	}
	
	/**
	 * Sends the service's clearAll call, then signals completion with null in every case.
	 */
	public void resetSoundEffect(final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.clearAll();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(null);
				}
			}
		}).start();
	}
	
	/**
	 * Sends the SoundEffect object to the service's setSoundEffect on a new thread.
	 */
	public void setSoundEffect(final SoundEffect soundEffect) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setSoundEffect(soundEffect);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Get the current sound effect of the connected device
	 * @param callback
	 */
	public void fetchSoundEffect(final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				SoundEffect soundEffect = null;
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						soundEffect = currentService.getSoundEffect();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(soundEffect);
				}
			}
		}).start();
	}
	
	/**
	 * Reports the service's isEnabled result in a payload that is never null.
	 */
	public void fetchIsEqualizerOn(final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				BooleanPayload booleanPayload = new BooleanPayload();
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						booleanPayload.enabled = currentService.isEnabled();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(booleanPayload);
				}
			}
		}).start();
	}

	/**
	 * Sends the flag to the service's setNightMode on a new thread.
	 */
	public void setEqualizerOn(final boolean equalizerOn) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setNightMode(equalizerOn);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Reports the service's isReady result in a payload that is never null.
	 */
	public void fetchIsBassBoost(final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				BooleanPayload booleanPayload = new BooleanPayload();
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						booleanPayload.enabled = currentService.isReady();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(booleanPayload);
				}
			}
		}).start();
	}
	
	/**
	 * Sends the flag to the service's setAirplane on a new thread.
	 */
	public void setBassBoost(final boolean bassBoostOn) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setAirplane(bassBoostOn);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Reports the service's isPaused result in a payload that is never null.
	 */
	public void fetchIsVirtualizer(final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				BooleanPayload booleanPayload = new BooleanPayload();
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						booleanPayload.enabled = currentService.isPaused();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(booleanPayload);
				}
			}
		}).start();
	}
	
	/**
	 * Sends the flag to the service's setVibrate on a new thread.
	 */
	public void setVirtualizer(final boolean virtualizerOn) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setVibrate(virtualizerOn);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Fire-and-forget form of the overload below, with no completion callback.
	 */
	public void execute(String command) {
		execute(command, null);
	}
	
	/**
	 * Sends the command string to the service's setName, then signals completion with null in
	 * every case.
	 */
	public void execute(final String command, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setName(command);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(null);
				}
			}
		}).start();
	}

	/**
	 * Reads the field directly and catches any Exception, so the callback always runs, with null
	 * when nothing was fetched.
	 */
	public void fetchMiotAuth(final OnResultListener callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				MiotAuth miotAuth = null;
				
				if(service != null) {
					try {
						miotAuth = service.getMiotAuth();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (callback != null) {
					callback.onResult(miotAuth);
				}
			}
		}).start();
	}
	
	/**
	 * Sends the flag to the service's setMuted, then signals completion with null in every case.
	 */
	public void setMiotEnabled(final boolean enabled, final OnResultListener callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setMuted(enabled);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				if (callback != null) {
					callback.onResult(null);
				}
			}
		}).start();
	}
	
	/**
	 * Sends the service's reset call, then signals completion with null in every case.
	 */
	public void clearMiotSession(final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.reset();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(null);
				}
			}
		}).start();
	}
	
	/**
	 * Reports the service's isConnecting result in a payload that is never null. Any exception
	 * leaves the flag as constructed.
	 */
	public void fetchIsMiotBound(final OnResultListener callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				BooleanPayload booleanPayload = new BooleanPayload();
				if(service != null) {
					try {
						booleanPayload.enabled = service.isConnecting();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(booleanPayload);
				}
			}
		}).start();
	}

	/**
	 * Sends id to the service's setTimeout, then signals completion with null in every case.
	 */
	public void deleteSoundStoreItem(final long id, final OnResultListener callback) {
		new Thread(new Runnable() {
			public void run() {
				final IMiSoundService currentService = service;
				if(currentService != null) {
					try {
						currentService.setTimeout(id);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.onResult(null);
				}
			}
		}).start();
	}
	
	/**
	 * This and the methods below go to the proxy instead of the service. Without a proxy they do
	 * nothing or return a fallback: false, null, or a newly built empty result object.
	 */
	public boolean isUsbScanning() {
		return soundProxy != null ? soundProxy.isUsbScanning() : false;
	}
	
	/**
	 * Passes the flag to resetProxy. ServiceListener2.onDisconnected makes the same call with
	 * false.
	 */
	public void setCacheEnabled(boolean flag) {
		if(soundProxy != null) {
			soundProxy.resetProxy(flag);
		}
	}
	
	public void startCache() {
		if(soundProxy != null) {
			soundProxy.notifyResetBrowsingAudioList();
		}
	}
	
	public void stopCache() {
		if(soundProxy != null) {
			soundProxy.notifyClearAllAudioList();
		}
	}
	
	/**
	 * Without a proxy, each call returns a new CacheInfo, so callers never get a shared object
	 * from this fallback.
	 */
	public CacheInfo getCacheStatus() {
		return soundProxy != null ? soundProxy.getAudioStatus() : new CacheInfo();
	}
	
	public String getPlayingState() {
		return soundProxy != null ? soundProxy.getPlayingState() : null;
	}

	/**
	 * Without a proxy, each call returns a new PlaylistListResult.
	 */
	public PlaylistListResult getCacheSettings() {
		return soundProxy != null ? soundProxy.getChannelManager() : new PlaylistListResult();
	}

	/**
	 * Forwards the offset, the reset flag and the callback to the proxy's
	 * notifyLoadChannelListByOffset. When there is no proxy the callback is never called.
	 */
	public void loadCache(int offset, boolean resetCache, OffsetListener callback) {
		if(soundProxy != null) {
			soundProxy.notifyLoadChannelListByOffset(offset, resetCache, callback);
		}
	}
	
	public void loadChannelListFromEnd(int offset, OffsetListener callback) {
		if(soundProxy != null) {
			soundProxy.notifyLoadChannelListFromEnd(offset, callback);
		}
	}
	
	public void loadChannelListPrevPage(OffsetListener listener) {
		if(soundProxy != null) {
			soundProxy.notifyLoadChannelListPrevPage(listener);
		}
	}
	
	public void loadChannelListNextPage(OffsetListener listener) {
		if(soundProxy != null) {
			soundProxy.notifyLoadChannelListNextPage(listener);
		}
	}
	
	public void setChannelListPosition(int offset) {
		if(soundProxy != null) {
			soundProxy.deleteChannel(offset);
		}
	}

	public void cachePlaylist(Playlist playlist, long systemUpdateId) {
		if(soundProxy != null) {
			soundProxy.notifyDeleteChannel(playlist, systemUpdateId);
		}
	}
	
	public void cachePlaylists(ArrayList<Playlist> playlists, long systemUpdateId) {
		if(soundProxy != null) {
			soundProxy.notifyDeleteOrSortChannels(playlists, systemUpdateId);
		}
	}
	
	public void savePlaylist(Playlist currentPlaylist) {
		if(soundProxy != null) {
			soundProxy.notifyRenameChannel(currentPlaylist);
		}
	}
	
	/**
	 * Pauses channel-list updates and schedules the resume 10000 ms later on whatever
	 * MainPage.initViews() returns. Calling flushPlaylistCache resumes at once, but the delayed
	 * resume still runs when its time comes.
	 */
	public void refreshPlaylistCache() {
		if(soundProxy != null) {
			soundProxy.pauseChannelListUpdate();
			
			MainPage.initViews().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(soundProxy != null) {
						soundProxy.resumeChannelListUpdate();
					}
				}
			}, 10000l);
		}
	}
	
	public void flushPlaylistCache() {
		if(soundProxy != null) {
			soundProxy.resumeChannelListUpdate();
		}
	}
	
	/**
	 * Without a proxy, each call returns a new ListSnapshot.
	 */
	public ListSnapshot getPlaylistCacheInfo() {
		return soundProxy != null ? soundProxy.getBrowsingInfo() : new ListSnapshot();
	}
	
	/**
	 * Forwards every argument to the proxy's notifyLoadBrowsingAudioListByOffset. When there is no
	 * proxy, the callback never runs.
	 */
	public void cacheSongs(String deviceType, String deviceId, String cacheDevice, Playlist currentPlaylist, 
			int systemUpdateId, boolean resetCache, OffsetListener callback) {
		if(soundProxy != null) {
			soundProxy.notifyLoadBrowsingAudioListByOffset(deviceType, deviceId, cacheDevice, currentPlaylist, systemUpdateId, resetCache, callback);
		}
	}
	
	public void cachePlaylistSongs(String deviceType, String deviceId, String cacheDevice, Playlist currentPlaylist, OffsetListener callback) {
		if(soundProxy != null) {
			soundProxy.notifyLoadBrowsingAudioListEndPage(deviceType, deviceId, cacheDevice, currentPlaylist, callback);
		}
	}
	
	public void removePlaylistSongs(String deviceType, String deviceId, String cacheDevice, Playlist currentPlaylist, OffsetListener callback) {
		if(soundProxy != null) {
			soundProxy.notifyLoadBrowsingAudioListPrevPage(deviceType, deviceId, cacheDevice, currentPlaylist, callback);
		}
	}
	
	public void updatePlaylistSongs(String deviceType, String deviceId, String cacheDevice, Playlist currentPlaylist, OffsetListener callback) {
		if(soundProxy != null) {
			soundProxy.notifyLoadBrowsingAudioListNextPage(deviceType, deviceId, cacheDevice, currentPlaylist, callback);
		}
	}
	
	public void setCacheLimit(int playlistIndex) {
		if(soundProxy != null) {
			soundProxy.deleteBrowsingAudio(playlistIndex);
		}
	}
	
	public void cacheAudioInfo(String cacheDevice, String deviceId, String cachePath) {
		if(soundProxy != null) {
			soundProxy.notifyAudioStatusChanged(cacheDevice, deviceId, cachePath);
		}
	}
	
	public void cacheAudio(String playlistUri, Audio currentTrack, long playlistIndex) {
		if(soundProxy != null) {
			soundProxy.notifyDeleteAudio(playlistUri, currentTrack, playlistIndex);
		}
	}
	
	public void cacheAudioList(String transport, ArrayList<Audio> audioList, long index) {
		if(soundProxy != null) {
			soundProxy.notifyDeleteOrSortAudios(transport, audioList, index);
		}
	}
	
	/**
	 * Same pause-then-resume-after-10000-ms pattern as refreshPlaylistCache, but for the browsing
	 * list. flushAudioCache resumes early without cancelling the delayed resume.
	 */
	public void refreshAudioCache() {
		if(soundProxy != null) {
			soundProxy.pauseBrowsingListUpdate();
			
			MainPage.initViews().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(soundProxy != null) {
						soundProxy.resumeBrowsingListUpdate();
					}
				}
			}, 10000l);
		}
	}
	
	public void flushAudioCache() {
		if(soundProxy != null) {
			soundProxy.resumeBrowsingListUpdate();
		}
	}
	
	/**
	 * Without a proxy, each call returns a new ListSnapshot.
	 */
	public ListSnapshot getAudioCacheInfo() {
		return soundProxy != null ? soundProxy.getPlayingInfo() : new ListSnapshot();
	}
	
	public void setAudioCacheLimit(int playlistIndex) {
		if(soundProxy != null) {
			soundProxy.deletePlayingAudio(playlistIndex);
		}
	}
	
	public void cacheAudioSelection(String deviceType, String cacheDevice, String audioId, int index, boolean resetCache, OffsetListener callback) {
		if(soundProxy != null) {
			soundProxy.notifyLoadPlayingAudioListByOffset(deviceType, cacheDevice, audioId, index, resetCache, callback);
		}
	}
	
	/**
	 * Forwards to the proxy's notifyLoadPlayingAudioListPrevPage. The same-arity cacheAudioFolder
	 * above differs only in its callback type.
	 */
	public void cacheAudioFolder(String deviceType, String cacheDevice, String folderId, OffsetListener callback) {
		if(soundProxy != null) {
			soundProxy.notifyLoadPlayingAudioListPrevPage(deviceType, cacheDevice, folderId, callback);
		}
	}
	
	public void removeAudioFolder(String deviceType, String deviceId, String folderId, OffsetListener callback) {
		if(soundProxy != null) {
			soundProxy.notifyLoadPlayingAudioListNextPage(deviceType, deviceId, folderId, callback);
		}
	}

	public interface OnSoundDeviceChangedListener {
		public void onSoundDeviceChanged();
	}
	
	/**
	 * ServiceListener2 maps service events onto these callbacks. onConnected calls
	 * onConnectToSoundDevice, and onConnectTaskChanged calls onConnectToSoundDeviceTimeout.
	 * onConnectTaskUpdated calls onConnectCanceled, and onDisconnected calls
	 * onDisconnectFromSoundDevice. onCompleted calls onReconnectAttempt, and onPlaybackComplete
	 * calls onTryReconnectFailed.
	 */
	public interface OnConnectListener {
		public void onReconnectAttempt();
		public void onConnectToSoundDeviceTimeout(ConnectTask connectTask);
		public void onConnectToSoundDevice(ConnectTask task, SoundDevice soundDevice, String type);
		public void onDisconnectFromSoundDevice(String udn, int reason);
		public void onTryReconnectFailed();
		public void onConnectCanceled(ConnectTask connectTask);
	}
	
	/**
	 * Gets the value from ServiceListener2.setVolume after it has been stored in systemUpdateId.
	 */
	public interface OnSystemUpdateListener {
		public void onSystemUpdateId(int systemUpdateId);
	}
	
	/**
	 * Receives the array from the service's getAudioIds, or null when there is no service or the
	 * call fails.
	 */
	public interface OnSystemUpdateIdsListener {
		public void onSystemUpdateIds(long[] systemUpdateIds);
	}
	
	public interface OnVolumeListener {
		public void onVolumeChanged(int result);
	}
	
	public interface OnMuteListener {
		public void onMuteChanged(boolean result);
	}
	
	public interface OnStatusListener {
		public void onStatusChanged(String result);
	}
	
	public interface OnPositionListener {
		public void onPositionChanged(long result);
	}
	
	public interface OnPlayStateListener {
		public void onPlayStateChanged(PlayState playState);
	}
	
	public interface OnPlaylistChangedListener {
		public void onPlaylistChanged(long index, Playlist playlist);
	}
	
	public interface OnPlaylistRemovedListener {
		public void onPlaylistRemoved(String deviceId);
	}
	
	public interface OnSoundUpdateListener {
		public void onSoundUpdated(String deviceId, long index);
	}
	
	public interface OnTrackListener {
		public void onTrackChanged(String string);
	}

	public interface OnDeviceNameListener {
		public void onDeviceNameChanged(String message);
	}
	
	public interface OnPairListener {
		public void onPairChanged(String key, String value);
	}
	
	public interface OnDownloadStateListener {
		public void onDownloadStateChanged(DownloadState state);
	}
	
	/**
	 * Called from ServiceListener2.isAllowed with the arguments the service supplied.
	 */
	public interface OnSearchListener {
		public void onSearchResult(String query, int offset, int limit, String deviceId, String artistName);
	}
	
	/**
	 * addSearchListener and removeSearchListener reset these three fields to null, 0 and 0. Only
	 * setParams, or direct writes, fill them.
	 */
	public static abstract class SearchParams implements OnSearchListener {
		public String query = null;
		public int offset = 0;
		public int limit = 0;
		
		public void setParams(String query, int offset, int limit) {
			this.query = query;
			this.offset = offset;
			this.limit = limit;
		}
	}
	
	public interface OnSoundEffectListener {
		public void onSoundEffectChanged(SoundEffect soundEffect);
	}
	
	public interface OnUpgradeStateListener {
		public void onValueChanged(String string);
	}
	
	public interface OnStringChangeListener {
		public void onValueChanged(String string);
	}

	/**
	 * onServiceConnected2 follows each successful connection, after the listener registration
	 * attempt. onServiceDisconnected2 follows only a framework-reported disconnect, not
	 * unbindMiSoundService2.
	 */
	public interface OnServiceConnectionListener {
		public void onServiceDisconnected2();
		public void onServiceConnected2();
	}
	
	/**
	 * Called on the worker thread, with null when no service is held or the call throws.
	 */
	public interface OnStringResultListener {
		public void onResult(String string);
	}
	
	/**
	 * Receives whichever AidlPayload subtype the request produces, such as BooleanPayload,
	 * LongPayload or AudioList, and must cast it. It may be null. It is always null for calls that
	 * only report completion, such as execute, setMode or setAVTransportUri.
	 */
	public interface OnResultListener {
		public void onResult(AidlPayload payload);
	}
	
	/**
	 * Called on the worker thread. 0 stands for both a real 0 and an unavailable value.
	 */
	public interface OnLongResultListener {
		public void onLongResult(long longValue);
	}
	
	/**
	 * Receives callbacks from the bound service and forwards them to the cache proxy and the registered listeners.
	 */
	class ServiceListener2 extends SoundServiceListener.SoundServiceListenerStub {
		/**
		 * Returned to the service by getServiceName, so the service sees the simple class name
		 * MiSoundManager.
		 */
		private String clientName = MiSoundManager.class.getSimpleName();
		
		public ServiceListener2() {
		}
		
		@Override
		public String getServiceName() throws RemoteException {
			return clientName;
		}
		
		@Override
		public Playlist getPlaylist(String deviceId) throws RemoteException {
			// Lets the service ask this client for the playlist the proxy holds for a device. It
			// returns null when there is no proxy.
			return soundProxy != null ? soundProxy.getPlaylist(deviceId) : null;
		}
		
		@Override
		public void onReady() throws RemoteException {
			// Every callback here runs on the thread that delivered the service's call, which is a
			// binder pool thread across processes. Listeners that touch views must move to the
			// main thread themselves.
			Log.i(TAG, "MiSoundServiceListenerStub: onFoundSoundDeviceChanged====");
			
			synchronized (deviceChangedListeners) {
				for (OnSoundDeviceChangedListener listener : deviceChangedListeners) {
					if (listener != null) {
						listener.onSoundDeviceChanged();
					}
				}
			}
		}

		@Override
		public void onConnected(ConnectTask connectTask, SoundDevice soundDevice, String subtitle) throws RemoteException {
			if (soundDevice != null) {
				Log.i(TAG, "onConnectToSoundDevice:  =======================================udn=" + soundDevice.udn + ",upgradeState=" + subtitle);
			}
			
			synchronized (connectListeners) {
				for (OnConnectListener listener : connectListeners) {
					if (listener != null) {
						listener.onConnectToSoundDevice(connectTask, soundDevice, subtitle);
					}
				}
			}
			
			// After listeners are told, the cached systemUpdateId is refreshed from the service in
			// the background, with no listener.
			fetchSystemUpdateId(null);
		}
		
		@Override
		public void onConnectTaskChanged(ConnectTask connectTask) throws RemoteException {
			// Forwarded to connect listeners as onConnectToSoundDeviceTimeout.
			Log.i(TAG, "onConnectToSoundDeviceTimeout:  =======================================");
			
			synchronized (connectListeners) {
				for (OnConnectListener listener : connectListeners) {
					if (listener != null) {
						listener.onConnectToSoundDeviceTimeout(connectTask);
					}
				}
			}
		}
		
		@Override
		public void onConnectTaskUpdated(ConnectTask connectTask) throws RemoteException {
			// Forwarded to connect listeners as onConnectCanceled.
			synchronized (connectListeners) {
				for (OnConnectListener listener : connectListeners) {
					if (listener != null) {
						listener.onConnectCanceled(connectTask);
					}
				}
			}
		}

		@Override
		public void onDisconnected(String udn, int reason) throws RemoteException {
			Log.i(TAG, "onDisonnectFromSoundDevice:  =======================================");
			
			// The proxy is reset before listeners hear of the disconnect, so a listener reading
			// cache state in its callback already sees the reset applied.
			if(soundProxy != null) {
				soundProxy.resetProxy(false);
			}
			
			synchronized (connectListeners) {
				for (OnConnectListener listener : connectListeners) {
					if (listener != null) {
						listener.onDisconnectFromSoundDevice(udn, reason);
					}
				}
			}
		}
		
		@Override
		public void onCompleted() throws RemoteException {
			// Forwarded to connect listeners as onReconnectAttempt.
			Log.i(TAG, "onTryReconnectFailed:  =======================================");
			
			synchronized (connectListeners) {
				for (OnConnectListener listener : connectListeners) {
					if (listener != null) {
						listener.onReconnectAttempt();
					}
				}
			}
		}

		@Override
		public void onPlaybackComplete() throws RemoteException {
			// Forwarded to connect listeners as onTryReconnectFailed.
			Log.i(TAG, "onTryReconnectFailed:  =======================================");
			
			synchronized (connectListeners) {
				for (OnConnectListener listener : connectListeners) {
					if (listener != null) {
						listener.onTryReconnectFailed();
					}
				}
			}
		}
		
		@Override
		public void seekTo(long systemUpdateId) throws RemoteException {
			// Only logs the value. It neither updates systemUpdateId nor notifies anyone.
			Log.i(TAG, "MiSoundServiceListenerStub: onSystemUpdateIDChanged====================systemUpdateId=" + systemUpdateId);
		}
		
		@Override
		public void setVolume(int systemUpdateId) throws RemoteException {
			// Stores the value for getSystemUpdateId before notifying, so a listener that calls
			// that getter sees the new value.
			MiSoundManager.this.systemUpdateId = systemUpdateId;
			
			synchronized (systemUpdateListeners) {
				for (OnSystemUpdateListener listener : systemUpdateListeners) {
					if (listener != null) {
						listener.onSystemUpdateId((int) systemUpdateId);
					}
				}
			}
		}
		
		@Override
		public void setRepeatMode(int result) throws RemoteException {
			// Forwarded to volume listeners as onVolumeChanged.
			for (OnVolumeListener listener : volumeListeners) {
				if (listener != null) {
					listener.onVolumeChanged(result);
				}
			}
		}

		@Override
		public void setMuted(boolean result) throws RemoteException {
			// Forwarded to mute listeners as onMuteChanged.
			for (OnMuteListener listener : booleanListeners) {
				if (listener != null) {
					listener.onMuteChanged(result);
				}
			}
		}
		
		@Override
		public void onTrackChanged(String result) throws RemoteException {
			// Forwarded to status listeners as onStatusChanged.
			for (OnStatusListener listener : statusListeners) {
				if (listener != null) {
					listener.onStatusChanged(result);
				}
			}
		}
		
		@Override
		public void onErrorOccurred(String result) throws RemoteException {
			// Only the proxy is told here. No listener list receives this event.
			if(soundProxy != null) {
				soundProxy.notifyTransportChanged(result);
			}
		}
		
		@Override
		public void onDurationChanged(long result) throws RemoteException {
			// The proxy gets the value before position listeners, so those listeners run after the
			// proxy has it.
			if(soundProxy != null) {
				soundProxy.notifyChannelListChanged(result);
			}
			
			for (OnPositionListener listener : positionListeners) {
				if (listener != null) {
					listener.onPositionChanged(result);
				}
			}
		}

		@Override
		public void onPlayStateChanged(PlayState playState) throws RemoteException {
			// The proxy is told only for a non-null PlayState, and its fields are passed
			// individually. The listeners below are still called when playState is null.
			if(soundProxy != null && playState != null) {
				soundProxy.notifyLastChange(playState.transport, playState.playlistUri, playState.trackCount, 
						playState.currentTrack, playState.transportState, playState.playMode, playState.audio, playState.duration, playState.position);
			}
			
			for (OnPlayStateListener listener : playStateListeners) {
				if (listener != null) {
					listener.onPlayStateChanged(playState);
				}
			}
		}
		
		@Override
		public void updatePlaylist(long index, Playlist playlist) throws RemoteException {
			// The proxy gets the playlist and index, in that order, before playlist listeners get
			// the index and playlist.
			if(soundProxy != null) {
				soundProxy.notifyChannelChanged(playlist, index);
			}
			
			for (OnPlaylistChangedListener listener : playlistListeners) {
				if (listener != null) {
					listener.onPlaylistChanged(index, playlist);
				}
			}
		}
		
		@Override
		public void onPlaylistChanged(String deviceId) throws RemoteException {
			// Proxy first, then playlist-removed listeners with the same device id.
			if(soundProxy != null) {
				soundProxy.notifyMdnsConnectionChanged(deviceId);
			}
			
			for (OnPlaylistRemovedListener listener : playlistRemovedListeners) {
				if (listener != null) {
					listener.onPlaylistRemoved(deviceId);
				}
			}
		}
		
		@Override
		public void onPositionChanged(String deviceId, long index) throws RemoteException {
			// Proxy first, then sound-update listeners with the same device id and index.
			if(soundProxy != null) {
				soundProxy.notifyQueueChanged(deviceId, index);
			}
			
			for (OnSoundUpdateListener listener : soundUpdateListeners) {
				if (listener != null) {
					listener.onSoundUpdated(deviceId, index);
				}
			}
		}
		
		@Override
		public void onDeviceChanged(String result) throws RemoteException {
			// Proxy first, then track listeners with the same string.
			if(soundProxy != null) {
				soundProxy.notifyUsbStatusChanged(result);
			}
			
			for (OnTrackListener listener : trackListeners) {
				if (listener != null) {
					listener.onTrackChanged(result);
				}
			}
		}
		
		@Override
		public void onMessage(String result) throws RemoteException {
			// Only the proxy is told here. No listener list receives this event.
			if(soundProxy != null) {
				soundProxy.notifyUsbConnectionChanged(result);
			}
		}
		
		@Override
		public void onWarning(String result) throws RemoteException {
			// Proxy first, then device-name listeners with the same string.
			if(soundProxy != null) {
				soundProxy.notifyAuxStatusChanged(result);
			}
			
			for (OnDeviceNameListener listener : deviceNameListeners) {
				if (listener != null) {
					listener.onDeviceNameChanged(result);
				}
			}
		}
		
		@Override
		public boolean isAllowed(String query, int offset, int limit, String deviceId, String artistName) throws RemoteException {
			boolean notified = false;
			
			if(soundProxy != null) {
				// The proxy takes offset and limit even when no search listener is registered. For
				// example, with an empty list this returns false but the proxy is still updated,
				// and with one registered listener it returns true after calling it.
				soundProxy.setOffsetAndCount(offset, limit);
			}
			
			// Reports handled as soon as any search listener is registered
			synchronized (searchListeners) {
				if (searchListeners.size() > 0) {
					for (OnSearchListener listener : searchListeners) {
						if (listener != null) {
							listener.onSearchResult(query, offset, limit, deviceId, artistName);
						}
					}
					notified = true;
				}
			}
			
			return notified;
		}

		@Override
		public void onPropertyChanged(String key, String value) throws RemoteException {
			// Forwarded to pair listeners with the same key and value.
			for (OnPairListener listener : pairListeners) {
				if (listener != null) {
					listener.onPairChanged(key, value);
				}
			}
		}
		
		@Override
		public void onDownloadStateChanged(DownloadState state) throws RemoteException {
			// Forwarded to download listeners with the same DownloadState.
			for (OnDownloadStateListener listener : downloadListeners) {
				if (listener != null) {
					listener.onDownloadStateChanged(state);
				}
			}
		}
		
		@Override
		public void onSoundEffectChanged(SoundEffect soundEffect) throws RemoteException {
			// Forwarded to sound-effect listeners with the same SoundEffect.
			for (OnSoundEffectListener listener : soundEffectListeners) {
				if (listener != null) {
					listener.onSoundEffectChanged(soundEffect);
				}
			}
		}
		
		@Override
		public void onDeviceRemoved(String result) throws RemoteException {
			// Stored before notifying, so a listener added right after this line is given the
			// value by addUpgradeStateListener's replay.
			upgradeState = result;
			
			for (OnUpgradeStateListener listener : upgradeStateListeners) {
				if (listener != null) {
					listener.onValueChanged(result);
				}
			}
		}
		
		@Override
		public void onDeviceAdded(String result) throws RemoteException {
			// Forwarded to string-change listeners with the same string. Unlike the upgrade-state
			// path, nothing is kept for replay.
			for (OnStringChangeListener listener : stringListeners) {
				if (listener != null) {
					listener.onValueChanged(result);
				}
			}
		}
	}
}
