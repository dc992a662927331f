/*
 * Shows a draggable floating microphone button and, while recording, a full-width waveform
 * overlay, both as system alert windows. Holding the button still for 300 ms posts a start
 * message. The handler then creates an AudioRecordManager, shows the wave layer and feeds its peak
 * values into the PcmWaveView on the UI thread. Lifting the finger, a double tap or the wave
 * filling the view posts a stop message. That message hides the wave and broadcasts the captured
 * PCM as Base64 to this app's own package. The button's position is loaded from and saved to
 * DatabaseManager config entries, and the single instance is created by init and read through
 * getInstance.
 */
package com.mi.umi.controlpoint.audio.record;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.audio.record.AudioRecordManager.OnPcmDataListener;
import com.mi.umi.controlpoint.audio.record.AudioRecordManager.OnWaveDataListener;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;

import java.util.ArrayList;

public class AudioRecordFloatLayer {

	private static final String TAG = AudioRecordFloatLayer.class.getSimpleName();
	/**
	 * Set by init; getInstance throws until then.
	 */
	private static AudioRecordFloatLayer instance = null;
	private static final int MSG_ID_DELAYED_TO_START_RECORD = 1;
	private static final int MSG_ID_DELAYED_TO_STOP_RECORD = 2;
	/**
	 * These flags track whether each layout was added to the window manager. The hide methods
	 * remove a view only when its flag is set, so removeView is not called for a view that was
	 * never added.
	 */
	private boolean waveShowing = false, micShowing = false;
	private Context context = null;
	private WindowManager windowManager = null;
	private LinearLayout micLayout = null, waveLayout = null;
	private LayoutParams micParams = null, waveParams = null;
	private PcmWaveView waveView = null;

	/**
	 * True from the moment the delayed start message runs until a stop message runs or a new press
	 * begins. While true, dragging no longer moves the button, and lifting the finger stops
	 * recording instead of saving the position.
	 */
	private boolean recordMode = false;
	
