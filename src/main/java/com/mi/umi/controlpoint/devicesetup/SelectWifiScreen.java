/*
 * Lists Wi-Fi scan results as selectable devices. The scan button shows MainPage's secondary
 * loading and, one second later, starts a WifiManager scan and WifiScanService. updateScanResults
 * hides the loading, refills scanResults and switches between the list and a not-found container.
 * Picking an item routes to login or to SelectedWifiForDeviceStep3, depending on the stored login
 * data. The manual-add button switches to SoundConfigPage child 5 and sets ResetStepOneScreen's
 * back target, while backTarget, set by setBackTarget, chooses where this screen's back navigation
 * goes.
 */
package com.mi.umi.controlpoint.devicesetup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.WifiScanService;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.layers.SoundConfigPage;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.List;

public class SelectWifiScreen extends ViewStackUi {
	/**
	 * Where back navigation goes. With BACK_TO_UNKNOWN, the default, the back button finishes the
	 * activity and the back key is reported unhandled.
	 */
	public static enum SelectWifiBackTarget {
		BACK_TO_UNKNOWN, BACK_TO_DISCOVERY_AND_CONNECTION, BACK_TO_RESET_DEVICE_WIFI_STEP_1, 
		BACK_TO_MAIN_APP, BACK_TO_SOUND_DEVICE_MANAGE, BACK_TO_NOT_FOUND_SOUND
	};
	
	private static final String simpleName = SelectWifiScreen.class.getSimpleName();

	protected static SelectWifiScreen instance = null;

	public static void initInstance67(Context context, boolean addOrRemove) {
		instance = new SelectWifiScreen(context, addOrRemove);
	}

