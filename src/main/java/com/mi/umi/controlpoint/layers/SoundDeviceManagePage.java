/*
 * Shows a page listing sound devices, mixing known devices fetched from MiSoundManager with "new"
 * entries built from Wi-Fi scan results. onCreate wires the header buttons, the row binder, the
 * item-click routing and two manager listeners, and onRelease clears the list and removes those
 * listeners, so the two must be paired. The shared devices list is rebuilt in halves: release()
 * replaces every non-new entry with the fetched devices, while onScanResultsUpdated replaces every
 * new entry with one per scan result. Both edits run in runnables queued through post and end by
 * notifying the list view.
 */
package com.mi.umi.controlpoint.layers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.WifiScanService;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.ConnectTask;
import com.mi.umi.controlpoint.data.aidl.IntegerValue;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.data.aidl.SoundDeviceList;
import com.mi.umi.controlpoint.addmusic.BottomPlayerPage;
import com.mi.umi.controlpoint.devicesetup.LoginScreen;
import com.mi.umi.controlpoint.devicesetup.SelectWifiScreen;
import com.mi.umi.controlpoint.devicesetup.SelectedWifiForDeviceStep3;
import com.mi.umi.controlpoint.dialog.RenameDeviceMenu;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.List;

public class SoundDeviceManagePage extends ViewStackUi {
	private final static String TAG = SoundDeviceManagePage.class.getSimpleName();
	/**
	 * Single shared page; initInstance must run before initViews, which throws otherwise.
	 */
	protected static SoundDeviceManagePage instance = null;

	public static enum BackTarget {
		BACK_TARGET_UNKNOWN, BACK_TARGET_SETTING
	};

	/**
	 * Decides whether the back button and back key return to the settings view; onRelease resets
	 * it to unknown, so callers must set it again before each showing.
	 */
	private BackTarget backTarget = BackTarget.BACK_TARGET_UNKNOWN;
	private ListView deviceListView = null;
	protected ArrayList<SoundDevice> devices = new ArrayList<SoundDevice>();
	private View.OnClickListener deviceClickListener = null;
	private MiSoundManager.OnPairListener networkListener = null;
	private MiSoundManager.OnSoundDeviceChangedListener foundChangeListener = null;

	protected SoundDeviceManagePage(Context context, boolean created) {
		super(context, created);
	}

	public static void initInstance(Context context, boolean created) {
		instance = new SoundDeviceManagePage(context, created);
	}

