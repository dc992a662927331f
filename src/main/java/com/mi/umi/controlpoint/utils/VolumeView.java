/*
 * Draws a horizontal row of levelCount equal bars, colouring the first ones in proportion to
 * currentVolume / maxVolume, and lets a touch pick the volume of the bar under it. onDraw
 * recomputes layout values and caches them in fields; onTouchEvent reads those cached width,
 * padding and bar width, so touch mapping follows the last drawn size. Each down, move or up
 * inside the bar area sends the new volume to the listener.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class VolumeView extends View {
	private static final String TAG = VolumeView.class.getSimpleName();

	private Paint paint = new Paint();
	private OnVolumeChangedListener changeListener;
	private int height = 100;
	private int width = 430;
	private int maxVolume = 100;
	private int levelCount = 50;
	private int levelGap = 6;
	private int levelWidth = 4;
	private int currentVolume = 00;
	private int horizontalPadding = 00 ;
	private int verticalPadding = 35;
	private int backgroundColor = 0x00000000;
	private int uncheckedColor = 0xFF333333;
	private int checkedColor = 0xFF999999;

	public VolumeView(Context context) {
		super(context);

		this.initialize();
	}

	private void initialize() {
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// A non-positive maximum draws nothing, which also avoids dividing by it below.
		if (this.maxVolume <= 0) {
			return;
		}

		this.width = this.getWidth();
		this.height = this.getHeight();
		// Each level gets an equal slot and the leftover pixels are split between both sides; a
		// 1080 px view with 50 levels gives 21 px slots and 15 px padding.
		this.levelWidth = this.width / this.levelCount;
		this.horizontalPadding = (this.width % this.levelCount) / 2;
		this.paint.setColor(uncheckedColor);

		// Filled level count, rounded down: volume 50 of 100 with 50 levels fills 25, and levels
		// from that index on use the unchecked colour.
		int leftLevelCount = (this.currentVolume * this.levelCount) / this.maxVolume;
		for(int i = leftLevelCount; i < this.levelCount; i++) {
			int left = this.horizontalPadding + i * this.levelWidth;
			int right = this.horizontalPadding + (i + 1) * this.levelWidth;
			// Each bar is its slot shrunk by levelGap on both sides, so a 21 px slot with a 6 px
			// gap draws 9 px wide.
			canvas.drawRect(left + this.levelGap, this.verticalPadding,
				right - this.levelGap, this.height - this.verticalPadding, this.paint);
		}


		this.paint.setColor(checkedColor);
		int finishedLevelCount = (this.currentVolume * this.levelCount) / this.maxVolume;
		for(int i = 0; i < finishedLevelCount; i++) {
			int left = this.horizontalPadding + i * this.levelWidth;
			int right = this.horizontalPadding + (i + 1) * this.levelWidth;
			canvas.drawRect(left + this.levelGap, this.verticalPadding,
				right - this.levelGap, this.height - this.verticalPadding, this.paint);
		}

	}

	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:

			// Touches in the outer padding and gap leave the volume unchanged.
			if (event.getX() > (this.horizontalPadding + this.levelGap) && event.getX() < (this.width - this.horizontalPadding - this.levelGap)) {
				// The slot index is truncated and scaled back, so volume moves in steps of
				// maxVolume / levelCount; x = 540 in the 1080 px example is slot 25, giving 25 *
				// 100 / 50 = 50.
				this.currentVolume = ((int)((event.getX() - this.horizontalPadding) / this.levelWidth)) * this.maxVolume / this.levelCount;
				if(this.changeListener != null) {
					this.changeListener.onVolumeChanged(this.currentVolume);
				}
			}

			break;
		}

		invalidate();
		// Returning true for every action keeps the rest of the gesture coming to this view.
		return true;

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Takes the spec sizes as they are, whatever the mode.
		this.setMeasuredDimension(viewWidth, viewHeight);
	}

	public void setOnChangeListener(VolumeView.OnVolumeChangedListener listener) {
		this.changeListener = listener;
	}

	public interface OnVolumeChangedListener {
		void onVolumeChanged(int volume);
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		super.setBackgroundColor(backgroundColor);

		invalidate();
	}

	public void setCheckedColor(int checkedColor) {
		this.checkedColor = checkedColor;

		invalidate();
	}

	public void setUncheckedColor(int uncheckedColor) {
		this.uncheckedColor = uncheckedColor;

		invalidate();
	}

	public void setMaxVolume(int maxVolume) {
		this.maxVolume = maxVolume;

		invalidate();
	}

	/**
	 * A count of zero or less becomes 1, keeping the divisions by levelCount valid.
	 */
	public void setNumberOfLevel(int numLevel) {
		this.levelCount = numLevel;
		if(this.levelCount <= 0) {
			this.levelCount = 1;
		}
	}

	public void setCurrentVolume(int volume) {
		this.currentVolume = volume;

		invalidate();
	}

}
