/*
 * Records 16 kHz mono 16-bit PCM from the microphone into memory, once per instance. The
 * constructor checks the record permission and prepares an AudioRecord. startRecord2 starts a
 * reader thread that appends each buffer to a byte stream and spawns a thread that reduces it to
 * peak values for the wave listener. stopRecord2 stops and releases the recorder under the same
 * lock the reader holds while reading, then hands the whole buffer to the PCM listener. After
 * stopping, isAvailable returns false.
 */
package com.mi.umi.controlpoint.audio.record;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.utils.AppSettingsHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class AudioRecordManager {
	
	private static final String TAG = AudioRecordManager.class.getSimpleName();
	private static final int AVAILABLE_RECORD_SAMPLERATE = 16000;
	private Context mContext = null;
	private AudioRecord mAudioRecord = null;
	private int mRecordMinBufferSize = 0;
	private byte[] mReadBuffer = null;
	private volatile boolean mIsRecording = false;
	private ByteArrayOutputStream mRecordByteArrayOutputStream;
	
	private boolean mRecordInitialized = false;
	private OnWaveDataListener mOnWaveDataListener = null;
	
	public AudioRecordManager(Context context) {
		Log.i(TAG, "AudioRecordManager(Context)==================================");
		mContext = context;
		// Without the permission, a dialog offers to open the app settings, and no recorder is
		// created.
		boolean hasRecordAudioPermission = mContext.getPackageManager()
				.checkPermission(Manifest.permission.RECORD_AUDIO, mContext.getPackageName())
					== PackageManager.PERMISSION_GRANTED;
		if(!hasRecordAudioPermission){
			String title = mContext.getString(R.string.app_name);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
					.setCancelable(false)
					.setTitle(R.string.record_audio_permission_service_disable)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(mContext.getString(R.string.no_record_audio_permission_prompt, title))
					.setPositiveButton(R.string.goto_open, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppSettingsHelper.openAppSettings(mContext, mContext.getPackageName());
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						    dialog.dismiss();
					    }
					});
			builder.show();
			mRecordInitialized = false;
		}else {
			mRecordMinBufferSize = AudioRecord.getMinBufferSize(AVAILABLE_RECORD_SAMPLERATE, 
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// A non-positive size means the configuration is unsupported; then nothing is created
			// and isAvailable stays false. Both the read buffer and the recorder's internal buffer
			// use this minimum size.
			if(mRecordMinBufferSize > 0) {
				mReadBuffer = new byte[mRecordMinBufferSize];
				mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AVAILABLE_RECORD_SAMPLERATE,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 
						mRecordMinBufferSize);
				mRecordByteArrayOutputStream = new ByteArrayOutputStream();
				mRecordInitialized = true;
			}
		}
	}

	public boolean isAvailable() {
		return mRecordInitialized;
	}
	
	public void startRecord2(OnWaveDataListener listener) {
		Log.i(TAG,"startRecord()==================================");
		mOnWaveDataListener = listener;
		if (mAudioRecord != null) {
			// The flag is set before the thread starts so its loop does not exit at once.
			this.mIsRecording = true;
			new Thread(new ReadPcmRunnable()).start();
			mAudioRecord.startRecording();
		}
	}
	
	private class ReadPcmRunnable implements Runnable {

		@Override
		public void run() {
			try {
				while(mIsRecording) {
					Log.i(TAG,"ReadPcmRunnable  run()==================================");
					// Locking on the manager, as stopRecord2 does, keeps read from running while
					// the recorder is stopped and released.
					synchronized (AudioRecordManager.this) {
					if(mIsRecording && mAudioRecord != null && mRecordByteArrayOutputStream != null) {
						int readBytes = mAudioRecord.read(mReadBuffer, 0, mRecordMinBufferSize);
						if(readBytes > 0) {
							if(mRecordByteArrayOutputStream != null) {
								mRecordByteArrayOutputStream.write(mReadBuffer, 0, readBytes);
								// Each chunk is copied because the next read reuses mReadBuffer.
								// It is resampled on its own thread so the read loop is not held
								// up.
								new Thread(new ResamplePcmRunnable(Arrays.copyOf(mReadBuffer, readBytes), readBytes)).start();
							} else{
								mIsRecording = false;
							}
						}
					}
					}
					try {
						// Sleeping outside the lock gives stopRecord2 a chance to take it between
						// reads.
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {}
		}
	}
	
	private class ResamplePcmRunnable implements Runnable {
		
		private byte[] pcmData = null;
		private int length = 0;

		public ResamplePcmRunnable(byte[] newPcmData, int len) {
			pcmData = newPcmData;
			length = len;
		}

		@Override
		public void run() {
			Log.i(TAG,"ResamplePcmRunnable  run()==================================");
			ArrayList<Integer> waveDatas = new ArrayList<Integer>();
			if(pcmData != null) {
				// One peak value per block of 300 bytes of 16-bit PCM, scaled down for drawing
				final int SAMPLE_INTERVAL = 300;
				// Trailing bytes beyond a whole block are ignored. For example, 1280 bytes yield
				// 1200 bytes in four blocks of 150 samples, giving four values.
				int reSampleLen = length/SAMPLE_INTERVAL * SAMPLE_INTERVAL;
				int low, high, lastMaxValue = 0;
				for(int i = 0; i < reSampleLen; i+= SAMPLE_INTERVAL) {
					int newMaxValue = 0;
					lastMaxValue = 0;
					for(int j = i; j < i + SAMPLE_INTERVAL; j+= 2) {
						// Samples are little-endian: an unsigned low byte followed by a signed
						// high byte.
						low = pcmData[j] & 0xff;
						high = pcmData[j+1];
						int shortVal = (high << 8) + low;
						// newMaxValue holds the running maximum. lastMaxValue ends as the largest
						// positive sample in the block, or 0 if none is positive.
						if(shortVal > newMaxValue) {
							lastMaxValue = shortVal;
						}else {
							shortVal = newMaxValue;
						}
						newMaxValue = shortVal;
					}
					// Dividing by 100 turns a peak of 12000 into a half-height of 120 pixels in
					// PcmWaveView.
					waveDatas.add(lastMaxValue / 100);
				}
				if(mOnWaveDataListener != null&& waveDatas.size()>0) {
					mOnWaveDataListener.onWaveData(waveDatas);
				}
			}
		}
	}
	
	public void stopRecord2(OnPcmDataListener listener) {
		Log.i(TAG,"stopRecord()==================================");
		synchronized (this) {
			if (mAudioRecord != null) {
				// stop is called only while recording; release runs either way.
				if (mIsRecording) mAudioRecord.stop();
				mIsRecording = false;
				mAudioRecord.release();
			}
		}
		byte[] pcmData = null;
		try {
			if(mRecordByteArrayOutputStream != null) {
				pcmData = mRecordByteArrayOutputStream.toByteArray();
				if(pcmData != null) {
					// The listener runs on the calling thread with every byte captured since the
					// start.
					if(listener != null) listener.onPcmData(pcmData);
				}	
				mRecordByteArrayOutputStream.close();	
			}
		} catch (Exception e) {}
		// The manager cannot be started again; a new one is needed for the next recording.
		mRecordInitialized = false;
	}
	
	public interface OnWaveDataListener {
		public void onWaveData(ArrayList<Integer> waveDatas);
	}
	
	public interface OnPcmDataListener {
		public void onPcmData(byte[] pcmData);
	}
	
}
