package com.mi.umi.controlpoint;
import android.os.Handler;
import android.util.Log;
import com.mi.umi.controlpoint.data.aidl.MiotAuth;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.data.aidl.SoundEffect;
import com.mi.umi.controlpoint.utils.DensityUtils;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import org.json.simple.JSONValue;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpProxy;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgRenderingControl1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComAlarmClock1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComNetworkShare1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComPlaylist1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComQueue1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComSystemProperties1;
import org.solnonix.net.core.ControlPointStack;
import org.solnonix.net.core.PropertyError;

/**
 * Owns the UPnP control-point proxies for the currently selected sound device and wraps each
 * device property in a typed getter or setter. Every call first checks the connected flag and a
 * non-null proxy.
 */
public class RemoteManager {

    private final static String TAG = RemoteManager.class.getSimpleName();

    private MiSoundService service = null;

    private boolean initialized = false;
    public boolean connected = false;
    /**
     * Zero-length byte arrays here serve only as lock objects.
     */
    private byte[] listenerLock = new byte[0];
    private HashMap<String, SoundServiceListener> listeners = new HashMap<String, SoundServiceListener>();
    private boolean connected2 = false;
    private ControlPointStack controlPointStack = null;
    private String updateState = "update_noupdate_state";
    private boolean busy = false;
    private byte[] devicesLock = new byte[0];
    private HashMap<String, DeviceRecord> deviceRecords = new HashMap<String, DeviceRecord>();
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

    /**
     * Holds the three devices behind one sound device. Network share, system properties and alarm
     * clock proxies bind to primaryDevice. Queue, playlist, AV transport and rendering control
     * bind to secondaryDevice. Content directory binds to tertiaryDevice.
     */
    private class DeviceRecord {
        public CpDevice primaryDevice = null;
        public CpDevice secondaryDevice = null;
        public CpDevice tertiaryDevice = null;
        public String deviceName = null;
        public SoundDevice soundDevice = null;
    }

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
     * Each forwarding listener posts its own code: 16 container update IDs, 17 system properties,
     * 18 system update ID, 19 last change, 20 rendering control. Nothing is posted while
     * eventListener is null.
     */
    private IPropertyChangeListener systemPropertyListener = new IPropertyChangeListener() {

        public void notifyChange() {
            Log.i(TAG, "MiSoundService mSystemPropertyChangeListener.notifyChange()===============================");
            if (eventListener != null) {
                eventListener.postMessage(17);
            }
        }
    };

    /**
     * Only logs. Any change seen by the AV transport, content directory, transfer ID and network
     * share listeners goes no further.
     */
    private IPropertyChangeListener avTransportListener = new IPropertyChangeListener() {

        public void notifyChange() {
            Log.i(TAG, "MiSoundService mAVTransportChangeListener.notifyChange()===============================");
        }
    };

    private IPropertyChangeListener contentDirectoryListener = new IPropertyChangeListener() {

        public void notifyChange() {
            Log.i(TAG, "MiSoundService mContentDirectoryChangeListener.notifyChange()===============================");
        }
    };

    private IPropertyChangeListener containerUpdateIdsListener = new IPropertyChangeListener() {

        public void notifyChange() {
            Log.i(TAG, "MiSoundService mContainerUpdateIDsChangeListener.notifyChange()===============================");
            if (eventListener != null) {
                eventListener.postMessage(16);
            }
        }
    };

    private IPropertyChangeListener systemUpdateIdListener = new IPropertyChangeListener() {

        public void notifyChange() {
            Log.i(TAG, "MiSoundService mSystemUpdateIDChangeListener.notifyChange()===============================");
            if (eventListener != null) {
                eventListener.postMessage(18);
            }
        }
    };

    private IPropertyChangeListener transferIdListener = new IPropertyChangeListener() {

        public void notifyChange() {
            Log.i(TAG, "MiSoundService mTransferIDChangeListener.notifyChange()===============================");
        }
    };

    private IPropertyChangeListener networkShareListener = new IPropertyChangeListener() {

        public void notifyChange() {
            Log.i(TAG, "MiSoundService mNetworkShareChangeListener.notifyChange()===============================");
        }
    };

    private IPropertyChangeListener lastChangeListener = new IPropertyChangeListener() {

        public void notifyChange() {
            Log.i(TAG, "MiSoundService mLastChangeListener.notifyChange()===============================");
            if (eventListener != null) {
                eventListener.postMessage(19);
            }
        }
    };

    private IPropertyChangeListener renderingControlListener = new IPropertyChangeListener() {

        public void notifyChange() {
            Log.i(TAG, "MiSoundService mRenderingControlChangeListener.notifyChange()===============================");
            if (eventListener != null) {
                eventListener.postMessage(20);
            }
        }
    };

    private Handler handler = null;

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
            if (record == null || !DensityUtils.isNetworkAvailable(service) || !DensityUtils.isNetworkConnected(service)) {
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

        public PropertyChangeHandleThread(String threadName) {
            super(threadName);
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
                        // A Thread can be started only once. If it has already ended, start
                        // throws, and the exception is only printed while running stays true.
                        if (!isAlive()) {
                            start();
                        }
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
                        if (!isAlive()) {
                            start();
                        }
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
}
