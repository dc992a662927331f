/*
 * Runs the sound-device control app from one Activity. onCreate checks storage and phone-state
 * access, builds a tree of singleton pages addressed by string ids under MainPage, PopupLayer and
 * ControlPage, registers MiSoundManager listeners and broadcast receivers, then binds the
 * background service. Connection, timeout, disconnect, volume and upgrade callbacks are reposted
 * to the UI thread, where they rewrite soundContext (current device, settings upgrade flags, scan
 * results) and switch pages. Wi-Fi broadcasts become Handler messages, and scan broadcasts rebuild
 * the hotspot list and may raise a new-device menu. A connect event arriving while paused is
 * parked under pauseLock and replayed by onResume.
 */
package com.mi.umi.controlpoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.loopj.android.http.TextHttpResponseHandler;
import com.mi.umi.controlpoint.audio.record.AudioRecordFloatLayer;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.UpgradeRule;
import com.mi.umi.controlpoint.data.aidl.ConnectTask;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.lyrics.LyricsCache;
import com.mi.umi.controlpoint.layers.*;
import com.mi.umi.controlpoint.addmusic.*;
import com.mi.umi.controlpoint.artistmusic.*;
import com.mi.umi.controlpoint.artistmusic.MusicListPage;
import com.mi.umi.controlpoint.artistmusic.MusicSearchPage;
import com.mi.umi.controlpoint.channel.*;
import com.mi.umi.controlpoint.channellist.*;
import com.mi.umi.controlpoint.listenhistory.*;
import com.mi.umi.controlpoint.radio.detail.*;
import com.mi.umi.controlpoint.about.*;
import com.mi.umi.controlpoint.devicesetup.*;
import com.mi.umi.controlpoint.dialog.*;
import com.mi.umi.controlpoint.layers.dialog.*;
import com.mi.umi.controlpoint.source.cp.SourceUtils;
import com.mi.umi.controlpoint.source.media.LocalMediaStore;
import com.mi.umi.controlpoint.utils.AppSettingsHelper;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.HttpHelper;
import com.mi.umi.controlpoint.utils.ImageLoader;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.VolumeView3;
import com.mi.umi.controlpoint.utils.ViewWrapper;
import com.xiaomi.account.openauth.AuthorizeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class MiSoundActivity extends Activity
{
	/**
	 * Tag for every Log.i call in this class.
	 */
	private static final String TAG = MiSoundActivity.class.getSimpleName();
	
	//消息ID定义
	private static final int MSG_ID_BACK_PRESSED = 1;//按 back 键退出应用的两次按键间隔 Msg
	/**
	 * Queued 2 s after each adjustVolume call, which first removes any queued one, so the popup
	 * closes 2 s after the last volume change.
	 */
	private static final int MSG_ID_CLOSE_VOLUME_POPUP = 2;//自动关闭声音弹出对话框 Msg
	/**
	 * Sent by wifiReceiver, which removes any queued copy before sending, so a burst of connect
	 * broadcasts is handled once.
	 */
	private static final int MSG_ID_WIFI_NETWORK_CONNECT = 3;//连接wifi网络 Msg
	/**
	 * Coalesced the same way as the connect message; its handler also broadcasts the stop-scan
	 * action before choosing a page.
	 */
	private static final int MSG_ID_WIFI_NETWORK_DISCONNECT = 4;//断开wifi网络 Msg
	/**
	 * Carries the device udn in msg.obj and is queued 5 s after a successful connect reaches the
	 * player pages; the handler acts only if that udn is still the current device.
	 */
	private static final int MSG_ID_BIND_USER = 7;//检查音箱升级 Msg
	/**
	 * Acted on only while ConfigSoundNetwork is shown; otherwise the message just clears itself.
	 */
	private static final int MSG_ID_WIFI_NETWORK_ENABLE = 8;//wifi网络状态 Msg
	
	//授权登录的请求码
	public static int REQUEST_CODE_AUTHORIZE = 10001;
	
	/**
	 * Shared state handed to pages through getSoundContext(): the current soundDevice (null while
	 * disconnected), its settings upgrade flags, scanResults and the ssids already offered. The
	 * writes in this file run in UI-thread runnables or handler messages.
	 */
	private SoundContext soundContext = new SoundContext();
	
	private ViewGroup rootView = null;
	/**
	 * One-shot connect target from a launching or new intent; whichever code starts discovery with
	 * it sets it back to null, so a later Wi-Fi reconnect does not repeat the connection. A UUID
	 * target is tried before connectIp.
	 */
	private String connectUuid = null;
	private String connectIp = null;
	/**
	 * SSID from an add-device intent; onCreate opens the step-3 screen for it, and
	 * onServiceConnected2 clears it if that screen is still showing.
	 */
	private String addDeviceSsid = null;
	/**
	 * Doubles as a liveness flag: onDestroy nulls it, which stops onServiceDisconnected2 from
	 * rebinding to the service.
	 */
	private MiSoundManager.OnServiceConnectionListener serviceListener = null;
	/**
	 * Null means no volume popup; every dismiss path sets it back to null, and adjustVolume uses
	 * that to choose between building a new popup and updating the shown one.
	 */
	private PopupWindow volumePopup = null;
	
	/**
	 * Public so pages can reach the image and lyrics caches through the Activity; both are built
	 * in onCreate and stay null if onCreate returned early.
	 */
	public ImageLoader imageCache = null;
	public LyricsCache lyricsManager = null;
	
	/**
	 * True during the 2 s after a first Back press that nothing else consumed; a second Back in
	 * that window finishes the Activity.
	 */
	private boolean backPressedOnce = false;
	/**
	 * Set when onCreate returns early for a missing permission; onPause, onResume and onDestroy
	 * then skip their work, because listeners, receivers and pages were never set up.
	 */
	private boolean permissionDenied = false;
	/**
	 * Time of the last local volume key press or successful connect; remote volume updates within
	 * 5 s of it do not open the popup.
	 */
	private long lastKeyPressTime = 0;
	/**
	 * Time of the previous remote volume update, used to require two updates less than 1 s apart
	 * before the popup opens.
	 */
	private long lastVolumeChangeTime = 0;
	
	/**
	 * Created while the Activity is constructed, so it is bound to the main looper and
	 * handleMessage may touch views directly.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
			case MSG_ID_BACK_PRESSED://按 back 键退出应用的两次按键间隔 Msg
				{
					// Also drops any duplicate queued by a repeated press.
					removeMessages(MSG_ID_BACK_PRESSED);
					// Clears the armed state so the next Back shows the exit toast again instead
					// of finishing.
					backPressedOnce = false;
				}
				break;
			case MSG_ID_CLOSE_VOLUME_POPUP://声音弹出对话框延时自动关闭 Msg
				{
					// dismiss() can throw if the popup's window is gone; either way the field ends
					// null, so the next volume change builds a fresh popup.
					if(volumePopup != null)
					{
						try
						{
							if(volumePopup.isShowing())
							{
								volumePopup.dismiss();
							}
						}
						catch(Exception e)
						{
							volumePopup = null;
						}
						volumePopup = null;
					}
				}
				break;
			case MSG_ID_WIFI_NETWORK_CONNECT://wifi网络连接 Msg
				{
					removeMessages(MSG_ID_WIFI_NETWORK_CONNECT);
					// initDatabase sets databaseReady only on success, so a database that failed
					// in onCreate is retried on every Wi-Fi connect.
					if(!databaseReady)
					{
						initDatabase();
					}
					// Inside the setup flow (SoundConfigPage) the choice follows the visible
					// child: the Wi-Fi picker is left alone, step 3 is refreshed,
					// ConfigSoundNetwork is released, the FAQ is left alone, and otherwise the
					// network config page is reset or started.
					if(SoundConfigPage.initViews().isShown())
					{
						if(!SelectWifiScreen.initViews().isShown())
						{
							if(SelectedWifiForDeviceStep3.initViews().isShown())
							{
								SelectedWifiForDeviceStep3.initViews().dispatchVisibility(true);
							}
							else if(ConfigSoundNetwork.initViews().isShown())
							{
								ConfigSoundNetwork.initViews().release();
							}
							else if(!FaqScreen.initViews().isShown())
							{
								// hide() runs only when the page is shown, and its boolean result
								// decides between rescheduling the Wi-Fi check and switching to
								// child "2".
								if(SoundNetworkConfigPage.initViews().isShown() && SoundNetworkConfigPage.initViews().hide())
								{
									SoundNetworkConfigPage.initViews().scheduleWifiCheck();
								}
								else
								{
									// Child "2" of SoundConfigPage is SoundNetworkConfigPage, as
									// registered in registerModules.
									SoundConfigPage.initViews().switchChild("2", true);
									// A pending UUID target wins over an IP target; each is
									// consumed once, and with neither the page just restarts
									// through release().
									if(connectUuid != null)
									{
										SoundNetworkConfigPage.initViews().discoverAndConnectSound(connectUuid, true);
										connectUuid = null;
									}
									else if(connectIp != null)
									{
										SoundNetworkConfigPage.initViews().discoverAndConnectSoundByIp(connectIp);
										connectIp = null;
									}
									else
									{
										SoundNetworkConfigPage.initViews().release();
									}
								}
							}
						}
					}
					else
					{
						// Outside the setup flow a reconnected Wi-Fi only releases the player bar
						// and hides the channel list if they are shown.
						if(BottomPlayerPage.initViews().isShown())
						{
							BottomPlayerPage.initViews().release();
						}
						if(ChannelListPage.initViews().isShown())
						{
							ChannelListPage.initViews().hide();
						}
					}
				}
				break;
			case MSG_ID_WIFI_NETWORK_DISCONNECT://wifi网络断开 Msg
				{
					removeMessages(MSG_ID_WIFI_NETWORK_DISCONNECT);
					//通知停止WiFi扫描
					Intent intentStopScan = new Intent("com.mi.umi.controlpoint.ACTION_stop_scan");
					// Scanning is stopped before any page change; the same broadcast goes out from
					// onCreate and onResume when there is no Wi-Fi.
					sendBroadcast(intentStopScan);

					if(SoundConfigPage.initViews().isShown())
					{
						if(!SelectWifiScreen.initViews().isShown())
						{
							if(SelectedWifiForDeviceStep3.initViews().isShown())
							{
								// Follows the connect branch, but ConfigSoundNetwork is hidden and
								// the network config page is destroyed rather than released.
								SelectedWifiForDeviceStep3.initViews().dispatchVisibility(true);
							}
							else if(ConfigSoundNetwork.initViews().isShown())
							{
								ConfigSoundNetwork.initViews().hide();
							}
							else if(!FaqScreen.initViews().isShown())
							{
								if(SoundNetworkConfigPage.initViews().isShown() && SoundNetworkConfigPage.initViews().hide())
								{
									SoundNetworkConfigPage.initViews().onDestroy();
								}
								else
								{
									Log.i(TAG, "CHILD_ID_NO_WIFI_NETWORK=================================================1");
									// Child "3" of SoundConfigPage is NoWifiScreen.
									SoundConfigPage.initViews().switchChild("3", true);
								}
							}
						}
					}
					else if(SoundDeviceManagePage.initViews().isShown())
					{
						Log.i(TAG, "CHILD_ID_NO_WIFI_NETWORK=================================================2");
						// The device-manage page is MainPage child "3"; here only
						// SoundConfigPage's current child is set to NoWifiScreen.
						SoundConfigPage.initViews().switchChild("3", true);
					}
					else
					{
						if(BottomPlayerPage.initViews().isShown())
						{
							BottomPlayerPage.initViews().release();
						}
						if(ChannelListPage.initViews().isShown())
						{
							ChannelListPage.initViews().hide();
						}
					}
				}
				break;
			case MSG_ID_BIND_USER://检查音箱升级 Msg
				{
					removeMessages(MSG_ID_BIND_USER);
					// udn of the device the check was scheduled for.
					String udn = (String)msg.obj;
					// Skips the check when the device changed or disconnected during the 5 s
					// delay, so a stale message never starts a check for another speaker.
					if(soundContext.soundDevice != null && soundContext.soundDevice.udn != null && soundContext.soundDevice.udn.equals(udn))
					{
						// Both listener callbacks repost their work through handler.post before
						// writing settings or touching pages.
						UpgradeHelper.initViews().checkUpgrade(new UpgradeHelper.UpgradeListener()
						{
							@Override
							public void onUpgradeState(final String state)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										// The state string reported by checkUpgrade is stored as
										// hardwareVersion, and the channel list shows the upgrade
										// prompt.
										soundContext.settings.upgrading = true;
										soundContext.settings.hardwareVersion = state;
										ChannelListPage.initViews().updateUpgradePrompt(true);
									}
								});
							}
							
							@Override
							public void onUpgradeAvailable(final String name, final String description, final long size, final String timeStamp)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										// Arguments map by position: name to softwareVersion,
										// description to softwareUrl, size to softwareSize and
										// timeStamp to softwareMd5; upgradeNotified is reset so
										// the prompt is raised again.
										soundContext.settings.softwareUpgrade = true;
										soundContext.settings.softwareVersion = name;
										soundContext.settings.softwareUrl = description;
										soundContext.settings.softwareSize = size;
										soundContext.settings.softwareMd5 = timeStamp;
										soundContext.settings.upgradeNotified = false;
										ChannelListPage.initViews().updateUpgradePrompt(true);
										// Completes a forced software upgrade that
										// applyForceUpgrade deferred by setting
										// pendingForceUpgrade; the flag is cleared first, so a
										// second availability report does not restart the upgrade.
										if(soundContext.settings.pendingForceUpgrade && soundContext.settings.softwareUpgrade && soundContext.settings.softwareUrl != null)
										{
											soundContext.settings.pendingForceUpgrade = false;
											// MainPage child "1" is MainAppPage and its child "8"
											// is UpgradeHelper; the switch happens only when the
											// upgrade page is not already visible.
											if(!UpgradeHelper.initViews().isShown())
											{
												resetTitleBarBackground();
												MainPage.initViews().switchChild("1", true);
												MainAppPage.initViews().switchChild("8", true);
											}
											UpgradeHelper.initViews().release();
											UpgradeHelper.initViews().startUpgrade(UpgradeHelper.UpgradeType.UPGRADE_TYPE_SOFTWARE_ONLY);
										}
									}
								});
							}
						});
					}
				}
				break;
			case MSG_ID_WIFI_NETWORK_ENABLE://wifi网络状态 Msg
				removeMessages(MSG_ID_WIFI_NETWORK_ENABLE);
				if(ConfigSoundNetwork.initViews().isShown())
				{
					ConfigSoundNetwork.initViews().checkWifiBinding();
				}
				
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Receives connection lifecycle events from MiSoundManager; the handlers that touch pages or
	 * soundContext repost that work to the UI thread through MainPage.post.
	 */
	private MiSoundManager.OnConnectListener connectListener = new MiSoundManager.OnConnectListener()
	{
		@Override
		public void onConnectToSoundDevice(final ConnectTask task, final SoundDevice device, final String upgradeState)
		{
			if(task != null)
			{
				Log.i(TAG, "MiSoundActivity  ================================onConnected(): task.type=" + task.port);
				Log.i(TAG, "MiSoundActivity  ================================onConnected(): task.udn=" + task.host);
				Log.i(TAG, "MiSoundActivity  ================================onConnected(): task.mIsHasTarget2AnyDevice=" + task.ready);
				// Elapsed time is measured from task.timeout and reported in whole seconds, e.g.
				// 4700 ms logs and tracks as 4.
				long spend = System.currentTimeMillis() - task.timeout; 
				Log.i(TAG, "MiSoundActivity  ================================onConnected(): task.times=" + spend / 1000 + "s");

				String type = "unknown";
				// task.port selects the statistics label: 1 any device, 2 by udn, 3 by serial
				// number, 4 by ip; any other value stays "unknown".
				if(1 == task.port)
				{
					type = "connect_any_device";
				}
				else if(2 == task.port)
				{
					type = "connect_device_by_udn";
				}
				else if(3 == task.port)
				{
					type = "connect_device_by_serial_number";
				}
				else if(4 == task.port)
				{
					type = "connect_device_by_ip";
				}
				HashMap<String, String> attributes = new HashMap<String, String>();
				attributes.put("task_type", type);
				attributes.put("task_target", task.host);
				attributes.put("with_target_2_any_device_task", String.valueOf(task.ready));
				attributes.put("task_used_times_in_second", String.valueOf(spend / 1000));
				// Success event with the labels built above, followed by a duration event in
				// seconds.
				StatisticsManager.getInstance().trackEventWithParams("连接音箱", "连接音箱成功", attributes);
				
				StatisticsManager.getInstance().trackEventWithDuration("连接性能", "连接耗时(s)", spend / 1000);
			}
			
			// Restarts the 5 s quiet window, so remote volume updates right after a connect do not
			// open the volume popup.
			lastKeyPressTime = System.currentTimeMillis();
			if(device != null)
			{
				Log.i(TAG, "MiSoundActivity  ================================onConnected(): udn=" + device.udn + ",upgradeState=" + upgradeState + ",features=" + device.features);
			}
			// pauseLock is shared with onPause, onResume and the scan receiver; testing
			// activityPaused and writing pendingConnect under one lock means onResume sees either
			// this parked event or none. Only the latest parked event is kept.
			synchronized(pauseLock)
			{
				if(activityPaused == true)
				{
					//界面处于后台时先挂起，等onResume()再处理
					pendingConnect = new PendingConnect();
					// Parked with its arrival time; onResume replays it if it is at most 60 s old
					// and otherwise reconnects by udn.
					pendingConnect.device = device;
					pendingConnect.upgradeState = upgradeState;
					pendingConnect.timestamp = System.currentTimeMillis();
					return;
				}
				else
				{
					// An event arriving while active discards any parked one.
					pendingConnect = null;
				}
			}
			
			MainPage.initViews().post(new Runnable()
			{
				@Override
				public void run()
				{
					// Becomes the current device; with a null device none is set, but the settings
					// reset below still runs.
					soundContext.soundDevice = device;
					if(soundContext.soundDevice != null)
					{
						soundContext.soundDevice.connected = true;
						// The model string picks the idle timeout: 30000 ms for "S1201", 45000 ms
						// for every other model.
						if("S1201".equals(soundContext.soundDevice.model))
						{
							AppConfig.idleTimeoutMs = 30000;
						}
						else
						{
							AppConfig.idleTimeoutMs = 45000;
						}
					}
					// Clears every upgrade flag left from an earlier device, so prompts and forced
					// upgrades never carry over to the new connection.
					soundContext.settings.upgrading = false;
					soundContext.settings.hardwareVersion = null;
					soundContext.settings.softwareUpgrade = false;
					soundContext.settings.softwareVersion = null;
					soundContext.settings.softwareUrl = null;
					soundContext.settings.softwareSize = 0;
					soundContext.settings.softwareMd5 = null;
					soundContext.settings.upgradeNotified = false;
					soundContext.settings.pendingForceUpgrade = false;
					soundContext.settings.forceHardwareUpgrade = false;
					ChannelListPage.initViews().updateUpgradePrompt(false);
					SettingLayer.getInstance().refreshList();
					UpgradeHelper.initViews().release();
					// Closes any open ControlPage overlay unless it is showing the delayed-connect
					// or connection-lost menu.
					if(ControlPage.initViews().isShown() && !DelayConnectMenu.initViews().isShown() && !ConnectionLostMenu.initViews().isShown())
					{
						ControlPage.initViews().hidePage();
					}
					
					long time = System.currentTimeMillis();
					Calendar calendar = Calendar.getInstance();
					if(calendar != null)
					{
						calendar.setTimeInMillis(time);
						// deleteSoundStoreItem runs with the current time only when the phone
						// clock passes the year check; with the clock set earlier nothing is
						// deleted.
						if(calendar.get(Calendar.YEAR) >= 2017)
						{
							MiSoundManager.getInstance().deleteSoundStoreItem(time, null);
						}
					}
					
					// With either connection menu up the upgrade state is ignored, and the else
					// branch goes straight to the player pages.
					if(!DelayConnectMenu.initViews().isShown() && !ConnectionLostMenu.initViews().isShown())
					{
						// "update_noupdate_state" is the normal path: upgrade rules, host refresh,
						// product ids and Cp id lists load before the page choice, so
						// applyForceUpgrade acts on the settings just reset.
						if("update_noupdate_state".equals(upgradeState))
						{
							loadUpgradeRules(soundContext);
							SourceUtils.refreshFenghuangHost(MiSoundActivity.this);
							soundContext.initProductIds();
							loadCpIdLists(soundContext);
							
							// The page chosen depends on what is visible: the network config page,
							// the upgrade page or the main app page; when none of them is visible
							// nothing switches.
							if(SoundNetworkConfigPage.initViews().isShown())
							{
								if(task != null && task.port == 3)//按序列号连接的新配置音箱
								{
									// Child "12" of SoundConfigPage is VoiceGuidancePage;
									// switching to the player pages waits until its StartListener
									// fires.
									SoundConfigPage.initViews().switchChild("12", true);
									
									VoiceGuidancePage.initViews().setStartListener(new VoiceGuidancePage.StartListener()
									{
										@Override
										public void onStart()
										{
											resetTitleBarBackground();
											MainPage.initViews().switchChildAnimated("1", true, R.anim.push_static, R.anim.push_static);
											MainAppPage.initViews().switchChildAnimated("1", true, R.anim.push_static, R.anim.push_static);
											BottomPlayerPage.initViews().switchChildAnimated("1", true, R.anim.push_static, R.anim.push_static);
											ChannelListPage.initViews().onSoundDeviceChanged(device);
											// Any earlier upgrade check is cancelled, so only the
											// newest device gets one, 5 s after the switch.
											handler.removeMessages(MSG_ID_BIND_USER);
											handler.sendMessageDelayed(handler.obtainMessage(MSG_ID_BIND_USER, device.udn), 5000);
										}
									});
									
									//已登录时把用户信息发给音箱
									SoundContext tmpContext = MiSoundActivity.this.getSoundContext();
									// Sends the logged-in user's id, nickname and avatar as a JSON
									// object with keys UserId, UserName and UserIcon; without a
									// userId nothing is sent.
									if(tmpContext != null && tmpContext.firmware != null && tmpContext.firmware.userId != null)
									{
										HashMap<String, Object> hashMap = new HashMap<String, Object>();
										hashMap.put("UserId", tmpContext.firmware.userId);
										hashMap.put("UserName", tmpContext.firmware.nickName);
										hashMap.put("UserIcon", tmpContext.firmware.avatarUrl);
										// json-simple writes the map as JSON object text, with
										// null values written as JSON null.
										final String userInfo = JSONObject.toJSONString(hashMap);
										if(userInfo != null)
										{
											MiSoundManager.getInstance().execute(userInfo);
										}
									}
								}
								else
								{
									// Any other connect while the network config page is shown
									// goes straight to the player pages and schedules the upgrade
									// check.
									resetTitleBarBackground();
									MainPage.initViews().switchChildAnimated("1", true, R.anim.push_static, R.anim.push_static);
									MainAppPage.initViews().switchChildAnimated("1", true, R.anim.push_static, R.anim.push_static);
									BottomPlayerPage.initViews().switchChildAnimated("1", true, R.anim.push_static, R.anim.push_static);
									ChannelListPage.initViews().onSoundDeviceChanged(device);
									handler.removeMessages(MSG_ID_BIND_USER);
									handler.sendMessageDelayed(handler.obtainMessage(MSG_ID_BIND_USER, device.udn), 5000);
								}
							}
							else
							{
								// With the upgrade page shown, the player pages are restored only
								// when no software upgrade is flagged.
								if(UpgradeHelper.initViews().isShown())
								{
									if(!soundContext.settings.softwareUpgrade)
									{
										resetTitleBarBackground();
										MainPage.initViews().switchChild("1", true);
										MainAppPage.initViews().switchChild("1", true);
										BottomPlayerPage.initViews().switchChild("1", true);
										ChannelListPage.initViews().onSoundDeviceChanged(device);
										handler.removeMessages(MSG_ID_BIND_USER);
										handler.sendMessageDelayed(handler.obtainMessage(MSG_ID_BIND_USER, device.udn), 5000);
									}
								}
								else
								{
									// When the main app page is visible the player bar is
									// released; a visible channel list is only told about the new
									// device, otherwise the channel list is switched in first.
									if(MainAppPage.initViews().isShown())
									{
										if(BottomPlayerPage.initViews().isShown())
										{
											BottomPlayerPage.initViews().release();
										}
										if(ChannelListPage.initViews().isShown())
										{
											ChannelListPage.initViews().onSoundDeviceChanged(device);
											handler.removeMessages(MSG_ID_BIND_USER);
											handler.sendMessageDelayed(handler.obtainMessage(MSG_ID_BIND_USER, device.udn), 5000);
										}
										else
										{
											resetTitleBarBackground();
											MainAppPage.initViews().switchChild("1", true);
											BottomPlayerPage.initViews().switchChild("1", true);
											ChannelListPage.initViews().onSoundDeviceChanged(device);
											handler.removeMessages(MSG_ID_BIND_USER);
											handler.sendMessageDelayed(handler.obtainMessage(MSG_ID_BIND_USER, device.udn), 5000);
										}
									}
								}
							}
						}
						else if(!upgradeState.startsWith("update_reset"))
						{
							//音箱处于升级状态，切到升级页面
							soundContext.settings.upgrading = true;
							// The state names an upgrade in progress; states beginning with
							// "update_reset" skip this branch and leave the pages as they are.
							if(!UpgradeHelper.initViews().isShown())
							{
								resetTitleBarBackground();
								MainPage.initViews().switchChildAnimated("1", true, R.anim.push_static, R.anim.push_static);
								MainAppPage.initViews().switchChildAnimated("8", true, R.anim.push_static, R.anim.push_static);
							}
							UpgradeHelper.initViews().dispatchVisibility(false);
						}
					}
					else
					{
						// Reached when a delayed-connect or connection-lost menu is open: the
						// overlay closes and the player pages show at once, whatever upgradeState
						// says.
						ControlPage.initViews().hidePage();
						resetTitleBarBackground();
						MainPage.initViews().switchChild("1", true);
						MainAppPage.initViews().switchChild("1", true);
						BottomPlayerPage.initViews().switchChild("1", true);
						ChannelListPage.initViews().onSoundDeviceChanged(device);
						handler.removeMessages(MSG_ID_BIND_USER);
						handler.sendMessageDelayed(handler.obtainMessage(MSG_ID_BIND_USER, device.udn), 5000);
					}
				}
			});
		}
		
		@Override
		public void onConnectToSoundDeviceTimeout(final ConnectTask task)
		{
			Log.i(TAG, "MiSoundActivity  ================================onConnectedTimeout() ");
			if(task != null)
			{
				Log.i(TAG, "MiSoundActivity  ================================onConnectedTimeout(): task.type=" + task.port);
				Log.i(TAG, "MiSoundActivity  ================================onConnectedTimeout(): task.udn=" + task.host);
				Log.i(TAG, "MiSoundActivity  ================================onConnectedTimeout(): task.mIsHasTarget2AnyDevice=" + task.ready);
				// Same timing and labels as the success path, tracked as a timeout event.
				long spend = System.currentTimeMillis() - task.timeout; 
				Log.i(TAG, "MiSoundActivity  ================================onConnectedTimeout(): task.times=" + spend / 1000 + "s");

				String type = "unknown";
				if(1 == task.port)
				{
					type = "connect_any_device";
				}
				else if(2 == task.port)
				{
					type = "connect_device_by_udn";
				}
				else if(3 == task.port)
				{
					type = "connect_device_by_serial_number";
				}
				else if(4 == task.port)
				{
					type = "connect_device_by_ip";
				}
				HashMap<String, String> attributes = new HashMap<String, String>();
				attributes.put("task_type", type);
				attributes.put("task_target", task.host);
				attributes.put("with_target_2_any_device_task", String.valueOf(task.ready));
				attributes.put("task_used_times_in_second", String.valueOf(spend / 1000));
				StatisticsManager.getInstance().trackEventWithParams("连接音箱", "连接音箱超时", attributes);
			}

			MainPage.initViews().post(new Runnable()
			{
				
				@Override
				public void run()
				{
					// A timeout clears the device and upgrade flags the same way a disconnect
					// does.
					soundContext.soundDevice = null;
					soundContext.settings.upgrading = false;
					soundContext.settings.softwareUpgrade = false;
					soundContext.settings.pendingForceUpgrade = false;
					soundContext.settings.forceHardwareUpgrade = false;
					// The overlay stays open while it shows the connection-lost or new-device
					// menu.
					if(ControlPage.initViews().isShown() && !ConnectionLostMenu.initViews().isShown() && !NewDeviceMenu.initViews().isShown())
					{
						ControlPage.initViews().hidePage();
					}
					if(SoundNetworkConfigPage.initViews().isShown())
					{
						// During setup the page decides whether to retry by udn; otherwise
						// SoundConfigPage child "4", NotFoundDeviceScreen, is shown.
						if(SoundNetworkConfigPage.initViews().isNeedConnectDesperately())
						{
							SoundNetworkConfigPage.initViews().discoverAndConnectSoundByUdnDesperately();
						}
						else
						{
							SoundConfigPage.initViews().switchChild("4", true);
						}
					}
				}
			});
		}
		
		@Override
		public void onConnectCanceled(ConnectTask task)
		{
			// Runs on the calling thread without reposting, and only forwards the task to a
			// visible network config page.
			Log.i(TAG, "MiSoundActivity  ================================onReportConnectTaskState(): ");
			if(SoundNetworkConfigPage.initViews().isShown())
			{
				SoundNetworkConfigPage.initViews().checkServiceConnectTask(task);
			}
		}
		
		@Override
		public void onDisconnectFromSoundDevice(String udn, int type)
		{
			Log.i(TAG, "MiSoundActivity  ================================onDisconnect(): udn=" + udn);
			MainPage.initViews().post(new Runnable()
			{
				
				@Override
				public void run()
				{
					// Acts only while a device is set, so a second disconnect for the same loss
					// does nothing.
					if(soundContext.soundDevice != null)
					{
						soundContext.soundDevice = null;
						soundContext.settings.upgrading = false;
						soundContext.settings.softwareUpgrade = false;
						soundContext.settings.pendingForceUpgrade = false;
						soundContext.settings.forceHardwareUpgrade = false;
						if(ControlPage.initViews().isShown())
						{
							ControlPage.initViews().hidePage();
						}
						// ControlPage child "14" is ConnectionLostMenu; it is not opened while the
						// setup flow is on screen.
						if(!SoundConfigPage.initViews().isShown())
						{
							ControlPage.initViews().showPage();
							ControlPage.initViews().switchChild("14", true);
						}
					}
				}
			});
		}
		
		@Override
		public void onReconnectAttempt()
		{
			MainPage.initViews().post(new Runnable()
			{
				
				@Override
				public void run()
				{
					// Same reset as a disconnect, but an already shown connection-lost menu is
					// kept open, and release() is then called on it.
					if(soundContext.soundDevice != null)
					{
						soundContext.soundDevice = null;
						soundContext.settings.upgrading = false;
						soundContext.settings.softwareUpgrade = false;
						soundContext.settings.pendingForceUpgrade = false;
						soundContext.settings.forceHardwareUpgrade = false;
						if(ControlPage.initViews().isShown() && !ConnectionLostMenu.initViews().isShown())
						{
							ControlPage.initViews().hidePage();
						}
						if(!SoundConfigPage.initViews().isShown() && !ConnectionLostMenu.initViews().isShown())
						{
							ControlPage.initViews().showPage();
							ControlPage.initViews().switchChild("14", true);
						}
						ConnectionLostMenu.initViews().release();
					}
					else if(ConnectionLostMenu.initViews().isShown())
					{
						// a disconnect showed the menu; the search for the speaker is over
						ConnectionLostMenu.initViews().release();
					}
				}
			});
		}
		
		@Override
		public void onTryReconnectFailed()
		{
			MainPage.initViews().post(new Runnable()
			{
				
				@Override
				public void run()
				{
					// The device and its mac are captured before soundContext is cleared, because
					// the dialog's confirm handler runs later and needs both.
					if(soundContext.soundDevice != null)
					{
						final SoundDevice device = soundContext.soundDevice;
						final String addressInfo = soundContext.soundDevice.mac;
						soundContext.soundDevice = null;
						soundContext.settings.upgrading = false;
						soundContext.settings.softwareUpgrade = false;
						soundContext.settings.pendingForceUpgrade = false;
						soundContext.settings.forceHardwareUpgrade = false;
						// The recovery dialog is offered only when the last scan is more than 10 s
						// old.
						if(System.currentTimeMillis() - soundContext.lastScanTime > 10 * 1000)
						{
							if(ControlPage.initViews().isShown() && !ConnectionLostMenu.initViews().isShown())
							{
								ControlPage.initViews().hidePage();
							}
							// ControlPage child "9" is CommonDialogMenu; confirm leads into
							// hotspot setup, exit finishes the Activity.
							if(!NotFoundDeviceScreen.initViews().isShown() && !SelectWifiScreen.initViews().isShown())
							{
								ControlPage.initViews().showPage();
								ControlPage.initViews().switchChild("9", true);
								CommonDialogMenu.initViews().configure(getString(R.string.prompt), R.drawable.setting_about, getString(R.string.sound_enter_ap_mode_and_config_it), getString(R.string.confirm), new View.OnClickListener()
								{
									
									@Override
									public void onClick(View v)
									{
										ControlPage.initViews().hidePage();
										//取地址的后4位拼出音箱热点的SSID
										String shortUdn = null;
										// The hotspot SSID ends with the last four characters of
										// the mac, e.g. a mac ending "3456" gives the v1 prefix
										// plus "3456". A mac of four characters or fewer yields no
										// SSID, and confirm then only closes the dialog.
										if(addressInfo != null && addressInfo != null)
										{
											int count = addressInfo.length();
											if(count > 4)
											{
												shortUdn = addressInfo.substring(count - 4);
											}
										}
										if(shortUdn != null && !shortUdn.equals(""))
										{
											String ssid = "xiaomi-wifispeaker-v1_miap" + shortUdn;
											// Devices reporting isV2() get the v2 prefix literal
											// instead.
											if(device != null && device.isV2())
											{
												ssid = "xiaomi-wifispeaker-v2_miap" + shortUdn;
											}
											// With a user id and access token the flow opens step
											// 3 (child "8"); otherwise LoginScreen (child "1")
											// gets the same target and back behaviour.
											if(soundContext.firmware != null && soundContext.firmware.userId != null && soundContext.token != null && soundContext.token.accessToken != null)
											{
												MainPage.initViews().switchChild("2", false);
												SoundConfigPage.initViews().switchChild("8", true);
												SelectedWifiForDeviceStep3.initViews().setTarget(ssid, SelectedWifiForDeviceStep3.BackTarget.BACK_TO_SOUND_DEVICE_MANAGE);
											}
											else
											{
												MainPage.initViews().switchChild("2", false);
												SoundConfigPage.initViews().switchChild("1", true);
												LoginScreen.initViews().setTarget(ssid, SelectedWifiForDeviceStep3.BackTarget.BACK_TO_SOUND_DEVICE_MANAGE);
											}
										}
									}
								}, getString(R.string.exit), new View.OnClickListener()
								{
									
									@Override
									public void onClick(View v)
									{
										ControlPage.initViews().hidePage();
										MiSoundActivity.this.finish();
									}
								});
							}
						}
					}
				}
			});
		}
	};
	
	private MiSoundManager.OnSystemUpdateListener volumeListener = new MiSoundManager.OnSystemUpdateListener()
	{
		
		@Override
		public void onSystemUpdateId(final int value)
		{
			// Holds this update's time; lastVolumeChangeTime is updated to it whether or not the
			// popup opens.
			long important = System.currentTimeMillis();
			// The popup opens only when no local key press or connect happened in the last 5 s and
			// the previous remote update came less than 1 s ago. Example: key pressed 10 s ago,
			// updates at t and t+400 ms; the first is ignored, the second opens the popup.
			if((System.currentTimeMillis() - lastKeyPressTime) > 5000 && important - lastVolumeChangeTime < 1000)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Skipped while RadioDetailPage is shown; direction 0 tells adjustVolume
						// to show value as given.
						if(!RadioDetailPage.initViews().isShown())
						{
							adjustVolume(0, value);
						}
					}
				});
			}
			
			lastVolumeChangeTime = important;
		}
	};
	
	private MiSoundManager.OnStatusListener upgradeListener = new MiSoundManager.OnStatusListener()
	{
		
		@Override
		public void onStatusChanged(final String status)
		{
			Log.i(TAG, "MiSoundActivity  ================================onUpgradeStateChanged(): state=" + status);
			// null, "update_noupdate_state" and any state beginning "update_reset" are ignored;
			// every other state brings up the upgrade page.
			if(status != null && !"update_noupdate_state".equals(status) && !status.startsWith("update_reset"))
			{
				MainPage.initViews().post(new Runnable()
				{
					
					@Override
					public void run()
					{
						// The overlay is closed unless it shows the delayed-connect menu.
						if(ControlPage.initViews().isShown() && !DelayConnectMenu.initViews().isShown())
						{
							ControlPage.initViews().hidePage();
						}
						
						if(UpgradeHelper.initViews().isShown())
						{
							UpgradeHelper.initViews().onUpgradeStateChanged(status);
							UpgradeHelper.initViews().dispatchVisibility(false);
						}
						else
						{
							resetTitleBarBackground();
							MainPage.initViews().switchChild("1", true);
							MainAppPage.initViews().switchChild("8", true);
							UpgradeHelper.initViews().dispatchVisibility(false);
						}
					}
				});
			}
		}
	};
	
	private MiSoundManager.OnPairListener deviceUpdateListener = new MiSoundManager.OnPairListener()
	{
		
		@Override
		public void onPairChanged(final String udn, final String serialNumber)
		{
			MainPage.initViews().post(new Runnable()
			{
				@Override
				public void run()
				{
					// Only the current device is updated; reports for any other udn are dropped.
					if(soundContext != null && soundContext.soundDevice != null && udn != null && udn.equals(soundContext.soundDevice.udn))
					{
						soundContext.soundDevice.serialNumber = serialNumber;
						if(ChannelListPage.initViews().isShown())
						{
							ChannelListPage.initViews().updateUpgradePrompt(false);
						}
					}
				}
			});
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "MiSoundActivity  ================================onCreate()");
		
		//加入升级提示语句
		showUpgradeNotice();
		
		//销毁开机页面
		try
		{
			// Closes the earlier NetworkDetectionActivity; exceptions are swallowed so startup
			// continues.
			if(NetworkDetectionActivity.instance != null)
			{
				NetworkDetectionActivity.instance.finish();
			}
		}
		catch(Exception e)
		{
			//
		}
		
		PackageManager pkgManager = getPackageManager();
		// When the package manager reports write access as denied, storage is probed by creating
		// and deleting a file named after the current millis in MiSound_Dir.
		boolean sdCardWriteDenied =
				pkgManager.checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName()) == PackageManager.PERMISSION_DENIED;
		if(sdCardWriteDenied)
		{
			//通过实际写一个临时文件来检测存储是否可写
			boolean writable;
			try
			{
				// createNewFile throws when MiSound_Dir does not exist yet, and the catch then
				// counts storage as not writable.
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiSound_Dir/" + System.currentTimeMillis() + ".txt";
				File file = new File(path);
				if(file.exists())
				{
					file.delete();
				}
				file.createNewFile();
				if(file.exists())
				{
					file.delete();
					writable = true;
				}
				else
				{
					writable = false;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				writable = false;
			}
			// Not writable: a non-cancelable dialog offers settings or cancel, both finishing the
			// Activity, and the early return leaves permissionDenied true.
			if(writable == false)
			{
				permissionDenied = true;
				String appName = getString(R.string.app_name);
				new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.storage_permission_service_disable).setIcon(android.R.drawable.ic_dialog_alert).setMessage(getString(R.string.no_storage_permission_prompt, appName)).setPositiveButton(R.string.goto_open, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						AppSettingsHelper.openAppSettings(MiSoundActivity.this, getPackageName());
						MiSoundActivity.this.finish();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						MiSoundActivity.this.finish();
					}
				}).show();
				return;
			}
		}
		else
		{
			permissionDenied = false;
		}
		
		// Phone-state access must be granted even when storage passed; a denial ends onCreate in
		// the same way.
		boolean phoneStatePermission =
				pkgManager.checkPermission(android.Manifest.permission.READ_PHONE_STATE, getPackageName()) == PackageManager.PERMISSION_GRANTED;
		if(!phoneStatePermission)
		{
			permissionDenied = true;
			String appName = getString(R.string.app_name);
			new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.read_phone_state_permission_service_disable).setIcon(android.R.drawable.ic_dialog_alert).setMessage(getString(R.string.no_read_phone_state_permission_prompt, appName)).setPositiveButton(R.string.goto_open, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					AppSettingsHelper.openAppSettings(MiSoundActivity.this, getPackageName());
					MiSoundActivity.this.finish();
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					MiSoundActivity.this.finish();
				}
			}).show();
			return;
		}
		else
		{
			permissionDenied = false;
		}
		
		AudioRecordFloatLayer.init(this);
		StatisticsManager.initialize(this);
		com.xiaomi.smarthome.authlib.a_2.b().a(this);
		
		//设置XML解析器
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
        
        //在后台线程预先初始化
        new Thread(new Runnable()
		{
			@Override
			public void run()
			{
		        try
				{
					new org.a.a.b.a.a_2();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
		
		// 程序初始化
		AppConfig.shortDelayMs = getResources().getInteger(R.integer.animation_duration) + 100;
		// AppConfig.retryCount and maxRetries take the image and background corner radius
		// dimensions passed through dip2px.
		AppConfig.retryCount = DensityUtils.dip2px(this, (int) getResources().getDimension(R.dimen.image_round_corner_radius_size));
		AppConfig.maxRetries = DensityUtils.dip2px(this, (int) getResources().getDimension(R.dimen.bg_round_corner_radius_size));
		// Manufacturer and device id joined by a dash, e.g. maker "M" and id "123" give "M-123".
		AppConfig.manufacturer = Build.MANUFACTURER + "-" + DensityUtils.getDeviceId(this);
		
		//创建文件夹等
		createStorageDirs();
		
		// MiSoundManager is initialised before any getInstance() call below and before the pages
		// are built.
		MiSoundManager.initialize(this);
		
		//设置ContentView页面
		rootView = (ViewGroup) View.inflate(this, R.layout.activity_mi_sound, null);
		// rootView is kept for the title-bar background and as anchor and size for the volume
		// popup.
		setContentView(rootView);
		// Translucent and light status bar setup applies only from API 19 (KitKat).
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
		{
			MiuiStatusBarUtil.setTranslucentStatus(MiSoundActivity.this, MiuiStatusBarUtil.isMiuiSystem());
			MiuiStatusBarUtil.setStatusBarDarkMode(MiSoundActivity.this, false, MiuiStatusBarUtil.isMiuiSystem());
			if(MiuiStatusBarUtil.isMiuiSystem())
			{
				MiuiStatusBarUtil.setStatusBarTransparent(MiSoundActivity.this, 0);
				MiuiStatusBarUtil.getStatusBarHeight(MiSoundActivity.this);
			}
		}
		MiuiStatusBarUtil.getNavigationBarHeight(MiSoundActivity.this);
		
		// 参数初始化
		initDatabase();
		File extStorage = Environment.getExternalStorageDirectory();
		// Image and lyrics caches live under MiSound_Dir, made by createStorageDirs above; old
		// files are pruned at each start.
		imageCache = new ImageLoader(this, extStorage.getAbsolutePath() + "/MiSound_Dir/images");
		imageCache.setThumbSize(AppConfig.cacheSize);
		ImageLoader.deleteOldFiles(this, extStorage.getAbsolutePath() + "/MiSound_Dir/images");
		
		lyricsManager = new LyricsCache(extStorage.getAbsolutePath() + "/MiSound_Dir/lyrics");
		LyricsCache.clearExpired(this, extStorage.getAbsolutePath() + "/MiSound_Dir/lyrics");
		LocalMediaStore.initInstance(this);
		
		// Each listener added here is removed in onDestroy under the same permissionDenied guard.
		MiSoundManager.getInstance().addConnectListener(connectListener);
		MiSoundManager.getInstance().addSystemUpdateListener(volumeListener);
		MiSoundManager.getInstance().addStatusListener(upgradeListener);
		MiSoundManager.getInstance().addPairListener(deviceUpdateListener);
		
		//创建并注册所有页面
		registerModules();
		
		//全局Wifi广播接收器
		IntentFilter wifiFilter = new IntentFilter();
		// App-defined action strings; wifiReceiver turns each one into a handler message.
		wifiFilter.addAction("ACTION_wifi_network_connect");
		wifiFilter.addAction("ACTION_wifi_network_disconnect");
		wifiFilter.addAction("ACTION_wifi_network_enable");
		registerReceiver(wifiReceiver, wifiFilter);
		
		//全局Wifi信号扫描结果回调
		IntentFilter scanFilter = new IntentFilter();
		// Scan results arrive through this app-defined broadcast and are handled by
		// scanResultReceiver.
		scanFilter.addAction("com.mi.umi.controlpoint.ACTION_wifi_scan_result_broadcast");
		registerReceiver(scanResultReceiver, scanFilter);
		
		// On tablets screenReceiver is nulled, so it is never registered and onDestroy skips
		// unregistering it.
		if(DensityUtils.isPadDevice(this))
		{
			screenReceiver = null;
			
			Log.i(TAG, "isPadDevice==============Disable LockScreen");
		}
		else
		{
			//全局ACTION_SCREEN_ON/ACTION_SCREEN_OFF广播接收器
			IntentFilter screenFilter = new IntentFilter();
			screenFilter.addAction(Intent.ACTION_SCREEN_ON);
			screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
			screenFilter.addAction(Intent.ACTION_USER_PRESENT);
			registerReceiver(screenReceiver, screenFilter);
		}
		
		// Cleared so that only the extras of this intent count.
		connectUuid = null;
		connectIp = null;
		addDeviceSsid = null;
		
		//判断是否从外部进入
		Intent intent = getIntent();
		if(intent != null)
		{
			String action = intent.getAction();
			Log.i(TAG, "onCreate()===================action=" + action);
			// Both actions read the UUID and IP extras; either may be null, and the UUID is tried
			// first when both are set.
			if("com.mi.umi.controlpoint.ACTION_CONNECT".equals(action) || "umi.intent.action.VIEW".equals(action))
			{
				connectUuid = intent.getStringExtra("UUID");
				if(connectUuid != null)
				{
					Log.i(TAG, "onCreate()===================mConnectDeviceByUuid=" + connectUuid);
				}
				connectIp = intent.getStringExtra("IP");
				if(connectIp != null)
				{
					Log.i(TAG, "onCreate()===================mConnectDeviceByIp=" + connectIp);
				}
			}
			else if("com.mi.umi.controlpoint.ACTION_ADD".equals(action))
			{
				//记录需要添加的ssid
				addDeviceSsid = intent.getStringExtra("SSID");
				// Kept until onServiceConnected2 or the step-3 screen makes use of it.
				if(addDeviceSsid != null)
				{
					Log.i(TAG, "onCreate()===================mAddDeviceBySsid=" + addDeviceSsid);
				}
			}
		}
		// Rebinds after a service loss and, on connect, picks the starting page from Wi-Fi state
		// and the pending targets.
		serviceListener = new MiSoundManager.OnServiceConnectionListener()
		{
			
			@Override
			public void onServiceDisconnected2()
			{
				Log.i(TAG, "===========================onServiceDisconnected()");
				if(serviceListener != null)
				{
					runOnUiThread(new Runnable()
					{
						
						@Override
						public void run()
						{
							// Checked again on the UI thread because onDestroy may have nulled the
							// listener between the callback and this runnable.
							if(serviceListener != null)
							{
								//服务断开后重新绑定
								MiSoundManager.getInstance().bindMiSoundService2(MiSoundActivity.this, serviceListener);
							}
						}
					});
				}
			}
			
			@Override
			public void onServiceConnected2()
			{
				Log.i(TAG, "===========================onServiceConnected()");
				
				//从数据库查找当前Wifi下的第一个音箱记录
				String udn = null;
				// First device stored for the current Wi-Fi SSID; any database error leaves udn
				// null.
				try
				{
					DatabaseManager manager = new DatabaseManager(MiSoundActivity.this);
					ArrayList<SoundDevice> deviceList = manager.getDeviceHistoryBySsid(DensityUtils.getWifiSsid(MiSoundActivity.this));
					SoundDevice device;
					if(deviceList != null && deviceList.size() >= 1 && (device = deviceList.get(0)) != null)
					{
						udn = device.udn;
					}
					else
					{
						udn = null;
					}
					manager.close();
				}
				catch(Exception e)
				{
					//
				}
				
				// With no stored device (null or empty udn) on Wi-Fi, a scan and WifiScanService
				// are started to look for speakers; exceptions are ignored.
				if((udn == null || udn.equals("")) && DensityUtils.isWifiConnected(MiSoundActivity.this))
				{
					try
					{
						WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
						if(wifiManager != null)
						{
							wifiManager.startScan();
						}
						Intent iit = new Intent();
						iit.setClass(MiSoundActivity.this, WifiScanService.class);
						iit.putExtra("run_by_first", false);
						startService(iit);
					}
					catch(Exception e)
					{
						//
					}
				}
				
				runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						// Makes sure SoundConfigPage (MainPage child "2") is on screen before its
						// child is chosen.
						if(!SoundConfigPage.initViews().isShown())
						{
							MainPage.initViews().switchChildAnimated("2", true, R.anim.push_static, R.anim.push_static);
						}
						if(DensityUtils.isWifiConnected(MiSoundActivity.this))
						{
							if(!ConfigSoundNetwork.initViews().isShown())
							{
								// An add-device launch that already shows step 3 keeps that screen
								// and just consumes the SSID.
								if(addDeviceSsid != null && SelectedWifiForDeviceStep3.initViews().isShown())
								{
									addDeviceSsid = null;
								}
								else
								{
									if(!SoundNetworkConfigPage.initViews().isShown())
									{
										SoundConfigPage.initViews().switchChildAnimated("2", true, R.anim.push_static, R.anim.push_static);
									}
									if(connectUuid != null)
									{
										SoundNetworkConfigPage.initViews().discoverAndConnectSound(connectUuid, true);
										connectUuid = null;
									}
									else if(connectIp != null)
									{
										SoundNetworkConfigPage.initViews().discoverAndConnectSoundByIp(connectIp);
										connectIp = null;
									}
									else
									{
										SoundNetworkConfigPage.initViews().release();
									}
								}
							}
						}
						else
						{
							Log.i(TAG, "CHILD_ID_NO_WIFI_NETWORK=================================================3");
							if(!NoWifiScreen.initViews().isShown())
							{
								SoundConfigPage.initViews().switchChildAnimated("3", true, R.anim.push_static, R.anim.push_static);
							}
						}
					}
				});
			}
		};
		//默认进入网络设置界面
		MainPage.initViews().switchChildAnimated("2", true, R.anim.push_static, R.anim.push_static);
		// Initial page before the service connects: with Wi-Fi, an add-device SSID opens step 3
		// with BACK_TO_UNKNOWN and otherwise the network config page opens; without Wi-Fi scanning
		// stops and NoWifiScreen shows.
		if(DensityUtils.isWifiConnected(this))
		{
			if(addDeviceSsid != null)
			{
				SoundConfigPage.initViews().switchChild("8", false);
				SelectedWifiForDeviceStep3.initViews().setTarget(addDeviceSsid, SelectedWifiForDeviceStep3.BackTarget.BACK_TO_UNKNOWN);
			}
			else
			{
				SoundConfigPage.initViews().switchChildAnimated("2", true, R.anim.push_static, R.anim.push_static);
			}
		}
		else
		{
			Log.i(TAG, "CHILD_ID_NO_WIFI_NETWORK=================================================4");
			//通知停止WiFi扫描
			Intent intentStopScan = new Intent("com.mi.umi.controlpoint.ACTION_stop_scan");
			sendBroadcast(intentStopScan);
			
			SoundConfigPage.initViews().switchChildAnimated("3", true, R.anim.push_static, R.anim.push_static);
		}
		//连接后台服务
		MiSoundManager.getInstance().bindMiSoundService2(this, serviceListener);
		StatisticsManager.getInstance().trackEvent("主应用");
		// Runs after setup; a detected package raises a blocking dialog.
		checkOldAppInstalled();
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Log.i(TAG, "MiSoundActivity  ================================onNewIntent()");
		
		// Only records targets; they are acted on by the delayed refresh in onResume, which runs
		// because the Activity was paused.
		connectUuid = null;
		connectIp = null;
		
		//判断是否从外部进入
		if(intent != null)
		{
			String action = intent.getAction();
			Log.i(TAG, "onNewIntent()===================action=" + action);
			if("com.mi.umi.controlpoint.ACTION_CONNECT".equals(action) || "umi.intent.action.VIEW".equals(action))
			{
				connectUuid = intent.getStringExtra("UUID");
				if(connectUuid != null)
				{
					Log.i(TAG, "onNewIntent()===================mConnectDeviceByUuid=" + connectUuid);
				}
				connectIp = intent.getStringExtra("IP");
				if(connectIp != null)
				{
					Log.i(TAG, "onNewIntent()===================mConnectDeviceByIp=" + connectIp);
				}
			}
			else if("com.mi.umi.controlpoint.ACTION_ADD".equals(action))
			{
				//记录需要添加的ssid
				addDeviceSsid = intent.getStringExtra("SSID");
				if(addDeviceSsid != null)
				{
					Log.i(TAG, "onCreate()===================mAddDeviceBySsid=" + addDeviceSsid);
				}
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Everything set up in onCreate is torn down only if onCreate got past its permission
		// checks.
		if(permissionDenied == false)
		{
			Intent iit = new Intent();
			iit.setClass(MiSoundActivity.this, WifiScanService.class);
			// Stops the scan service started from onServiceConnected2 and onResume.
			stopService(iit);
			
			MiSoundManager.getInstance().removeConnectListener(connectListener);
			MiSoundManager.getInstance().removeSystemUpdateListener(volumeListener);
			MiSoundManager.getInstance().removeStatusListener(upgradeListener);
			MiSoundManager.getInstance().removePairListener(deviceUpdateListener);
			if(wifiReceiver != null)
			{
				unregisterReceiver(wifiReceiver);
			}
			// Each receiver is unregistered only if non-null; screenReceiver is already null on
			// tablets.
			wifiReceiver = null;
			if(scanResultReceiver != null)
			{
				unregisterReceiver(scanResultReceiver);
			}
			scanResultReceiver = null;
			if(screenReceiver != null)
			{
				unregisterReceiver(screenReceiver);
			}
			screenReceiver = null;
			
			MainPage.initViews().destroy();
			if(imageCache != null)
			{
				imageCache.release();
			}
			serviceListener = null;
			
			// While playing, notifyConnectionState is called before the service is stopped.
			if(MiSoundManager.getInstance().isPlaying())
			{
				MiSoundManager.getInstance().notifyConnectionState();
			}
			
			// a recreate (the connection-lost Retry) comes back at once: the service's process stays
			if(!isChangingConfigurations())
			{
				// stopService is skipped on a configuration-change recreate; unbinding happens in
				// both cases.
				MiSoundManager.getInstance().stopService();
			}
			MiSoundManager.getInstance().unbindMiSoundService2(this);
			
			MiSoundManager.getServiceName();
			// Pending statistics are flushed before the manager is destroyed.
			if(StatisticsManager.getInstance() != null)
			{
				StatisticsManager.getInstance().flush();
			}
			StatisticsManager.destroy();
			
			com.xiaomi.smarthome.authlib.a_2.b().a();
			Log.i(TAG, "MiSoundActivity  ================================onDestroy()");
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		Log.i(TAG, "MiSoundActivity  ================================onPause()");
		if(permissionDenied == false)
		{
			// Marks paused and drops any parked connect under pauseLock, so events arriving from
			// now on are parked fresh.
			synchronized(pauseLock)
			{
				activityPaused = true;
				pendingConnect = null;
			}
			if(ControlPage.initViews().isShown())
			{
				ControlPage.initViews().pause();
			}
			if(PopupLayer.initViews().isShown())
			{
				PopupLayer.initViews().pause();
			}
			if(MainPage.initViews().isShown())
			{
				MainPage.initViews().resume();
			}
			// Tells the manager the UI went to the background; onResume answers with
			// notifyResumed.
			MiSoundManager.getInstance().notifySuspended();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.i(TAG, "MiSoundActivity  ================================onResume() mIsActivityPaused=" + activityPaused);
		if(permissionDenied == false)
		{
			MiSoundManager.getInstance().notifyResumed();
			
			synchronized(pauseLock)
			{
				// Resume work runs only after a real pause; the first onResume after onCreate
				// finds activityPaused false and skips to the 10 s scan task.
				if(activityPaused == true)
				{
					activityPaused = false;
					//处理在后台时挂起的连接事件
					if(pendingConnect != null && pendingConnect.device != null)
					{
						// Replayed 2 s later, and age is measured when the runnable runs, so an
						// event parked 59 s before resume is 61 s old and takes the reconnect
						// path.
						final PendingConnect pending = pendingConnect; 
						handler.postDelayed(new Runnable()
						{
							
							@Override
							public void run()
							{
								if(System.currentTimeMillis() - pending.timestamp <= 60000)
								{
									// task is null on replay, so no connect statistics are
									// tracked.
									connectListener.onConnectToSoundDevice(null, pending.device, pending.upgradeState);
								}
								else
								{
									Log.i(TAG, "MiSoundActivity  ================================挂起的连接超过一分钟不再处理该事件,重启发现和连接");
									// Reconnect by udn: port 2, host set to the parked udn,
									// timeout set to now for the elapsed-time logs.
									ConnectTask task = new ConnectTask();
									task.connected = true;
									task.port = 2;
									task.host = pending.device.udn;
									task.timeout = System.currentTimeMillis();
									MiSoundManager.getInstance().skipNext();
									MiSoundManager.getInstance().setCacheEnabled(false);
									MiSoundManager.getInstance().notifyConnectionState();
									MiSoundManager.getInstance().connect(task, false);
								}
							}
						}, 2000);
						// The return skips both the general refresh and the 10 s scan task for
						// this resume.
						pendingConnect = null;
						return;
					}
					
					// General refresh 2 s after a resume without a parked connect.
					handler.postDelayed(new Runnable()
					{
						
						@Override
						public void run()
						{
							if(MainPage.initViews().isShown())
							{
								MainPage.initViews().pause();
							}
							if(PopupLayer.initViews().isShown())
							{
								PopupLayer.initViews().pause();
							}
							if(ControlPage.initViews().isShown())
							{
								ControlPage.initViews().pause();
							}
							
							if(DensityUtils.isWifiConnected(MiSoundActivity.this))
							{
								if(!databaseReady)
								{
									initDatabase();
								}
								// A target from onNewIntent starts discovery only when a device is
								// connected and its udn (or ip) differs; with no device connected
								// this branch is skipped and the target stays set.
								if(connectUuid != null && soundContext.soundDevice != null && !connectUuid.equals(soundContext.soundDevice.udn))
								{
									if(!SoundConfigPage.initViews().isShown())
									{
										MainPage.initViews().switchChild("2", true);
									}
									SoundConfigPage.initViews().switchChild("2", true);
									SoundNetworkConfigPage.initViews().discoverAndConnectSound(connectUuid, true);
									connectUuid = null;
								}
								else if(connectIp != null && soundContext.soundDevice != null && !connectIp.equals(soundContext.soundDevice.ip))
								{
									if(!SoundConfigPage.initViews().isShown())
									{
										MainPage.initViews().switchChild("2", true);
									}
									SoundConfigPage.initViews().switchChild("2", true);
									SoundNetworkConfigPage.initViews().discoverAndConnectSoundByIp(connectIp);
									connectIp = null;
								}
								else if(SoundConfigPage.initViews().isShown())
								{
									// The Wi-Fi picker and FAQ are left alone, step 3 is
									// refreshed, a shown network config page or ConfigSoundNetwork
									// is released, and from NoWifiScreen the flow moves to the
									// network config page.
									if(!SelectWifiScreen.initViews().isShown())
									{
										if(SelectedWifiForDeviceStep3.initViews().isShown())
										{
											SelectedWifiForDeviceStep3.initViews().dispatchVisibility(true);
										}
										else if(SoundNetworkConfigPage.initViews().isShown())
										{
											SoundNetworkConfigPage.initViews().release();
										}
										else if(ConfigSoundNetwork.initViews().isShown())
										{
											ConfigSoundNetwork.initViews().release();
										}
										else if(!FaqScreen.initViews().isShown())
										{
											if(SoundNetworkConfigPage.initViews().isShown() && SoundNetworkConfigPage.initViews().hide())
											{
												SoundNetworkConfigPage.initViews().scheduleWifiCheck();
											}
											else if(NoWifiScreen.initViews().isShown())
											{
												SoundConfigPage.initViews().switchChild("2", true);
												SoundNetworkConfigPage.initViews().release();
											}
										}
									}
								}
								else
								{
									//如果有数据库记录则发起一个连接
									String udn = null;
									try
									{
										DatabaseManager manager = new DatabaseManager(MiSoundActivity.this);
										ArrayList<SoundDevice> deviceList = manager.getDeviceHistoryBySsid(DensityUtils.getWifiSsid(MiSoundActivity.this));
										SoundDevice device;
										if(deviceList != null && deviceList.size() >= 1 && (device = deviceList.get(0)) != null)
										{
											udn = device.udn;
										}
										else
										{
											udn = null;
										}
										manager.close();
									}
									catch(Exception e)
									{
										//
									}
									// A stored device for this Wi-Fi leads to a forced reconnect
									// unless the manager reports playing; with none the network
									// config page is shown.
									if(udn != null && !udn.isEmpty())
									{
										if(!MiSoundManager.getInstance().isPlaying())
										{
											Log.i(TAG, "MiSoundActivity===========检测到没有连接,强制重新连接!");
											// Same task shape as the stale-event path: port 2 with
											// the stored udn and timeout set to now.
											ConnectTask task = new ConnectTask();
											task.connected = true;
											task.port = 2;
											task.host = udn;
											task.timeout = System.currentTimeMillis();
											MiSoundManager.getInstance().setCacheEnabled(false);
											MiSoundManager.getInstance().connect(task, false);
										}
										else
										{
											Log.i(TAG, "MiSoundActivity===========检测到已有连接!");
										}
									}
									else
									{
										MainPage.initViews().switchChild("2", true);
										SoundConfigPage.initViews().switchChild("2", true);
										SoundNetworkConfigPage.initViews().release();
									}
								}
							}
							else
							{
								//通知停止WiFi扫描
								Intent intentStopScan = new Intent("com.mi.umi.controlpoint.ACTION_stop_scan");
								sendBroadcast(intentStopScan);

								// Without Wi-Fi the choice follows the disconnect message; outside
								// the setup flow NoWifiScreen is shown.
								if(SoundConfigPage.initViews().isShown())
								{
									if(!SelectWifiScreen.initViews().isShown())
									{
										if(SelectedWifiForDeviceStep3.initViews().isShown())
										{
											SelectedWifiForDeviceStep3.initViews().dispatchVisibility(true);
										}
										else if(ConfigSoundNetwork.initViews().isShown())
										{
											ConfigSoundNetwork.initViews().hide();
										}
										else if(!FaqScreen.initViews().isShown())
										{
											if(SoundNetworkConfigPage.initViews().isShown() && SoundNetworkConfigPage.initViews().hide())
											{
												SoundNetworkConfigPage.initViews().onDestroy();
											}
											else
											{
												Log.i(TAG, "CHILD_ID_NO_WIFI_NETWORK=================================================5");
												SoundConfigPage.initViews().switchChild("3", true);
											}
										}
									}
								}
								else
								{
									//显示未连接网络
									MainPage.initViews().switchChild("2", true);
									Log.i(TAG, "CHILD_ID_NO_WIFI_NETWORK=================================================6");
									SoundConfigPage.initViews().switchChild("3", true);
								}
							}
						}
					}, 2000);
				}
			}
			// 10 s after each resume that did not replay a parked connect, scanning restarts on
			// Wi-Fi or a stop-scan broadcast goes out.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if(DensityUtils.isWifiConnected(MiSoundActivity.this))
					{
						try
						{
							WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
							if(wifiManager != null)
							{
								wifiManager.startScan();
							}
							Intent iit = new Intent();
							iit.setClass(MiSoundActivity.this, WifiScanService.class);
							startService(iit);
						}
						catch(Exception e)
						{
							//
						}
					}
					else
					{
						Intent intentStopScan = new Intent("com.mi.umi.controlpoint.ACTION_stop_scan");
						sendBroadcast(intentStopScan);
					}
				}
			}, 10000);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			try
			{
				// Back first closes an open volume popup and consumes the key.
				if(volumePopup != null && volumePopup.isShowing())
				{
					handler.removeMessages(MSG_ID_CLOSE_VOLUME_POPUP);
					volumePopup.dismiss();
					volumePopup = null;
					return true;
				}
			}
			catch(Exception e)
			{
				volumePopup = null;
			}
		}
		
		// Layers get the key in the order ControlPage, PopupLayer, SettingLayer, MainPage; the
		// first that consumes it ends handling.
		if(ControlPage.initViews().isShown())
		{
			if(ControlPage.initViews().dispatchKeyEvent(event))
			{
				return true;
			}
		}
		if(PopupLayer.initViews().isShown())
		{
			if(PopupLayer.initViews().dispatchKeyEvent(event))
			{
				return true;
			}
		}
		if(SettingLayer.getInstance().handleKeyEvent(event))
		{
			return true;
		}
		if(MainPage.initViews().isShown())
		{
			if(MainPage.initViews().dispatchKeyEvent(event))
			{
				return true;
			}
		}
		
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// The first unconsumed Back shows the exit toast and arms MSG_ID_BACK_PRESSED for 2 s;
			// a second Back before it fires finishes the Activity.
			if(backPressedOnce == false)
			{
				backPressedOnce = true;
				MainPage.initViews().showToastRes(R.string.exit_this_app_by_press_again, true);
				handler.removeMessages(MSG_ID_BACK_PRESSED);
				handler.sendEmptyMessageDelayed(MSG_ID_BACK_PRESSED, 2000);
			}
			else
			{
				if(SoundNetworkConfigPage.initViews().isShown())
				{
					// The network config page is destroyed before finishing.
					SoundNetworkConfigPage.initViews().onDestroy();
				}
				finish();
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Volume keys change the speaker volume only while the manager reports playing;
			// otherwise the case falls through to the volume-down check, which also fails, and the
			// key reaches the superclass.
			if(MiSoundManager.getInstance().isPlaying())
			{
				lastKeyPressTime = System.currentTimeMillis();
				adjustVolume(1, 0);
				return true;
			}
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if(MiSoundManager.getInstance().isPlaying())
			{
				lastKeyPressTime = System.currentTimeMillis();
				// Each press moves the volume by 2 once the popup is open; the press that opens it
				// only shows the current value.
				adjustVolume(-1, 0);
				return true;
			}
			break;
		default:
			break;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		// Counts ACTION_DOWN events less than 200 ms apart and resets on a slower tap, so the
		// action fires on the twelfth tap of a quick run (count 11 > 10) and the count restarts.
		// Activity.onTouchEvent sees only touches no view consumed.
		if(action == MotionEvent.ACTION_DOWN)
		{
			//快速连续点击超过10次时打开调试模式
			long time = System.currentTimeMillis();
			if(time - lastTouchTime < 200)
			{
				Log.i(TAG, "MotionEvent.ACTION_DOWN==========================mTouchTimes=" + touchCount);
				touchCount++;
				if(touchCount > 10)
				{
					touchCount = 0;
					// clearQueue is called and a toast announces the debug mode.
					MiSoundManager.getInstance().clearQueue();
					Toast.makeText(this, "Enable OhNet full debug mode!", Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				touchCount = 0;
			}
			lastTouchTime = time;
		}
		return super.onTouchEvent(event);
	}
	
	public ViewGroup getRootView()
	{
		return rootView;
	}
	
	public SoundContext getSoundContext()
	{
		return soundContext;
	}
	
	public boolean hasConnectedDeviceFeature()
	{
		// False when there is no context or device; otherwise the answer comes from
		// supportsFeature with the number given.
		return soundContext != null && soundContext.soundDevice != null && soundContext.soundDevice.supportsFeature(18);
	}
	
	public void notifyNewDeviceConfigSuccess(final String ssid)
	{
		// Posted to the UI thread, where scanResults is read and rebuilt.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				//从扫描结果中移除已配置成功的音箱热点
				if(ssid != null && soundContext != null && soundContext.scanResults != null)
				{
					ScanResult scanResult = null;
					// Only the first entry whose SSID matches is removed; duplicates stay in the
					// list.
					for(ScanResult item : soundContext.scanResults)
					{
						if(item != null && ssid.equals(item.SSID))
						{
							scanResult = item;
							break;
						}
					}
					if(scanResult != null)
					{
						Log.i(TAG, "ConfigSoundNetwork==========================notifyNewDeviceConfigSuccess=" + ssid);
						soundContext.scanResults.remove(scanResult);
					}
				}
			}
		});
	}
	
	public void resetTitleBarBackground()
	{
		// Sets the root background to the title-bar colour; called before each switch to the
		// player or upgrade pages.
		rootView.setBackgroundResource(R.color.mi_sound_title_bar_bg_color);
	}
	
	private void registerModules()
	{
		// Every page singleton is created before any registerChild call, because the tree below
		// reaches them through initViews(). MainPage, PopupLayer and ControlPage are passed true,
		// the other pages false.
		MainPage.initInstance(this, true);
		MainAppPage.initInstance(this, true);
		BottomPlayerPage.initInstance(this, false);
		ChannelListPage.init(this, false);
		PlaylistMusicPage.initInstance(this, false);
		DownloadManagePage.init(this, false);
		RadioDetailPage.initInstance21(this, false);
		PlayerPage.initInstance(this, false);
		AddMusicPage.initInstance17(this, false);
		MusicSourcePage.initInstance8(this, false);
		MusicCategoryPage.initInstance(this, false);
		CategoryListFragment.initInstance(this, false);
		AlbumListFragment.initInstance(this, false);
		AlbumDetail4Music.initInstance2(this, false);
		PhoneStorageTab.initInstance(this, false);
		AudioListPage.initInstance5(this, false);
		MediaStoragePage.initInstance(this, false);
		MusicListPage.initInstance7(this, false);
		SearchMusicPage.initInstance11(this, false);
		ArtistMusicPage.initInstance(this, false);
		MusicSearchPage.initInstance(this, false);
		SoundDownloadPage.initInstance(this, false);
		MediaListPage.initInstance(this, false);
		TryListenHistoryPage.initInstance9(this, false);
		SubscribeRadioPage.initInstance(this, false);
		RadioServicePage.initInstance51(this, false);
		TopCategoryPage.initInstance(this, false);
		RadioCategoryPage.initInstance48(this, false);
		SubCategoryPage.initInstance(this, false);
		RadioListPage.initInstance50(this, false);
		RadioDetailFragment.initInstance49(this, false);
		RadioSearchPage.initInstance(this, false);
		RadioSearchPage2.initInstance(this, false);
		ListenHistoryPage.initInstance(this, false);
		SearchPage.initInstance(this, false);
		SearchAllPage.initInstance(this, false);
		com.mi.umi.controlpoint.radio.detail.MusicSearchPage.initInstance20(this, false);
		SearchRadioPage.initInstance(this, false);
		AlarmSettingsPage.initInstance27(this, false);
		UpgradeHelper.initInstance(this, false);
		AboutPage.initInstance25(this, false);
		FeedbackPage.initInstance33(this, false);
		UpgradeLogPage.initInstance(this, false);
		AlarmEditor.initInstance(this, false);
		AlarmRingPage.initInstance(this, false);
		AlarmRingSelector.initInstance(this, false);
		RemoteConnectionPage.initInstance(this, false);
		HelpPage.initInstance26(this, false);
		SoundSettingPage.initInstance(this, false);
		SoundEffectPage.initInstance(this, false);
		CustomSoundEffectPage.initInstance32(this, false);
		NetworkDiagnosisPage.initInstance(this, false);
		DnsSettingPage.initInstance(this, false);
		NetworkDiagnosisPage2.initInstance(this, false);
		NetworkDiagnosisPage3.initInstance(this, false);
		VoiceDetailPage.initInstance46(this, false);
		SmartDeviceSettingPage.initInstance35(this, false);
		VoiceCommandPage.initInstance(this, false);
		PairBtControllerPage.initInstance(this, false);
		HardwareResetPage.initInstance(this, false);
		SoundConfigPage.initInstance(this, false);
		LoginScreen.initInstance(this, false);
		SoundNetworkConfigPage.initInstance(this, false);
		NoWifiScreen.initInstance(this, false);
		WifiConfigFailedScreen.initInstance(this, false);
		NotFoundDeviceScreen.initInstance(this, false);
		SelectWifiScreen.initInstance67(this, false);
		ScanningScreen.initInstance66(this, false);
		SelectedWifiForDeviceStep3.initInstance68(this, false);
		ConfigSoundNetwork.initInstance(this, false);
		FaqScreen.initInstance(this, false);
		ResetStepOneScreen.initInstance65(this, false);
		VoiceGuidancePage.initInstance(this, false);
		SoundDeviceManagePage.initInstance(this, false);
		AccountPage.initInstance(this, false);
		SoundDeviceDetailPage.initInstance(this, false);
		PopupLayer.initInstance(this, true);
		com.mi.umi.controlpoint.channel.MusicListPage.initInstance(this, false);
		AddPlaylistPage.initInstance(this, false);
		AddToChannelPage.initInstance(this, false);
		MoreFunctionPanel.initInstance(this, false);
		ControlPage.initInstance(this, true);
		RepeatMenu.initInstance(this, false);
		AlarmTypeMenu.initInstance(this, false);
		RenameChannelPanel.initInstance(this, false);
		CreateChannelMenu.initInstance(this, false);
		DelayCloseMenu.initInstance(this, false);
		EmptyMenu.initInstance(this, false);
		EditPromptMenu.initInstance(this, false);
		AudioListMenu.initInstance(this, false);
		RadioListMenu.initInstance(this, false);
		CommonDialogMenu.initInstance(this, false);
		DelayConnectMenu.initInstance(this, false);
		RenameDeviceMenu.initInstance(this, false);
		SoundDeviceMenu.initInstance88(this, false);
		DeleteDialogMenu.initInstance(this, false);
		ConnectionLostMenu.initInstance(this, false);
		StartTimeMenu.initInstance(this, false);
		NewDeviceMenu.initInstance(this, false);
		TrackNumberMenu.initInstance(this, false);
		ListMenuPanel.initInstance(this, false);
		ListSelectorPanel.initInstance(this, false);
		WeekSelectorMenu.initInstance90(this, false);
		WifiSelectorPage.initInstance(this, false);
		ConnectModeMenu.initInstance89(this, false);
		DurationMenu.initInstance(this, false);
		SettingLayer.initInstance(this);
		
		// Child ids are the strings switchChild uses throughout this class, e.g. MainPage "1" and
		// "2", MainAppPage "8" for UpgradeHelper, ControlPage "9", "14" and "16"; the ids need not
		// be contiguous.
		MainPage.initViews().registerChild(MainAppPage.initViews(), "1");
		MainAppPage.initViews().registerChild(BottomPlayerPage.initViews(), "1");
		BottomPlayerPage.initViews().registerChild(ChannelListPage.initViews(), "1");
		BottomPlayerPage.initViews().registerChild(PlaylistMusicPage.initViews(), "2");
		BottomPlayerPage.initViews().registerChild(DownloadManagePage.initViews(), "3");
		MainAppPage.initViews().registerChild(PlayerPage.initViews(), "3");
		MainAppPage.initViews().registerChild(AddMusicPage.initViews(), "4");
		AddMusicPage.initViews().registerChild(MusicSourcePage.initViews(), "1");
		AddMusicPage.initViews().registerChild(MusicCategoryPage.initViews(), "2");
		AddMusicPage.initViews().registerChild(CategoryListFragment.initViews(), "3");
		AddMusicPage.initViews().registerChild(AlbumListFragment.initViews(), "4");
		AddMusicPage.initViews().registerChild(AlbumDetail4Music.initViews(), "5");
		AddMusicPage.initViews().registerChild(PhoneStorageTab.initViews(), "6");
		AddMusicPage.initViews().registerChild(AudioListPage.initViews(), "7");
		AddMusicPage.initViews().registerChild(MediaStoragePage.initViews(), "8");
		AddMusicPage.initViews().registerChild(MusicListPage.initViews(), "9");
		AddMusicPage.initViews().registerChild(SearchMusicPage.initViews(), "10");
		AddMusicPage.initViews().registerChild(ArtistMusicPage.initViews(), "11");
		AddMusicPage.initViews().registerChild(MusicSearchPage.initViews(), "12");
		AddMusicPage.initViews().registerChild(SoundDownloadPage.initViews(), "13");
		AddMusicPage.initViews().registerChild(MediaListPage.initViews(), "14");
		AddMusicPage.initViews().registerChild(TryListenHistoryPage.initViews(), "15");
		MainAppPage.initViews().registerChild(SubscribeRadioPage.initViews(), "5");
		SubscribeRadioPage.initViews().registerChild(RadioServicePage.initViews(), "1");
		SubscribeRadioPage.initViews().registerChild(TopCategoryPage.initViews(), "2");
		SubscribeRadioPage.initViews().registerChild(RadioCategoryPage.initViews(), "3");
		SubscribeRadioPage.initViews().registerChild(SubCategoryPage.initViews(), "4");
		SubscribeRadioPage.initViews().registerChild(RadioListPage.initViews(), "5");
		SubscribeRadioPage.initViews().registerChild(RadioDetailFragment.initViews(), "6");
		SubscribeRadioPage.initViews().registerChild(RadioSearchPage.initViews(), "7");
		SubscribeRadioPage.initViews().registerChild(RadioSearchPage2.initViews(), "8");
		SubscribeRadioPage.initViews().registerChild(ListenHistoryPage.initViews(), "9");
		MainAppPage.initViews().registerChild(SearchPage.initViews(), "6");
		SearchPage.initViews().registerChild(SearchAllPage.initViews(), "1");
		SearchPage.initViews().registerChild(com.mi.umi.controlpoint.radio.detail.MusicSearchPage.initViews(), "2");
		SearchPage.initViews().registerChild(SearchRadioPage.initViews(), "3");
		SearchPage.initViews().registerChild(RadioDetailPage.initViews(), "4");
		MainAppPage.initViews().registerChild(AlarmSettingsPage.initViews(), "7");
		MainAppPage.initViews().registerChild(UpgradeHelper.initViews(), "8");
		MainAppPage.initViews().registerChild(HardwareResetPage.initViews(), "9");
		MainAppPage.initViews().registerChild(AboutPage.initViews(), "10");
		MainAppPage.initViews().registerChild(FeedbackPage.initViews(), "11");
		MainAppPage.initViews().registerChild(UpgradeLogPage.initViews(), "12");
		MainAppPage.initViews().registerChild(AlarmEditor.initViews(), "13");
		MainAppPage.initViews().registerChild(AlarmRingPage.initViews(), "14");
		MainAppPage.initViews().registerChild(AlarmRingSelector.initViews(), "15");
		MainAppPage.initViews().registerChild(RemoteConnectionPage.initViews(), "16");
		MainAppPage.initViews().registerChild(HelpPage.initViews(), "17");
		MainAppPage.initViews().registerChild(SoundSettingPage.initViews(), "18");
		MainAppPage.initViews().registerChild(SoundEffectPage.initViews(), "19");
		MainAppPage.initViews().registerChild(CustomSoundEffectPage.initViews(), "20");
		MainAppPage.initViews().registerChild(NetworkDiagnosisPage.initViews(), "23");
		MainAppPage.initViews().registerChild(DnsSettingPage.initViews(), "24");
		MainAppPage.initViews().registerChild(NetworkDiagnosisPage2.initViews(), "25");
		MainAppPage.initViews().registerChild(NetworkDiagnosisPage3.initViews(), "26");
		MainAppPage.initViews().registerChild(VoiceDetailPage.initViews(), "27");
		MainAppPage.initViews().registerChild(SmartDeviceSettingPage.initViews(), "28");
		MainAppPage.initViews().registerChild(VoiceCommandPage.initViews(), "29");
		MainAppPage.initViews().registerChild(PairBtControllerPage.initViews(), "31");
		MainPage.initViews().registerChild(SoundConfigPage.initViews(), "2");
		SoundConfigPage.initViews().registerChild(LoginScreen.initViews(), "1");
		SoundConfigPage.initViews().registerChild(SoundNetworkConfigPage.initViews(), "2");
		SoundConfigPage.initViews().registerChild(NoWifiScreen.initViews(), "3");
		SoundConfigPage.initViews().registerChild(NotFoundDeviceScreen.initViews(), "4");
		SoundConfigPage.initViews().registerChild(ResetStepOneScreen.initViews(), "5");
		SoundConfigPage.initViews().registerChild(SelectWifiScreen.initViews(), "6");
		SoundConfigPage.initViews().registerChild(ScanningScreen.initViews(), "7");
		SoundConfigPage.initViews().registerChild(SelectedWifiForDeviceStep3.initViews(), "8");
		SoundConfigPage.initViews().registerChild(ConfigSoundNetwork.initViews(), "9");
		SoundConfigPage.initViews().registerChild(WifiConfigFailedScreen.initViews(), "10");
		SoundConfigPage.initViews().registerChild(FaqScreen.initViews(), "11");
		SoundConfigPage.initViews().registerChild(VoiceGuidancePage.initViews(), "12");
		MainPage.initViews().registerChild(SoundDeviceManagePage.initViews(), "3");
		MainPage.initViews().registerChild(AccountPage.initViews(), "4");
		MainPage.initViews().registerChild(SoundDeviceDetailPage.initViews(), "5");
		PopupLayer.initViews().registerChild(com.mi.umi.controlpoint.channel.MusicListPage.initViews(), "0");
		PopupLayer.initViews().registerChild(MoreFunctionPanel.initViews(), "1");
		PopupLayer.initViews().registerChild(AddPlaylistPage.initViews(), "2");
		PopupLayer.initViews().registerChild(AddToChannelPage.initViews(), "4");
		ControlPage.initViews().registerChild(AudioListMenu.initViews(), "0");
		ControlPage.initViews().registerChild(EditPromptMenu.initViews(), "1");
		ControlPage.initViews().registerChild(RadioListMenu.initViews(), "2");
		ControlPage.initViews().registerChild(DeleteDialogMenu.initViews(), "3");
		ControlPage.initViews().registerChild(RenameChannelPanel.initViews(), "4");
		ControlPage.initViews().registerChild(EmptyMenu.initViews(), "5");
		ControlPage.initViews().registerChild(RenameDeviceMenu.initViews(), "6");
		ControlPage.initViews().registerChild(SoundDeviceMenu.initViews(), "7");
		ControlPage.initViews().registerChild(DelayCloseMenu.initViews(), "8");
		ControlPage.initViews().registerChild(CommonDialogMenu.initViews(), "9");
		ControlPage.initViews().registerChild(DelayConnectMenu.initViews(), "10");
		ControlPage.initViews().registerChild(RepeatMenu.initViews(), "11");
		ControlPage.initViews().registerChild(WeekSelectorMenu.initViews(), "12");
		ControlPage.initViews().registerChild(WifiSelectorPage.initViews(), "13");
		ControlPage.initViews().registerChild(ConnectionLostMenu.initViews(), "14");
		ControlPage.initViews().registerChild(ConnectModeMenu.initViews(), "15");
		ControlPage.initViews().registerChild(NewDeviceMenu.initViews(), "16");
		ControlPage.initViews().registerChild(CreateChannelMenu.initViews(), "17");
		ControlPage.initViews().registerChild(StartTimeMenu.initViews(), "19");
		ControlPage.initViews().registerChild(DurationMenu.initViews(), "20");
		ControlPage.initViews().registerChild(AlarmTypeMenu.initViews(), "21");
		ControlPage.initViews().registerChild(TrackNumberMenu.initViews(), "22");
		ControlPage.initViews().registerChild(ListSelectorPanel.initViews(), "23");
		ControlPage.initViews().registerChild(ListMenuPanel.initViews(), "24");
		
		// Only container pages get transition animations; PopupLayer slides vertically, the others
		// horizontally.
		MainPage.initViews().loadAnimations(R.anim.push_right_in, R.anim.push_left_out);
		MainAppPage.initViews().loadAnimations(R.anim.push_right_in, R.anim.push_left_out);
		BottomPlayerPage.initViews().loadAnimations(R.anim.push_right_in, R.anim.push_left_out);
		AddMusicPage.initViews().loadAnimations(R.anim.push_right_in, R.anim.push_left_out);
		SubscribeRadioPage.initViews().loadAnimations(R.anim.push_right_in, R.anim.push_left_out);
		SearchPage.initViews().loadAnimations(R.anim.push_right_in, R.anim.push_left_out);
		SoundConfigPage.initViews().loadAnimations(R.anim.push_right_in, R.anim.push_left_out);
		PopupLayer.initViews().loadAnimations(R.anim.push_bottom_in, R.anim.push_top_out);
	}
	
	private void createStorageDirs()
	{
		String status = Environment.getExternalStorageState();  
		// Without mounted storage a dialog finishes the Activity on confirm, but onCreate does not
		// wait and continues its setup.
		if(!status.equals(Environment.MEDIA_MOUNTED))
		{
			new AlertDialog.Builder(this).setTitle(R.string.prompt).setIcon(android.R.drawable.ic_dialog_info).setMessage(R.string.no_sdcard_and_exit).setPositiveButton (R.string.confirm, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					MiSoundActivity.this.finish();
				}
			}).show();
		}
		else
		{
			File sdFile = Environment.getExternalStorageDirectory();
			// mkdir creates one level only, so MiSound_Dir is made before its children; when a
			// plain file holds the path mkdir fails and the directory stays missing.
			File file = new File(sdFile.getAbsoluteFile() + "/MiSound_Dir");
			if(!file.exists() || file.isFile())
			{
				file.mkdir();
			}
			
			File databases = new File(sdFile.getAbsoluteFile() + "/MiSound_Dir/database");
			if(!databases.exists() || databases.isFile())
			{
				databases.mkdir();
			}
			
			File imageDir = new File(sdFile.getAbsoluteFile() + "/MiSound_Dir/images");
			if(!imageDir.exists() || imageDir.isFile())
			{
				imageDir.mkdir();
			}
			
			File lyricsCache = new File(sdFile.getAbsoluteFile() + "/MiSound_Dir/lyrics");
			if(!lyricsCache.exists() || lyricsCache.isFile())
			{
				lyricsCache.mkdir();
			}
			
			final File oldImageCache = new File(sdFile.getAbsoluteFile() + "/MiSound_Dir/image_cache");
			// Leftover image_cache and images2 directories are emptied on background threads:
			// plain files are deleted, then the directory itself only if listFiles returns
			// nothing, so a subdirectory keeps it.
			if(oldImageCache.exists() && oldImageCache.isDirectory())
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						File[] files = oldImageCache.listFiles();
						
						File file = null;
						if(files != null && files.length > 0)
						{
							int length = files.length;       
							for(int i = 0; i < length; i++)
							{
								file = files[i];
								
								if(file != null && file.isFile())
								{
									file.delete();// 删除所有文件
								}
							}
						}
						
						files = oldImageCache.listFiles();
						if(files == null || files.length == 0)
						{
							oldImageCache.delete();
						}
					}
				}).start();
			}
			
			final File cacheDir = new File(sdFile.getAbsoluteFile() + "/MiSound_Dir/images2");
			if(cacheDir.exists() && cacheDir.isDirectory())
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						File[] imageFiles = cacheDir.listFiles();
						
						File imageFile = null;
						if(imageFiles != null && imageFiles.length > 0)
						{
							int length = imageFiles.length;       
							for(int i = 0; i < length; i++)
							{
								imageFile = imageFiles[i];
								
								if(imageFile != null && imageFile.isFile())
								{
									imageFile.delete();// 删除所有文件
								}
							}
						}
						
						imageFiles = cacheDir.listFiles();
						if(imageFiles == null || imageFiles.length == 0)
						{
							cacheDir.delete();
						}
					}
				}).start();
			}
		}
	}
	
	/**
	 * Connect event held while the Activity is paused; onResume reads its device, upgradeState and
	 * timestamp.
	 */
	private class PendingConnect
	{
		private SoundDevice device = null;
		private String upgradeState = null;
		private long timestamp = 0;
	}
	
	/**
	 * Zero-length array used only as a monitor for activityPaused and pendingConnect.
	 */
	private byte[] pauseLock = new byte[0];
	private boolean activityPaused = false;
	private PendingConnect pendingConnect = null;
	/**
	 * direction +1 or -1 comes from volume keys, 0 from a remote update carrying value. The first
	 * call builds the popup from the manager's current volume without changing it; later calls
	 * step or set the shown value. Every call re-arms the 2 s auto-close.
	 */
	private void adjustVolume(final int direction, final int value)
	{
		handler.removeMessages(MSG_ID_CLOSE_VOLUME_POPUP);
		if(volumePopup == null)
		{
			// Initial value from getSystemUpdateId; 0 or below shows the mute icon.
			int systemVolume = MiSoundManager.getInstance().getSystemUpdateId();
			
			View contentView = View.inflate(this, R.layout.volume_adjust, null);
			// Tapping anywhere on the full-screen content closes the popup early.
			contentView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					handler.removeMessages(MSG_ID_CLOSE_VOLUME_POPUP);
					try
					{
						if(volumePopup != null)
						{
							if(volumePopup.isShowing())
							{
								volumePopup.dismiss();
							}
							volumePopup = null;
						}
					}
					catch(Exception e)
					{
						volumePopup = null;
					}
				}
			});
			VolumeView3 volumeView = (VolumeView3) ViewWrapper.findById(contentView, R.id.volume_view).getView();
			volumeView.setMaxVolume(100);
			volumeView.setMinVolume(0);
			volumeView.setCurrentVolume(systemVolume);
			
			if(systemVolume <= 0)
			{
				volumeView.setImageResource(R.drawable.volumepop_mute);
			}
			else
			{
				volumeView.setImageResource(R.drawable.volumepop_normal);
			}
			// The tag records which kind of call opened the popup.
			volumeView.setTag(direction);
			try
			{
			volumePopup = new PopupWindow();
			volumePopup.setContentView(contentView);
			// The popup covers the whole root view and is centred on it.
			volumePopup.setWidth(rootView.getWidth());
			volumePopup.setHeight(rootView.getHeight());
			volumePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
			volumePopup.setOnDismissListener(new PopupWindow.OnDismissListener()
			{	
				@Override
				public void onDismiss()
				{
					// Also nulls the field when the window is dismissed some other way.
					volumePopup = null;
				}
			});
			}
			catch(Exception e)
			{
				
			}
		}
		else
		{
			View contentView = volumePopup.getContentView();
			if(contentView != null)
			{
				VolumeView3 volumeView = (VolumeView3) ViewWrapper.findById(contentView, R.id.volume_view).getView();
				Integer oldDirection = (Integer) volumeView.getTag();
				// A remote update to a popup opened by a key is not applied; it only re-arms the 2
				// s close.
				if(direction == 0 && direction != oldDirection.intValue())
				{
					handler.sendEmptyMessageDelayed(MSG_ID_CLOSE_VOLUME_POPUP, 2000);
					return;
				}
				
				int currentValue = volumeView.getCurrentVolume();
				// Steps of 2 clamped to 0..100, e.g. 99 up gives 101 then 100, and 1 down gives 0;
				// the new value is sent with seekTo before the view updates.
				if(direction == +1)
				{
					currentValue += 2;
					if(currentValue > 100)
					{
						currentValue = 100;
					}
					MiSoundManager.getInstance().seekTo(currentValue);
				}
				else if(direction == -1)
				{
					currentValue -= 2;
					if(currentValue < 0)
					{
						currentValue = 0;
					}
					MiSoundManager.getInstance().seekTo(currentValue);
				}
				else if(direction == 0)
				{
					// Remote values are shown as received, without clamping or sending.
					currentValue = value;
				}
				volumeView.setCurrentVolume(currentValue);
				if(currentValue <= 0)
				{
					volumeView.setImageResource(R.drawable.volumepop_mute);
				}
				else
				{
					volumeView.setImageResource(R.drawable.volumepop_normal);
				}
			}
		}
		handler.sendEmptyMessageDelayed(MSG_ID_CLOSE_VOLUME_POPUP, 2000);
	}
	
	/**
	 * 创建本地数据库，如果不能创建将提示
	 */
	private void initDatabase()
	{
		// Reading history and clearing old entries shows the database works; databaseReady becomes
		// true only when both succeed.
		DatabaseManager manager = new DatabaseManager(MiSoundActivity.this);
		try
		{
			manager.getDeviceHistory();
			manager.clearOldDeviceHistory();
			manager.close();
			databaseReady = true;
		}
		catch(SQLiteFullException e)
		{
			// A full disk shows a dialog that finishes the Activity on confirm; other exceptions
			// are not caught here.
			e.printStackTrace();
			new AlertDialog.Builder(this).setTitle(R.string.prompt).setIcon(android.R.drawable.ic_dialog_info).setMessage(R.string.the_storage_is_full).setPositiveButton (R.string.confirm, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					MiSoundActivity.this.finish();
				}
			}).show();
		}
	}
	
	/**
	 * Stays false after a failed initDatabase, which makes the Wi-Fi connect message and onResume
	 * retry.
	 */
	private boolean databaseReady = false;
	/**
	 * Each action removes its queued message before sending, so the handler holds at most one
	 * pending message per action.
	 */
	private BroadcastReceiver wifiReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			if(intent == null)
			{
				return;
			}
			
			String action = intent.getAction();
			if("ACTION_wifi_network_connect".equals(action))
			{
				handler.removeMessages(MSG_ID_WIFI_NETWORK_CONNECT);
				handler.sendEmptyMessage(MSG_ID_WIFI_NETWORK_CONNECT);
				Log.i(TAG, "==================================ACTION_WIFI_NETWORK_CONNECT");
			}
			else if("ACTION_wifi_network_disconnect".equals(action))
			{
				handler.removeMessages(MSG_ID_WIFI_NETWORK_DISCONNECT);
				handler.sendEmptyMessage(MSG_ID_WIFI_NETWORK_DISCONNECT);
				Log.i(TAG, "==================================ACTION_WIFI_NETWORK_DISCONNECT");
			}
			else if("ACTION_wifi_network_enable".equals(action))
			{
				handler.removeMessages(MSG_ID_WIFI_NETWORK_ENABLE);
				handler.sendEmptyMessage(MSG_ID_WIFI_NETWORK_ENABLE);
				Log.i(TAG, "==================================MSG_ID_WIFI_NETWORK_ENABLE");
			}
		}
	};
	
	/**
	 * Registered only on non-tablet devices; reads the lock_screen_switch config on every
	 * broadcast.
	 */
	private BroadcastReceiver screenReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action != null)
			{
				Log.i(TAG, "mScreenBroadcastReceiver.onReceive()==============" + action);
				
				//锁屏界面开关，只有明确设置为"true"时才开启
				String value = new DatabaseManager(context).getConfig("lock_screen_switch");
				// Only the exact string "true" enables the lock screen; null or any other value
				// leaves it off.
				boolean switchOn = value != null && "true".equals(value);
				
				if(switchOn)
				{
					if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action))
					{
						// While playing, the playback state is fetched and LockScreenActivity
						// starts only for "PLAYING" or "TRANSITIONING"; otherwise a broadcast asks
						// an open lock screen to close. ACTION_USER_PRESENT changes nothing.
						if(MiSoundManager.getInstance().onCompleted() && MiSoundManager.getInstance().isPlaying())
						{
							//正在播放时弹出锁屏页面
							MiSoundManager.getInstance().fetchPlaybackState(new MiSoundManager.OnStringResultListener()
							{
								@Override
								public void onResult(String s)
								{
									if("PLAYING".equals(s) || "TRANSITIONING".equals(s))
									{
										try
										{
											Intent intent2 = new Intent(context, LockScreenActivity.class);
                                                // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing
                                                // LockScreenActivity in the task forward instead of
                                                // stacking a second one.
                                                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
											context.startActivity(intent2);
										}
										catch(Exception e)
										{
											//
										}
									}
								}
							});
						}
						else
						{
							//通知LockScreen关闭
							Intent i = new Intent();
							i.setAction("com.mi.umi.controlpoint.LockScreenActivity.ACTION_notify_destroy");
							context.sendBroadcast(i);
						}
					}
					else if (Intent.ACTION_USER_PRESENT.equals(action))
					{
						//解锁时不做处理
					}
				}
			}
		}
	};
	
	/**
	 * State for the quick-tap counter in onTouchEvent.
	 */
	private long lastTouchTime = 0;
	private int touchCount = 0;
	
	/**
	 * Rebuilds soundContext.scanResults from each scan broadcast, raises permission or location
	 * dialogs on empty results, and offers newly seen hotspots through NewDeviceMenu.
	 */
	private BroadcastReceiver scanResultReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			if(intent != null && "com.mi.umi.controlpoint.ACTION_wifi_scan_result_broadcast".equals(intent.getAction()))
			{
				final List<ScanResult> wifiScanResultList = intent.getExtras().getParcelableArrayList("wifi_scan_results");
				// The two flags are stored into soundContext.scanning and soundContext.connected
				// and pick the dialog shown when the result list is empty.
				final boolean noPermission = intent.getExtras().getBoolean("wifi_scan_no_permission", false);
				final boolean locationServiceDisable = intent.getExtras().getBoolean("wifi_scan_location_service_disable", false);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						soundContext.scanning = noPermission;
						soundContext.connected = locationServiceDisable;

						//本次新出现的热点
						final List<ScanResult> newResults = new ArrayList<ScanResult>();
						// Snapshot of the previous list, taken before it is cleared, to tell which
						// SSIDs first appear in this scan.
						List<ScanResult> oldSSIDList = new ArrayList<ScanResult>();
						for (ScanResult old: soundContext.scanResults)
						{
							oldSSIDList.add(old);
						}
						soundContext.scanResults.clear();
						if (wifiScanResultList != null && wifiScanResultList.size() > 0)
						{
							// The connected speaker's own hotspot is recognised by the last four
							// characters of its mac and left out of the list.
							String currentShortUdn = null;
							if (soundContext.soundDevice != null &&
									soundContext.soundDevice.mac != null)
							{
								int count = soundContext.soundDevice.mac.length();
								if (count > 4)
								{
									currentShortUdn = soundContext.soundDevice.mac.substring(count - 4);
								}
							}

							for (ScanResult scanResult : wifiScanResultList)
							{
								if (scanResult == null || scanResult.SSID == null)
								{
									continue;
								}

								//忽略当前已连接音箱的热点
								if (currentShortUdn != null && scanResult.SSID.endsWith(currentShortUdn))
								{
									continue;
								}

								soundContext.scanResults.add(scanResult);

								// A result counts as new when its SSID was never offered (not in
								// ssids) and was absent from the previous list; with an empty
								// previous list every unoffered SSID is new. Example: previous A
								// and B, scan A and C, nothing offered yet, gives new C.
								if (!soundContext.ssids.contains(scanResult.SSID))
								{
									if (oldSSIDList.size() > 0)
									{
										boolean existed = false;
										for (ScanResult oldResult : oldSSIDList)
										{
											if (oldResult.SSID.equals(scanResult.SSID))
											{
												existed = true;
												break;
											}
										}
										if (!existed)
										{
											newResults.add(scanResult);
										}
									}
									else
									{
										newResults.add(scanResult);
									}
								}
							}
						}
						else if (soundContext.connected)
						{
							// With no results, the location-disabled flag takes precedence over
							// the no-permission flag; each opens CommonDialogMenu (ControlPage
							// "9").
							Log.i(TAG, "==============mNewSoundDeviceBroadcastReceiver: No       LOCATION_SERVICE_DISABLE.");

							String appName = getString(R.string.app_name);
							//提示去打开手机的定位服务
							ControlPage.initViews().showPage();
							ControlPage.initViews().switchChild("9", true);
							CommonDialogMenu.initViews().configure(getString(R.string.system_location_service_disable), R.drawable.setting_about, getString(R.string.location_service_disable_prompt, appName),
									getString(R.string.goto_open), new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											ControlPage.initViews().hidePage();
											try
											{
												Intent intent = new Intent();
												intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
												startActivity(intent);
											}
											catch (Exception e)
											{
												//
											}
										}
									}, getString(R.string.cancel), new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											ControlPage.initViews().hidePage();
										}
									});
						}
						else  if(soundContext.scanning)
						{
							Log.i(TAG, "==============mNewSoundDeviceBroadcastReceiver: No       ACCESS_WIFI_PERMISSION.");

							String appName = getString(R.string.app_name);
							//提示去打开应用权限
							ControlPage.initViews().showPage();
							ControlPage.initViews().switchChild("9", true);
							CommonDialogMenu.initViews().configure(getString(R.string.important_permission_disable), R.drawable.setting_about, getString(R.string.no_permission_prompt, appName),
									getString(R.string.goto_open), new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											ControlPage.initViews().hidePage();
											AppSettingsHelper.openAppSettings(MiSoundActivity.this, getPackageName());
										}
									}, getString(R.string.cancel), new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											ControlPage.initViews().hidePage();
										}
									});
						}

						if(wifiScanResultList != null)
						{
							// The incoming list is cleared once copied; the pages below get
							// soundContext.scanResults.
							wifiScanResultList.clear();
						}
						ChannelListPage.initViews().updateUpgradePrompt(false);
						SettingLayer.getInstance().refreshList();
						SoundDeviceManagePage.initViews().onScanResultsUpdated(soundContext.scanResults);
						SelectWifiScreen.initViews().updateScanResults(soundContext.scanResults);
						ScanningScreen.initViews().onScanResults(soundContext.scanResults);
						if(newResults.size() > 0)
						{
							boolean paused;
							synchronized(pauseLock)
							{
								paused = activityPaused;
							}
							// New hotspots are offered only while active and while none of the
							// device-manage, delayed-connect, upgrade or setup pages is visible.
							if(!paused && !SoundDeviceManagePage.initViews().isShown() && !DelayConnectMenu.initViews().isShown()
									&& !UpgradeHelper.initViews().isShown() && !SoundConfigPage.initViews().isShown())
							{
								final List<ScanResult> ssidList = new ArrayList<ScanResult>();
								for(ScanResult newScanResult : newResults)
								{
									// SSIDs of four characters or fewer are not offered.
									if(newScanResult != null && newScanResult.SSID != null && newScanResult.SSID.length() > 4)
									{
										ssidList.add(newScanResult);
									}
								}
								// With AppConfig.enabled off or nothing left to offer, the new
								// entries stay in scanResults and are no longer new on the next
								// scan.
								if(AppConfig.enabled && ssidList.size() > 0)
								{
									if(ControlPage.initViews().isShown())
									{
										ControlPage.initViews().hidePage();
									}
									ControlPage.initViews().showPage();
									// ControlPage child "16" is NewDeviceMenu; an open overlay is
									// closed first so the menu opens fresh.
									ControlPage.initViews().switchChild("16", true);
									
									NewDeviceMenu.initViews().showScanResults(ssidList, new NewDeviceMenu.DismissListener()
									{
										@Override
										public void onDismiss()
										{
											//记录已提示过的热点
											if(ssidList != null && ssidList.size() > 0)
											{
												// Dismissed SSIDs join ssids, so they are never
												// offered again while this soundContext lives.
												for(ScanResult newScanResult : ssidList)
												{
													if(newScanResult != null && !soundContext.ssids.contains(newScanResult.SSID))
													{
														soundContext.ssids.add(newScanResult.SSID);
													}
												}
											}
										}
									});
								}
							}
							else
							{
								// When offering is blocked the new entries leave scanResults, so
								// on the next scan they are missing from the previous list and
								// count as new again until they can be offered.
								MainPage.initViews().post(new Runnable()
								{
									@Override
									public void run()
									{
										soundContext.scanResults.removeAll(newResults);
									}
								});
							}
						}
					}
				});
			}
		}
	};
	
	/**
	 * Looks for one fixed package among the installed ones; on the first match a non-cancelable
	 * dialog starts its uninstall, finishes and kills this process.
	 */
	private void checkOldAppInstalled()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				PackageManager packageManager = getPackageManager();
				if(packageManager != null)
				{
					for(PackageInfo info : packageManager.getInstalledPackages(0))
					{
						if(info != null && "com.music.channel".equals(info.packageName))
						{
							//检测到旧版应用，提示卸载
							AlertDialog dialog = new AlertDialog.Builder(MiSoundActivity.this).create();
							dialog.setMessage("检测到较老版本的\"示例网络音响\",请将其卸载后重试.");
							dialog.setTitle(R.string.warning);
							dialog.setCanceledOnTouchOutside(false);
							dialog.setCancelable(false);
							dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface di, int which)
								{
									try
									{
										Uri uri = Uri.parse("package:com.music.channel");
										Intent intent = new Intent(Intent.ACTION_DELETE, uri);
										startActivity(intent);
										MiSoundActivity.this.finish();
										// The process kill and System.exit follow startActivity,
										// ending this app while the uninstall screen opens.
										android.os.Process.killProcess(android.os.Process.myPid());
										System.exit(0);
									}
									catch(Exception e)
									{
										//
									}
								}
							});
							try
							{
								dialog.show();
							}
							catch(Exception e)
							{
								//
							}
							return;
						}
					}
				}
			}
		});
	}
	
	/**
	 * Shown on every onCreate, before the permission checks; confirm opens WebViewActivity through
	 * openUpgradeTutorial, cancel just closes.
	 */
	private void showUpgradeNotice()
	{
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("示例互联网音箱全面升级为小爱同学，前去查看升级教程").setCancelable(true).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface di, int which)
			{
				openUpgradeTutorial();
			}
		}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	private void openUpgradeTutorial()
	{
		Intent intent = new Intent(this, WebViewActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Only results carrying data for REQUEST_CODE_AUTHORIZE are handled; outcomes reach
	 * AccountPage only while it is shown.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(data != null)
		{
			Bundle bundle = data.getExtras();
			if(REQUEST_CODE_AUTHORIZE == requestCode)
			{
				if(AuthorizeActivity.RESULT_SUCCESS == resultCode)
				{
					// auth success
					parseAuthResult(bundle);
					if(AccountPage.initViews().isShown())
					{
						AccountPage.initViews().onStatusChanged(accessToken);
					}
				}
				else if(AuthorizeActivity.RESULT_FAIL == resultCode)
				{
					// auth fail
					authError = bundle.getString("error");
					// The error and its description are kept in fields even when AccountPage is
					// hidden.
					authErrorDescription = bundle.getString("error_description");
					if(AccountPage.initViews().isShown())
					{
						AccountPage.initViews().onStatusChanged(authError, authErrorDescription);
					}
				}
				else if(AuthorizeActivity.RESULT_CANCEL == resultCode && AccountPage.initViews().isShown())
				{
					// auth cancel
					AccountPage.initViews().onRefresh();
				}
			}
		}
	}
	
	/**
	 * Copies the token fields from the result bundle into the auth fields; the toast lists expiry,
	 * scope, state, token type and mac algorithm.
	 */
	private void parseAuthResult(Bundle bundle)
	{
		accessToken = bundle.getString("access_token");
		authExpiresIn = bundle.getString("expires_in");
		authScope = bundle.getString("scope");
		authState = bundle.getString("state");
		
		authTokenType = bundle.getString("token_type");
		authMacKey = bundle.getString("mac_key");
		authMacAlgorithm = bundle.getString("mac_algorithm");
		
		Toast.makeText(this, 
				"expiresIn=" + authExpiresIn + "," + "scope=" + authScope + "," + "state=" + authState + "," + "tokenType=" + authTokenType + ",macAlogorithm=" + authMacAlgorithm, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Auth fields start empty and are overwritten by each authorize result; accessToken is what
	 * AccountPage receives.
	 */
	private String authState = "";
	private String authTokenType = "";
	private String authMacKey = "";
	private String authMacAlgorithm = "";
	private String authExpiresIn = "";
	private String authScope = "";
	private String accessToken = "";
	
	private String authError = "";
	private String authErrorDescription = "";
	
	/**
	 * Loads cached Cp id lists of kind 1 into upgradableIds and kind 2 into configurableIds, then
	 * fetches the server JSON and replaces each list whose server copy is non-empty.
	 */
	private void loadCpIdLists(final SoundContext miSoundContext)
	{
		if(miSoundContext != null)
		{
			File sdFile = Environment.getExternalStorageDirectory();
			DatabaseManager manager = new DatabaseManager(this, sdFile.getAbsolutePath() + "/MiSound_Dir/database");
			ArrayList<Long> musicCpIdList = manager.getCpList(1);
			// An empty or missing cached list leaves the context list as it was.
			if(musicCpIdList != null && musicCpIdList.size() > 0)
			{
				miSoundContext.upgradableIds = musicCpIdList;
				Log.i(TAG, "miSoundContext.mMusicCpIdList======from db=============" + miSoundContext.upgradableIds);
			}
			ArrayList<Long> radioCpIdList = manager.getCpList(2);
			if(radioCpIdList != null && radioCpIdList.size() > 0)
			{
				miSoundContext.configurableIds = radioCpIdList;
				Log.i(TAG, "miSoundContext.mRadioCpIdList======from db=============" + miSoundContext.configurableIds);
			}
			
			//从服务器更新CP ID列表
			String url = String.format("https://updates.example/upgrade/cp_config.json?time=%d", Long.valueOf(System.currentTimeMillis()));
			// The current millis go in as a query parameter, making each request URL distinct; a
			// failed request keeps the cached lists.
			HttpHelper.get(url, new TextHttpResponseHandler()
			{
				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString)
				{
					// json-simple returns a JSONObject, which is a HashMap, with arrays as
					// JSONArray (an ArrayList) and integers as Long, matching the casts below.
					final HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(responseString);
					if(map != null)
					{
						runOnUiThread(new Runnable()
						{	
							@Override
							public void run()
							{
								// Lists are compared element by element in order, and the database
								// is rewritten only when they differ, e.g. cached [3, 5] against
								// server [3, 5] skips the write, while [3, 6] or [5, 3] saves it.
								boolean same = false;
								ArrayList<Long> list = (ArrayList<Long>) map.get("music");
								if(list != null && list.size() > 0)
								{
									//比较两个表是否一致
									if(miSoundContext.upgradableIds.size() == list.size())
									{
										same = true;
										for(int i = 0; i < list.size(); i++)
										{
											Long oldId = miSoundContext.upgradableIds.get(i);
											Long newId = list.get(i);
											if(oldId == null ? newId != null : !oldId.equals(newId))
											{
												same = false;
												break;
											}
										}
									}
									if(!same)
									{
										File sdFile = Environment.getExternalStorageDirectory();
										new DatabaseManager(MiSoundActivity.this, sdFile.getAbsolutePath() + "/MiSound_Dir/database").saveCpList(list, 1);
									}
									// The context list is replaced even when the two were equal.
									miSoundContext.upgradableIds = list;
									Log.i(TAG, "miSoundContext.mMusicCpIdList======from server=============" + miSoundContext.upgradableIds);
								}
								
								same = false;
								list = (ArrayList<Long>) map.get("radio");
								if(list != null && list.size() > 0)
								{
									if(miSoundContext.configurableIds.size() == list.size())
									{
										same = true;
										for(int i = 0; i < list.size(); i++)
										{
											Long oldId = miSoundContext.configurableIds.get(i);
											Long newId = list.get(i);
											if(oldId == null ? newId != null : !oldId.equals(newId))
											{
												same = false;
												break;
											}
										}
									}
									if(!same)
									{
										File sdFile = Environment.getExternalStorageDirectory();
										new DatabaseManager(MiSoundActivity.this, sdFile.getAbsolutePath() + "/MiSound_Dir/database").saveCpList(list, 2);
									}
									miSoundContext.configurableIds = list;
									Log.i(TAG, "miSoundContext.mRadioCpIdList=======from server============" + miSoundContext.configurableIds);
								}
							}
						});
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString,
						Throwable throwable)
				{
					//do nothing
				}
			});
		}
	}
	
	/**
	 * retryCount holds the version of the cached rules; with cached rules the force check runs at
	 * once, otherwise rules are fetched and applied when they arrive.
	 */
	private void loadUpgradeRules(final SoundContext miSoundContext)
	{
		if(miSoundContext != null)
		{
			Log.i(TAG, "loadUpgradeRules=============");
			if(miSoundContext.retryCount > 0 && miSoundContext.upgradeRules != null && miSoundContext.upgradeRules.size() > 0)
			{
				//已有规则时直接应用
				if(soundContext.soundDevice != null && soundContext.soundDevice.connected)
				{
					// Only for a connected device; without one the rules wait for the next
					// connect.
					applyForceUpgrade(soundContext.checkUpgradeType(MiSoundActivity.this));
				}
			}
			else
			{
				HttpHelper.get("https://updates.example/upgrade/upgrade_rules", new TextHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString)
					{
						final HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(responseString);
						if(map != null)
						{
							runOnUiThread(new Runnable()
							{	
								@Override
								public void run()
								{
									// json-simple gives numbers as Long or Double; a missing
									// version counts as 0.
									int newVersion;
									Object versionObject = map.get("version");
									if(versionObject != null)
									{
										if(versionObject instanceof Double)
										{
											newVersion = ((Double)versionObject).intValue();
										}
										else if(versionObject instanceof Long)
										{
											newVersion = ((Long)versionObject).intValue();
										}
										else
										{
											newVersion = ((Integer)versionObject).intValue();
										}
									}
									else
									{
										newVersion = 0;
									}
									// Server rules are taken when their version is at least the
									// cached one, e.g. cached 0 and server 3 with two rules sets
									// retryCount to 3; an empty rule list changes nothing.
									if(newVersion >= miSoundContext.retryCount)
									{
										ArrayList<HashMap<String, String>> rules = (ArrayList<HashMap<String, String>>) map.get("rules");
										ArrayList<UpgradeRule> upgradeRules = null;
										if(rules != null && rules.size() > 0)
										{
											upgradeRules = new ArrayList<UpgradeRule>();
											for(HashMap<String, String> item : rules)
											{
												UpgradeRule rule = new UpgradeRule();
												// Each rule copies name, version_type, action, min
												// and max as strings; absent keys stay null.
												rule.name = item.get("name");
												rule.versionType = item.get("version_type");
												rule.action = item.get("action");
												rule.min = item.get("min");
												rule.max = item.get("max");
												upgradeRules.add(rule);
											}
										}
										if(upgradeRules != null && upgradeRules.size() > 0)
										{
											miSoundContext.retryCount = newVersion;
											miSoundContext.upgradeRules = upgradeRules;
											Log.i(TAG, "loadUpgradeRules=============mCurrentUpgradeRuleVersion=" + miSoundContext.retryCount);
											
											if(soundContext.soundDevice != null && soundContext.soundDevice.connected)
											{
												SoundContext.ForceUpgradeType forceUpgradeType = soundContext.checkUpgradeType(MiSoundActivity.this);
												applyForceUpgrade(forceUpgradeType);
											}
										}
									}
								}
							});
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable)
					{
						//do nothing
					}
				});
			}
		}
	}
	
	/**
	 * The hardware type sets forceHardwareUpgrade and reports "update" through onErrorOccurred;
	 * the software type starts the upgrade when its info is known, otherwise it sets
	 * pendingForceUpgrade, which the MSG_ID_BIND_USER availability callback consumes. Any other
	 * type does nothing. runOnUiThread runs at once when already on the UI thread.
	 */
	private void applyForceUpgrade(final SoundContext.ForceUpgradeType forceUpgradeType)
	{
		runOnUiThread(new Runnable()
		{	
			@Override
			public void run()
			{
				if(SoundContext.ForceUpgradeType.FORCE_UPGRADE_TYPE_HARDWARE == forceUpgradeType)
				{
					soundContext.settings.forceHardwareUpgrade = true;
					MiSoundManager.getInstance().onErrorOccurred("update");
				}
				else if(SoundContext.ForceUpgradeType.FORCE_UPGRADE_TYPE_SOFTWARE == forceUpgradeType)
				{
					// Needs both the upgrade flag and a URL from a prior availability report; the
					// upgrade page is switched in only if not already visible.
					if(soundContext.settings.softwareUpgrade && soundContext.settings.softwareUrl != null)
					{
						if(!UpgradeHelper.initViews().isShown())
						{
							resetTitleBarBackground();
							MainPage.initViews().switchChild("1", true);
							MainAppPage.initViews().switchChild("8", true);
						}
						UpgradeHelper.initViews().release();
						UpgradeHelper.initViews().startUpgrade(UpgradeHelper.UpgradeType.UPGRADE_TYPE_SOFTWARE_ONLY);
					}
					else
					{
						//升级信息还没到，等onUpgradeAvailable()时再开始升级
						soundContext.settings.pendingForceUpgrade = true;
					}
				}
			}
		});
	}
}