	private Handler handler = new Handler() {

		// Kept across messages so the stop case reaches the manager that the start case created; a
		// new one is made for each start.
		private AudioRecordManager audioRecordManager = null;
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_ID_DELAYED_TO_START_RECORD: {
					// Clearing both pending messages first keeps a stale start or stop from
					// running after this one.
					handler.removeMessages(MSG_ID_DELAYED_TO_START_RECORD);
					handler.removeMessages(MSG_ID_DELAYED_TO_STOP_RECORD);
					Log.i(TAG,"MSG_ID_DELAYED_TO_START_RECORD==================================");
					// Set before availability is checked, so lifting the finger afterwards sends a
					// stop even if no recording started.
					recordMode = true;
					final Context context = (Context)msg.obj;
					if(context != null) {
						audioRecordManager = new AudioRecordManager(context);
						// isAvailable is false when the record permission is missing, in which
						// case the manager has already shown its dialog. It is also false when no
						// buffer size could be obtained. In either case no wave layer is shown.
						if (audioRecordManager != null && audioRecordManager.isAvailable()) {
							showWaveLayer();
							audioRecordManager.startRecord2(new OnWaveDataListener(){
								@Override
								public void onWaveData(final ArrayList<Integer> waveDatas) {
									Log.i(TAG,"MSG_ID_DELAYED_TO_START_RECORD==================================startRecord\uff08\uff09");
									if(waveView != null) {
										// onWaveData runs on a resampling worker thread, so the
										// append is posted to the view's UI thread.
										waveView.post(new Runnable() {
											@Override
											public void run() {
												waveView.appendAmplitudes(waveDatas);
											}
										});
									}
								}});
							Log.i("AudioRecordFloatLayer","audioRecordManager.startRecord()");
						}
					}
					break;
				}
				case MSG_ID_DELAYED_TO_STOP_RECORD: {
					handler.removeMessages(MSG_ID_DELAYED_TO_STOP_RECORD);
					Log.i(TAG,"MSG_ID_DELAYED_TO_STOP_RECORD==================================");
					recordMode = false;
					final Context context = (Context) msg.obj;
					// The manager check skips stopping when no start has ever run.
					if(context != null && audioRecordManager != null) {
						// Hiding first also empties the wave, so its next draw no longer reports
						// it full.
						hideWaveLayer();
						audioRecordManager.stopRecord2(new OnPcmDataListener() {
							@Override
							public void onPcmData(byte[] pcmData) {
								if (pcmData != null && pcmData.length > 0) {
									Log.i(TAG, "MSG_ID_DELAYED_TO_STOP_RECORD==============================stopRecord()   pcmData.length ="+ pcmData.length);
									// The whole recording travels as one Base64 string in the
									// intent extra, and setPackage limits delivery to receivers in
									// this app.
									String pcmData_encode = Base64.encodeToString(pcmData, Base64.DEFAULT);
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("umi.intent.action.VOICE_PCM_DATA");
									broadcastIntent.setPackage(context.getPackageName());
									broadcastIntent.putExtra("voice_pcm_encode", pcmData_encode);
									context.sendBroadcast(broadcastIntent);
									Log.i(TAG,"MSG_ID_DELAYED_TO_STOP_RECORD=====================sendBroadcast  MiSoundService.ACTION_VOICE_PCM_DATA   pcmData_encode");
								}
							}
						});
					}
					break;
				}
				default:
					break;
			}
		}
	};

	/**
	 * Instances are made through init; the views are built at once but not shown.
	 */
	protected AudioRecordFloatLayer(Context context) {
		this.context = context;
		setupViews();
	}

	public static void init(Context context) {
		instance = new AudioRecordFloatLayer(context);
	}

	public static AudioRecordFloatLayer getInstance() {
		if (instance == null) {
			throw new RuntimeException("Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}

	/**
	 * Builds both windows' parameters and layouts but adds neither; showMicLayer and showWaveLayer
	 * attach them.
	 */
	public void setupViews() {
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		micParams = new LayoutParams();
		micParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
		micParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
		micParams.format = PixelFormat.RGBA_8888;
		micParams.gravity = Gravity.LEFT | Gravity.TOP;
		micParams.width = LayoutParams.WRAP_CONTENT;
		micParams.height = LayoutParams.WRAP_CONTENT;
		DatabaseManager dbm = new DatabaseManager(context);
		String x = dbm.getConfig("microphone_position_x");
		String y = dbm.getConfig("microphone_position_y");
		dbm.close();
		// Saved strings are parsed as integers; with no saved value the button starts at (20,
		// 1000).
		if(x == null || x.isEmpty()) {
			micParams.x = 20;
		}else {
			micParams.x = Integer.parseInt(x);
		}
		if(y == null || y.isEmpty()) {
			micParams.y = 1000;
		}else {
			micParams.y = Integer.parseInt(y);
		}
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		if(displayMetrics != null) {
			// A saved position off the current screen is reset to 0 on that axis. For example, x =
			// 1200 on a 1080-pixel-wide display becomes 0.
			if(micParams.x < 0 || micParams.x >= displayMetrics.widthPixels) {
				micParams.x = 0;
			}
			if(micParams.y < 0 || micParams.y >= displayMetrics.heightPixels) {
				micParams.y = 0;
			}
		}
		
		waveParams = new LayoutParams();
		// Copies the alert window type, the non-focusable flag and the pixel format from
		// micParams, then overrides gravity, size and position.
		waveParams.copyFrom(micParams);
		waveParams.gravity = Gravity.CENTER_VERTICAL;
		waveParams.width = LayoutParams.MATCH_PARENT;
		waveParams.height = LayoutParams.WRAP_CONTENT;
		waveParams.x = 0;
		waveParams.y = 0;

		micLayout = new LinearLayout(context);
		micLayout.setOrientation(LinearLayout.VERTICAL);
		micLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		View micView = View.inflate(context, R.layout.audio_record_microphone, null);
		micLayout.addView(micView);
		

		waveLayout = new LinearLayout(context);
		waveLayout.setOrientation(LinearLayout.VERTICAL);
		waveLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		View waveRoot = View.inflate(context, R.layout.audio_record_wave, null);
		waveView = (PcmWaveView) waveRoot.findViewById(R.id.pcm_wave_view);
		// When the drawn wave reaches the view width, recording is stopped through the same stop
		// message used on touch-up.
		waveView.setOnWaveProgressListener(new PcmWaveView.OnWaveProgressListener() {
			@Override
			public void onWaveFull() {
				handler.removeMessages(MSG_ID_DELAYED_TO_STOP_RECORD);
				handler.sendMessage(handler.obtainMessage(MSG_ID_DELAYED_TO_STOP_RECORD, waveView.getContext()));
			}
		});
		waveLayout.addView(waveRoot);
		
		micLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float rawX = event.getRawX();
				// Y is taken relative to the area below MiuiStatusBarUtil.statusBarHeight, the
				// same frame in which micParams.y is computed and saved.
				float rawY = event.getRawY() - MiuiStatusBarUtil.statusBarHeight;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						((ImageView)micLayout.findViewById(R.id.microphone)).setSelected(true);
						Log.i("AudioRecordFloatLayer","mLayoutMicrophone()====================onTouch() ACTION_DOWN,  ");
						// Each new press starts outside record mode, so the button can be dragged
						// until the delayed start fires.
						recordMode = false;
						mDownRawX = rawX;
						mDownRawY = rawY;
						mDownX = event.getX();
						mDownY = event.getY();
						// Measured from the last press that was not a double tap, because only
						// that branch updates mLastDownTime. For example, presses at 0, 200 and
						// 400 ms make both the second and third double taps.
						long diff = System.currentTimeMillis() - mLastDownTime;
						// Double tap: stop recording and hide both layers
						if(diff < 500) {
							((ImageView)micLayout.findViewById(R.id.microphone)).setSelected(false);
							Log.i("AudioRecordFloatLayer","mLayoutMicrophone()====================onTouch()  Double ACTION_DOWN,  ");
							handler.removeMessages(MSG_ID_DELAYED_TO_START_RECORD);
							handler.removeMessages(MSG_ID_DELAYED_TO_STOP_RECORD);
							handler.sendMessage(handler.obtainMessage(MSG_ID_DELAYED_TO_STOP_RECORD, v.getContext()));
							hideWaveLayer();
							hideMicLayer();
							return false;
						}else {
							// Start recording only if the finger is held without moving
							mLastDownTime = System.currentTimeMillis();
							handler.removeMessages(MSG_ID_DELAYED_TO_START_RECORD);
							handler.removeMessages(MSG_ID_DELAYED_TO_STOP_RECORD);
							// Recording starts only after the finger is held for 300 ms. Moving
							// beyond 10 pixels, or lifting the finger earlier, removes this
							// message.
							handler.sendMessageDelayed(handler.obtainMessage(MSG_ID_DELAYED_TO_START_RECORD, v.getContext()), 300);
							break;
						}
					case MotionEvent.ACTION_MOVE:
						Log.i("AudioRecordFloatLayer","mLayoutMicrophone()====================onTouch() ACTION_MOVE,  mIsRecordMode="+recordMode);
						// Moving more than 10 pixels on either axis from the press point cancels a
						// pending start. Once recording has begun, removing messages does not stop
						// it.
						if(Math.abs(rawX - mDownRawX) > 10 || Math.abs(rawY - mDownRawY) > 10) {
							handler.removeMessages(MSG_ID_DELAYED_TO_START_RECORD);
							handler.removeMessages(MSG_ID_DELAYED_TO_STOP_RECORD);
						}
						if(!recordMode) {
							// mDownX and mDownY are the touch offset inside the button, so its
							// top-left corner follows the finger without jumping. For example, raw
							// x 500 with an offset of 40 puts the window at x 460.
							micParams.x = (int) (rawX - mDownX);
							micParams.y = (int) (rawY - mDownY);
							windowManager.updateViewLayout(v, micParams);
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						((ImageView)micLayout.findViewById(R.id.microphone)).setSelected(false);
						Log.i("AudioRecordFloatLayer","mLayoutMicrophone()====================onTouch() ACTION_UP|ACTION_CANCEL,  mIsRecordMode="+recordMode);
						handler.removeMessages(MSG_ID_DELAYED_TO_START_RECORD);
						handler.removeMessages(MSG_ID_DELAYED_TO_STOP_RECORD);
						
						// In record mode, lifting the finger stops the recording. Otherwise the
						// drag ends and the final position is saved for the next setupViews.
						if(recordMode) {
							handler.sendMessage(handler.obtainMessage(MSG_ID_DELAYED_TO_STOP_RECORD, v.getContext()));
						}else {
							micParams.x = (int) (rawX - mDownX);
							micParams.y = (int) (rawY - mDownY);
							windowManager.updateViewLayout(v, micParams);
							
							DatabaseManager dbm = new DatabaseManager(AudioRecordFloatLayer.this.context);
							dbm.saveConfig("microphone_position_x", String.valueOf(micParams.x));
							dbm.saveConfig("microphone_position_y", String.valueOf(micParams.y));
							dbm.close();
							mDownX = mDownY = 0;
						}
						break;
				}
				return true;
			}
			// Per-listener gesture state: the time of the last non-double press and where it
			// landed, in both screen and view coordinates.
			private long mLastDownTime = 0;
			private float mDownX = 0, mDownY = 0, mDownRawX = 0, mDownRawY = 0;
		});
	}

	public void showMicLayer() {
		micShowing = true;
		// The window is added only when DensityUtils.isViewAdded reports it absent, so repeated
		// calls add it once.
		if(!DensityUtils.isViewAdded(micLayout)) {
			windowManager.addView(micLayout, micParams);
		}
		Log.i("AudioRecordFloatLayer", "showAudioRecordMicrophoneLayer()======================================");
	}

	public void hideMicLayer() {
		Log.i("AudioRecordFloatLayer", "hideAudioRecordMicrophoneLayer()======================================");
		if (micLayout != null && micShowing) {
			windowManager.removeView(micLayout);
		}
		micShowing = false;
	}
	
	public void showWaveLayer() {
		Log.i("AudioRecordFloatLayer", "showAudioRecordWaveLayer()======================================");
		waveShowing = true;
		if(!DensityUtils.isViewAdded(waveLayout)) {
			windowManager.addView(waveLayout, waveParams);
		}
	}

	public void hideWaveLayer() {
		Log.i("AudioRecordFloatLayer", "hideAudioRecordWaveLayer()======================================");
		if(waveView != null) {
			// Cleared even when the layer is not showing, so the next recording starts with an
			// empty wave.
			waveView.clearWave();
		}
		if (waveLayout != null&& waveShowing) {
			windowManager.removeView(waveLayout);
		}
		waveShowing = false;
	}
	
}
