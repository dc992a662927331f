/*
 * Modal countdown menu that runs two Handler message loops while shown. One is a once-a-second
 * tick that redraws the remaining seconds on a progress line and a label. The other is a
 * five-second loop that asks MiSoundManager to refresh its UPnP device search. When the deadline
 * passes, the tick chain stops and needToConnect picks the next step. It either enables the
 * connect button and connects to the host stored for the current Wi-Fi SSID, or resets the sound
 * context and moves the pages to a setup child. onVisibilityChanged starts both loops, onHide
 * cancels them, and every key is swallowed.
 */
package com.mi.umi.controlpoint.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.aidl.ConnectTask;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.layers.SoundConfigPage;
import com.mi.umi.controlpoint.devicesetup.SelectWifiScreen;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;

public class DelayConnectMenu extends ViewStackUi {
	private static final String TAG = DelayConnectMenu.class.getSimpleName();
	protected static DelayConnectMenu instance = null;
	
	/**
	 * Set in onCreate from the inflated layout; the tick handler checks it for null before each
	 * use.
	 */
	private ProgressLine progressLine = null;
	/**
	 * Set by setContent and read only when the countdown expires, where it picks the reconnect
	 * path or the setup path.
	 */
	private boolean showConnectButton = false;
	/**
	 * Absolute wall-clock time in milliseconds; onHide sets it to zero.
	 */
	private long deadline = 0;
	
	protected DelayConnectMenu(Context context, boolean modal) {
		super(context, modal);
	}

	public static void initInstance(Context context, boolean modal){
		instance = new DelayConnectMenu(context, modal);
	}

	public static DelayConnectMenu initViews(){
		if (instance == null) {
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		}
		
		return instance;
	}
	
	@Override
	public ViewGroup createRootView() {
		return (ViewGroup)View.inflate(context, R.layout.menu_4_delay_connect, null);
	}

	@Override
	public ViewGroup createContainerView() {
		return null;
	}

