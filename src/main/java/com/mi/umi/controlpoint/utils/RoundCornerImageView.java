/*
 * An ImageView that clips its drawing to a rounded rectangle the size of the view and fills that
 * shape with a flat colour while it has no drawable. The clip path is rebuilt in onSizeChanged and
 * reused by every onDraw. The corner radius is taken from AppConfig.retryCount, in pixels.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mi.umi.controlpoint.AppConfig;

public class RoundCornerImageView extends ImageView {
	public RoundCornerImageView(Context context) {
		super(context);
		initPaint();
	}

	public RoundCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public RoundCornerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}
	
	/**
	 * Field initialisers run right after super(), so paint already exists when the constructors
	 * call initPaint.
	 */
	private Paint paint = new Paint();
	private RectF roundRect = null;
	private Path clipPath = null;
	
	// 圆角半径
	private int cornerRadius = AppConfig.retryCount;
	// 背景色
	private int backgroundColor = 0xffc1c1c1;
	private boolean roundCorners = true;
	
	private void initPaint() {
		paint.setAntiAlias(true);
	}

	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.roundRect = new RectF(0, 0, w, h);
		this.clipPath = new Path();
		this.clipPath.addRoundRect(new RectF(0, 0, w, h), (float)this.cornerRadius, (float)this.cornerRadius, Path.Direction.CW);
	}
	
	public void onDraw(Canvas canvas) {

		if(roundCorners) {
			
			canvas.clipPath(clipPath);
			
			try {
				// A failure inside ImageView drawing is printed and swallowed, so the placeholder
				// step below still runs.
				super.onDraw(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if( getDrawable() == null && roundRect != null ) {
				//图片未加载完成前设置背景色
				paint.setColor(backgroundColor);
				canvas.drawRect(roundRect, paint);
			}
		} else {
			try {
				super.onDraw(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
