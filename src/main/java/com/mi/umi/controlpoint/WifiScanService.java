/*
 * Keeps a periodic Wi-Fi scan running while the service lives and broadcasts nearby access points
 * whose SSID starts with a fixed speaker prefix. A main-thread Handler loop on message 1 asks
 * WifiManager for scans and wakes a background WifiCheckThread, which also wakes on each
 * scan-results broadcast. That thread reads and filters the results and posts its broadcast back
 * through the Handler. Receivers for Wi-Fi state, screen events and a stop action start or stop
 * the loop through the shared scanEnabled flag and by removing the pending message.
 */
package com.mi.umi.controlpoint;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class WifiScanService extends Service {
	private final static String TAG = WifiScanService.class.getSimpleName();

	/**
	 * Base delay of the scan loop: the first rescheduled scan waits this long, and each later one
	 * waits 5000 more.
	 */
	private static int scanPeriod = 10000;
	public final static int SCAN_PERIOD = scanPeriod * 1;
	/**
	 * Gates both startScan and checker wakeups inside the handler loop; the receivers clear it
	 * when Wi-Fi, the screen or the stop action turn scanning off.
	 */
	private boolean scanEnabled = true;
	private int scanMessageId = 10001;
	private NotificationManager notificationManager = null;
	private WifiManager wifiManager = null;
	private PowerManager powerManager = null;
	private WifiCheckThread wifiChecker = new WifiCheckThread();
	/**
	 * scanByUser and runByFirst come from the start intent; permission and location-service
	 * problems are broadcast only when one of them is true, and scanByUser is cleared after such a
	 * broadcast.
	 */
	private boolean scanByUser = false;
	private boolean runByFirst = false;

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "WifiScanService==========onCreate()");

		// Starts the checker thread once per service instance, since a Thread cannot be started
		// twice.
		if (wifiChecker != null) {
			wifiChecker.startChecking();
		}

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		IntentFilter mWiFiIntentFilter = new IntentFilter();
		mWiFiIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mWiFiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mWiFiIntentFilter.addAction("com.mi.umi.controlpoint.ACTION_stop_scan");
		registerReceiver(mWiFiBroadcastReceiver, mWiFiIntentFilter);

		IntentFilter mScreenEventFilter = new IntentFilter();
		mScreenEventFilter.addAction(Intent.ACTION_SCREEN_ON);
		mScreenEventFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mScreenEventFilter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(mScreenBroadcastReceiver, mScreenEventFilter);

		// Start Scan
		scanEnabled = true;
		scanByUser = false;
		// Every path that queues message 1 removes pending ones first, so at most one scan message
		// waits; a fresh message has arg1 0, which resets the growing delay.
		scanHandler.removeMessages(1);
		Message msg = scanHandler.obtainMessage(1);
		scanHandler.sendMessage(msg);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "WifiScanService==========onDestroy()");

		scanHandler.removeMessages(1);
		
		unregisterReceiver(mWiFiBroadcastReceiver);
		unregisterReceiver(mScreenBroadcastReceiver);
		if (wifiChecker != null) {
			wifiChecker.stopChecking();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "WifiScanService==========onStartCommand()");

		// The default sticky return from onStartCommand lets the system restart the service with a
		// null intent, which counts as neither a user nor a first run.
		if (intent != null) {
			scanByUser = intent.getBooleanExtra("refresh_by_user", false);
			runByFirst = intent.getBooleanExtra("run_by_first", false);
		} else {
			scanByUser = false;
			runByFirst = false;
		}
		Log.i(TAG, "WifiScanService==========onStartCommand() =mScanByUser=" + scanByUser + ",mRunByFirst=" + runByFirst);
		
		// Start Scan
		scanEnabled = true;
		scanHandler.removeMessages(1);
		Message msg = scanHandler.obtainMessage(1);
		scanHandler.sendMessage(msg);

		return super.onStartCommand(intent, flags, startId);
	}

	private BroadcastReceiver mWiFiBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			String actionString = intent.getAction();
			Log.i(TAG, "WifiScanService========mWiFiBroadcastReceiver==onReceive()====action=" + actionString);

			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(actionString)) { // 扫描结果广播
				if (wifiChecker != null) {
					wifiChecker.triggerCheck();
				}
			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(actionString)) { // WIFI状态改变广播
				// Reads the current state from WifiManager rather than the intent extra; other
				// states, such as enabling, change nothing.
				int wifiState = wifiManager.getWifiState();

				if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
					scanByUser = false;
					scanEnabled = true;
					scanHandler.removeMessages(1);

					// Start Scan
					Message msg = scanHandler.obtainMessage(1);
					scanHandler.sendMessageDelayed(msg, 1000);

				} else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
					scanEnabled = false;
					scanByUser = false;
					scanHandler.removeMessages(1);
				}
			} else if ("com.mi.umi.controlpoint.ACTION_stop_scan".equals(actionString)) {
				scanEnabled = false;
				scanByUser = false;
				// Stopping only cancels the pending loop message; the checker thread keeps waiting
				// and still runs on scan-result broadcasts.
				scanHandler.removeMessages(1);
			}
		}
	};
	
	private BroadcastReceiver mScreenBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			String actionString = intent.getAction();
			Log.i(TAG, "WifiScanService========mScreenBroadcastReceiver==onReceive()====action=" + actionString);

			if (Intent.ACTION_SCREEN_ON.equals(actionString)) {
				scanEnabled = true;
				scanHandler.removeMessages(1);

				// Start Scan
				Message msg = scanHandler.obtainMessage(1);
				scanHandler.sendMessageDelayed(msg, 1000);

			} else if (Intent.ACTION_SCREEN_OFF.equals(actionString)) {
				// Screen off halts the loop; screen on restarts it after one second with the delay
				// reset to the base period.
				scanEnabled = false;
				scanHandler.removeMessages(1);
				
			} else if (Intent.ACTION_USER_PRESENT.equals(actionString)) {
				// Unlocking restarts the chain, since startScan() only runs on an unlocked device.
				scanEnabled = true;
				scanHandler.removeMessages(1);
				Message msg = scanHandler.obtainMessage(1);
				scanHandler.sendMessage(msg);
			}
		}
	};


	// ---scans for wifi networks---
	private Handler scanHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Clears any message queued by another path before rescheduling, keeping a single
				// pending scan message.
				scanHandler.removeMessages(1);

				Log.i(TAG, "WifiScanService==========handleMessage()==" + "MSG_SCAN_WIFI------msg.arg1=" + msg.arg1);

				KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
				boolean bLighted = true;
				// bLighted stays true when no KeyguardManager is available, which blocks startScan
				// below; otherwise it is true while the keyguard restricts input.
				if (keyguardManager != null) {
					bLighted = keyguardManager.inKeyguardRestrictedInputMode();
				}

				// The checker is woken on every enabled tick, even when no scan is started, so it
				// rereads the last results WifiManager holds.
				if (scanEnabled && wifiChecker != null) {
					wifiChecker.triggerCheck();
				}

				if (scanEnabled && wifiManager.isWifiEnabled() && !bLighted) {
					boolean bStartScan = wifiManager.startScan();
					Log.i(TAG, "WifiScanService==========handleMessage()==" + "WifiManager.startScan()------" + bStartScan);
				}

				// Worked example: a fresh message has arg1 0, which becomes 10000; the next
				// message carries 15000 and is sent after 10000 ms, the one after carries 20000
				// and waits 15000, and so on.
				if (0 == msg.arg1) {
					msg.arg1 = scanPeriod;
				}

				// next scan is scheduled with a growing delay
				scanHandler.sendMessageDelayed(scanHandler.obtainMessage(1, msg.arg1 + 5000, 0), msg.arg1);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Worker that sleeps in wait() until notified, then runs one access-point check;
	 * startChecking, stopChecking and triggerCheck all notify through this object's monitor.
	 */
	private class WifiCheckThread extends Thread {
		private boolean running = false;

		public WifiCheckThread() {
		}

		public void startChecking() {
			running = true;
			start();
			synchronized (this) {
				notify();
			}
		}

		public void stopChecking() {
			// Clearing running before notify makes the loop exit after waking instead of checking
			// again.
			running = false;
			synchronized (this) {
				notify();
			}
		}

		/**
		 * A notify wakes only a thread already waiting; calls made while a check is running do not
		 * queue another check.
		 */
		public void triggerCheck() {
			synchronized (this) {
				notify();
			}
		}

		@Override
		public void run() {
			while (running) {
				// 等待
				synchronized (this) {
					try {
						Log.i(TAG, "WifiScanService=========CheckWiFiThread()                         wait()");
						// Rechecking running under the lock skips the wait when stopChecking has
						// already run.
						if (running) {
							wait();
						}
					} catch (Exception e) {
					}
				}

				if (running) {
					Log.i(TAG, "WifiScanService=========CheckWiFiThread()                         start checkWifiAccessPoints()");
					// Wifi AP Scan
					try {
						// Any exception from a check is swallowed, so one failed check does not
						// end the loop.
						checkWifiAccessPoints3();
					} catch (Exception e) {
					}
				}

			}
		}

	}

	/**
	 * Runs on WifiCheckThread; every broadcast and flag change is posted to scanHandler so that it
	 * happens on the main thread.
	 */
	private void checkWifiAccessPoints3() {
		List<ScanResult> scanResults = null;
		try {
			scanResults = wifiManager.getScanResults();
		} catch (Exception e) {
		}

		final HashMap<String, ScanResult> resultMap = new HashMap<String, ScanResult>();
		// An empty or missing list is explained rather than reported: with no location permission,
		// or with both location providers off, a broadcast with a null list and a reason flag goes
		// out, but only for a user or first-run scan.
		if (null == scanResults || 0 == scanResults.size()) {
			Log.i(TAG, "WifiScanService=========checkWifiAccessPoints()      scanResult: scanResults == null or count = 0");

			boolean hasPermission = true;
			
			boolean networkLocationPermission = false;
			boolean gpsLocationPermission = false;
			// Permissions are checked only while Wi-Fi is enabled; with Wi-Fi off hasPermission
			// stays true and the provider check runs instead.
			if (wifiManager.isWifiEnabled()) {
				PackageManager packageManager = getPackageManager();
				networkLocationPermission = (packageManager.checkPermission("android.permission.ACCESS_COARSE_LOCATION", getPackageName()) == PackageManager.PERMISSION_GRANTED);
				gpsLocationPermission = (packageManager.checkPermission("android.permission.ACCESS_FINE_LOCATION", getPackageName()) == PackageManager.PERMISSION_GRANTED);

				Log.i(TAG, "WifiScanService=========checkWifiAccessPoints()      networkLocationPermission=" + networkLocationPermission);
				Log.i(TAG, "WifiScanService=========checkWifiAccessPoints()      gpsLocationPermission=" + gpsLocationPermission);

				if (!networkLocationPermission && !gpsLocationPermission) {
					hasPermission = false;
				}
			}

			if (!hasPermission) {
				scanHandler.post(new Runnable() {
					@Override
					public void run() {
						if (scanByUser || runByFirst) {
							scanByUser = false;
							
							{
								Intent intent = new Intent("com.mi.umi.controlpoint.ACTION_wifi_scan_result_broadcast");
								intent.putParcelableArrayListExtra("wifi_scan_results", null);
								intent.putExtra("wifi_scan_no_permission", true);
								sendBroadcast(intent);
								
								Log.i(TAG, "WifiScanService=========checkWifiAccessPoints()-------------> No ACCESS_LOCATION Permission.");
							}
						}
					}
				});

				return;
			}

			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (null != locationManager) {
				boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

				Log.i(TAG, "WifiScanService=========checkWifiAccessPoints()      isNetworkProviderEnabled=" + isNetworkProviderEnabled);
				Log.i(TAG, "WifiScanService=========checkWifiAccessPoints()      isGpsProviderEnabled=" + isGpsProviderEnabled);

				// With permission granted and a provider on, an empty scan returns without any
				// broadcast.
				if (!isNetworkProviderEnabled && !isGpsProviderEnabled) {
					scanHandler.post(new Runnable() {
						@Override
						public void run() {
							if (scanByUser || runByFirst) {
								scanByUser = false;
								
								{
									Intent intent = new Intent("com.mi.umi.controlpoint.ACTION_wifi_scan_result_broadcast");
									intent.putParcelableArrayListExtra("wifi_scan_results", null);
									intent.putExtra("wifi_scan_location_service_disable", true);
									sendBroadcast(intent);
									
									Log.i(TAG, "WifiScanService=========checkWifiAccessPoints()------------->LOCATION_SERVICE_DISABLE.");
								}
							}
						}
					});
				}
			}

			return;
		}
		// else
		Log.i(TAG, "WifiScanService=========checkWifiAccessPoints()      " + "scanResult count=" + scanResults.size());
		for (ScanResult scanResult : scanResults) {
			if (scanResult == null) {
				continue;
			}

			if (com.xiaomi.mihome.sdk.internal.a.a_2.a(scanResult) == com.xiaomi.mihome.sdk.internal.a.a_2.a_3.AP_NONE) { // no encryption
				continue;
			}

			// Keeps only signals stronger than -50 dBm: -45 passes, while -50 and -70 are dropped.
			if (scanResult.level <= -50) {
				continue;
			}

			if (!scanResult.SSID.startsWith("xiaomi-wifispeaker-")) {
				continue;
			}
			
			// Keyed by SSID, so a later result with the same name replaces an earlier one and each
			// name appears once.
			resultMap.put(scanResult.SSID, scanResult);
		}
		
		// This path always broadcasts, even when filtering left the list empty, and it ignores
		// scanByUser and runByFirst.
		scanHandler.post(new Runnable() {
			@Override
			public void run() {
				ArrayList<ScanResult> mWifiApList = new ArrayList<ScanResult>();
				
				Collection<ScanResult> values = resultMap.values();
				if (values != null && values.size() > 0)
				{
					for (ScanResult scanResult : values)
					{
						mWifiApList.add(scanResult);
					}
				}
				
				{
					Intent intent = new Intent("com.mi.umi.controlpoint.ACTION_wifi_scan_result_broadcast");
					intent.putParcelableArrayListExtra("wifi_scan_results", mWifiApList);
					intent.putExtra("wifi_scan_no_permission", false);
					sendBroadcast(intent);
				}
				
				Log.i(TAG, "WifiScanService=========checkWifiAccessPoints()=" + "Find new Device: size=" + mWifiApList.size());
			}
		});
		
	}

}