	/**
	 * Returns the instance created by initInstance, failing fast with a RuntimeException if none
	 * exists yet.
	 */
	public static SoundDeviceManagePage initViews() {
		if (null == instance) {
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}


	@Override
	public ViewGroup createRootView() {
		return (ViewGroup) View.inflate(context, R.layout.mi_sound_sound_device_manage, null);
	}

	@Override
	public ViewGroup createContainerView() {
		return null;
	}

	@Override
	public void onCreate() {
		// padding with system status bar height
		ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);

		ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.switch_sound_device));
		ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With any other back target the click does nothing.
				if (backTarget == BackTarget.BACK_TARGET_SETTING) {
					
					MainPage.initViews().switchChildAnimated("1", true,
							R.anim.push_left_in, R.anim.push_right_out);
					
					SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
					if (soundContext != null && soundContext.soundDevice != null) {
						SettingLayer.getInstance().showDevice(soundContext.soundDevice.name);
					}
				}
			}
		});
		
		ViewWrapper.findById(rootView, R.id.btn_add_new_device).setOnClick(new View.OnClickListener() {
			// Debounces the button: a click counts only if at least 1000 ms passed since the
			// previous one; the first click always counts because the stored time starts at 0.
			private long lastClickTime = 0;
			@Override
			public void onClick(View view) {
				long timestamp = System.currentTimeMillis();
				long lastTouch = lastClickTime;
				lastClickTime = timestamp;
				// The time is stored before the check, so rapid repeated taps keep pushing the
				// window forward and none of them count.
				if (timestamp - lastTouch >= 1000) {
					MainPage.initViews().switchChild("2", false);
					SoundConfigPage.initViews().switchChild("6", true);
					SelectWifiScreen.initViews().setBackTarget(SelectWifiScreen.SelectWifiBackTarget.BACK_TO_SOUND_DEVICE_MANAGE);
				}
			}
		});
		ViewWrapper.findById(rootView, R.id.btn_refresh).setOnClick(new View.OnClickListener() {
			private long lastClickTime = 0;
			@Override
			public void onClick(View view) {
				long timestamp = System.currentTimeMillis();
				long lastTouch = lastClickTime;
				lastClickTime = timestamp;
				if (timestamp - lastTouch >= 1000) {
					// The loading indicator shown here is hidden by the delayed runnable below
					// after 2000 ms and also by release() when its result arrives.
					MainPage.initViews().showLoading();
					MiSoundManager.getInstance().refreshSearchUpnpDevice();
				
					// Waits 2000 ms after asking for a new device search before fetching the found
					// devices, giving the search time to report.
					SoundDeviceManagePage.initViews().postDelayed(new Runnable() {
						@Override
						public void run() {
							release();
						}
					}, 2000);
					
					MiSoundManager.getInstance().setAlarmMode(true, new MiSoundManager.OnResultListener() {
						@Override
						public void onResult(AidlPayload aidlResult) {	
							IntegerValue alarmMode = (IntegerValue) aidlResult;
							if (alarmMode != null) {
								Log.i(TAG, "btn_refresh --->getNetworkMode() NetworkMode="
										+ alarmMode.number);
							}
							
							// Only a non-null result whose number is zero or less triggers the
							// reset below; a null result is neither logged nor acted on.
							if(alarmMode != null && alarmMode.number <= 0){
								SoundDeviceManagePage.initViews().post(new Runnable() {
									@Override
									public void run() {
										MiSoundManager.getInstance().notifyConnectionState();
										MiSoundManager.getInstance().setCacheEnabled(false);
										
										SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
										if (soundContext != null) {
											// Clears the current device and both scan flags before
											// restarting the scan service, so the service runs
											// with no selected device.
											soundContext.soundDevice = null;
											soundContext.settings.scanEnabled = false;
											soundContext.settings.needRescan = false;
										}
										
										//Refresh wifi list and devices list
										try {
											Intent service = new Intent();
											service.setClass(context, WifiScanService.class);
											service.putExtra("refresh_by_user", false);
											((Activity) context).startService(service);
										} catch (Exception ex) {
										}
									}
								});
							}
						}
					});
					
					WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					if (null != mWifiManager) {
						mWifiManager.startScan();
					}
					// Any failure to start the service is swallowed, so a refresh still goes on
					// without it.
					try {
						Intent service = new Intent();
						service.setClass(context, WifiScanService.class);
						service.putExtra("refresh_by_user", false);
						((Activity) context).startService(service);
					} catch (Exception ex) {
					}
					
					SoundDeviceManagePage.initViews().postDelayed(new Runnable() {
						@Override
						public void run() {
							MainPage.initViews().hideLoading();
						}
					}, 2000);
				}
			}
		});
		
		// Handles the rename button in connected rows; the tag set on that button by the binder
		// carries the device to rename.
		deviceClickListener = new View.OnClickListener() {
			private long lastClickTime = 0;
			@Override
			public void onClick(final View view) {
				long timestamp = System.currentTimeMillis();
				long lastTouch = lastClickTime;
				lastClickTime = timestamp;
				if (timestamp - lastTouch >= 1000) {
					final SoundDevice device = (SoundDevice) view.getTag();
					// A button whose tag was cleared by the binder yields null, and the click is
					// ignored.
					if (device != null) {
						ControlPage.initViews().showPage();
						ControlPage.initViews().switchChild("6", true);
						RenameDeviceMenu.initViews().showDevice(device);
					}
				}
			}
		};
		deviceListView = (ListView)ViewWrapper.findById(rootView, R.id.device_list_view).getView();
		// The adapter is given this page's devices list, so the list edits in release() and
		// onScanResultsUpdated show up once the list view is notified.
		SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, devices, R.layout.list_view_item_4_device_manage, new SingleChoiceAdapter.ItemBinder() {
			@Override
			public void bindView(int position, int viewType, View view, Object data) {
				final SoundDevice device = (SoundDevice) data;
				if(device != null) {
					ViewWrapper.findById(view, R.id.title).setText2(device.name);
					
					ImageView icon = (ImageView)ViewWrapper.findById(view, R.id.image).getView();
					
					// New devices get the new-device icon, fixed text colors and a new-device
					// label, and their rename button is hidden with its tag and listener cleared
					// so a rebound row keeps nothing from an earlier device.
					if(device.isNew){
						((MiSoundActivity)context).imageCache.loadDrawableResource(icon, R.drawable.list_device_sound_new);
						ViewWrapper.findById(view, R.id.title).setTextColor2(0xFF17B54F);
						ViewWrapper.findById(view, R.id.desc).setTextColor2(0xFF17B54F);
						ViewWrapper.findById(view, R.id.desc).setText2(context.getString(R.string.new_device));
						
						ViewWrapper.findById(view, R.id.title).setSelected(false);
						ViewWrapper.findById(view, R.id.desc).setSelected(false);
						ViewWrapper.findById(view, R.id.btn_rename).hide();
						ViewWrapper.findById(view, R.id.btn_rename).setTag(null);
						ViewWrapper.findById(view, R.id.btn_rename).setOnClick(null);
					}else{
						SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
						// A known device counts as connected only when the context's current
						// device has a non-null udn equal to this device's udn; a null context or
						// device falls through to the plain online style.
						if (null != soundContext && soundContext.soundDevice != null
								&& soundContext.soundDevice.udn != null
								&& soundContext.soundDevice.udn.equals(device.udn)) {
							// Device type "tv" picks the TV icon; any other type, including null,
							// picks the speaker icon.
							if ("tv".equals(device.deviceType)) {
								((MiSoundActivity)context).imageCache.loadDrawableResource(icon, R.drawable.list_device_tv_h);
							}else{
								((MiSoundActivity)context).imageCache.loadDrawableResource(icon, R.drawable.list_device_sound_h);
							}
							
							int CL = context.getResources().getColor(R.color.mi_sound_main_app_color);
							ViewWrapper.findById(view, R.id.title).setTextColor2(CL);
							ViewWrapper.findById(view, R.id.desc).setTextColor2(CL);
							ViewWrapper.findById(view, R.id.desc).setText2(context.getString(R.string.connected_yet));
							
							ViewWrapper.findById(view, R.id.title).setSelected(true);
							ViewWrapper.findById(view, R.id.desc).setSelected(true);
							ViewWrapper.findById(view, R.id.btn_rename).show();
							ViewWrapper.findById(view, R.id.btn_rename).setTag(device);
							// Only the connected row shows the rename button, wired to the shared
							// debounced listener.
							ViewWrapper.findById(view, R.id.btn_rename).setOnClick(deviceClickListener);
						}else{
							if ("tv".equals(device.deviceType)) {
								((MiSoundActivity)context).imageCache.loadDrawableResource(icon, R.drawable.list_device_tv_n);
							}else{
								((MiSoundActivity)context).imageCache.loadDrawableResource(icon, R.drawable.list_device_sound_n);
							}
							
							int CL0 = context.getResources().getColor(R.color.first_font_black_color);
							int CL1 = context.getResources().getColor(R.color.second_font_black_color);
							ViewWrapper.findById(view, R.id.title).setTextColor2(CL0);
							ViewWrapper.findById(view, R.id.desc).setTextColor2(CL1);
							ViewWrapper.findById(view, R.id.desc).setText2(context.getString(R.string.current_online));
							
							ViewWrapper.findById(view, R.id.title).setSelected(false);
							ViewWrapper.findById(view, R.id.desc).setSelected(false);
							ViewWrapper.findById(view, R.id.btn_rename).hide();
							ViewWrapper.findById(view, R.id.btn_rename).setTag(null);
							ViewWrapper.findById(view, R.id.btn_rename).setOnClick(null);
						}
					}
				}
			}
		});
		
		deviceListView.setAdapter(adapter);
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SoundDevice device = (SoundDevice) parent.getAdapter().getItem(position);
				// A null or unreachable device only gets a toast; every device built by release()
				// or onScanResultsUpdated is marked reachable.
				if (device != null && device.reachable) {
					if(device.isNew){
						SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
						// A new device goes to a setup step chosen by stored login state: a
						// firmware user id together with an access token skips the login screen,
						// and a missing value sends the user to log in first; both pass the
						// device's SSID on.
						if (soundContext != null
								&& soundContext.firmware != null
								&& soundContext.firmware.userId != null
								&& soundContext.token != null
								&& soundContext.token.accessToken != null) {
							// if login before.
							MainPage.initViews().switchChild("2", false);
							SoundConfigPage.initViews().switchChild("8", true);
							SelectedWifiForDeviceStep3.initViews().setTarget(device.ssid,
									SelectedWifiForDeviceStep3.BackTarget.BACK_TO_SOUND_DEVICE_MANAGE);
						}else {
							// if not login before.
							MainPage.initViews().switchChild("2", false);
							SoundConfigPage.initViews().switchChild("1", true);
							LoginScreen.initViews().setTarget(device.ssid,
									SelectedWifiForDeviceStep3.BackTarget.BACK_TO_SOUND_DEVICE_MANAGE);
						}
					}else{
						// connect to MiSound service.
						MainPage.initViews().switchChild("1", true);
						MainAppPage.initViews().switchChild("1", true);
						BottomPlayerPage.initViews().switchChild("1", true);
	
						MiSoundManager.getInstance().notifyConnectionState();
						MiSoundManager.getInstance().setCacheEnabled(true);
						// A known device is connected by udn; the task's timeout field is set to
						// the current time in milliseconds.
						final ConnectTask connectTask = new ConnectTask();
						connectTask.connected = true;
						connectTask.port = 2;
						connectTask.host = device.udn;
						connectTask.timeout = System.currentTimeMillis();
						MiSoundManager.getInstance().connect(connectTask, true);
					}	
				}else{
					MainPage.initViews().showToastRes(R.string.the_device_not_in_this_network, true);
				}
			}
		});


		// Applies a pair rename to the first known device whose udn equals the host and whose name
		// differs, then stops; new devices are skipped and nothing happens for a null host.
		networkListener = new MiSoundManager.OnPairListener() {
			@Override
			public void onPairChanged(final String host, final String name) {
				SoundDeviceManagePage.initViews().post(new Runnable() {
					@Override
					public void run() {
						if (devices != null && devices.size() > 0) {
							for (SoundDevice device : devices) {
								if(host != null && !device.isNew){
									if(host.equals(device.udn) && !device.name.equals(name)){
										device.name = name;
										ViewWrapper.findById(rootView, R.id.device_list_view).notifyDataSetChanged2();
										break;	
									}
								}	
							}
						}
					}
				});
			}
		};
		
		// Any device-set change re-fetches the known devices through release() on the page's
		// queue.
		foundChangeListener = new MiSoundManager.OnSoundDeviceChangedListener() {
			@Override
			public void onSoundDeviceChanged() {
				Log.i(TAG, "SoundDeviceManage: onFoundSoundDeviceChanged====");
				SoundDeviceManagePage.initViews().post(new Runnable() {
					@Override
					public void run() {
						release();
					}
				});
			}
		};	
		
		// Registered here and removed in onRelease; creating the page again without a release in
		// between would register a second pair of listeners.
		MiSoundManager.getInstance().addPairListener(networkListener);
		MiSoundManager.getInstance().addDeviceChangedListener(foundChangeListener);
	}

	@Override
	public void onRelease() {
		// Resets all per-showing state so the next onCreate starts from empty.
		backTarget = BackTarget.BACK_TARGET_UNKNOWN;
		deviceClickListener = null;
		if(deviceListView != null){
			deviceListView.setAdapter(null);
		}
		deviceListView = null;
		// Clearing the list also drops any new entries from scan results.
		devices.clear();
		
		MainPage.initViews().hideLoading();
		MiSoundManager.getInstance().removePairListener(networkListener);
		MiSoundManager.getInstance().removeDeviceChangedListener(foundChangeListener);

		networkListener = null;
		foundChangeListener = null;
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		// When the page is hidden it shows loading and re-fetches known devices; the fetch result
		// hides the loading indicator again.
		if (!visible) {
			MainPage.initViews().showLoading();
			SoundDeviceManagePage.initViews().post(new Runnable() {
				@Override
				public void run() {
					release();
				}
			});
		}
		// fetch the saved result.
		SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
		if (soundContext != null) {
			onScanResultsUpdated(soundContext.scanResults);
		}
		// refresh result.
		try {
			Intent service = new Intent();
			service.setClass(context, WifiScanService.class);
			((Activity) context).startService(service);
		} catch (Exception ex) {
		}
		WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (null != mWifiManager) {
			mWifiManager.startScan();
		}
	}

	@Override
	public void onHide() {
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// Consumes the back key only when returning to settings; otherwise returns false so the
		// key is handled elsewhere.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (backTarget == BackTarget.BACK_TARGET_SETTING) {
				
				MainPage.initViews().switchChildAnimated("1", true,
						R.anim.push_left_in, R.anim.push_right_out);
				
				SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
				if (soundContext != null && soundContext.soundDevice != null) {	
					SettingLayer.getInstance().showDevice(soundContext.soundDevice.name);
				}
				return true;
			}
		}
		return false;
	}

	public void setBackTarget(BackTarget backTarget) {
		this.backTarget = backTarget;
	}
	
	/**
	 * Despite its name, fetches the found devices and rebuilds the known half of the list; new
	 * entries from scan results are kept.
	 */
	private void release() {
		MiSoundManager.getInstance().getFoundSoundDevices(new MiSoundManager.OnResultListener() {
			@Override
			public void onResult(final AidlPayload aidlResult) {
				// Hides loading as soon as the result arrives; the list edit itself is queued with
				// post.
				MainPage.initViews().hideLoading();

				post(new Runnable() {
					@Override
					public void run() {
						// Old entries are gathered first and removed after the loop, because
						// removing while iterating the same list would throw.
						ArrayList<SoundDevice> removeds = new ArrayList<SoundDevice>();
						for (SoundDevice device : devices) {
							if(device != null && !device.isNew)
								removeds.add(device);
						}
						
						if(removeds.size() > 0){
							for (SoundDevice device : removeds) {
								devices.remove(device);
							}
						}
						SoundDeviceList result = (SoundDeviceList) aidlResult;
						// An empty or null result leaves only the new entries, and the count shows
						// that.
						if (result != null && result.devices != null && result.devices.size() > 0) {
							for (SoundDevice device : result.devices) {
								if(device != null){
									// Every fetched device is forced reachable and not new, so a
									// click connects to it instead of starting setup.
									device.reachable = true;
									device.isNew = false;
									devices.add(device);
								}
							}
						}

						// Updates the count text from the plural resource with the full list size,
						// new and known entries together.
						ViewWrapper.findById(rootView, R.id.device_count).setText2(context.getResources().getQuantityString(R.plurals.device_count, devices.size(), devices.size()));
						ViewWrapper.findById(rootView, R.id.device_list_view).notifyDataSetChanged2();
					}
				});
			}
		});
	}
	
	/**
	 * Only notifies the list view, and only while the page is shown; the argument does not select
	 * a row.
	 */
	public void refreshDeviceListView(String deviceId){
		if (initViews().isShown()) {
			initViews().post(new Runnable() {
				@Override
				public void run() {
					ViewWrapper.findById(rootView, R.id.device_list_view).notifyDataSetChanged2();
				}
			});
		}
	}
	
	/**
	 * Rebuilds the new-device half of the list from a scan and tells the manager which known
	 * devices also appear in it; does nothing unless the page is shown.
	 */
	public void onScanResultsUpdated(final List<ScanResult> scanResults) {
		if (initViews().isShown()) {
			initViews().post(new Runnable() {
				@Override
				public void run() {
					
					// Removes every previous new entry first, so the matching loop below sees only
					// known devices and repeated scans do not pile up entries.
					ArrayList<SoundDevice> removeds = new ArrayList<SoundDevice>();
					for (SoundDevice device : devices) {
						if(device != null && device.isNew)
							removeds.add(device);
					}
					
					if(removeds.size() > 0){
						for (SoundDevice device : removeds) {
							devices.remove(device);
						}
					}
					
					final ArrayList<String> folders = new ArrayList<String>();
					if (scanResults != null) {
						for (ScanResult device : scanResults) {
							// SSIDs of five characters or more give their last four characters;
							// each known device whose mac ends with them adds its udn, so one scan
							// can add the same udn more than once.
							if (null != device && null != device.SSID && device.SSID.length() > 4) {
								String suffix = null;
								int l = device.SSID.length();
								// For an SSID of length 10 this is substring(6, 10), the last four
								// characters.
								suffix = device.SSID.substring(l - 4, l);
								if (null != suffix) {
									for (SoundDevice sound : devices) {
										if (!sound.isNew &&  sound.mac != null && sound.mac.endsWith(suffix)) {
											folders.add(sound.udn);
										}
									}
								}
							}
						}
					}
					
					// Every scan result with a non-null SSID becomes a new entry; no SSID is
					// filtered out here.
					if (scanResults != null && scanResults.size() > 0) {
						for(ScanResult device: scanResults){
							if(device != null && device.SSID != null){
								SoundDevice sd = new SoundDevice();
								String suffix = null;
								// Math.max keeps short SSIDs intact: a two-character SSID gives
								// all of it as the suffix, and an empty one gives an empty suffix.
								suffix = device.SSID.substring(Math.max(0, device.SSID.length()-4));
								// The SSID prefix picks which device-name resource begins the
								// display name, with a generic name for any other SSID.
								if(device.SSID.startsWith("xiaomi-wifispeaker-v1_miap")){
									sd.name = context.getString(R.string.device_name_s6) + "-" + suffix;
								}else if(device.SSID.startsWith("xiaomi-wifispeaker-v2_miap")){
									sd.name = context.getString(R.string.device_name_s12) + "-" + suffix;
								}else{
									sd.name = context.getString(R.string.device_name) + "-" + suffix;	
								}	
								sd.reachable = true;
								sd.isNew = true;
								sd.ssid = device.SSID;
								// Inserting at index 0 puts new entries above known ones, in
								// reverse scan order.
								devices.add(0, sd);
							}
						}
					}
					ViewWrapper.findById(rootView, R.id.device_count).setText2(context.getResources().getQuantityString(R.plurals.device_count, devices.size(), devices.size()));
					ViewWrapper.findById(rootView, R.id.device_list_view).notifyDataSetChanged2();
					
					// The manager is told only when at least one known device matched a scanned
					// SSID.
					if(folders.size() > 0 ){
						MiSoundManager.getInstance().setFolderPaths(folders);
					}
				}
			});
		}
	}
}
