/*
 * Draws a round dial of tick marks over a filled circle, lit clockwise from the top up to the
 * current volume, and turns touches into a volume from 0 to 99 by the finger's angle around the
 * centre. A tap sets the volume on release; a drag updates it on moves of more than 5 units,
 * reporting those at most once per 500 ms, and pins it to 100 or 0 when the finger crosses the
 * top. Tick spacing comes from setVolumeStep, which reads maxVolume, so setMaxVolume must be
 * called first to affect it.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * VolumeView is a arc shape view use for displaying and setting volume value.
 */
public class VolumeView2 extends ImageView {
	private static final String TAG = VolumeView2.class.getSimpleName();

	private Paint paint = new Paint();
	private int volumeProgressColor = 0xFFFFFFFF;
	private int backgroundTrackColor = 0x55BFBFBF;
	private float angleStep = 18.0F;
	private int circleColor = 0xFFF44646;
	private int maxVolume = 100;
	private int minVolume = 0;
	private int volumeStep = 5;
	private int currentVolume = 0;
	private long lastChangeTime = 0L;
	private RectF arcRect = new RectF();
	private OnVolumeChangedListener volumeListener = null;
	private boolean pressed = false;
	private boolean scrolling = false;

	/**
	 * VolumeView construction method
	 * @param context context
	 */
	public VolumeView2(Context context) {

		super(context);
		this.initialize();
	}

	private void initialize() {
		// 0xFFFFFF has a zero alpha byte, so the background is transparent.
		this.setBackgroundColor(0xFFFFFF);
		this.paint.setAntiAlias(true);
	}

	/**
	 * set OnVolumeChangedListener
	 * @param listener a OnVolumeChangedListener instance
	 */
	public void setOnTouchListener(OnVolumeChangedListener listener) {
		volumeListener = listener;
	}

	public void setVolumeProgressColor(int color) {
		volumeProgressColor = color;

		invalidate();
	}

	/**
	 * set maxVolume
	 * @param max
	 */
	public void setMaxVolume(int max) {
		maxVolume = max;
		// Only 0 is replaced by 100; angleStep is not recomputed here.
		if(maxVolume == 0) {
			maxVolume = 100;
		}
		invalidate();
	}

	public int getMaxVolume() {
		return maxVolume;
	}

	/**
	 * set minVolume
	 * @param min
	 */
	public void setMinVolume(int min) {
		minVolume = min;

		invalidate();
	}

	public int getMinVolume() {
		return minVolume;
	}

	/**
	 * set currentVolume
	 * @param num
	 */
	public void setCurrentVolume(int num) {
		currentVolume = num;

		invalidate();
	}

	/**
	 * set VolumeStep
	 * @param num
	 */
	public void setVolumeStep(int num) {
		volumeStep = num;
		if(maxVolume == 0) {
			maxVolume = 100;
		}
		// Tick spacing in degrees: step 5 with maximum 100 gives 18, so 20 ticks per turn.
		this.angleStep = (360.0F * volumeStep) / maxVolume;
	}