	public static SelectWifiScreen initViews() {
		if (instance == null) {
			throw new RuntimeException(simpleName + ": Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}

	/**
	 * Unchanged until setBackTarget is called; nothing here resets it between showings.
	 */
	private SelectWifiBackTarget backTarget = SelectWifiBackTarget.BACK_TO_UNKNOWN;
	
	private ListView deviceListView = null;
	/**
	 * List passed to the adapter. It is refilled only inside the runnable posted by
	 * updateScanResults and emptied by onRelease.
	 */
	protected ArrayList<ScanResult> scanResults = new ArrayList<ScanResult>();
	
	protected SelectWifiScreen(Context context, boolean addOrRemove) {
		super(context, addOrRemove);
	}

	@Override
	public ViewGroup createRootView() {
		return (ViewGroup) View.inflate(context, R.layout.mi_sound_config_sound_select_reset_wifi_device_step_2, null);
	}

	@Override
	public ViewGroup createContainerView() {
		return null;
	}

	@Override
	public void onCreate() {
		// Insets the status bar height
		ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
		ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// BACK_TO_DISCOVERY_AND_CONNECTION also calls SoundNetworkConfigPage.release after
				// switching to child 2. The other known targets only switch, and an unknown one
				// finishes the MiSoundActivity.
				if (backTarget == SelectWifiBackTarget.BACK_TO_DISCOVERY_AND_CONNECTION) {
					SoundConfigPage.initViews().switchChildAnimated("2", true, 
						R.anim.push_left_in, R.anim.push_right_out);
					SoundNetworkConfigPage.initViews().release();
				} else if (backTarget == SelectWifiBackTarget.BACK_TO_RESET_DEVICE_WIFI_STEP_1) {
					SoundConfigPage.initViews().switchChildAnimated("5", true, 
						R.anim.push_left_in, R.anim.push_right_out);
				} else if (backTarget == SelectWifiBackTarget.BACK_TO_MAIN_APP) {
					MainPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
				} else if (backTarget == SelectWifiBackTarget.BACK_TO_SOUND_DEVICE_MANAGE) {
					MainPage.initViews().switchChildAnimated("3", true, R.anim.push_left_in, R.anim.push_right_out);
				} else if (backTarget == SelectWifiBackTarget.BACK_TO_NOT_FOUND_SOUND) {
					SoundConfigPage.initViews().switchChildAnimated("4", true,
						R.anim.push_left_in, R.anim.push_right_out);
				} else {
					((MiSoundActivity) context).finish();
				}
			}
		});
		
		ViewWrapper.findById(rootView, R.id.btn_scan_device).setOnClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loading indicator appears at once while the scan waits 1000 ms; only
				// updateScanResults or onHide hides it again.
				MainPage.initViews().showSecondaryLoading();
				
				SelectWifiScreen.initViews().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Scan Wi-Fi
						WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
						if (wm != null) {
							wm.startScan();
						}
						
						// Start WiFi scan service
						try {
							Intent serviceIntent = new Intent();
							serviceIntent.setClass(context, WifiScanService.class);
							serviceIntent.putExtra("refresh_by_user", true);
							((Activity) context).startService(serviceIntent);
						} catch (Exception e) {
						}
					}
				}, 1000L);
			}
		});
		
		// Manually add device
		ViewWrapper.findById(rootView, R.id.btn_manually_add).setOnClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches to child 5 without animation and sets ResetStepOneScreen's back target,
				// so its back actions switch to SoundConfigPage child 6.
				SoundConfigPage.initViews().switchChild("5", true);
				ResetStepOneScreen.initViews().setBackTarget(ResetStepOneScreen.ResetStepBackTarget.BACK_TO_SELECT_RESET_WIFI_DEVICE);
			}
		});
		
		// The adapter is built over scanResults, which updateScanResults refills before calling
		// notifyDataSetChanged2.
		deviceListView = (ListView) ViewWrapper.findById(rootView,R.id.new_device_list_view).getView();
		SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, scanResults, R.layout.list_view_item_4_new_device_manage2, new SingleChoiceAdapter.ItemBinder() {
			@Override
			public void bindView(int position, int id, View convertView, Object item) {
				ScanResult result = (ScanResult) item;
				String deviceDescription = null;
				if (result != null) {
					// Title is a localized model name chosen by SSID prefix, plus a dash and the
					// last four SSID characters. For example, an SSID with the v2 prefix that ends
					// in 3F7A shows the device_name_s12 string followed by -3F7A. An unmatched
					// prefix falls back to device_name.
					String serialNumber = result.SSID.substring(result.SSID.length() - 4);
					if (result.SSID.startsWith("xiaomi-wifispeaker-v1_miap")) {
						deviceDescription = context.getString(R.string.device_name_s6) + "-" + serialNumber;
					} else if (result.SSID.startsWith("xiaomi-wifispeaker-v2_miap")) {
						deviceDescription = context.getString(R.string.device_name_s12) + "-" + serialNumber;
					} else {
						deviceDescription = context.getString(R.string.device_name) + "-" + serialNumber;
					}
				 	ViewWrapper.findById(convertView, R.id.title).setText2(deviceDescription);
				}
			}
		});
		deviceListView.setAdapter(adapter);
		deviceListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				ScanResult result = (ScanResult) adapterView.getAdapter().getItem(position);
    			if (result != null && result.SSID != null) {
    				SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
					// Same login check as ScanningScreen.onScanResults: a missing context,
					// firmware user id, token or access token routes through LoginScreen;
					// otherwise the SSID goes straight to SelectedWifiForDeviceStep3. Both paths
					// use BACK_TO_SELECT_RESET_WIFI_DEVICE_STEP2 as the return point.
					if (soundContext == null 
							|| soundContext.firmware == null || soundContext.firmware.userId == null
							|| soundContext.token == null || soundContext.token.accessToken == null) { 
						MainPage.initViews().switchChild("2", false);
						SoundConfigPage.initViews().switchChild("1", true);
						LoginScreen.initViews().setTarget(result.SSID, SelectedWifiForDeviceStep3.BackTarget.BACK_TO_SELECT_RESET_WIFI_DEVICE_STEP2);
					} else {
						SoundConfigPage.initViews().switchChild("8", false);
						SelectedWifiForDeviceStep3.initViews().setTarget(result.SSID, SelectedWifiForDeviceStep3.BackTarget.BACK_TO_SELECT_RESET_WIFI_DEVICE_STEP2);
					}
    			}
			}
		});
	}

	@Override
	public void onRelease() {
		// Detaches the adapter before dropping the list view reference, then empties scanResults.
		if (deviceListView != null) {
			deviceListView.setAdapter(null);
		}
		deviceListView = null;
		
		scanResults.clear();
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		// Runs on every call, whatever visible is: it clicks the scan button, then passes null,
		// which clears the list and shows the not-found container if the screen is shown.
		ViewWrapper.findById(rootView, R.id.btn_scan_device).performClick();
		
		updateScanResults((List<ScanResult>)null);
	}

	@Override
	public void onHide() {
		// Hides the loading indicator even if no results arrived while the screen was up.
		MainPage.initViews().hideSecondaryLoading();
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Same targets as the back button, but an unknown target returns false instead of
			// finishing the activity.
			if (backTarget == SelectWifiBackTarget.BACK_TO_DISCOVERY_AND_CONNECTION) {
				SoundConfigPage.initViews().switchChildAnimated("2", true, 
					R.anim.push_left_in, R.anim.push_right_out);
				SoundNetworkConfigPage.initViews().release();
			} else if (backTarget == SelectWifiBackTarget.BACK_TO_RESET_DEVICE_WIFI_STEP_1) {
				SoundConfigPage.initViews().switchChildAnimated("5",
					true, R.anim.push_left_in, R.anim.push_right_out);
			} else if (backTarget == SelectWifiBackTarget.BACK_TO_MAIN_APP) {
				MainPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in,
					R.anim.push_right_out);
			} else if (backTarget == SelectWifiBackTarget.BACK_TO_SOUND_DEVICE_MANAGE) {
				MainPage.initViews().switchChildAnimated("3", true,
					R.anim.push_left_in, R.anim.push_right_out);
			} else if (backTarget == SelectWifiBackTarget.BACK_TO_NOT_FOUND_SOUND) {
				SoundConfigPage.initViews().switchChildAnimated("4", true,
					R.anim.push_left_in, R.anim.push_right_out);
			} else {
				return false;
			}
			
			return true;
		}

		return false;
	}
	
	/**
	 * Besides storing the target, this schedules a scan click after AppConfig.shortDelayMs; the
	 * rootView check skips the click if the view is gone by then.
	 */
	public void setBackTarget(SelectWifiBackTarget target) {
		this.backTarget = target;
		
		initViews().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (rootView != null) {
					ViewWrapper.findById(rootView, R.id.btn_scan_device).performClick();
				}
			}
		}, AppConfig.shortDelayMs);
	}
	
	/**
	 * Despite its name, this only returns backTarget.
	 */
	public SelectWifiBackTarget release() {
		return backTarget;
	}
	
	public void updateScanResults(final List<ScanResult> results) {
		// Loading is hidden first, even when the screen is not shown and the results are dropped.
		MainPage.initViews().hideSecondaryLoading();
			
		// Only while this screen is shown
		if (!initViews().isShown()) {
			return ;
		}
		
		// The clear, refill, visibility switch and notify all happen together in this one posted
		// runnable.
		initViews().post(new Runnable() {
			@Override
			public void run() {
				scanResults.clear();
				
				// Make sure results
				if (results != null && results.size() > 0) {
					// Null entries are skipped. For example, [a, null, b] leaves two items and
					// shows the list, while null or empty input leaves none and shows the
					// not-found container.
					for (ScanResult scanResult : results) {
    					if (scanResult != null) {
    						scanResults.add(scanResult);
    					}
    				}
    			}
				
				if (scanResults.size() > 0) {
					ViewWrapper.findById(rootView, R.id.new_device_list_view).show();
					ViewWrapper.findById(rootView, R.id.not_found_new_device_container).gone();
				} else {
					ViewWrapper.findById(rootView, R.id.new_device_list_view).gone();
					ViewWrapper.findById(rootView, R.id.not_found_new_device_container).show();
				}
				
				// Runs after the visibility switch, so the shown list redraws from the refilled
				// scanResults.
				ViewWrapper.findById(rootView, R.id.new_device_list_view).notifyDataSetChanged2();
			}
		});
	}
}
