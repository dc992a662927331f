/*
 * Draws a radar-like scan: three rings, a sweep line that keeps redrawing itself while scanning,
 * and a centred device count when it is above zero.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Scan picture for the device search: rings around the centre, a sweep line turning while the scan
 * runs, and the number of newly found devices in the middle once there is one.
 */
public class DeviceDetectView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean scanning = false;
	private int angle = 0;
	private int newFoundDeviceCount = 0;

	public DeviceDetectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startScanAnimation() {
		scanning = true;
		invalidate();
	}

	public void setNewFoundDeviceCount(int count) {
		newFoundDeviceCount = count;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// r is half the smaller side, so the rings at r/3, 2r/3 and r fit inside the view.
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
		float density = getResources().getDisplayMetrics().density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(density);
		paint.setColor(0x66FFFFFF);
		for (int i = 1; i <= 3; i++) {
			canvas.drawCircle(cx, cy, r * i / 3, paint);
		}
		if (scanning) {
			double a = Math.toRadians(angle);
			paint.setColor(0xCCFFFFFF);
			paint.setStrokeWidth(2 * density);
			canvas.drawLine(cx, cy, cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), paint);
			// Each frame turns the line by 6 degrees and asks for the next frame in 30 ms, so a
			// full turn takes 60 frames, about 1.8 s.
			angle = (angle + 6) % 360;
			postInvalidateDelayed(30);
		}
		if (newFoundDeviceCount > 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFFFFFFFF);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(r / 2);
			// Moving the baseline down by half of ascent plus descent centres the digits
			// vertically on cy.
			canvas.drawText(String.valueOf(newFoundDeviceCount), cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
		}
	}
}
