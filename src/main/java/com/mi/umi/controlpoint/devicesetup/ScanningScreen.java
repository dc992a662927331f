/*
 * Runs a timed Wi-Fi scan and acts on the result it finds. release() queues two Handler messages.
 * Message 1 starts a WifiManager scan, starts WifiScanService and reschedules itself every 5
 * seconds. Message 2 fires after 20 seconds, stops that loop, broadcasts a stop-scan action and
 * shows a timeout dialog through hide(). The dialog either restarts the same cycle or leaves for
 * SoundConfigPage child 5; onScanResults takes the first result and routes to login or to
 * SelectedWifiForDeviceStep3, depending on the stored login data.
 */
package com.mi.umi.controlpoint.devicesetup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.WifiScanService;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.layers.SoundConfigPage;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.List;

public class ScanningScreen extends ViewStackUi {
	private static final String simpleName = ScanningScreen.class.getSimpleName();

	protected static ScanningScreen instance = null;

	public static void initInstance66(Context context, boolean addOrRemove) {
		instance = new ScanningScreen(context, addOrRemove);
	}

	/**
	 * Only returns the shared instance; throws a RuntimeException until initInstance66 has run.
	 */
	public static ScanningScreen initViews() {
		if (instance == null) {
			throw new RuntimeException(simpleName + ": Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}
	
	/**
	 * Set by hide() and cleared by the dialog's dismiss listener, so it is non-null only while the
	 * latest dialog has not been dismissed.
	 */
	private Dialog timeoutDialog = null;
	
	protected ScanningScreen(Context context, boolean addOrRemove) {
		super(context, addOrRemove);
	}

	/**
	 * Created with the no-argument Handler constructor, so it processes messages on the looper of
	 * the thread that built the screen.
	 */
	private Handler scanHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1: {
				// Drops any other queued scan, so at most one is pending once this one
				// reschedules.
				scanHandler.removeMessages(1);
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
				
				// Repeats every 5000 ms until message 2, onHide, onRelease or the dialog's cancel
				// button removes it.
				scanHandler.sendEmptyMessageDelayed(1, 5000L);
				
			} break;

			case 2: {
				scanHandler.removeMessages(2);
				
				// Stops the periodic scan before the broadcast, so no new scan starts after the
				// stop action is sent.
				scanHandler.removeMessages(1);
				Intent intent = new Intent("com.mi.umi.controlpoint.ACTION_stop_scan");
				context.sendBroadcast(intent);
				
				// Despite its name, hide() builds and shows the timeout dialog.
				hide();
				
			} break;
			}
		}
	};
	
