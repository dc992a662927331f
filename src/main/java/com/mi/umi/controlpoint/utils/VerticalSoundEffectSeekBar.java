/*
 * Draws a vertical level slider with grid lines, tick marks, a filled track and an optional thumb
 * bitmap, and lets the user pick an integer progress from 0 to max by touch. A drag only moves the
 * drawn fill; progress is computed and sent to the progress listener when the finger lifts.
 * setProgress instead animates towards its target through the handler, one unit every 40 ms,
 * without calling the listener. Each draw passes the fill's top y to the coordinate listener, if
 * one is set.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

public class VerticalSoundEffectSeekBar extends View {

	private int progress = 6;
	private int max = 12;
	private Paint paint = new Paint();
	private RectF bounds = new RectF();
	private Rect thumbRect = new Rect();
	private Rect trackRect = new Rect();
	private int backgroundColor = 0;
	private int trackColor = 0xFFE5E5E5;
	private int progressColor = 0xFFF44646;
	private int gridColor = 0xFFCCCCCC;
	private int tickColor = 0xFFE5E5E5;
	private int lineLength = 40;
	private int thumbWidth = 18;
	private int highlightColor = -250269;
	private int shadowColor = -1038244;
	private int trackWidth = 6;
	private int strokeWidth = 3;
	private Bitmap progressBitmap = null;
	private Bitmap zeroBitmap = null;

	private boolean touching = false;
	private boolean moving = false;
	private int moveY = 0;
	private int downY = 0;
	private Scroller scroller = null;
	private OnProgressChangedListener progressListener = null;
	private OnCoordinateYChangedListener coordinateListener = null;

	// Steps the progress one unit at a time towards the target (arg1) in direction arg2
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Dropping any queued step keeps a single chain of steps alive; setProgress,
				// setMax and onTouchEvent clear message 1 the same way.
				VerticalSoundEffectSeekBar.this.handler.removeMessages(1);
				int i = msg.arg1;
				int j = msg.arg2;
				// Steps only while the target still lies ahead in the given direction: with 1
				// progress must be below the target, with -1 above it, so a stale message that
				// already reached the target does nothing.
				if (((j != 1) || (VerticalSoundEffectSeekBar.this.progress < i))
						&& ((j != -1) || (VerticalSoundEffectSeekBar.this.progress > i))) {
					VerticalSoundEffectSeekBar seekBar = VerticalSoundEffectSeekBar.this;
					seekBar.progress = (j + seekBar.progress);
					// Clamping to 0..max ends the chain without rescheduling.
					if (VerticalSoundEffectSeekBar.this.progress > VerticalSoundEffectSeekBar.this.max) {
						VerticalSoundEffectSeekBar.this.progress = VerticalSoundEffectSeekBar.this.max;
						VerticalSoundEffectSeekBar.this.invalidate();
						return;
					}

					if (VerticalSoundEffectSeekBar.this.progress < 0) {
						VerticalSoundEffectSeekBar.this.progress = 0;
						VerticalSoundEffectSeekBar.this.invalidate();
						return;
					}

					VerticalSoundEffectSeekBar.this.invalidate();
					// Reschedules itself 40 ms later until progress equals the target; going from
					// 6 to 9 reaches 7, 8 and 9 at about 40, 80 and 120 ms.
					if (VerticalSoundEffectSeekBar.this.progress != i) {
						Log.i("setProgress",
								"set "
										+ "  SoundEffect2: progress=" + i
										+ ",mProgress=+"
										+ VerticalSoundEffectSeekBar.this.progress);
						VerticalSoundEffectSeekBar.this.handler
								.sendMessageDelayed(
										VerticalSoundEffectSeekBar.this.handler
												.obtainMessage(1, i, j), 40L);
					}

					return;
				}
			}
		}
	};

	public VerticalSoundEffectSeekBar(Context context) {
		super(context);
		initialize();
	}

	public VerticalSoundEffectSeekBar(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public VerticalSoundEffectSeekBar(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		// trackWidth and strokeWidth are replaced with DensityUtils.dip2px values for 2 and 1 dip.
		this.trackWidth = DensityUtils.dip2px(getContext(),2.0F);
		this.strokeWidth = DensityUtils.dip2px(getContext(),1.0F);
		this.paint.setAntiAlias(true);
		// Being clickable makes the base onTouchEvent consume the gesture, so move and up events
		// keep arriving.
		setClickable(true);
	}

	public void setOnProgressChangedListener(
			OnProgressChangedListener listener) {
		this.progressListener = listener;
	}

	public void setOnCoordinateYChangedListener(
			OnCoordinateYChangedListener listener) {
		this.coordinateListener = listener;
	}

	/**
	 * Clamps the target to 0..max and starts the stepping handler in the needed direction after 40
	 * ms; an equal target only redraws.
	 */
	public void setProgress(int target) {
		this.handler.removeMessages(1);
		if (target > this.max) {
			target = this.max;

		}
		if (target < 0) {
			target = 0;

		}
		int asc = 1;
		if (target > this.progress) {
			asc = 1;
		} else if (target < this.progress) {
			asc = -1;
		} else {
			if (target == this.progress) {

				invalidate();
				return;
			}
		}
		this.handler.sendMessageDelayed(this.handler.obtainMessage(1, target,
				asc), 40L);
	}

	public int getProgress() {
		return this.progress;
	}

	/**
	 * A max of zero or less becomes 100, which keeps the divisions by max in onDraw and
	 * onTouchEvent away from zero; progress above the new max is pulled down to it.
	 */
	public void setMax(int newMax) {
		this.handler.removeMessages(1);
		this.max = newMax;
		if (this.max <= 0) {
			this.max = 100;
		}
		if (this.progress > this.max) {
			this.progress = this.max;
		}
		invalidate();
	}

	public void setTrackWidthInDip(int dip) {
		this.trackWidth = DensityUtils.dip2px(getContext(), dip);
	}

	public void setTrackWidth(int width) {
		this.trackWidth = width;
	}

	public void setTrackColor(int color) {
		this.trackColor = color;
	}

	/**
	 * progressBitmap is drawn as the thumb for any non-zero progress and zeroBitmap at 0; either
	 * may be null to draw no thumb.
	 */
	public void setBitmaps(Bitmap progressBitmap, Bitmap zeroBitmap) {
		this.progressBitmap = progressBitmap;
		this.zeroBitmap = zeroBitmap;
		invalidate();
	}

	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		canvas.drawColor(this.backgroundColor);

		// Half the width (m) is kept as a margin at each end, so the track runs from y = m to y =
		// height - m and is height - width long; a 60 x 300 view gives a 240 px track from 30 to
		// 270, centred at 150.
		int i = getWidth();
		int j = getHeight();
		int k = j / 2;
		int m = i / 2;
		int n = (i - this.trackWidth) / 2;

		int i1 = m - this.lineLength / 2;
		int i2 = m + this.lineLength / 2;

		this.paint.setColor(this.gridColor);
		this.paint.setStrokeWidth(3.0F);
		// 下方线条
		canvas.drawLine(i1, j - m,
				i2, j - m, this.paint);
		// 中间线条
		canvas.drawLine(i1, k,
				i2, k, this.paint);
		// 上方线条
		canvas.drawLine(i1, m,
				i2, m, this.paint);
		// Tick spacing is track length over max; 240 px and max 12 give 20 px, and the loop draws
		// i4 from 1 to max/2 - 1 on both sides of centre, here at 130 up to 50 and 170 down to
		// 250.
		int i3 = (j - i) / this.max;

		paint.setColor(this.tickColor);
		paint.setStrokeWidth(3.0F);
		for (int i4 = 1; i4 < this.max / 2; i4++) {
			int i5 = k - i3 * i4;
			canvas.drawLine(i1, i5, i2, i5, this.paint);
			int i6 = k + i3 * i4;
			canvas.drawLine(i1, i6, i2, i6, this.paint);
		}

		int i7 = m - this.thumbWidth / 2;
		int i8 = m + this.thumbWidth / 2;

		this.paint.setColor(-1);// 周围的白线
		// White backing bar, thumbWidth wide, reaching half a margin plus 3 px past each track
		// end.
		this.bounds.set(i7, m - m / 2 - 3, i8, j - m + m / 2 + 3);
		canvas.drawRect(this.bounds, this.paint);

		this.paint.setColor(this.trackColor);

		// Unfilled track, trackWidth wide and centred, extended 3 px at each end like the fill
		// below.
		this.bounds.set(n, m - 3, i - n, j - m + 3);
		canvas.drawRect(this.bounds, this.paint);

		if (isEnabled()) {
			this.paint.setColor(this.progressColor);
		} else {
			paint.setColor(this.trackColor);
		}

		int i9;
		// While dragging, the fill height is the distance from finger to view bottom, with the
		// finger y held between width and height so it stays within 0..track length; otherwise
		// progress is scaled to the track, so 6 of 12 on 240 px gives 120.
		if (this.moving) {
			if (this.moveY >= j) {
				this.moveY = j;
			}
			if (this.moveY <= i) {
				this.moveY = i;
			}
			i9 = j - this.moveY;
		} else {
			i9 = this.progress * (j - i) / this.max;
		}

		if (this.coordinateListener != null) {
			// The same top edge used for the fill rectangle below.
			this.coordinateListener.onYChanged(j - i9 - m);
		}

		// The fill grows upward from the track bottom at height - m.
		this.bounds.set(n, j - m - i9, i - n, j - m + 3);
		canvas.drawRect(this.bounds, this.paint);
		Bitmap bitmap = null;
		if (this.progress == 0) {
			bitmap = this.zeroBitmap;
		} else {
			bitmap = this.progressBitmap;
		}
		// The thumb is scaled into a width-by-width square centred on the fill's top edge.
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight()), new Rect(0, j - i - i9, i, j - i9),
					this.paint);
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean bool = false;
		// A disabled bar returns false, so the gesture is not consumed and progress cannot change.
		if (!isEnabled()) {
			return bool;
		}
		// Any touch stops a running setProgress animation.
		this.handler.removeMessages(1);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.touching = true;
			this.moving = false;
			this.moveY = 0;
			this.downY = (int) event.getY();
		} else if ((event.getAction() == MotionEvent.ACTION_UP)
				|| (event.getAction() == MotionEvent.ACTION_CANCEL)) {
			this.touching = false;
			int i;
			// The release point is the last move y, or the down y for a tap without movement.
			if (this.moving) {
				i = this.moveY;
			} else {
				i = this.downY;
			}
			// Maps y to progress over the track length with integer division: in a 60 x 300 view
			// with max 12, y = 150 gives 150 * 12 / 240 = 7. Touches near or past the ends give
			// values outside 0..max, clamped below.
			this.progress = ((getHeight() - i) * this.max / (getHeight() - getWidth()));
			if (this.progress <= 0) {
				this.progress = 0;
			}
			if (this.progress >= this.max) {
				this.progress = this.max;
			}
			// Called on every up or cancel, even when the value is unchanged.
			if (this.progressListener != null) {
				this.progressListener.onProgressChanged(this.progress);
			}
			this.moving = false;
			this.moveY = 0;
			this.downY = 0;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			this.moving = true;
			this.moveY = (int) event.getY();
		}
		invalidate();
		return super.onTouchEvent(event);
	}

	public static abstract interface OnCoordinateYChangedListener {
		public abstract void onYChanged(int y);
	}

	public static abstract interface OnProgressChangedListener {
		public abstract void onProgressChanged(int progress);
	}
}
