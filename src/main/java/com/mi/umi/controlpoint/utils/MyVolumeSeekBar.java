/*
 * A volume slider drawn as a rounded track with a filled part and a square thumb bitmap as tall as
 * the view. The thumb travels width minus height pixels, so its centre lines up with the track,
 * which is inset by half the height at each end. Touches move a temporary thumb position without
 * changing progress. Only on release is progress recomputed from the drag or tap point, clamped
 * and passed to the listener.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MyVolumeSeekBar extends View {
	public interface OnProgressChangedListener{
		void onProgressChanged(int progress);
	}
	
	private int progress = 50;
	private int max = 100;
	
	private Paint paint = new Paint();
	private RectF trackRect = new RectF();
	private Rect srcRect = new Rect();
	private Rect thumbRect = new Rect();
	
	private int bgColor = 0;
	private int trackColor = -5000269;
	private int progressColor = -768442;
	@SuppressWarnings("unused")
	private int thumbColor = -250269;
	@SuppressWarnings("unused")
	private int dimColor = -1038244;
	
	private int trackHeight = 6;
	private int cornerRadius = 3;
	
	private int thumbRadius = -1;
	
	/**
	 * bitmapPressed is drawn while progress is 0 and bitmapNormal otherwise; no thumb is drawn
	 * when the chosen one is null.
	 */
	private Bitmap bitmapNormal = null;
	private Bitmap bitmapPressed = null;
	
	@SuppressWarnings("unused")
	private boolean pressed = false;
	private boolean dragging = false;
	
	private int touchX = 0;
	private int downX = 0;
	private boolean drawBgCircle = false;
	
	private OnProgressChangedListener listener = null;
	
	public MyVolumeSeekBar(Context context) {
		super(context);
		init();
	}
	public MyVolumeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public MyVolumeSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	private void init() {
		trackHeight = DensityUtils.dip2px(getContext(), 2);
		cornerRadius = DensityUtils.dip2px(getContext(), 1);
		
		paint.setAntiAlias(true);
		setClickable(true);
	}
	public void setProgress(int progress) {
		this.progress = progress;
		if (this.progress > this.max) this.progress = this.max;
		if (this.progress < 0) this.progress = 0;
		this.invalidate();
	}
	public int getProgress() {
		return this.progress;
	}
	public void setMax(int max) {
		this.max = max;
		// A non-positive max falls back to 100, so the division by max in onDraw never uses zero.
		if (this.max <= 0) this.max = 100; 
		this.invalidate();
	}
	public void setTrackHeightInDip(int heightDip) {
		trackHeight = DensityUtils.dip2px(getContext(), heightDip);
	}
	public void setTrackHeight(int height) {
		this.trackHeight = height;
	}
	public void setTrackColor(int color) {
		this.trackColor = color;
		this.invalidate();
	}
	public void setProgressColor(int color) {
		this.progressColor = color;
		this.invalidate();
	}
	public void setThumbRadiusInDip(int d) {
		this.thumbRadius = DensityUtils.dip2px(getContext(), d);
	}
	public void setThumbBitmaps(Bitmap bitmapNormal, Bitmap bitmapPressed) {
		this.bitmapNormal = bitmapNormal;
		this.bitmapPressed = bitmapPressed;
		this.invalidate();
	}
	public void setDrawBgCircle(boolean b) {
		this.drawBgCircle = b;
		this.invalidate();
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawColor(bgColor);
		
		int w = getWidth();
		int h = getHeight();
		int l = h / 2;
		// The track runs from h/2 to w-h/2, is trackHeight tall and is centred vertically; for
		// example, w 300 and h 40 give a track from 20 to 280.
		int t = (h - this.trackHeight) / 2;
		
		paint.setColor(this.trackColor);
		trackRect.set(l, t, w - l, h - t);
		canvas.drawRoundRect(trackRect, this.cornerRadius, this.cornerRadius, paint);
		
		if (isEnabled()) {
			paint.setColor(this.progressColor);
		} else {
			paint.setColor(this.trackColor);
		}
		
		int p;
		if(this.dragging){
			// While dragging, the raw finger x is clamped into 0..w-h and stored back, so the
			// thumb's left edge follows the finger.
			if(this.touchX >= (w - h)){
				this.touchX = w - h;
			}
			if(this.touchX <= 0){
				this.touchX = 0;
			}
			p = this.touchX;
		}else {
			// For example, progress 50, max 100, w 300 and h 40 give p = 50*260/100 = 130; the
			// thumb then fills 130..170, with its centre at 150 = l + p.
			p = (this.progress * (w - h)) / this.max;
		}
		trackRect.set(l, t, l + p, h - t);
		canvas.drawRoundRect(trackRect, this.cornerRadius, this.cornerRadius, paint);
		
		Bitmap bitmap = null;
		if(this.progress == 0) {
			bitmap = this.bitmapPressed;
		}else{
			bitmap = this.bitmapNormal;
		}
		if(this.drawBgCircle){
			int cy = h / 2;
			// A thumbRadius of -1 means unset, and the circle is then sized from the view height;
			// otherwise its centre is offset by thumbRadius rather than by h/2.
			if (thumbRadius == -1) {
				paint.setColor(this.progressColor);
				canvas.drawCircle(p + l, cy, cy - 7, paint);
			} else {
				paint.setColor(this.progressColor);
				canvas.drawCircle(thumbRadius + p, cy, thumbRadius - 3, paint);
			}
			
		}
		if (bitmap != null) {
			srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			thumbRect.set(p, 0, p + h, h);
			canvas.drawBitmap(bitmap, srcRect, thumbRect, paint);
		}
	}
	
	public boolean onTouchEvent(MotionEvent event){
		// A disabled bar ignores touches, and its filled part is drawn in the track colour.
		if (!isEnabled()) {
			return false;
		}
		
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			this.pressed = true;
			this.dragging = false;
			this.touchX = 0;
			this.downX = (int)event.getX();
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			this.pressed = false;
			if (action == MotionEvent.ACTION_UP) {
			
			// A tap uses the down x and a drag the last move x: downX 130 with width 300, height
			// 40 and max 100 gives 130*100/260 = 50.
			this.progress = (dragging ? this.touchX : this.downX) * this.max / (this.getWidth() -this.getHeight());
			
			if (this.progress <= 0) {
				// 小于滑动条起始点 
				this.progress = 0;
			}
			if (this.progress >= this.max) {
				// 超过滑动条上限
				this.progress = this.max;
			}
			
			if (listener != null) {
				this.listener.onProgressChanged(progress);
			}
			 
			}
			// CANCEL reaches here too, but it only resets the touch state, leaving progress
			// unchanged and the listener silent.
			dragging = false;
			touchX = 0;
			downX = 0;
		} else if (action == MotionEvent.ACTION_MOVE){
			this.dragging = true;
			this.touchX = (int)event.getX();
		}
		this.invalidate();
		
		// init made the view clickable, so the View handler keeps receiving the gesture and click
		// handling still runs.
		return super.onTouchEvent(event);
	}
	/**
	 * 调整滑动条的监听器
	 */
	public void setOnProgressChangedListener(OnProgressChangedListener listener) {
		this.listener = listener;
	}
}
