/*
 * Shows the current track over the lock screen as a two-page vertical scroller. The screen closes
 * itself when the user scrolls past the first page or presses home, when a destroy broadcast
 * arrives, or when the bound MiSoundService disconnects or reports completion. onCreate builds the
 * views and binds the service; once connected, a SoundServiceListener is registered and
 * refreshPlaybackUi pulls the device name and SystemState to fill the text, the buttons and a
 * blurred cover background. Every service call runs on a fresh worker thread that first reads
 * musicService into a local, and results reach the views through runOnUiThread. The handler
 * debounces play-state refreshes (what 1) and auto-dismisses the volume popup (what 2), both after
 * 2000 ms, while the volume field is shared by the listener, fetchVolume, setVolume and
 * showVolumePopup.
 */
package com.mi.umi.controlpoint;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.ConnectTask;
import com.mi.umi.controlpoint.data.aidl.DownloadState;
import com.mi.umi.controlpoint.data.aidl.PlayState;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.data.aidl.SoundEffect;
import com.mi.umi.controlpoint.data.aidl.SystemState;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.FastBlur;
import com.mi.umi.controlpoint.utils.ImageLoader;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.TopRoundCornerImageView;
import com.mi.umi.controlpoint.utils.UpScrollView;
import com.mi.umi.controlpoint.utils.ViewWrapper;
import com.mi.umi.controlpoint.utils.VolumeView3;

import java.io.File;

/**
 * 后台播放信息显示界面
 */
public class LockScreenActivity extends Activity {

	private static final String TAG = LockScreenActivity.class.getSimpleName();

	/**
	 * 屏幕宽度
	 */
	private int screenWidth = 0;

	/**
	 * 屏幕高度
	 */
	private int screenHeight = 0;

	/**
	 * 滑动关闭判定时额外减去的底部高度
	 */
	private int bottomInset = 0;

	/**
	 * 滚动显示界面控件
	 */
	private UpScrollView scrollView = null;

	/**
	 * 专辑作图加载器
	 */
	private ImageLoader coverLoader = null;

	/**
	 * 音量信息
	 */
	private int volume = 0;

	/**
	 * 根View
	 */
	private ViewGroup rootView = null;

	/**
	 * 音量调节窗口
	 */
	private PopupWindow volumePopup = null;

	/**
	 * 小米播放服务
	 */
	private IMiSoundService musicService = null;

	/**
	 * 监听小米播放服务
	 */
	private SoundServiceListener serviceListener = null;

