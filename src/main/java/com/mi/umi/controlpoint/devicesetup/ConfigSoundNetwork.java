/*
 * Drives the phone-side Wi-Fi setup of a sound device as a chain of states kept in a SoundConfig,
 * moved forward by delayed Handler messages. startConfig arms a 60 s timer and joins the phone to
 * the chosen target Wi-Fi, then to the device's own network named by configData.ssid.
 * checkWifiBinding and release report connection events that move the state on. Once the phone is
 * on the device network, an SSDP search finds the device uuid, which is stored in history. The
 * target SSID and password are then sent to the gateway address through MiioLocalAPI and resent
 * after each rejected reply. Success hands the config to SoundNetworkConfigPage; timeout, cancel
 * or back remove all pending messages and null the handler, which halts the chain.
 */
package com.mi.umi.controlpoint.devicesetup;

import android.content.Context;
import android.net.DhcpInfo;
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
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.StatisticsManager;
import com.mi.umi.controlpoint.data.SoundConfig;
import com.mi.umi.controlpoint.data.SoundConfig.ConfigState;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.SoundConfigPage;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;
import com.xiaomi.mihome.sdk.api.MiHomeApiImpl;
import com.xiaomi.miio.MiioLocalAPI;
import com.xiaomi.miio.MiioLocalRpcResponse;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared screen: initInstance builds it and initViews returns it.
 */
public class ConfigSoundNetwork extends ViewStackUi {
	private static final String logTag = ConfigSoundNetwork.class.getSimpleName();

	/**
	 * Set by initInstance; initViews throws while it is still null.
	 */
	protected static ConfigSoundNetwork instance = null;

	private WifiManager wifiManager = null;
	private SoundConfig configData = null;

	/**
	 * Whole seconds of the clock at the last send, used as the request id in the JSON body.
	 */
	private long requestId = 0;
	/**
	 * Millisecond stamp of the send in flight; a send callback acts only while this still equals
	 * the stamp it was started with. -1 means no send, and onCreate, startConfig, onHide and
	 * onRelease restore it, so late replies from an earlier attempt are dropped.
	 */
	private long requestTime = -1;
	
	/**
	 * Replaces any earlier instance; must run before initViews.
	 */
	public static void initInstance(Context context, boolean enable) {
		instance = new ConfigSoundNetwork(context, enable);
	}