	@Override
	public void onCreate() {
		ViewWrapper.of(rootView).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
			}
		});
		(ViewWrapper.findById(rootView, R.id.btn_connect)).setEnabled(false);
		(ViewWrapper.findById(rootView, R.id.btn_connect)).setOnClick(new View.OnClickListener() {
			// Per-listener state. The gap is measured from the last tap, whether accepted or not,
			// so taps 600 ms apart are all ignored after the first.
			private long lastClickTime = 0L;
			@Override
			public void onClick(View view) {
				long currentTime = System.currentTimeMillis();
				if ((currentTime - lastClickTime) < 1000L) { //prevent too fast clicking...
					lastClickTime = currentTime;
					return;
				}
				lastClickTime = currentTime;
				
				((MiSoundActivity)context).recreate();
			}
		});
		(ViewWrapper.findById(rootView, R.id.btn_exit)).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MiSoundActivity)context).finish();
			}
		});
		
		// Max and starting progress are both in whole seconds; an idleTimeoutMs of 30000 gives 30
		// out of 30.
		progressLine = (ProgressLine)((ViewWrapper.findById(rootView, R.id.progress_line).getView()));
		progressLine.setProgressColor(context.getResources().getColor(R.color.mi_sound_config_bg_color));
		progressLine.setMax(AppConfig.idleTimeoutMs / 1000);
		progressLine.setProgress(AppConfig.idleTimeoutMs / 1000);
	}

	@Override
	public void onRelease() {
		
	}
	
	@Override
	public void onVisibilityChanged(boolean currentVisible) {
		// Runs for both shown and hidden changes and replaces any deadline set by showWithTimeout.
		// The extra 1000 ms covers the first tick's one-second delay: with an idleTimeoutMs of
		// 30000, the first tick sees about 30000 ms left and shows 30.
		this.deadline = System.currentTimeMillis() + AppConfig.idleTimeoutMs + 1000;
		// Removing before sending keeps a single pending chain per message kind when visibility
		// changes repeatedly.
		timerHandler.removeMessages(CHECK_TIMEOUT);
		timerHandler.sendEmptyMessageDelayed(CHECK_TIMEOUT, 1000);
		timerHandler.removeMessages(NETWORK_STATE_CHECK);
		timerHandler.sendEmptyMessageDelayed(NETWORK_STATE_CHECK, 5000);
	}

	@Override
	public void onHide() {
		timerHandler.removeMessages(CHECK_TIMEOUT);
		timerHandler.removeMessages(NETWORK_STATE_CHECK);
		// With a zero deadline, any later tick would compute a negative second and take the expiry
		// path, so both message kinds are removed above.
		this.deadline = 0;
	}
	
	@Override
	public void onPause() {
		// The immediate tick reschedules itself while time remains, so the countdown chain keeps
		// running after this.
		timerHandler.removeMessages(CHECK_TIMEOUT);
		timerHandler.sendEmptyMessage(CHECK_TIMEOUT); //update UI before pause.
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// Consumes every key, back included.
		return true;
	}

	public void showWithTimeout(String title, String message, boolean needToConnect, long deadline) {
		// Adds idleTimeoutMs to the given value, so passing the current time yields a deadline
		// idleTimeoutMs from now.
		this.deadline = AppConfig.idleTimeoutMs + deadline;
		setContent(title, message, needToConnect);
	}
	
	public void setContent(String title, String message, boolean needToConnect) {
		(ViewWrapper.findById(rootView, R.id.title)).setText2(title);
		(ViewWrapper.findById(rootView, R.id.message)).setText2(message);
		
		showConnectButton = needToConnect;
		if (showConnectButton) {
			(ViewWrapper.findById(rootView, R.id.btn_connect)).show();
		} else {
			(ViewWrapper.findById(rootView, R.id.btn_connect)).gone();
		}
	}

	private static final int CHECK_TIMEOUT = 1;
	// periodic playback request while the countdown is shown
	private static final int NETWORK_STATE_CHECK = 2;
	/**
	 * Built with the no-argument constructor, so it is bound to the Looper of the thread that
	 * constructs this menu, and its messages run one at a time on that thread.
	 */
	private Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case CHECK_TIMEOUT:
				// Drops any queued duplicate, so exactly one tick is pending after this one
				// reschedules.
				timerHandler.removeMessages(CHECK_TIMEOUT);
				
				// The long millisecond difference is divided before the cast, and the division
				// truncates toward zero. For example, 1500 ms left shows 1, and -999 ms shows 0
				// and is not yet expired.
				int second = (int)((deadline - System.currentTimeMillis()) / 1000);
				if (second >= 0) {
					if (progressLine != null) progressLine.setProgress(second);
					(ViewWrapper.findById(rootView, R.id.progress_bar_percent)).setText2(second + context.getString(R.string.second_1));
					
					timerHandler.sendEmptyMessageDelayed(CHECK_TIMEOUT, 1000);
				} else {
					if (progressLine != null) progressLine.setProgress(0);
					(ViewWrapper.findById(rootView, R.id.progress_bar_percent)).setText2("0" + context.getString(R.string.second_1));
					
					// The connect button, disabled since onCreate, becomes enabled only on this
					// path.
					if (showConnectButton) {
						(ViewWrapper.findById(rootView, R.id.btn_connect)).setEnabled(true);
						// ip stays null when there is no SSID, no history row, or any exception;
						// then no connection is attempted.
						String ip = null;
						String ssid = null;
						try {
							DatabaseManager db = new DatabaseManager(context);
							ssid = DensityUtils.getWifiSsid(context);
							if (ssid != null) {
								// Only the first history row for the SSID is used, and its udn
								// field becomes the connection host.
								ArrayList<SoundDevice> soundDevices = db.getDeviceHistoryBySsid(ssid);
								if (soundDevices != null && soundDevices.size() >= 1) {
									SoundDevice devInfo = soundDevices.get(0);
									if (devInfo != null) ip = devInfo.udn;
								}
							}
							db.close();
						} catch (Exception e) {
						}
						if (ip != null && !ip.isEmpty()) {
							MiSoundManager.getInstance().notifyConnectionState();
							MiSoundManager.getInstance().setCacheEnabled(false);
							// The task is filled from the stored host and the current time, then
							// handed to MiSoundManager with true.
							ConnectTask autoConnectTask = new ConnectTask();
							autoConnectTask.connected = true;
							autoConnectTask.port = 2;
							autoConnectTask.host = ip;
							autoConnectTask.timeout = System.currentTimeMillis();
							MiSoundManager.getInstance().connect(autoConnectTask, true);
						}
					} else {
						MiSoundManager.getInstance().notifyConnectionState();
						
						// Clears the remembered device and turns off the autoConnect and useCache
						// settings before the page switch.
						SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
						if (soundContext != null) {
							soundContext.soundDevice = null;
							soundContext.settings.autoConnect = false;
							soundContext.settings.useCache = false;
						}
						ControlPage.initViews().hidePage();
						MainPage.initViews().switchChild("2", true);
						// Wi-Fi state picks the SoundConfigPage child. When connected it is "6",
						// and SelectWifiScreen gets BACK_TO_UNKNOWN as its back target; otherwise
						// it is "3".
						if (DensityUtils.isWifiConnected(DelayConnectMenu.this.context)) {
							SoundConfigPage.initViews().switchChild("6", true);
							SelectWifiScreen.initViews().setBackTarget(SelectWifiScreen.SelectWifiBackTarget.BACK_TO_UNKNOWN);
						} else {
							SoundConfigPage.initViews().switchChild("3", true);
						}
					}
				}
				
				break;
			case NETWORK_STATE_CHECK:
				// Re-arms itself every 5000 ms; only onHide or onVisibilityChanged removes it.
				timerHandler.removeMessages(NETWORK_STATE_CHECK);
				MiSoundManager.getInstance().refreshSearchUpnpDevice();
				timerHandler.sendEmptyMessageDelayed(NETWORK_STATE_CHECK, 5000);
				break;
			}
		}
	};
}