	/**
	 * 连接小米播放服务
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG,
					"======================The MiSoundService is disconnected!");

			// musicService is non-null only after onServiceConnected, so a disconnect before any
			// connection leaves the activity open; clearing the field afterwards makes every
			// worker thread skip its service call.
			if (musicService != null) {
				finish();
			}

			musicService = null;
		}

		// Converts the binder, registers the listener, reads the initial volume and fills the
		// screen with a null PlayState, so only the fetched SystemState is used.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG,
					"=======================The MiSoundService is connected!=====mTargetSoundDevice");

			if (service != null) {
				musicService = IMiSoundService.Stub.asInterface(service);

				serviceListener = new SoundServiceListener();

				try {
					// The client name "LockScreenActivity" must match the one passed to
					// unregisterListener in onDestroy and the one returned by getServiceName.
					musicService.registerListener("LockScreenActivity",
							serviceListener);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				// The callback does nothing; the call matters only because fetchVolume stores the
				// result in the volume field, which showVolumePopup reads when it first opens.
				fetchVolume(new VolumeCallback() {
					public void onVolume(final long volume) {

					}
				});

				refreshPlaybackUi((PlayState) null);
			}
		}
	};

	/**
	 * destroy this activity
	 */
	private BroadcastReceiver destroyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				Log.i(TAG,
						"LockScreenActivity  ================================onReceivecom.mi.umi.controlpoint.LockScreenActivity.ACTION_notify_destroy");
				// Only this action finishes the screen; it is the same string used for the
				// IntentFilter registered in onCreate.
				if ("com.mi.umi.controlpoint.LockScreenActivity.ACTION_notify_destroy".equals(action)) {
					finish();
				}
			}
		}

	};

	private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {

		String reasonKey = "reason";
		String homeKeyValue = "homekey";
		String recentAppsValue = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// ACTION_CLOSE_SYSTEM_DIALOGS also fires for other reasons, such as recent apps; only
			// the "homekey" reason finishes the screen and every other reason is ignored.
			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
				String reason = intent.getStringExtra(reasonKey);
				// home键的处理
				if (homeKeyValue.equals(reason)) {
					Log.i(TAG,
							"LockScreenActivity  ================================按了home键");
					finish();
				}
			}
		}
	};

	/**
	 * 处理异步消息
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			// Posted by onPlayStateChanged with a 2000 ms delay; removing any remaining what-1
			// messages means only the newest state refreshes the screen.
			case 1: {
				handler.removeMessages(1);

				PlayState playState = (PlayState) msg.obj;
				refreshPlaybackUi(playState);
				break;
			}

			// Posted by showVolumePopup 2000 ms after the last volume key; any
			// IllegalArgumentException from dismiss is swallowed so that volumePopup is still
			// cleared and the next key press builds a new popup.
			case 2: {
				handler.removeMessages(2);

				if (volumePopup != null) {
					try {
						if (volumePopup.isShowing()) {
							volumePopup.dismiss();
						}
					} catch (IllegalArgumentException e) {
					}

					volumePopup = null;
				}
				break;
			}

			default: {
				break;
			}
			}
		}
	};

	/**
	 * 初始化View控件等操作
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG,
				"LockScreenActivity  ================================onCreate()");

		Window window = getWindow();
		// These flags let the activity appear over the keyguard and dismiss a non-secure keyguard.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		rootView = (ViewGroup) View.inflate(this, R.layout.activity_lock_screen, null);
		setContentView(rootView);
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ViewWrapper
				.findById(rootView, R.id.sound_device_name_container).getLayoutParams();
		if (layoutParams != null) {
			// Shifts the device-name row down by MiuiStatusBarUtil.statusBarHeight so it clears
			// the translucent status bar set up below.
			layoutParams.topMargin += MiuiStatusBarUtil.statusBarHeight;
			ViewWrapper.findById(rootView, R.id.sound_device_name_container).setLayoutParams(
					layoutParams);
		}
		
		// Translucent status bars need API 19 or higher; the MIUI-specific calls receive the
		// isMiuiSystem flag and the transparent bar is applied only on MIUI.
		if (Build.VERSION.SDK_INT >= 19) {
			MiuiStatusBarUtil.setTranslucentStatus(this, MiuiStatusBarUtil.isMiuiSystem());
			MiuiStatusBarUtil.setStatusBarDarkMode(this, false, MiuiStatusBarUtil.isMiuiSystem());
			if (MiuiStatusBarUtil.isMiuiSystem()) {
				MiuiStatusBarUtil.setStatusBarTransparent(this, 0);
				MiuiStatusBarUtil.getStatusBarHeight(this);
			}
		}
		// The scroll listener below reads MiuiStatusBarUtil.navigationBarHeight as part of its
		// close threshold.
		MiuiStatusBarUtil.getNavigationBarHeight(this);

		// On non-MIUI systems, the b() value of the helper's result, when the result is non-null,
		// becomes bottomInset and is subtracted from the close threshold; otherwise bottomInset
		// stays 0.
		if (!MiuiStatusBarUtil.isMiuiSystem()) {
			com.a.a.a_2 statusBarHepler = new com.a.a.a_2(this);
			com.a.a.a_2.a_3 result = statusBarHepler.a();
			if (result != null) {
				bottomInset = result.b();
			}
		}

		// Both receivers are registered here and unregistered in onDestroy.
		registerReceiver(destroyReceiver, new IntentFilter(
				"com.mi.umi.controlpoint.LockScreenActivity.ACTION_notify_destroy"));
		registerReceiver(homeKeyReceiver, new IntentFilter(
				Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		File sdcardDir = Environment.getExternalStorageDirectory();
		// Covers are cached under MiSound_Dir/images on external storage.
		coverLoader = new ImageLoader(this,
				sdcardDir.getAbsolutePath() + "/MiSound_Dir/images");
		coverLoader.setThumbSize(AppConfig.cacheSize);

		// screenWidth and screenHeight are set here, before any cover can load, because
		// applyBlurredCover divides by screenHeight and the scroll threshold uses it.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		scrollView = (UpScrollView) ViewWrapper.findById(LockScreenActivity.this, R.id.up_scroll_view).getView();
		scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Keeps both pages exactly as tall as the scroll view, so the first page fills the
				// viewport and scrolling one page reveals the second. Each setLayoutParams
				// triggers another layout, so the equality checks stop this listener from
				// requesting layout again when nothing changed.
				int height = bottom - top;

				View firstPanel = ViewWrapper.findById(rootView, R.id.page_1).getView();
				ViewGroup.LayoutParams param1 = firstPanel.getLayoutParams();
				if (param1 != null) {
					if (height != param1.height) {
						param1.height = height;
						firstPanel.setLayoutParams(param1);
					}
				}

				View secondPanel = ViewWrapper.findById(rootView, R.id.page_2).getView();
				ViewGroup.LayoutParams param2 = secondPanel.getLayoutParams();
				if (param2 != null) {
					if (height != param2.height) {
						param2.height = height;
						secondPanel.setLayoutParams(param2);
					}
				}
			}

		});
		scrollView.setOnScrollViewListener(new UpScrollView.OnScrollViewListener() {

			private boolean reachedBottom = false;

			@Override
			public void onScrolled(UpScrollView scrollView, int x, int y,
					int oldx, int oldy) {
				// Example: with screenHeight 1920, navigationBarHeight 120 and bottomInset 0, a
				// scroll offset of 1800 or more closes the screen. reachedBottom makes the hide
				// and finish run once, even though more scroll events follow.
				if ((y < (screenHeight - MiuiStatusBarUtil.navigationBarHeight
						- bottomInset)) || reachedBottom) {
					return;
				}

				reachedBottom = true;

				Log.i(TAG,
						"LockScreenActivity  ================================setOnScrollViewListener");

				LockScreenActivity.this.scrollView.setVisibility(View.GONE);
				finish();
			}
		});

		TopRoundCornerImageView fullAlbumImageView = (TopRoundCornerImageView) ViewWrapper
				.findById(rootView, R.id.music_cover_image).getView();
		fullAlbumImageView.expand();
		ViewGroup.LayoutParams param1 = fullAlbumImageView.getLayoutParams();
		if (param1 != null) {
			// The cover is a square with a 40 dp margin on each side; for example, if dip2px gives
			// 120 px, a 1080-pixel-wide screen yields an 840x840 image.
			param1.width = param1.height = dm.widthPixels
					- DensityUtils.dip2px(this, 40.0f) * 2;
			fullAlbumImageView.setLayoutParams(param1);
		}

		View panel1 = ViewWrapper.findById(rootView, R.id.page_1).getView();
		ViewGroup.LayoutParams param2 = panel1.getLayoutParams();
		if (param2 != null) {
			// Both pages start at the full screen height; the layout listener above then corrects
			// them to the scroll view's real height.
			param2.height = screenHeight;
			panel1.setLayoutParams(param2);
		}

		View panel2 = ViewWrapper.findById(rootView, R.id.page_2).getView();
		ViewGroup.LayoutParams param3 = panel2.getLayoutParams();
		if (param3 != null) {
			param3.height = screenHeight;
			panel2.setLayoutParams(param3);
		}

		ViewWrapper.findById(rootView, R.id.btn_play_previous).setOnClick(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						playPrevious();

					}
				});

		ViewWrapper.findById(rootView, R.id.btn_play_pause).setOnClick(
				new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// Reads a light state (both flags false) and decides from it; the icon
						// switches at once based on the state before the click, while the service
						// call runs on its own thread.
						fetchState(false, false, new StateCallback() {

							@Override
							public void onState(final AidlPayload payload) {

								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										SystemState systemState = (SystemState) payload;
										if (systemState != null) {
											// PLAYING or TRANSITIONING counts as playing. A
											// PLAYLIST "stream" source calls stop(), any other
											// playing source calls pause(), and the icon becomes
											// the play selector. Otherwise play() runs and the
											// icon shows stop for AIR or AUX and pause for
											// everything else, the same rule refreshPlaybackUi
											// uses.
											if ("PLAYING"
													.equals(systemState.currentState)
													|| "TRANSITIONING"
															.equals(systemState.currentState)) {
												if ("PLAYLIST"
														.equals(systemState.transportChannel)
														&& "stream"
																.equals(systemState.playlistDescription)) {
													stop();
												} else {
													pause();
												}
												((ImageView) v)
														.setImageDrawable(getResources()
																.getDrawable(
																		R.drawable.btn_lock_screen_play_selector));
											} else {
												play();
												if ("AIR".equals(systemState.transportChannel)
														|| "AUX"
																.equals(systemState.transportChannel)) {
													((ImageView) v)
															.setImageDrawable(getResources()
																	.getDrawable(
																			R.drawable.btn_lock_screen_stop_selector));
												} else {
													((ImageView) v)
															.setImageDrawable(getResources()
																	.getDrawable(
																			R.drawable.btn_lock_screen_pause_selector));
												}
											}
										}
									}
								});
							}
						});
					}
				});

		ViewWrapper.findById(rootView, R.id.btn_play_next).setOnClick(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						playNext();
					}
				});

		// musicService is cleared before binding so nothing uses a binder until onServiceConnected
		// sets it; a bind failure is only logged, and then no refresh ever runs.
		musicService = null;
		Intent intent = new Intent(LockScreenActivity.this,
				MiSoundService.class);
		try {
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 释放所有资源
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();

		// Pending refresh and auto-dismiss messages are removed first, so neither runs after the
		// activity is destroyed.
		handler.removeMessages(1);
		handler.removeMessages(2);

		if (volumePopup != null) {
			if (volumePopup.isShowing()) {
				volumePopup.dismiss();
			}

			volumePopup = null;
		}

		Log.i(TAG,
				"LockScreenActivity  ================================onDestroy()");

		if (destroyReceiver != null) {
			unregisterReceiver(destroyReceiver);
		}
		destroyReceiver = null;

		if (homeKeyReceiver != null) {
			unregisterReceiver(homeKeyReceiver);
		}
		homeKeyReceiver = null;

		// The listener is unregistered under the same client name used in onServiceConnected,
		// before the binding is dropped.
		if (musicService != null) {
			try {
				musicService.unregisterListener("LockScreenActivity", serviceListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			musicService = null;
		}

		try {
			// unbindService throws IllegalArgumentException when the connection was never bound,
			// for example when bindService failed in onCreate; the exception is caught and logged.
			unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		if (coverLoader != null) {
			coverLoader.release();
		}
	}

	@Override
	public void onStop() {

		super.onStop();

		Log.i(TAG, "LockScreenActivity  ================================onStop()");
	}

	/**
	 * 界面进入后台，通知服务
	 */
	@Override
	public void onPause() {
		super.onPause();

		Log.i(TAG, "LockScreenActivity  ================================onPause()");

		// Calls the service's resume() on a worker thread so the binder call does not block the UI
		// thread; any exception is only logged.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (musicService != null) {
					try {
						musicService.resume();
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * 界面处于前台，通知服务并刷新播放信息
	 */
	@Override
	public void onResume() {
		super.onResume();

		Log.i(TAG, "LockScreenActivity  ================================onResume()");

		// Calls the service's rewind() on a worker thread, in the same pattern as onPause.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (musicService != null) {
					try {
						musicService.rewind();
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}).start();

		// Refreshes only when already connected; on first start, onServiceConnected does the first
		// refresh instead.
		if (musicService != null) {
			refreshPlaybackUi((PlayState) null);
		}
	}

	/**
	 * 监听按键事件：音量调节
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean consumed = true;

		// The volume cases fall through on purpose. When canAdjustVolume is false, VOLUME_UP drops
		// into VOLUME_DOWN, which checks again and drops into default, passing the key to the
		// system. BACK and MENU are still matched by their own labels even though default comes
		// first, and both are consumed.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP: {
			if (canAdjustVolume()) {
				showVolumePopup(1, 0);
				break;
			}
			// 不能调节音量时继续向下处理
		}

		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			if (canAdjustVolume()) {
				showVolumePopup(-1, 0);
				break;
			}
		}

		default: {
			consumed = super.onKeyDown(keyCode, event);
			break;
		}

		case KeyEvent.KEYCODE_BACK: {
			// Back does not finish directly; it scrolls the view to its bottom, and the scroll
			// listener finishes the activity once the offset passes its threshold.
			if (null != scrollView) {
				scrollView.scrollToBottom();
			}
			break;
		}

		case KeyEvent.KEYCODE_MENU: {
			break;
		}

		}
		return consumed;
	}

	/**
	 * 按屏幕比例裁剪封面并模糊后作为背景
	 */
	private void applyBlurredCover(final Bitmap bitmap) {

		if (bitmap != null) {
			// Crops a centred strip with the screen's aspect ratio, blurs it with radius 20 and
			// posts only the background assignment to the UI thread. Example: a 600x600 cover on a
			// 1080x1920 screen gives a crop width of 1080*600/1920 = 337 (integer division) and an
			// offset of (600-337)/2 = 131.
			int offset = ((bitmap.getWidth() - (screenWidth * bitmap
					.getHeight()) / screenHeight) / 2);
			Bitmap bitmapClipped = null;
			try {
				bitmapClipped = Bitmap.createBitmap(bitmap, offset, 0,
						(screenWidth * bitmap.getHeight()) / screenHeight,
						bitmap.getHeight());
			} catch (Exception e) {
			}

			final Bitmap blurred = FastBlur.blur(bitmapClipped, 20, true);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Drawable drawable = new BitmapDrawable(getResources(),
							blurred);
					ViewWrapper.findById(rootView, R.id.page_1)
							.setBackground(drawable);
				}
			});
		}
	}

	/**
	 * 刷新设备名称及播放信息
	 */
	private void refreshPlaybackUi(final PlayState playState) {
		// The device name and the state are fetched on two independent threads, so their UI
		// updates can land in either order; each one touches different views.
		fetchDeviceName(new DeviceNameCallback() {
			public void onDeviceName(final String deviceName) {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ViewWrapper
								.findById(rootView, R.id.sound_device_name)
								.setText2(getString(
										R.string.the_sound_device_which_playing_on,
										deviceName));
						ViewWrapper.findById(rootView, R.id.sound_device_name)
								.setSelected(true);
					}
				});
			}
		});
		
		fetchState(true, true, new StateCallback() {

			@Override
			public void onState(final AidlPayload payload) {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						SystemState systemState = (SystemState) payload;
						if (systemState != null) {

							ImageView musicCoverImageView = (ImageView) ViewWrapper
									.findById(rootView, R.id.music_cover_image).getView();
							// Clears the cover and its first_tag first, so no earlier image stays
							// shown when this state has no cover source.
							musicCoverImageView.setTag(R.id.first_tag, null);
							musicCoverImageView.setImageDrawable(null);

							// A trackIndex of 0 or 1 disables previous; next is disabled at the
							// last track or when the index or the count is 0. Example: track 3 of
							// 3 enables previous and disables next, and track 1 of 5 does the
							// opposite.
							if ((systemState.trackIndex == 1 || systemState.trackIndex == 0)) {

								ViewWrapper.findById(rootView, R.id.btn_play_previous).setEnabled(
										false);
							} else {

								ViewWrapper.findById(rootView, R.id.btn_play_previous).setEnabled(
										true);
							}

							if (systemState.trackIndex == systemState.trackNumber || systemState.trackIndex == 0 || systemState.trackNumber == 0) {

								ViewWrapper.findById(rootView,
										R.id.btn_play_next).setEnabled(false);
							} else {

								ViewWrapper.findById(rootView, R.id.btn_play_next).setEnabled(
										true);
							}

							ImageView pausePlayImageView = (ImageView) ViewWrapper
									.findById(rootView, R.id.btn_play_pause).getView();
							
							// Same icon rule as the play/pause click handler.
							if ("PLAYING".equals(systemState.currentState) || "TRANSITIONING".equals(systemState.currentState)) {
								if ("AIR".equals(systemState.transportChannel) || "AUX".equals(systemState.transportChannel)) {
									pausePlayImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_lock_screen_stop_selector));
								} else {
									pausePlayImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_lock_screen_pause_selector));
								}
							} else {
								pausePlayImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_lock_screen_play_selector));
							}

							// When the service state has no current audio, the PlayState from a
							// what-1 message fills it in; with a null PlayState (on connect or
							// resume) nothing is substituted and the name fields are cleared.
							if (systemState.currentAudio == null && playState != null) {
								systemState.currentAudio = playState.audio;
							}

							if (systemState.currentAudio != null) {
								ViewWrapper.findById(rootView, R.id.music_name).setText2(systemState.currentAudio.title);
								ViewWrapper.findById(rootView,
										R.id.music_name).setSelected(true);

								if (systemState.currentAudio.composer != null) {
									ViewWrapper.findById(rootView, R.id.music_artist).setText2(systemState.currentAudio.composer);
								} else {
									ViewWrapper.findById(rootView, R.id.music_artist).setText2(getString(R.string.unknown));
								}
								ViewWrapper.findById(rootView,
										R.id.music_artist).setSelected(
										true);

								// The cover source is getFirstArtist() first, then playlistCreator
								// for PLAYLIST sources, and otherwise no cover; a loaded image is
								// also blurred into the first page's background.
								String url = systemState.currentAudio.getFirstArtist();
								if (url != null) {
									coverLoader.loadImage(musicCoverImageView,
											url, 300, false, false,
											new ImageLoader.ImageCallback() {

												@Override
												public void onBitmapLoaded(
														Bitmap image) {
													applyBlurredCover(image);
												}
											});
								} else if (systemState.playlistCreator != null
										&& "PLAYLIST".equals(systemState.transportChannel)) {
									coverLoader.loadImage(musicCoverImageView,
											systemState.playlistCreator, 300, false, false,
											new ImageLoader.ImageCallback() {

												@Override
												public void onBitmapLoaded(
														Bitmap image) {
													applyBlurredCover(image);
												}
											});
								} else {
									musicCoverImageView.setImageDrawable(null);
								}
							} else {
								musicCoverImageView.setImageDrawable(null);

								ViewWrapper.findById(rootView, R.id.music_name).setText2("");
								ViewWrapper
										.findById(rootView,
												R.id.music_artist)
										.setText2("");
							}

							// Both info views are hidden first, and the channel branch below shows
							// at most one of them; some PLAYLIST cases show neither.
							ViewWrapper.findById(rootView, R.id.full_music_info).gone();
							ViewWrapper.findById(rootView, R.id.simple_music_info).gone();
							
							final String source;

							if ("PLAYLIST".equals(systemState.transportChannel)) {
								
								String listName = null;
								String transportInfo = null;
								
								if (systemState.playlistTransportUri != null) {

									if (systemState.playlistTransportUri.startsWith("x-mi://sys/playlist?id=")) {
										String[] seps = systemState.playlistTransportUri.split("=");
										if (seps != null) {
											if (seps.length >= 2) {
											}
										}
										
										if ("playlist".equals(systemState.playlistDescription)
												|| "usb".equals(systemState.playlistDescription)) {
											listName = getString(R.string.channel);
											ViewWrapper
													.findById(rootView,
															R.id.full_music_info)
													.show();
										} else if ("radio"
												.equals(systemState.playlistDescription)) {
											listName = getString(R.string.aod_radio);
											ViewWrapper
													.findById(rootView,
															R.id.full_music_info)
													.show();
										} else if ("stream"
												.equals(systemState.playlistDescription)) {
											listName = getString(R.string.live_radio);
											ViewWrapper
													.findById(rootView,
															R.id.simple_music_info)
													.show();
										}
										// Example: description "radio" with playlistTitle "News"
										// gives the aod_radio string, a colon, two spaces and
										// "News"; when no description matched, only the title is
										// used.
										if (listName != null) {
											transportInfo = listName + ":  "
													+ systemState.playlistTitle;
										} else {
											transportInfo = systemState.playlistTitle;
										}
									} else if ("x-mi://sys/cache?type=cached"
											.equals(systemState.playlistTransportUri)) {
										transportInfo = getString(R.string.downloaded_music_list);
										ViewWrapper
												.findById(rootView,
														R.id.full_music_info)
												.show();
									} else {
										transportInfo = getString(R.string.music_list);
										ViewWrapper
												.findById(rootView,
														R.id.full_music_info)
												.show();
									}
								}
								
								source = transportInfo;
							} else if ("INTERNAL".equals(systemState.transportChannel)) {
								// Internal play mode
								ViewWrapper.findById(rootView, R.id.full_music_info)
								.show();
								source = getString(R.string.internal);
							} else if ("AVT".equals(systemState.transportChannel)) {
								// DLNA play mode
								ViewWrapper.findById(rootView, R.id.full_music_info)
								.show();
								source = getString(R.string.dlna_music_list);
							} else if ("RADIO".equals(systemState.transportChannel)) {
								// Radio(System) mode
								ViewWrapper.findById(rootView, R.id.simple_music_info)
								.show();
								source = getString(R.string.radio);
							} else if ("ONETIME".equals(systemState.transportChannel)) {
								// One-time play mode
								ViewWrapper.findById(rootView, R.id.full_music_info)
								.show();
								source = getString(R.string.one_time);
							} else if ("QPLAY".equals(systemState.transportChannel)) {
								// Qplay play mode
								ViewWrapper.findById(rootView,R.id.full_music_info)
										.show();
								source = getString(R.string.q_play);
							} else if ("VOICE".equals(systemState.transportChannel)) {
								// Voice play mode
								ViewWrapper.findById(rootView,R.id.full_music_info)
										.show();
								source = getString(R.string.voice_search_music_list);
							} else if ("AUX".equals(systemState.transportChannel)) {
								// AUX play mode
								ViewWrapper
										.findById(rootView,
												R.id.simple_music_info).show();
								source = getString(R.string.aux_signal);
							} else if ("MI-MUSIC".equals(systemState.transportChannel)) {
								// MI MUSIC APP play mode
								ViewWrapper
										.findById(rootView,
												R.id.full_music_info).show();
								source = getString(R.string.mi_music);
							} else if ("BT".equals(systemState.transportChannel)) {
								// Bluetooth play mode
								ViewWrapper
										.findById(rootView,
												R.id.simple_music_info).show();
								source = getString(R.string.bluetooth);
							} else if ("AIR".equals(systemState.transportChannel)) {
								// AIR play mode
								ViewWrapper
										.findById(rootView,
												R.id.simple_music_info).show();
								source = getString(R.string.air_play);
							} else if ("SHORTTIME".equals(systemState.transportChannel)) {
								// Short-time play mode
								ViewWrapper
										.findById(rootView,
												R.id.simple_music_info).show();
								source = getString(R.string.short_time);
							} else if ("ALARM".equals(systemState.transportChannel)) {
								// Alarm play mode
								ViewWrapper
										.findById(rootView,
												R.id.simple_music_info).show();
								source = getString(R.string.alarm);
							} else if ("CUSTOM".equals(systemState.transportChannel)) {
								// Custom software play mode
								ViewWrapper.findById(rootView, R.id.full_music_info)
								.show();
								source = getString(R.string.custom);

							} else {
								ViewWrapper.findById(rootView, R.id.simple_music_info)
								.show();
								source = getString(R.string.unknown);
							}
							
							// transport_info and simple_music_info receive the same source text,
							// so whichever info view is visible shows it.
							ViewWrapper.findById(rootView,
									R.id.transport_info).setText2(source);
							ViewWrapper.findById(rootView,
									R.id.transport_info)
									.setSelected(true);
							ViewWrapper
									.findById(rootView,
											R.id.simple_music_info).setText2(source);
							ViewWrapper
									.findById(rootView,
											R.id.simple_music_info)
									.setSelected(true);
						}
					}
				});
			}
		});
	}

	/**
	 * 当前状态是否可以进行音量调节
	 * 
	 * @return boolean
	 */
	private boolean canAdjustVolume() {
		// Returns the service's isLoaded() answer. It is false with no service or on
		// RemoteException, which makes onKeyDown hand volume keys to the system.
		boolean canAdjust = false;

		if (musicService != null) {
			try {
				canAdjust = musicService.isLoaded();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return canAdjust;
	}

	public interface DeviceNameCallback {
		public void onDeviceName(String name);
	}

	/**
	 * 获取当前播放设备名称
	 */
	private void fetchDeviceName(final DeviceNameCallback callback) {
		// The callback runs on this worker thread, not the UI thread, and receives null when no
		// service is bound or the call fails, so callers must post their UI work.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String name = null;

				// Reading the field once into a local keeps a concurrent disconnect from nulling
				// it between the check and the call; every service helper below follows this
				// pattern.
				IMiSoundService service = musicService;
				if (service != null) {
					try {
						name = service.getTitle();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				if (callback != null) {
					callback.onDeviceName(name);
				}
			}
		}).start();
	}

	public interface StateCallback {
		public void onState(AidlPayload payload);
	}

	/**
	 * 获取当前播放的状态
	 */
	private void fetchState(final boolean detailed,
			final boolean containStatus, final StateCallback callback) {
		// detailed and containStatus are forwarded unchanged to getSystemState; the callback gets
		// null on any failure and runs on the worker thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				SystemState systemState = null;

				IMiSoundService service = musicService;
				if (service != null) {
					try {
						systemState = service.getSystemState(detailed,
								containStatus);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				if (callback != null) {
					callback.onState(systemState);
				}
			}
		}).start();
	}

	/**
	 * 播放
	 */
	private void play() {
		// Calls the service's play() off the UI thread; a RemoteException is only logged.
		new Thread(new Runnable() {

			@Override
			public void run() {
				IMiSoundService service = musicService;
				if (service != null) {
					try {
						service.play();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * 暂停
	 */
	private void pause() {
		// Calls the service's unlock() off the UI thread; a RemoteException is only logged.
		new Thread(new Runnable() {

			@Override
			public void run() {
				IMiSoundService service = musicService;
				if (service != null) {
					try {
						service.unlock();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * 停止
	 */
	private void stop() {
		// Calls the service's lock() off the UI thread; a RemoteException is only logged.
		new Thread(new Runnable() {

			@Override
			public void run() {
				IMiSoundService service = musicService;
				if (service != null) {
					try {
						service.lock();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * 跳到前一曲
	 */
	private void playPrevious() {
		// Wired to the previous button; calls the service's reboot() off the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				IMiSoundService service = musicService;
				if (service != null) {
					try {
						service.reboot();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * 跳到后一曲
	 */
	private void playNext() {
		// Wired to the next button; calls the service's factoryReset() off the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				IMiSoundService service = musicService;
				if (service != null) {
					try {
						service.factoryReset();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	public interface VolumeCallback {
		public void onVolume(long volume);
	}

	/**
	 * 获取系统音量
	 */
	private void fetchVolume(final VolumeCallback callback) {
		// Reads getPosition(), truncates it to int and stores it in volume. The callback receives
		// 0 when the service is unbound or the call fails, and in that case the field keeps its
		// old value.
		new Thread(new Runnable() {

			@Override
			public void run() {
				long volume = 0;

				IMiSoundService service = musicService;
				if (service != null) {
					try {
						volume = service.getPosition();
						LockScreenActivity.this.volume = (int) volume;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				if (callback != null) {
					callback.onVolume(volume);
				}
			}
		}).start();
	}

	/**
	 * 设置系统音量
	 */
	private void setVolume(final long newVolume) {
		// The field is updated synchronously so a popup opened right after shows the new value,
		// while seek(newVolume) goes to the service on a worker thread.
		volume = (int) newVolume;

		new Thread(new Runnable() {

			@Override
			public void run() {
				IMiSoundService service = musicService;
				if (service != null) {
					try {
						service.seek(newVolume);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * 显示音量调节窗口：value为1时音量+2，为-1时音量-2，为0时显示为to
	 */
	private void showVolumePopup(int value, int to) {
		// Each call cancels the pending auto-dismiss and re-arms it for 2000 ms at the end, so the
		// popup stays up while keys keep coming and closes 2 s after the last one.
		handler.removeMessages(2);

		int currentVolume;

		// The first key press only opens the popup with the stored volume and does not change it;
		// later presses step the volume by 2 within 0..100.
		if (volumePopup == null) {
			currentVolume = volume;

			View view = View.inflate(LockScreenActivity.this,
					R.layout.volume_adjust, null);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					handler.removeMessages(2);

					if (volumePopup != null) {
						if (volumePopup.isShowing()) {
							volumePopup.dismiss();
						}

						volumePopup = null;
					}
				}
			});

			VolumeView3 volumeView;

			volumeView = (VolumeView3) ViewWrapper.findById(
					view, R.id.volume_view).getView();
			volumeView.setMaxVolume(100);
			volumeView.setMinVolume(0);
			volumeView.setCurrentVolume(currentVolume);
			if (currentVolume <= 0) {
				volumeView.setImageResource(R.drawable.volumepop_mute);
			} else {
				volumeView.setImageResource(R.drawable.volumepop_normal);
			}
			// The tag remembers the value of the key that opened the popup; a later call with
			// value 0 only re-arms the dismiss timer unless the popup was also opened with 0.
			volumeView.setTag(value);

			// The popup covers the root view and is centred on it; tapping its content dismisses
			// it, and the dismiss listener clears volumePopup so the next key press builds a fresh
			// one.
			volumePopup = new PopupWindow();
			volumePopup.setContentView(view);
			volumePopup.setWidth(rootView.getWidth());
			volumePopup.setHeight(rootView.getHeight());
			volumePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
			volumePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					volumePopup = null;
				}
			});
		} else {
			View view = volumePopup.getContentView();
			if (view != null) {
				VolumeView3 volumeView;

				volumeView = (VolumeView3) ViewWrapper.findById(
						view, R.id.volume_view).getView();
				Integer tag = (Integer) volumeView.getTag();
				if (value == 0 && value != tag.intValue()) {
					handler.sendEmptyMessageDelayed(2, 2000);
					return;
				}

				currentVolume = volumeView.getCurrentVolume();
				// Example: 99 plus 2 gives 101, clamped to 100; 1 minus 2 gives -1, clamped to 0,
				// which also switches to the mute icon.
				if (value == 1) {
					currentVolume += 2;
					if (currentVolume > 100) {
						currentVolume = 100;
					}
					setVolume(currentVolume);
				} else if (value == -1) {
					currentVolume -= 2;
					if (currentVolume < 0) {
						currentVolume = 0;
					}
					setVolume(currentVolume);
				} else if (value == 0) {
					// Value 0 only moves the display to "to" without calling setVolume.
					currentVolume = to;
				}

				volumeView.setCurrentVolume(currentVolume);
				if (currentVolume <= 0) {
					volumeView.setImageResource(R.drawable.volumepop_mute);
				} else {
					volumeView.setImageResource(R.drawable.volumepop_normal);
				}
			}
		}

		handler.sendEmptyMessageDelayed(2, 2000);
	}

	/**
	 * 音箱播放监听器
	 * 
	 */
	class SoundServiceListener extends
			com.mi.umi.controlpoint.SoundServiceListener.SoundServiceListenerStub {

		/**
		 * Of these callbacks, only the finish callbacks, setVolume, onPlayStateChanged and
		 * onPropertyChanged act; UI changes go through the handler or runOnUiThread, and the
		 * others are empty.
		 */
		private String clientName = "LockScreenActivity";

		public SoundServiceListener() {

		}

		@Override
		public String getServiceName() throws RemoteException {
			return clientName;
		}

		@Override
		public void onDeviceAdded(String deviceId) throws RemoteException {
			
		}

		@Override
		public void onDeviceRemoved(String deviceId) throws RemoteException {
			
		}

		@Override
		public void onDisconnected(String udn, int reason)
				throws RemoteException {
			// A disconnect from the speaker closes this screen.
			finish();
		}

		@Override
		public void onDeviceChanged(String deviceId) throws RemoteException {
			
		}

		@Override
		public void onPlaylistChanged(String playlistId)
				throws RemoteException {
			
		}

		@Override
		public void onCompleted() throws RemoteException {
			// Completion finishes the screen, as onDisconnected does.
			finish();
		}

		@Override
		public void onPlaybackComplete() throws RemoteException {
			finish();
		}

		@Override
		public void seekTo(long systemUpdateId) throws RemoteException {
			// Only logs the id it receives.
			Log.i(TAG,
					"MiSoundServiceListenerStub: onSystemUpdateIDChanged====================systemUpdateId="
							+ systemUpdateId);
		}

		@Override
		public void onErrorOccurred(String errorCode) throws RemoteException {
			
		}

		@Override
		public void setVolume(int volume) throws RemoteException {
			// Stores the volume pushed by the service; showVolumePopup reads it only when the
			// popup is created, so an open popup keeps its own value.
			LockScreenActivity.this.volume = volume;
		}

		@Override
		public void updatePlaylist(long systemUpdateId, Playlist playlist)
				throws RemoteException {
			
		}

		@Override
		public void setRepeatMode(int repeatMode) throws RemoteException {
			
		}

		@Override
		public void setMuted(boolean muted) throws RemoteException {
			
		}

		@Override
		public void onTrackChanged(String trackname) throws RemoteException {
		
		}

		@Override
		public void onDurationChanged(long duration) throws RemoteException {
			
		}

		@Override
		public void onPlayStateChanged(PlayState state) throws RemoteException {
			Log.i(TAG, "onPlayStateChanged=======================");

			handler.removeMessages(1);
			// Debounce: three state changes within one second end in a single refresh 2000 ms
			// after the last one, using that last state.
			handler.sendMessageDelayed(handler.obtainMessage(1, state), 2000);
		}

		@Override
		public void onMessage(String message) throws RemoteException {
			
		}

		@Override
		public void onWarning(String message) throws RemoteException {
			
		}

		@Override
		public Playlist getPlaylist(String playlistId) throws RemoteException {
			// Supplies no playlist for any id.
			return null;
		}

		@Override
		public boolean isAllowed(String username, int action, int type,
				String uri, String metadata) throws RemoteException {
			// Refuses every request, whatever its arguments.
			return false;
		}

		@Override
		public void onConnected(ConnectTask connectTask,
				SoundDevice targetDevice, String id) throws RemoteException {
			
		}
		
		@Override
		public void onReady() throws RemoteException {
			
		}

		@Override
		public void onConnectTaskChanged(ConnectTask connectTask)
				throws RemoteException {
			
		}

		@Override
		public void onDownloadStateChanged(DownloadState state)
				throws RemoteException {
			
		}

		@Override
		public void onPropertyChanged(final String id, final String deviceName)
				throws RemoteException {
			// Shows the new name on the UI thread with the same format string that
			// refreshPlaybackUi uses.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ViewWrapper.findById(rootView, R.id.sound_device_name).setText2(getString(R.string.the_sound_device_which_playing_on, deviceName));
					ViewWrapper.findById(rootView, R.id.sound_device_name).setSelected(true);
				}
			});
		}

		@Override
		public void onConnectTaskUpdated(ConnectTask connectTask) {
			
		}

		@Override
		public void onPositionChanged(String trackname, long position)
				throws RemoteException {
			
		}

		@Override
		public void onSoundEffectChanged(SoundEffect state) {
			
		}
	}
}