	/**
	 * 获取已实例化好的单例.
	 */
	public static ConfigSoundNetwork initViews() {
		// Throws instead of returning null when initInstance was never called.
		if (instance == null) {
			throw new RuntimeException(logTag + ": "
					+ "Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}

	protected ConfigSoundNetwork(Context context, boolean enable) {
		super(context, enable);
	}

    // ***********************************************************************************************
    // Life Cycle
    // ***********************************************************************************************

	public void checkWifiBinding() {
		// At most one check is kept pending: each call pushes the check back to 1 s from now.
		if (handler != null) {
			handler.removeMessages(MSG_ID_CHECK_BIND_PROCESS_TO_WIFI_NETWORK);
			handler.sendEmptyMessageDelayed(MSG_ID_CHECK_BIND_PROCESS_TO_WIFI_NETWORK, 1000);
		}
	}
	
	@Override
	public ViewGroup createRootView() {
		return (ViewGroup)View.inflate(context, R.layout.mi_sound_config_sound_config_wifi_to_device_step_4, null);
	}

	@Override
	public ViewGroup createContainerView() {
		return null;
	}
	
    @Override
    public void onCreate() {
    	// Shifts the content down by the status bar height.
    	ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
    	
        // The back button, the cancel button and the Back key run the same abort path.
        ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				// Removes every queued step of the chain and nulls handler, so callbacks still in
				// flight find no handler and cannot restart the chain.
				if (handler != null) {
					handler.removeMessages(MSG_ID_SAFETY_STATE_TIME_OUT);
					handler.removeMessages(MSG_ID_WIFI_NETWORK_CONNECTED);
					handler.removeMessages(MSG_ID_CHECK_BIND_PROCESS_TO_WIFI_NETWORK);
					handler.removeMessages(MSG_ID_CONNECT_TO_SOUND_AP);
					handler.removeMessages(MSG_ID_GET_SOUND_UUID);
					handler.removeMessages(MSG_ID_SEND_WIFI_INFO);
					handler.removeMessages(MSG_ID_CONFIG_SUCCESS);
					handler.removeMessages(MSG_ID_REBIND_PROCESS_TO_WIFI_NETWORK);
					handler.removeMessages(MSG_ID_CONFIG_UPDATE_UUID);
					handler = null;
				}
				// Read before the page switch; the reconnect below works from this copy, not from
				// the field.
				SoundConfig theConfigData = configData;
				SoundConfigPage.initViews().switchChildAnimated("8", true,
				    	R.anim.push_left_in, R.anim.push_right_out);
				
				// Rejoins the target Wi-Fi the setup began with. handler is already null here, so
				// connectToScanResult cannot schedule the next step even if the phone is already
				// on that network.
				if (theConfigData != null && theConfigData.device != null && theConfigData.device.scanResult != null
						&& theConfigData.password != null) {
				    connectToScanResult(theConfigData.device.scanResult, theConfigData.password);
				}
				SelectedWifiForDeviceStep3.initViews().hide();
            }
        });
        
        // Same abort as the back button above.
        ViewWrapper.findById(rootView, R.id.btn_cancel).setOnClick(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				if (handler != null) {
					handler.removeMessages(MSG_ID_SAFETY_STATE_TIME_OUT);
					handler.removeMessages(MSG_ID_WIFI_NETWORK_CONNECTED);
					handler.removeMessages(MSG_ID_CHECK_BIND_PROCESS_TO_WIFI_NETWORK);
					handler.removeMessages(MSG_ID_CONNECT_TO_SOUND_AP);
					handler.removeMessages(MSG_ID_GET_SOUND_UUID);
					handler.removeMessages(MSG_ID_SEND_WIFI_INFO);
					handler.removeMessages(MSG_ID_CONFIG_SUCCESS);
					handler.removeMessages(MSG_ID_REBIND_PROCESS_TO_WIFI_NETWORK);
					handler.removeMessages(MSG_ID_CONFIG_UPDATE_UUID);
					handler = null;
				}
				SoundConfig theConfigData = configData;
				SoundConfigPage.initViews().switchChildAnimated("8", true,
				    	R.anim.push_left_in, R.anim.push_right_out);
				
				if (theConfigData != null && theConfigData.device != null && theConfigData.device.scanResult != null
						&& theConfigData.password != null) {
				    connectToScanResult(theConfigData.device.scanResult, theConfigData.password);
				}
				SelectedWifiForDeviceStep3.initViews().hide();
            }
        });
        
        // Kept in a field; after onRelease nulls it, connectToScanResult returns false at once.
        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        
        // A plain Handler() binds to the looper of the thread that builds it, so these steps run
        // on onCreate's thread. Each case first removes its own id, so a second copy that is
        // already queued does not run the step again.
        handler = new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
        		Log.e(logTag, "ConfigSoundNetwork: ===========handleMessage msg= :"+msg.what);
        		switch (msg.what) {
					// Maps a connection event to the success state of whatever join is in
					// progress. STATE_PHONE_GET_SOUND_DEVICE_UUID also maps to the sound-AP
					// success state, so a reconnect during uuid discovery starts the discovery
					// again.
					case MSG_ID_WIFI_NETWORK_CONNECTED:
					{
						if (handler != null) {
							handler.removeMessages(MSG_ID_WIFI_NETWORK_CONNECTED);
						}
						
						Log.e(logTag, "ConfigSoundNetwork: ==========================MSG_ID_WIFI_NETWORK_CONNECTED");
						
						if (wifiManager != null && configData != null) {
							Log.e(logTag, "ConfigSoundNetwork: ==========================MSG_ID_WIFI_NETWORK_CONNECTED:"+configData.state);
							if (configData.state == ConfigState.STATE_PHONE_CONNECTING_TO_TARGET_WIFI) {
								updateConfigState(ConfigState.STATE_PHONE_CONNECT_TO_TARGET_WIFI_SUCCESS);
							} else if (configData.state == ConfigState.STATE_PHONE_CONNECTING_TO_SOUND_AP_WIFI) {
								updateConfigState(ConfigState.STATE_PHONE_CONNECT_TO_SOUND_AP_WIFI_SUCCESS);
							} else if (configData.state == ConfigState.STATE_PHONE_GET_SOUND_DEVICE_UUID) {
								updateConfigState(ConfigState.STATE_PHONE_CONNECT_TO_SOUND_AP_WIFI_SUCCESS);
							}
						}
						break;
					}
					// Second leg: once the target Wi-Fi is confirmed, start joining the device
					// network.
					case MSG_ID_CONNECT_TO_SOUND_AP:
						if (handler != null) {
							handler.removeMessages(MSG_ID_CONNECT_TO_SOUND_AP);
						}
						updateConfigState(ConfigState.STATE_PHONE_CONNECTING_TO_SOUND_AP_WIFI);
						break;
					
					// Reached after a uuid is stored, after discovery fails, or after a rebind
					// that followed a failed send; each of these leads to sending the Wi-Fi
					// details.
					case MSG_ID_GET_SOUND_UUID:
						if (handler != null) {
							handler.removeMessages(MSG_ID_GET_SOUND_UUID);
						}
						updateConfigState(ConfigState.STATE_PHONE_SENDING_WIFI_TO_SOUND);
						break;
					
					case MSG_ID_CONFIG_SUCCESS:
						if (handler != null) {
							handler.removeMessages(MSG_ID_CONFIG_SUCCESS);
						}
						updateConfigState(ConfigState.STATE_PHONE_CONFIG_THE_SOUND_WIFI_SUCCESS);
						break;
					
					// Fires 60 s after startConfig unless success removed it first. The chain is
					// stopped before the state changes, so no queued step can run after the
					// timeout page is shown.
					case MSG_ID_SAFETY_STATE_TIME_OUT:
					{
						if (handler != null) {
							handler.removeMessages(MSG_ID_SAFETY_STATE_TIME_OUT);
							handler.removeMessages(MSG_ID_WIFI_NETWORK_CONNECTED);
							handler.removeMessages(MSG_ID_CHECK_BIND_PROCESS_TO_WIFI_NETWORK);
							handler.removeMessages(MSG_ID_CONNECT_TO_SOUND_AP);
							handler.removeMessages(MSG_ID_GET_SOUND_UUID);
							handler.removeMessages(MSG_ID_SEND_WIFI_INFO);
							handler.removeMessages(MSG_ID_CONFIG_SUCCESS);
							handler.removeMessages(MSG_ID_REBIND_PROCESS_TO_WIFI_NETWORK);
							handler.removeMessages(MSG_ID_CONFIG_UPDATE_UUID);
							handler = null;
						}
						// Used for diagnostics only and left empty when no device is set.
						// WiFi_has_pwd is yes only for a non-null, non-empty password.
						HashMap<String, String> params = new HashMap<String, String>();
			    		if (configData != null && configData.device != null) {
			    			params.put("device_ap_ssid", configData.ssid);
			    			params.put("WiFi_ssid", configData.device.ssid);
			    			params.put("WiFi_bssid", configData.device.bssid);
			    			params.put("WiFi_need_pwd", (configData.device.encrypted ? "yes":"no"));
			    			params.put("WiFi_has_pwd", ((configData.password != null && !configData.password.equals("")) ? "yes":"no"));
			    			params.put("WiFi_signal_level", String.valueOf(configData.device.signalLevel));
			    			params.put("WiFi_auth_algorithm", configData.device.capabilities);
			    		}
			    		StatisticsManager.getInstance().trackEventWithParams("配置WiFi", "发送WiFi超时", params);
						updateConfigState(ConfigState.STATE_CONFIG_SOUND_TIME_OUT);
						break;
					}
					// Stamps requestTime before sending, so replies to earlier sends no longer
					// match and are dropped.
					case MSG_ID_SEND_WIFI_INFO:
					{
						if (handler != null) {
							handler.removeMessages(MSG_ID_SEND_WIFI_INFO);
						}
						if (configData != null && configData.device != null && configData.device.scanResult != null) {
							requestTime = System.currentTimeMillis();
							sendWifiInfoToDevice(requestTime, configData.device.scanResult.SSID, configData.password);
						}
	                	break;
					}
					
					// Acts only while the phone is joining the device network; in any other state
					// the check does nothing.
					case MSG_ID_CHECK_BIND_PROCESS_TO_WIFI_NETWORK:
					{
						if (handler != null) {
							handler.removeMessages(MSG_ID_CHECK_BIND_PROCESS_TO_WIFI_NETWORK);
						}
						
						if (wifiManager != null && configData != null 
								&& configData.state == ConfigState.STATE_PHONE_CONNECTING_TO_SOUND_AP_WIFI) {
							WifiInfo info = wifiManager.getConnectionInfo();
							if (info != null) {
								// The phone is on the wanted network: move on only once the
								// process is bound to Wi-Fi, otherwise poll the binding every
								// second with arg1 0.
								if (com.xiaomi.mihome.sdk.a_2.a(info.getSSID(), configData.ssid)) {
									if (DensityUtils.isBoundToWifi(context)) {
										handler.removeMessages(MSG_ID_WIFI_NETWORK_CONNECTED);
										handler.sendEmptyMessageDelayed(MSG_ID_WIFI_NETWORK_CONNECTED, 1000);
									} else {
										Log.e(logTag, "ConfigSoundNetwork: ==========================bindProgressToWifiNetwork:false,retry....");
										handler.removeMessages(MSG_ID_REBIND_PROCESS_TO_WIFI_NETWORK);
										handler.sendMessageDelayed(handler.obtainMessage(MSG_ID_REBIND_PROCESS_TO_WIFI_NETWORK, 0, 0), 1000);
									}
								} else {
									// The phone landed on another network, so the join is started
									// again; a later checkWifiBinding call checks the result.
									Log.e(logTag, "ConfigSoundNetwork: ==========================not the need ssid.  switch again!");
	                        		connectToSavedNetwork(configData.ssid);
	                        	}
	                        }
						}
	                	break;
					}
					
					// arg1 picks what follows a good binding: 0 reports the network as connected,
					// 1 retries the send through MSG_ID_GET_SOUND_UUID. While the process is
					// unbound it retries every second, and each retry carries arg1 0.
					case MSG_ID_REBIND_PROCESS_TO_WIFI_NETWORK:
					{
						if (handler != null) {
							handler.removeMessages(MSG_ID_REBIND_PROCESS_TO_WIFI_NETWORK);
						}
						
						if (DensityUtils.isBoundToWifi(context)) {
							if (handler != null) {
								if (msg.arg1 == 0) {
									handler.removeMessages(MSG_ID_WIFI_NETWORK_CONNECTED);
									handler.sendEmptyMessageDelayed(MSG_ID_WIFI_NETWORK_CONNECTED, 1000);
								} else if (msg.arg1 == 1) {
									handler.removeMessages(MSG_ID_GET_SOUND_UUID);
									handler.sendEmptyMessageDelayed(MSG_ID_GET_SOUND_UUID, 1000);
								}
							}
						} else {
							Log.e(logTag, "ConfigSoundNetwork: ==========================bindProgressToWifiNetwork:false,retry....");
							if (handler != null) {
								handler.removeMessages(MSG_ID_REBIND_PROCESS_TO_WIFI_NETWORK);
								handler.sendMessageDelayed(handler.obtainMessage(MSG_ID_REBIND_PROCESS_TO_WIFI_NETWORK, 0, 0), 1000);
							}
						}
						break;
					}
					
					case MSG_ID_CONFIG_UPDATE_UUID:
					{
						if (handler != null) {
							handler.removeMessages(MSG_ID_CONFIG_UPDATE_UUID);
						}
						
						// msg.obj carries the SoundDevice built from the discovered uuid.
						SoundDevice device = (SoundDevice)msg.obj;
						// A length above four leaves at least one character before the
						// four-character pin cut from the end.
						if (device != null && configData != null && configData.ssid != null && configData.ssid.length() > 4 &&
								configData.device != null) {
							
							DatabaseManager dbManager = new DatabaseManager(context);
							// The pin is the last four characters of the device network name; for
							// a name such as XYZ_AB12 it is AB12.
							String pin = configData.ssid.substring(configData.ssid.length()-4);
							dbManager.saveNewDeviceHistory(device.udn, device.descriptionUrl, pin, configData.device.ssid);
						}
						// The state moves on whether or not history was saved.
						updateConfigState(ConfigState.STATE_PHONE_GET_SOUND_DEVICE_UUID);
						break;
					}
					default:
						break;
				}
        	}
        };
        
        StatisticsManager.getInstance().trackEvent("配置WiFi");
        requestTime = -1;
    }
    
    @Override
    public void onRelease() {
    	// Teardown: voids pending send callbacks, stops the chain, and drops the config and Wi-Fi
    	// manager references.
    	requestTime = -1;
    	if (handler != null) {
			handler.removeMessages(MSG_ID_SAFETY_STATE_TIME_OUT);
			handler.removeMessages(MSG_ID_WIFI_NETWORK_CONNECTED);
			handler.removeMessages(MSG_ID_CHECK_BIND_PROCESS_TO_WIFI_NETWORK);
			handler.removeMessages(MSG_ID_CONNECT_TO_SOUND_AP);
			handler.removeMessages(MSG_ID_GET_SOUND_UUID);
			handler.removeMessages(MSG_ID_SEND_WIFI_INFO);
			handler.removeMessages(MSG_ID_CONFIG_SUCCESS);
			handler.removeMessages(MSG_ID_REBIND_PROCESS_TO_WIFI_NETWORK);
			handler.removeMessages(MSG_ID_CONFIG_UPDATE_UUID);
			handler = null;
		}
    	configData = null;
    	wifiManager = null;
    	StatisticsManager.getInstance().flush();
    }

    @Override
    public void onVisibilityChanged(boolean visibility) {
    	
    }

    @Override
    public void onHide() {
    	// Voids send callbacks still in flight and releases the process's Wi-Fi binding.
    	requestTime = -1;
    	DensityUtils.unbindWifi(context);
    }
    
    @Override
    public boolean onKeyEvent(KeyEvent event) {
    	// The Back key runs the same abort path as the buttons and consumes the event; other keys
    	// return false so they are passed on.
    	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
    		if (handler != null) {
				handler.removeMessages(MSG_ID_SAFETY_STATE_TIME_OUT);
				handler.removeMessages(MSG_ID_WIFI_NETWORK_CONNECTED);
				handler.removeMessages(MSG_ID_CHECK_BIND_PROCESS_TO_WIFI_NETWORK);
				handler.removeMessages(MSG_ID_CONNECT_TO_SOUND_AP);
				handler.removeMessages(MSG_ID_GET_SOUND_UUID);
				handler.removeMessages(MSG_ID_SEND_WIFI_INFO);
				handler.removeMessages(MSG_ID_CONFIG_SUCCESS);
				handler.removeMessages(MSG_ID_REBIND_PROCESS_TO_WIFI_NETWORK);
				handler.removeMessages(MSG_ID_CONFIG_UPDATE_UUID);
				handler = null;
			}
			SoundConfig theConfigData = configData;
			SoundConfigPage.initViews().switchChildAnimated("8", true,
			    	R.anim.push_left_in, R.anim.push_right_out);
			
			if (theConfigData != null && theConfigData.device != null && theConfigData.device.scanResult != null
					&& theConfigData.password != null) {
			    connectToScanResult(theConfigData.device.scanResult, theConfigData.password);
			}
			SelectedWifiForDeviceStep3.initViews().hide();
    		return true;
    	}
    	return false;
    }
    
    /**
     * Message ids for the setup chain. The code removes each id before posting it again, so these
     * posts leave at most one of each id in the queue.
     */
    private static final int MSG_ID_SAFETY_STATE_TIME_OUT = 1;
    private static final int MSG_ID_WIFI_NETWORK_CONNECTED = 2;
    private static final int MSG_ID_CONNECT_TO_SOUND_AP = 3;
    private static final int MSG_ID_GET_SOUND_UUID = 4;
    private static final int MSG_ID_SEND_WIFI_INFO = 5;
    private static final int MSG_ID_CONFIG_SUCCESS = 6;
    private static final int MSG_ID_CHECK_BIND_PROCESS_TO_WIFI_NETWORK = 7;
    private static final int MSG_ID_REBIND_PROCESS_TO_WIFI_NETWORK = 8;
    private static final int MSG_ID_CONFIG_UPDATE_UUID = 9;
    /**
     * Null before onCreate and after any abort, timeout or onRelease; the scheduling paths check
     * it and skip the next step when it is null.
     */
    private Handler handler = null;
    /**
     * Entry point: stores the config, arms a 60 s timer and, when a target scan result is present,
     * starts the first leg. Without a device or scanResult only the timer is armed.
     */
    public void startConfig(SoundConfig config) {
    	configData = config;
    	requestTime = -1;
    	
    	// Safety timeout for the whole configuration
    	if (handler != null) {
			handler.removeMessages(MSG_ID_SAFETY_STATE_TIME_OUT);
			handler.sendEmptyMessageDelayed(MSG_ID_SAFETY_STATE_TIME_OUT, 60 * 1000);
		}
    	
    	if (configData != null && configData.device != null && configData.device.scanResult != null) {
    		Log.e(logTag, "ConfigSoundNetwork: ==========================Target WiFi:"+configData.device.ssid);
    		Log.e(logTag, "ConfigSoundNetwork: ==========================Target Device:"+configData.ssid);
    		updateConfigState(ConfigState.STATE_PHONE_CONNECTING_TO_TARGET_WIFI);
    	}
    }
    
    /**
     * Reports a connection event one second from now; the handler turns it into a success state
     * based on configData.state.
     */
    public void release() {
    	if (handler != null) {
    		handler.removeMessages(MSG_ID_WIFI_NETWORK_CONNECTED);
    		handler.sendEmptyMessageDelayed(MSG_ID_WIFI_NETWORK_CONNECTED, 1000);
        }
    }
    
    public void hide(){
    	
    }
    
    /**
     * Stores the new state, then runs the action tied to it. Some branches overwrite
     * configData.state again at once, so the stored state names the step now in progress rather
     * than the event just handled. Does nothing when configData is null.
     */
    private void updateConfigState(ConfigState state) {
    	if (configData != null) {
    		configData.state = state;
    		
    		Log.e(logTag, "ConfigSoundNetwork: ==========================updateConfigState:"+configData.state);
    		if (ConfigState.STATE_PHONE_CONNECTING_TO_TARGET_WIFI == state) {
				// startConfig enters this state only when device and scanResult are non-null.
				connectToScanResult(configData.device.scanResult, configData.password);
    		} else if (ConfigState.STATE_PHONE_CONNECT_TO_TARGET_WIFI_SUCCESS == state) {
    			if (handler != null) {
    				handler.removeMessages(MSG_ID_CONNECT_TO_SOUND_AP);
    				handler.sendEmptyMessageDelayed(MSG_ID_CONNECT_TO_SOUND_AP, 1000);
    			}
    			
    		} else if (ConfigState.STATE_PHONE_CONNECTING_TO_SOUND_AP_WIFI == state) {
    			connectToSavedNetwork(configData.ssid);
    			
    		} else if (ConfigState.STATE_PHONE_CONNECT_TO_SOUND_AP_WIFI_SUCCESS == state) {
    			// Marked as discovering before the search starts, so a connection event during
    			// discovery starts it again.
    			configData.state = ConfigState.STATE_PHONE_GET_SOUND_DEVICE_UUID;
    			
    			startMulticastDiscovery(new SoundCallback() {

    				@Override
    				public void onUuidFound(final String uuid) {
    					// Discovery callbacks arrive on the discovery thread; the follow-up is
    					// handed to post rather than touching handler there.
    					ConfigSoundNetwork.initViews().post(new Runnable() {
    						
    						@Override
    						public void run() {
    					    	SoundDevice device = new SoundDevice();
    					    	device.udn = uuid;
    					    	// %s is left in place as a host placeholder; no address is filled
    					    	// in here.
    					    	device.descriptionUrl = "http://%s:9999/" + device.udn + "/Upnp/device.xml";
    					    	
    					    	if (handler != null) {
    					    		handler.removeMessages(MSG_ID_CONFIG_UPDATE_UUID);
    					    		handler.sendMessage(handler.obtainMessage(MSG_ID_CONFIG_UPDATE_UUID, device));
    					    	}
    						}
    					});
    					
    				}

    				@Override
    				public void onFailed() {
    			    	ConfigSoundNetwork.initViews().post(new Runnable() {
    						
    						@Override
    						public void run() {
    							// A failed discovery skips storing a uuid and goes straight to
    							// sending the Wi-Fi details.
    							if (configData != null) {
    								configData.state = ConfigState.STATE_PHONE_SENDING_WIFI_TO_SOUND;
    							}
    							if (handler != null) {
    								handler.removeMessages(MSG_ID_GET_SOUND_UUID);
    								handler.sendEmptyMessageDelayed(MSG_ID_GET_SOUND_UUID, 1000);
    							}
    						}
    					});
    				}
    				
    			});
    			
    		} else if (ConfigState.STATE_PHONE_GET_SOUND_DEVICE_UUID == state) {
    			// This state only schedules the send step and records that step as current.
    			configData.state = ConfigState.STATE_PHONE_SENDING_WIFI_TO_SOUND;
    			if (handler != null) {
    				handler.removeMessages(MSG_ID_GET_SOUND_UUID);
    				handler.sendEmptyMessageDelayed(MSG_ID_GET_SOUND_UUID, 1000);
    			}
    			
    		} else if (ConfigState.STATE_PHONE_SENDING_WIFI_TO_SOUND == state) {
    			// Posted at once rather than delayed; MSG_ID_SEND_WIFI_INFO checks the scan result
    			// again before sending.
    			if (configData.device != null && configData.device.scanResult != null) {
    				if (handler != null) {
	    				handler.removeMessages(MSG_ID_SEND_WIFI_INFO);
	    				handler.sendEmptyMessage(MSG_ID_SEND_WIFI_INFO);
    				}
    			}
    		} else if (ConfigState.STATE_PHONE_CONFIG_THE_SOUND_WIFI_SUCCESS == state) {
    			// Removes the timeout so it cannot replace the success flow. context must be a
    			// MiSoundActivity here.
    			if (handler != null) {
    				handler.removeMessages(MSG_ID_SAFETY_STATE_TIME_OUT);
    			}
    			((MiSoundActivity)context).notifyNewDeviceConfigSuccess(configData.ssid);
    			
    			// Removes the saved entry for the device network, then passes the config to
    			// SoundNetworkConfigPage.
    			configData.state = ConfigState.STATE_WAIT_BACK_TO_TARGET_WIFI;
    			removeWifi(configData.ssid);
    			final SoundConfig theData = configData;
    			SoundConfigPage.initViews().switchChildAnimated("2", true,
    					R.anim.push_static, R.anim.push_static);
    			
    			SoundNetworkConfigPage.initViews().switchWifiAndConnectSound(theData);
    		} else if (ConfigState.STATE_CONFIG_SOUND_TIME_OUT == state) {
    			// Timeout shows page 10 and does not rejoin the target Wi-Fi.
    			SoundConfigPage.initViews().switchChild("10", true);
    		}
    	} 
    }
    
    /**
     * Joins the phone to selectedWifi. It reuses a matching saved configuration, or else adds one
     * built from the scan result and password. Returns false when the Wi-Fi manager is gone, Wi-Fi
     * is off or the add fails. Returns true once a join was requested or the phone is already on
     * that network.
     */
    private boolean connectToScanResult(ScanResult selectedWifi, String password) {
    	Log.e(logTag, "ConfigSoundNetwork: ==========================switchWifiTo 1:"+selectedWifi.SSID);
    	
    	if( wifiManager == null || selectedWifi == null) {
    		return false;
    	}
    	
    	// Turning Wi-Fi on is only requested; this call returns without joining.
    	if (!wifiManager.isWifiEnabled()) {
    		wifiManager.setWifiEnabled(true);
    		return false;
    	}
    	
    	WifiConfiguration selectConfig = null;
		List<WifiConfiguration> currentConfigs = wifiManager.getConfiguredNetworks();
		if (currentConfigs != null) {
			// A saved entry matches when its SSID equals a_2.a(selectedWifi.SSID), ignoring case,
			// and a_2.a gives the same value for the entry and for the scan result. Entries
			// without an SSID are skipped.
			for (WifiConfiguration config : currentConfigs) {
				if (config.SSID == null) {
	                continue;
	            }
				
				if (config.SSID.equalsIgnoreCase(com.xiaomi.mihome.sdk.a_2.a(selectedWifi.SSID)) 
						&& com.xiaomi.mihome.sdk.a_2.a(config) == com.xiaomi.mihome.sdk.a_2.a(selectedWifi)) {
					selectConfig = config;
					break;
				}
			}
		}
		
		if (selectConfig != null) {
			Log.e(logTag, "ConfigSoundNetwork: ==========================switchWifiTo 1: selectConfig.SSID="+selectConfig.SSID + ";selectConfig.BSSID=" + selectConfig.BSSID 
					+ ",selectConfig.networkId="+selectConfig.networkId + ",selectConfig.status="+selectConfig.status);
			
			WifiInfo connInfo = wifiManager.getConnectionInfo();
			if (connInfo != null) {
				// Already on this network with a valid network id: skip the join and schedule the
				// device-network leg in 1 s.
				if (com.xiaomi.mihome.sdk.a_2.a(connInfo.getSSID(), selectedWifi.SSID) && connInfo.getNetworkId() != -1) {
					if (handler != null) {
						Log.e(logTag, "ConfigSoundNetwork: ==========================switchWifiTo 1: 和当前WiFi一致,直接下一步");
						handler.removeMessages(MSG_ID_CONNECT_TO_SOUND_AP);
						handler.sendEmptyMessageDelayed(MSG_ID_CONNECT_TO_SOUND_AP, 1000);
					}
					return true;
				}
			}
			
			// Above SDK 10, looks for a public WifiManager method named connect or connectNetwork
			// whose first parameter is an int. connect is called with (networkId, null) and
			// connectNetwork with (networkId). Reflection errors are printed and ignored, and
			// enableNetwork with disableOthers true runs afterwards either way.
			if (Build.VERSION.SDK_INT > 10) {
				try {
					// Use the hidden WifiManager connect method when it is available
					boolean hasConnect = false;
					int i;
					Class<?> class3 = Class.forName(WifiManager.class.getName());
					Log.i("111", "class3:" + class3.getName());
					Method[] declaredMethods = class3.getMethods();
					for (i = 0; i < declaredMethods.length; i++) {
						// The loop leaves i at the first match; hasConnect tells whether i points
						// at one.
						if ((declaredMethods[i].getName()
								.equalsIgnoreCase("connect") ||
								declaredMethods[i].getName().equalsIgnoreCase(
										"connectNetwork"))
								&& declaredMethods[i].getParameterTypes()[0]
										.getName().equals("int")) {
							hasConnect = true;
							break;
						}
					}

					if (hasConnect) {
						declaredMethods[i].setAccessible(true);
						if (declaredMethods[i].getName().equalsIgnoreCase(
								"connect")) {
							declaredMethods[i].invoke(wifiManager,
									new Object[] { selectConfig.networkId, null });
						} else {
							declaredMethods[i].invoke(wifiManager,
									new Object[] { selectConfig.networkId });
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				wifiManager.enableNetwork(selectConfig.networkId, true);
			} else {
				wifiManager.enableNetwork(selectConfig.networkId, true);
			}
		} else {
			// No saved entry: build one through a_2.a from the scan result and password, add it,
			// and join by the new id.
			selectConfig = new WifiConfiguration();
	        com.xiaomi.mihome.sdk.a_2.a(selectConfig, selectedWifi, password);
	        
			int addNetworkResult = wifiManager.addNetwork(selectConfig);
            Log.e(logTag, "ConfigSoundNetwork: ==========================switchWifiTo 1   addNetwork: networkId="+addNetworkResult);
            
            // addNetwork returns a negative id on failure, and then no join is tried.
            if(addNetworkResult < 0) {
            	return false;
            }
            
            // Same reflective join as above, keyed by the id that addNetwork returned.
            try {
				// Use the hidden WifiManager connect method when it is available
				boolean hasConnect = false;
				int i;
				Class<?> class3 = Class.forName(WifiManager.class.getName());
				Log.i("111", "class3:" + class3.getName());
				Method[] declaredMethods = class3.getMethods();
				for (i = 0; i < declaredMethods.length; i++) {
					if ((declaredMethods[i].getName()
							.equalsIgnoreCase("connect") ||
							declaredMethods[i].getName().equalsIgnoreCase(
									"connectNetwork"))
							&& declaredMethods[i].getParameterTypes()[0]
									.getName().equals("int")) {
						hasConnect = true;
						break;
					}
				}

				if (hasConnect) {
					declaredMethods[i].setAccessible(true);
					if (declaredMethods[i].getName().equalsIgnoreCase(
							"connect")) {
						declaredMethods[i].invoke(wifiManager,
								new Object[] { addNetworkResult, null });
					} else {
						declaredMethods[i].invoke(wifiManager,
								new Object[] { addNetworkResult });
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			wifiManager.enableNetwork(addNetworkResult, true);
		}
        return true;
    }
    
    /**
     * Joins the network named ssid. It reuses a saved entry for which a_2.a(config) is 0, or adds
     * one built by a_2.a(selectConfig, ssid), then joins by id through the same reflective connect
     * followed by enableNetwork. Nothing is reported back; the chain moves on only after later
     * checkWifiBinding or release calls.
     */
    private void connectToSavedNetwork(String ssid) {
    	Log.e(logTag, "ConfigSoundNetwork: ==========================switchWifiTo 2:"+ssid);
    	WifiManager tempWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	if( tempWifiManager != null && ssid != null) {
	    	WifiConfiguration selectConfig = null;
	    	
			List<WifiConfiguration> currentConfigs = wifiManager.getConfiguredNetworks();
			if (currentConfigs != null) {
				for (WifiConfiguration config : currentConfigs) {
					if (config.SSID == null) {
		                continue;
		            }
					
					if (config.SSID.equalsIgnoreCase(com.xiaomi.mihome.sdk.a_2.a(ssid)) 
							&& com.xiaomi.mihome.sdk.a_2.a(config) == 0) {
						selectConfig = config;
						break;
					}
				}
			}
			
			if (selectConfig == null) {
				selectConfig = new WifiConfiguration();
		        com.xiaomi.mihome.sdk.a_2.a(selectConfig, ssid);
		        
		        // The id from addNetwork is stored on the config and used for the join below.
		        selectConfig.networkId = tempWifiManager.addNetwork(selectConfig);
			}
			
			if (selectConfig != null) {
				int networkId = selectConfig.networkId;
		        try {
					// Use the hidden WifiManager connect method when it is available
					boolean hasConnect = false;
					int i;
					Class<?> class3 = Class.forName(WifiManager.class.getName());
					Log.i("111", "class3:" + class3.getName());
					Method[] declaredMethods = class3.getMethods();
					for (i = 0; i < declaredMethods.length; i++) {
						if ((declaredMethods[i].getName()
								.equalsIgnoreCase("connect") ||
								declaredMethods[i].getName().equalsIgnoreCase(
										"connectNetwork"))
								&& declaredMethods[i].getParameterTypes()[0]
										.getName().equals("int")) {
							hasConnect = true;
							break;
						}
					}

					if (hasConnect) {
						declaredMethods[i].setAccessible(true);
						if (declaredMethods[i].getName().equalsIgnoreCase(
								"connect")) {
							declaredMethods[i].invoke(tempWifiManager,
									new Object[] { networkId, null });
						} else {
							declaredMethods[i].invoke(tempWifiManager,
									new Object[] { networkId });
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				wifiManager.enableNetwork(selectConfig.networkId, true);
			}
    	}
		Log.e(logTag, "ConfigSoundNetwork: ==========================switchWifiTo2:"+ssid+", End");
    }
    
    /**
     * Finds the saved entry for ssid with the same match as connectToSavedNetwork, then disables
     * it, removes it and starts a new scan. A null ssid or no match changes nothing.
     */
    private void removeWifi(String ssid) {
    	Log.e(logTag, "removeWifi: ==========================removeWifi 2:"+ssid);
    	WifiManager tempWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	if( tempWifiManager == null || ssid == null) {
    		return;
    	}
    	
    	WifiConfiguration selectConfig = null;
    	
		List<WifiConfiguration> currentConfigs = wifiManager.getConfiguredNetworks();
		if (currentConfigs != null) {
			for (WifiConfiguration config : currentConfigs) {
				if (config.SSID == null) {
	                continue;
	            }
				
				if (config.SSID.equalsIgnoreCase(com.xiaomi.mihome.sdk.a_2.a(ssid))
						&& com.xiaomi.mihome.sdk.a_2.a(config) == 0) {
					selectConfig = config;
					break;
				}
			}
		}
		
		if (selectConfig != null) {
			wifiManager.disableNetwork(selectConfig.networkId);
			wifiManager.removeNetwork(selectConfig.networkId);
			wifiManager.startScan();
		}
    }
    
    /**
     * Sends the target SSID and password to the device as a miIO.config_router request. api.a is
     * called with the gateway ip; on success, result.a gives the timestamp and result.b the token
     * for MiioLocalAPI.async_rpc. On error it schedules a rebind with arg1 1, which leads back
     * here. Each callback acts only while time still equals requestTime.
     */
    private void sendWifiInfoToDevice(final long time, final String ssid, String password) {
    	final JSONObject json = new JSONObject();
        try {
        	// The id is whole seconds; a clock reading of 12345678 ms gives 12345.
        	requestId = System.currentTimeMillis() / 1000;
            json.put("id", requestId);
            json.put("method", "miIO.config_router");

            JSONObject rj = new JSONObject();
            rj.put("ssid", ssid);
            rj.put("passwd", password);
            
            SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
            // uid and gmt_offset are added only when a firmware userId exists. gmt_offset is the
            // zone offset in seconds: a zone 8 hours ahead gives 28800000 ms and so 28800. If
            // userId does not parse as a long, the exception skips both fields.
            if (soundContext != null && soundContext.firmware != null && soundContext.firmware.userId != null) {
            	try {
					rj.put("uid", Long.parseLong(soundContext.firmware.userId));
					rj.put("gmt_offset", (long)(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000));
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
            
            json.put("params", rj);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        
        final com.xiaomi.mihome.sdk.api.a_2 api = new MiHomeApiImpl(context);
        if (api != null) {
        	if (configData != null) {
        		Log.e(logTag, "ConfigSoundNetwork: ==========================Send WiFi Info to Device: "+configData.ssid);
        	}
        	// The DHCP gateway of the phone's current Wi-Fi network is used as the device address.
        	final String ip = getGatewayIp();
        	Log.e(logTag, "ConfigSoundNetwork: ==========================ipStr: "+ip);
       		api.a(ip, new com.xiaomi.mihome.sdk.api.b<com.xiaomi.mihome.sdk.api.a.a_2>() {
               	@Override
               	public void a(com.xiaomi.mihome.sdk.api.a.a_2 result) {
					// Drops results from a send that has since been replaced or cancelled.
					if (requestTime == time) {
						final long timeStamp = Long.valueOf(result.a);
                        final String token = result.b;
    					Log.e(logTag, "ConfigSoundNetwork: ==========================Send WiFi Info to Device: fetchDeviceToken success");
                        
						MiioLocalAPI.async_rpc(ip, json.toString(), timeStamp, 
								token, new MiioLocalRpcResponse() {
	                        @Override
	                        public void onResponse(String response) {
	                        	if (requestTime == time) {
		                        	Log.e(logTag, "ConfigSoundNetwork: ==========================Send WiFi Info to Device: return:"+response);
		                        	// Any reply that parseResponse accepts counts as success.
		                        	// Anything else resends the same details after 1 s and records
		                        	// the raw reply.
		                        	JSONObject jObject = parseResponse(response);
									if (jObject != null) {
										if (handler != null) {
											handler.removeMessages(MSG_ID_CONFIG_SUCCESS);
											handler.sendEmptyMessageDelayed(MSG_ID_CONFIG_SUCCESS, 1000);
										}
			                        	Log.e(logTag, "ConfigSoundNetwork: ==========================Send WiFi Info to Device: Send Success.");
			                        	StatisticsManager.getInstance().trackEventWithLabel("配置WiFi", "发送WiFi成功");
									} else {
		                        		if (handler != null) {
											handler.removeMessages(MSG_ID_SEND_WIFI_INFO);
											handler.sendEmptyMessageDelayed(MSG_ID_SEND_WIFI_INFO, 1000);
		                        		}
		                        		Log.e(logTag, "ConfigSoundNetwork: ==========================Send WiFi Info to Device: Send Error. resend!");
		                        		
		                        		HashMap<String, String> map = new HashMap<String, String>();
										map.put("onResponse", response);
										StatisticsManager.getInstance().trackEventWithParams("配置WiFi", "MiioLocalAPI.async_rpc", map);
									}
	                        	}
	                        }
	                    });
					}
                }
                
               	@Override
                public void a(int errCode, String err) {
					// Retries by checking the Wi-Fi binding first; arg1 1 then routes to
					// MSG_ID_GET_SOUND_UUID, the path that resends.
					if (requestTime == time) {
						Log.e(logTag, "ConfigSoundNetwork: ==========================Send WiFi Info to Device: fetchDeviceToken Error. refetch!");
						if (handler != null) {
							handler.removeMessages(MSG_ID_REBIND_PROCESS_TO_WIFI_NETWORK);
							handler.sendMessageDelayed(handler.obtainMessage(MSG_ID_REBIND_PROCESS_TO_WIFI_NETWORK, 1, 0), 1000);
							Log.e(logTag, "ConfigSoundNetwork: ==========================Send WiFi Info to Device: fetchDeviceToken Error. rebind progress to ap");
						}
					}
                }
            });
        }
    }
    
	/**
	 * Reads the gateway from the DhcpInfo of the current Wi-Fi network.
	 */
	private String getGatewayIp() {
        DhcpInfo dhcpInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        return intToIp(dhcpInfo.gateway);
    }

    /**
     * Reads the lowest byte as the first octet. Example: 0x0101A8C0 gives C0=192, A8=168, 01=1,
     * 01=1, so 192.168.1.1. Masking each byte with 255 keeps sign-extended negative values
     * correct.
     */
    private String intToIp(long ip) {
        return new StringBuffer().append(String.valueOf((int) (ip & 255))).append('.').append(String.valueOf((int) ((ip >> 8) & 255))).append('.').append(String.valueOf((int) ((ip >> 16) & 255))).append('.').append(String.valueOf((int) ((ip >> 24) & 255))).toString();
    }
    
    /**
     * Returns null for unparsable JSON or a non-zero "code". A missing "code" counts as success
     * unless an "error" member is present. For code 0 the result is the "result" object, a bare "result" array
     * wrapped as {"result": [...]}, or else the whole response, so it is never null.
     */
    private static JSONObject parseResponse(String responseBody) {
        try {
            JSONObject response = new JSONObject(responseBody);
            int errorCode = response.optInt("code", response.has("error") ? -1 : 0);
            JSONObject result = null;
            switch(errorCode) {
				case 0:
					result = response.optJSONObject("result");
					if (result == null) {
						JSONArray arr = response.optJSONArray("result");
						if (arr != null) {
							result = new JSONObject();
							result.put("result", arr);
						}
					}
					if(result == null) {
						result = response;
					}
					break;
				default:
					break;
            }
            return result;
        } catch (JSONException e) {

        }
        return null;
    }

	/**
	 * Reports the outcome of startMulticastDiscovery; both methods are called on the discovery
	 * thread.
	 */
	private interface SoundCallback {
		void onUuidFound(String uuid);

		void onFailed();
	}
	
	/**
	 * Runs an SSDP search on a new thread while holding a Wi-Fi multicast lock, which Android
	 * needs before the app can receive multicast on Wi-Fi. Up to two M-SEARCH rounds go to
	 * AppConfig.ssdpAddress on port 1900, and each waits up to 3 s for one reply. Without a Wi-Fi
	 * service it calls onFailed at once on the calling thread.
	 */
	private void startMulticastDiscovery(final SoundCallback callback) {
		Context context = ConfigSoundNetwork.this.context;
		ConfigSoundNetwork.this.context.getApplicationContext();
		final WifiManager wifiService = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiService != null) {
			new Thread(new Runnable() {// Never to run Discovery on UI thread.

						// running clears when a uuid is found; the socket is closed in the finally
						// block.
						private boolean running = false;
						private MulticastSocket socket = null;

						@Override
						public void run() {
							final WifiManager.MulticastLock multicastLock = wifiService
									.createMulticastLock("The Multicast Lock");
							multicastLock.acquire();
							int times = 1;
							try {
								InetAddress mSSDPSearchGroup = null;
								try {
									mSSDPSearchGroup = InetAddress
											.getByName(AppConfig.ssdpAddress);
									// The 3 s receive timeout bounds each round; a timeout throws
									// and is caught inside the loop.
									socket = new MulticastSocket(1900);
									socket.setSoTimeout(3000);
								} catch (Exception e) {
									// Setup failure counts as a failed discovery
									times = 0;
									throw e;
								}
								running = true;
								times = 1;
								// times starts at 1 and goes up at the top of each round, so at
								// most two rounds run and times ends at 3 once both have run.
								while (running && times <= 2) {
									times++;
									// The search target is the device type looked for here; MX 1
									// asks responders to answer within one second.
									String broacastMsg = "M-SEARCH * HTTP/1.1\r\n"
											+ "ST: urn:schemas-upnp-org:device:UmiSystem:1\r\n"
											+ "MX: 1\r\n"
											+ "MAN: \"ssdp:discover\"\r\n"
											+ "HOST: 239.255.255.250:1900"
											+ "\r\n\r\n";
									DatagramPacket ssdpSearchPack = new DatagramPacket(
											broacastMsg.getBytes(),
											broacastMsg.length(),
											mSSDPSearchGroup, 1900);
									socket.send(ssdpSearchPack);

									byte[] datagram = new byte[1024];
									DatagramPacket packet = new DatagramPacket(
											datagram, 1024);
									socket.setReceiveBufferSize(1024);
									Log.i(logTag,
											"startMulticastDiscovery===============receive.... ");
									try {
										// Only one datagram is read per round; a reply without a
										// usable USN line leaves running set.
										socket.receive(packet);
										String result = new String(
												packet.getData(), 0,
												packet.getLength());
										if (result != null && !result.isEmpty()) {
											// Header lines are split at the first colon into a
											// lower-cased key and a trimmed value.
											String[] notes = result.split("\r\n");
											if (notes != null && notes.length > 0) {
												for (String ele : notes) {
													int index = ele.indexOf(":");
													if (index > 0) {
														String key = ele.substring(0, index).trim().toLowerCase();
														String value = ele.substring(index + 1).trim();
														// Example: a USN value of
														// uuid:abc123::urn:schemas-upnp-org:device:UmiSystem:1
														// has a non-empty part before ::, and splitting it
														// on : gives abc123 as the second piece, which is
														// reported as the uuid.
														if ("usn".equals(key)
																&& value != null
																&& !value.isEmpty()) {
															String[] vals2 = value.split("::");
															if (vals2 != null
																	&& vals2.length >= 2
																	&& vals2[0] != null
																	&& !vals2[0].isEmpty()) {
																String[] vals = value.split(":");
																if (vals != null
																		&& vals.length >= 2
																		&& vals[1] != null
																		&& !vals[1].isEmpty()) {
																	Log.i(logTag,
																			"startMulticastDiscovery===============receive: The target uuid: "
																					+ vals[1]);
																	running = false;
																	if (callback != null) {
																		callback.onUuidFound(vals[1]);
																	}
																	// Stops reading lines; the outer loop then ends
																	// because running is false.
																	break;
																}
															}
														}
													}
												}
											}
										}
									} catch (Exception e) {
										// A timeout or a bad reply ends only this round.
										Log.i(logTag,
												"startMulticastDiscovery===============Exception: "
														+ e.getMessage());
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (socket != null) {
									socket.close();
								}
								socket = null;
							}
							Log.i(logTag,
									"startMulticastDiscovery===============times="
											+ times);
							// times is 0 after a setup failure and 3 after the second round; in
							// either case onFailed is called here.
							if ((times == 0 || times >= 3) && callback != null) {
								Log.i(logTag,
										"startMulticastDiscovery===============Failed");
								callback.onFailed();
							}
							// The lock is released only after the callbacks above have run.
							multicastLock.release();
						}
					}).start();
		} else if (callback != null) {
			Log.i(logTag, "startMulticastDiscovery===============Failed");
			callback.onFailed();
		}
	}
}
