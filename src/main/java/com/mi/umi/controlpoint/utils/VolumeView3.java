/*
 * Draws a display-only volume ring: a filled circle, a pie wedge in the progress colour sweeping
 * clockwise from the top in proportion to currentVolume, and a smaller circle over the centre so
 * only an outer band of the wedge shows, with any ImageView drawable on top. Setters store values
 * and redraw; there is no touch handling.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * VolumeView is a arc shape view use for displaying and setting volume value.
 */
public class VolumeView3 extends ImageView {
	private static final String TAG = VolumeView3.class.getSimpleName();

	private Paint paint = new Paint();
	private int volumeProgressColor = 0xFFFFFFFF;
	private int circleColor = 0xFFF44646;
	private int maxVolume = 100;
	private int minVolume = 0;
	private int currentVolume = 0;


	/**
	 * VolumeView construction method
	 * @param context context
	 */
	public VolumeView3(Context context) {

		super(context);
		this.initialize();
	}

	public VolumeView3(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.initialize();
	}

	public VolumeView3(Context context, AttributeSet attrs,
					   int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		this.initialize();
	}

	private void initialize() {
		// Zero alpha byte, so the background is transparent.
		this.setBackgroundColor(0xFFFFFF);
		this.paint.setAntiAlias(true);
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

	public int getCurrentVolume() {
		return currentVolume;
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

		// Integer sweep against a fixed 100, so maxVolume and minVolume do not change the drawing;
		// volume 25 gives 90 degrees, from the top to the right.
		int startAngle = currentVolume * 360 / 100;

		this.paint.setColor(circleColor);
		canvas.drawCircle(width / 2, height / 2, imageWidth / 2, this.paint);

		RectF arcRect = new RectF(0.0f, 0.0f, width, height);
		arcRect.inset(10.0f, 10.0f);

		this.paint.setColor(volumeProgressColor);

		// -90 starts at the top, and the true flag fills a pie wedge to the centre.
		canvas.drawArc(arcRect, -90, startAngle, true, this.paint);

		this.paint.setColor(circleColor);
		// Covers all but the outer 20 px of the radius, so the wedge shows as a ring segment.
		canvas.drawCircle(x1,y1, imageWidth / 2 - 20, this.paint);
		super.onDraw(canvas);
	}
}