	@Override
	public ViewGroup createRootView() {
		return (ViewGroup) View.inflate(context, R.layout.mi_sound_config_sound_scanning_device_will_be_config, null);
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
				// Back and cancel both return to child 5; they do not remove the pending scan
				// messages themselves.
				SoundConfigPage.initViews().switchChildAnimated("5", true, R.anim.push_left_in, R.anim.push_right_out);
			}
		});
		ViewWrapper.findById(rootView, R.id.btn_cancel).setOnClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundConfigPage.initViews().switchChildAnimated("5", true, R.anim.push_left_in, R.anim.push_right_out);
			}
		});
	}

	@Override
	public void onRelease() {
		// Drops both the periodic scan and the timeout, so neither fires after release.
		scanHandler.removeMessages(1);
		scanHandler.removeMessages(2);
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
	}

	@Override
	public void onHide() {
		scanHandler.removeMessages(1);
		scanHandler.removeMessages(2);
		
		// The isShowing check skips dialogs that are already closed; dismissing one runs the
		// listener, which nulls the field.
		if (timeoutDialog != null && timeoutDialog.isShowing()) {
			timeoutDialog.dismiss();
		}
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			SoundConfigPage.initViews().switchChildAnimated("5", true, R.anim.push_left_in, R.anim.push_right_out);
			return true;
		}

		return false;
	}
	
	/**
	 * Despite its name, this starts the cycle: the first scan after AppConfig.shortDelayMs and the
	 * timeout after 20000 ms. Removing before sending makes repeated calls restart both timers
	 * instead of stacking them. With a delay d under 5000 ms, scans run at d, d+5000, d+10000 and
	 * d+15000, and the timeout at 20000 removes the scan due at d+20000.
	 */
	public void release() {
		scanHandler.removeMessages(1);
		scanHandler.sendEmptyMessageDelayed(1, AppConfig.shortDelayMs);
		
		scanHandler.removeMessages(2);
		scanHandler.sendEmptyMessageDelayed(2, 20000L);
	}
	
	public void hide() {
		// Timeout dialog
		timeoutDialog = new Dialog(context);
		timeoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window dialogWindow = timeoutDialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setWindowAnimations(R.style.dialogAnim);

		View view = View.inflate(context, R.layout.dialog_scan_device_timeout, null);
		// Retry scanning
		ViewWrapper.findById(view, R.id.btn_confirm).setOnClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				scanHandler.removeMessages(1);
				// Retry scans at once instead of after shortDelayMs and restarts the full
				// 20-second timeout.
				scanHandler.sendEmptyMessage(1);
				
				scanHandler.removeMessages(2);
				scanHandler.sendEmptyMessageDelayed(2, 20000L);
				
				if (timeoutDialog != null) {
					timeoutDialog.dismiss();
				}
			}
		});
		
		ViewWrapper.findById(view, R.id.btn_cancel).setOnClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes both messages so no scan or later timeout runs after the user gives up.
				scanHandler.removeMessages(1);
				
				scanHandler.removeMessages(2);
				
				if (timeoutDialog != null) {
					timeoutDialog.dismiss();
				}
				
				SoundConfigPage.initViews().switchChildAnimated("5", true, R.anim.push_left_in, R.anim.push_right_out);
			}
		});
		timeoutDialog.getWindow().setContentView(view);

		WindowManager.LayoutParams lp = timeoutDialog.getWindow().getAttributes();
		// Full width at the bottom of the screen, with the window background drawable cleared.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		timeoutDialog.getWindow().setAttributes(lp);
		timeoutDialog.getWindow().setBackgroundDrawable(null);
		timeoutDialog.setCanceledOnTouchOutside(true);
		// Clears the field on every dismissal, whether by a button, the back key or a touch
		// outside.
		timeoutDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				timeoutDialog = null;
			}
		});

		timeoutDialog.show();
	}
	
	public void onScanResults(final List<ScanResult> results) {
		// Only while this screen is shown
		if (!initViews().isShown()) {
			return ;
		}
		
		// The routing runs later through post, not inside the caller's call.
		initViews().post(new Runnable() {
			@Override
			public void run() {
				// Make sure results
				if (results != null && results.size() > 0) {
    				// Only the first result is used; the rest of the list is ignored.
    				ScanResult soundResult = results.get(0); 
    				if (soundResult != null && soundResult.SSID != null) {
    					SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
    					// A missing sound context, firmware user id, token or access token each
    					// counts as not logged in.
    					if (soundContext == null 
    							|| soundContext.firmware == null || soundContext.firmware.userId == null
    							|| soundContext.token == null || soundContext.token.accessToken == null) { 
    						// Not logged in: MainPage goes to child 2 and SoundConfigPage to child
    						// 1, and LoginScreen keeps the SSID with
    						// BACK_TO_RESET_DEVICE_WIFI_STEP1 as its return point.
    						MainPage.initViews().switchChild("2", false);
    						SoundConfigPage.initViews().switchChild("1", true);
    						LoginScreen.initViews().setTarget(soundResult.SSID, SelectedWifiForDeviceStep3.BackTarget.BACK_TO_RESET_DEVICE_WIFI_STEP1);
    					} else {
    						// Logged in: login is skipped, and the SSID goes straight to
    						// SelectedWifiForDeviceStep3 through SoundConfigPage child 8.
    						SoundConfigPage.initViews().switchChild("8", false);
        					SelectedWifiForDeviceStep3.initViews().setTarget(soundResult.SSID, SelectedWifiForDeviceStep3.BackTarget.BACK_TO_RESET_DEVICE_WIFI_STEP1);
    					}
    				}
    			}
			}
		});
	}
}
