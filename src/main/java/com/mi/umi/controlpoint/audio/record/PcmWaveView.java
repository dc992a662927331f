/*
 * Collects amplitude values and draws each as a one-pixel-wide vertical red line centred on the
 * view's middle, at an x equal to its index. When the count reaches the view width it calls the
 * progress listener, and clearWave empties the list.
 */
package com.mi.umi.controlpoint.audio.record;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class PcmWaveView extends View {
	
	private Paint paint = new Paint();
	private OnWaveProgressListener onWaveProgressListener = null;
	private ArrayList<Integer> amplitudes = new ArrayList<Integer>();
	
	public interface OnWaveProgressListener {
		public void onWaveFull();
	}
	
	public PcmWaveView(Context context) {
		super(context);
		initPaint();
	}

	public PcmWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public PcmWaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}
	
	private void initPaint() {
		paint.setAntiAlias(true);
	}
	
	public void setOnWaveProgressListener(OnWaveProgressListener listener) {
		onWaveProgressListener = listener;
	}
	
	public void appendAmplitudes(ArrayList<Integer> amplitudes) {
		this.amplitudes.addAll(amplitudes);
		invalidate();
	}
	
	public void clearWave() {
		amplitudes.clear();
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int centerY = getHeight()/2;
		paint.setColor(Color.RED);
		int amplitude = 0;
		for(int i = 0; i < amplitudes.size(); i++) {
			amplitude = amplitudes.get(i);
			// A value of 120 in a 400-pixel-high view spans y 80 to 320.
			canvas.drawLine(i, centerY-amplitude, i, centerY+amplitude, paint);
		}
		// One column per value: notify once the wave fills the view width
		if(amplitudes.size() >= getWidth()) {
			if(onWaveProgressListener != null) onWaveProgressListener.onWaveFull();
		}
	}
	
}