	public int getCurrentVolume() {
		return currentVolume;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int width = this.getWidth();
		int height = this.getHeight();
		// The dial centre is the centre of the largest square at the top-left corner, which
		// differs from the view centre when the view is not square.
		int row = (width > height) ? height : width;
		int centerX = row / 2;
		int centerY = row / 2;

		int dx = (int) event.getX() - centerX;
		int dy = (int) event.getY() - centerY;
		int eventX = (int) event.getX();
		int eventY = (int) event.getY();

		// acos of dy over the distance gives the angle from straight down, 0 to 180 degrees, as
		// centerX cancels out; a touch exactly at the centre yields NaN, which the later int cast
		// turns into 0.
		double tempDouble = 360.0D
			* // 角度，只有上半部分
			(Math.acos(centerX * dy
				/ (Math.sqrt(dx * dx + dy * dy) * centerX)) / 2.0D / 3.141592653589793D);

		// Folds both halves into one clockwise angle from the top: top 0, right 90, bottom 180,
		// left 270.
		if (eventX > centerX) {
			tempDouble = 180.0D - tempDouble;
		} else if (eventX < centerX) {
			tempDouble += 180.0D;
		}

		// Points on the vertical line through the centre are set directly to 0 or 180.
		if (eventX == centerX) {
			if (eventY < centerY) {
				tempDouble = 0.0D;
			} else if (eventY > centerY) {
				tempDouble = 180.0D;
			}
		}

		// Scales to a value out of a fixed 100 whatever maxVolume is; 90 degrees gives 25.
		int centerValue = (int) (tempDouble * 100.0D / 360.0D);
		long now = System.currentTimeMillis();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.pressed = true;
			this.scrolling = false;
			break;

		case MotionEvent.ACTION_CANCEL:
			break;

		case MotionEvent.ACTION_UP:
			// A tap, or a drag that ended without pinning, jumps the volume to the release angle.
			if(scrolling == false) {
				this.currentVolume = centerValue;
				this.lastChangeTime = now;
				if (this.volumeListener != null) {
					volumeListener.onVolumeChanged(this.currentVolume);
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			int delta = Math.abs(centerValue - this.currentVolume);
			// A jump of more than 60 means the finger crossed the top: from 95 to 3 pins volume at
			// 100, from 5 to 97 pins it at 0, and it stays pinned while the finger is more than 60
			// away.
			if (delta > 60) {
				this.scrolling = true;
				if (centerValue < currentVolume) {
					this.currentVolume = 100;
				} else {
					currentVolume = 0;
				}

				if (this.volumeListener != null) {
					lastChangeTime = now;
					volumeListener.onVolumeChanged(currentVolume);
				}

			} else {
				scrolling = false;
			}

			// Moves of 5 or less are ignored; larger ones update volume at once but notify only if
			// 500 ms have passed since the last report.
			if (delta > 5 && scrolling == false) {
				this.currentVolume = centerValue;

				if (this.volumeListener != null
					&& (now - lastChangeTime) > 500L) {
					this.lastChangeTime = now;
					this.volumeListener.onVolumeChanged(this.currentVolume);
				}
			}

			break;
		}

		this.invalidate();
		super.onTouchEvent(event);
		// Always true, so the whole gesture reaches this view.
		return true;
	}

	/**
	 * interface for update volume value to tell users
	 */
	public interface OnVolumeChangedListener {
		/**
		 * tell users volume value is changing.
		 * Because volumeview is a arc.There are some volume
		 * value can not get from touching on it.So
		 * users should get volume value from this method.
		 * @param volume volume value
		 */
		void onVolumeChanged(int volume);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
	 */
	protected void onDraw(Canvas canvas) {
		int width = this.getWidth();
		int height = this.getHeight();
		int imageWidth = (width > height) ? height : width;
		int x1 = imageWidth / 2;
		int y1 = imageWidth / 2;

		float startAngle;
		// -1 keeps the progress loop from lighting the tick at angle 0, which 0 <= 0 would
		// otherwise draw.
		if(currentVolume == 0) {
			startAngle= -1;
		} else{
			// Also against a fixed 100: volume 50 gives 180 degrees, lighting ticks 0, 18 through
			// 180, eleven at the default step.
			startAngle = 360.0F * currentVolume / 100.0F;
		}

		this.paint.setColor(circleColor);
		canvas.drawCircle(width / 2, height / 2, imageWidth / 2, this.paint);

		this.arcRect.set(0.0f, 0.0f, width, height);
		this.arcRect.inset(10.0f, 10.0f);

		this.paint.setColor(this.backgroundTrackColor);
		for(float angle = 0.0f; angle < 360; angle += this.angleStep) {
			// Each tick is a 2 degree wedge centred on its angle; -90 puts angle 0 at the top, and
			// angles run clockwise.
			canvas.drawArc(this.arcRect, -90 + (angle - 1), 2, true, this.paint);
		}

		this.paint.setColor(volumeProgressColor);
		for (float angle = 0.0f; angle <= startAngle; angle += this.angleStep) {
			canvas.drawArc(arcRect, -90 + (angle - 1), 2, true, this.paint);
		}

		this.paint.setColor(circleColor);
		// An inner circle 30 px smaller in radius covers the wedge bodies, leaving only their
		// outer ends as a ring of ticks.
		canvas.drawCircle(x1,y1, imageWidth / 2 - 30, this.paint);
		// The ImageView drawable is painted last, over the dial.
		super.onDraw(canvas);
	}
}
