/*
 * A flat horizontal seek bar drawn by hand: a track split at the progress point into a
 * progress-coloured part and a track-coloured rest, with an optional round thumb. onMeasure fixes
 * the track's vertical position and the usable width inside the padding. onDraw and the touch
 * handler both convert between pixels and progress using that usable width. Dragging updates
 * progress and redraws on every move, but the listener is told only when the finger lifts or the
 * gesture is cancelled.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MySeekBar extends View {
	private Paint paint = new Paint();
	
	/**
	 * Placeholder size used by init until the view is measured; onMeasure and onDraw overwrite the
	 * values derived from it.
	 */
	private int height = 100;
	private int width = 430;
	private int usableWidth = 0; // 定义滑动条的有效宽度，去除左右两边留出的距离
	
	private int max = 0;
	private int progress = 0;
	
	private int trackHeight = 10;
	private int trackTop = 0;
	private int trackColor = 0xFFB3B3B3;
	private int progressColor = -768442;
	
	private boolean dragging = false;
	/**
	 * Thumb radius in pixels; it is -1 until setThumbRadiusInDip is called, and no thumb is drawn
	 * while it is not positive.
	 */
	private int thumbRadius = -1;
	
	private OnChangeListener listener;

	public  MySeekBar (Context context){
		super(context);
		init();    
	}
	public  MySeekBar (Context context, AttributeSet attrs){
		super(context,attrs);
		init();  		
	}
	public  MySeekBar (Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}
	/**
	 * 初始化
	 */
	private void init(){
		paint.setAntiAlias(true);
		trackHeight = DensityUtils.dip2px(getContext(), 2);
		trackTop = (height - trackHeight) / 2;
		usableWidth = width - getPaddingLeft() - getPaddingRight();
	}
	
	/**
	 * 以 dip 单位设置滑道高度
	 * @param d
	 */
	public void setTrackHeightInDip(int d) {
		// trackTop is derived from this height, but it is recomputed only in onMeasure, so a
		// change made after layout is centred only after the next measure.
		trackHeight = DensityUtils.dip2px(getContext(), d);
	}
	
	public void setThumbRadiusInDip(int d) {
		thumbRadius = DensityUtils.dip2px(getContext(), d);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(max > 0){
			width = getWidth(); // 重新赋值，这样可以支持滑动条宽度为“wrap_content”
			height = getHeight(); // 重新赋值，这样可以支持滑动条高度为“wrap_content”
			int paddingLeft = getPaddingLeft();
			int paddingRight = getPaddingRight();
			
			paint.setColor(trackColor);
			// Pixel offset of the split point: progress 30, max 120 and usableWidth 400 give 100.
			// Progress is not clamped here, so values outside 0..max move the split past the track
			// ends.
			int p = progress * usableWidth / this.max;
			canvas.drawRect(paddingLeft + p, trackTop, width - paddingRight, trackTop + trackHeight, paint);
			paint.setColor(progressColor);
			canvas.drawRect(paddingLeft, trackTop, paddingLeft + p, trackTop + trackHeight, paint);
			
			if (thumbRadius > 0) {
				int cy = height / 2;
				
				paint.setColor(progressColor);
				// The circle is centred on the split point and drawn 3 px smaller than
				// thumbRadius.
				canvas.drawCircle(paddingLeft + p, cy, thumbRadius - 3, paint);
			}
		}
	}
	
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Stops a scrolling parent from taking over the gesture, so horizontal drags stay with the
		// bar.
		getParent().requestDisallowInterceptTouchEvent( true );
		return super.dispatchTouchEvent(ev);
	}
	
	public boolean onTouchEvent(MotionEvent event){
		int x;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragging = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				// Finger position relative to the track start, clamped to 0..usableWidth, then
				// scaled: x 200 of 400 with max 120 gives progress 60.
				x = (int)event.getX() - getPaddingLeft();
				if (x <= 0) { 
					x = 0;	
				}
				if (x >= usableWidth) {
					x = usableWidth;
				}
				this.progress = this.max * x / usableWidth;
				this.invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// CANCEL is treated like UP: the last x still becomes the progress, and the listener
			// is notified.
			x = (int)event.getX() - getPaddingLeft();
			if (x <= 0) { 
				x = 0;	
			}
			if (x >= usableWidth) {
				x = usableWidth;
			}
			this.progress = this.max * x / usableWidth;
			if(listener != null){
				listener.onProgressChanged(this.progress);
			}
			dragging = false;
			this.invalidate();
			break;
		default:
			break;
		}

		return true;
	}
	
	/**
	 * 测量
	 */ 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			//当为固定数值或者是match_parent时
			int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
			int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
			
			// The spec sizes are taken as given, so with wrap_content the bar fills whatever size
			// the parent offers.
			setMeasuredDimension(measuredWidth, measuredHeight);
			
			trackTop = (measuredHeight - trackHeight) / 2; // 重新赋值，这样可以支持滑动条高度为“wrap_content”时，滑动条是置中的
			usableWidth = measuredWidth - getPaddingLeft() - getPaddingRight();
	}

	public void setOnChangeListener(OnChangeListener listener) {
		this.listener = listener;
	}
	
	/**
	 *已经滑过的进度条的颜色
	 * @param color
	 */
	public void setProgressColor(int color){
		this.progressColor = color;
		this.invalidate();
	}
	/**
	 * 没有滑过的滑动条的颜色
	 * @param color
	 */
	public void setTrackColor(int color){
		this.trackColor = color;
		this.invalidate();
	}
	public void setMax(int max){
		this.max = max;
		this.invalidate();
	}
	public int getMax(){
		return this.max;
	}
	public void setProgress(int progress){
		this.progress = progress;
		this.invalidate();
	}
	/**
	 * 调整滑动条的监听器
	 */
	public interface OnChangeListener{
		 /**
		  * 滑动条改变事件  progress指当前的滑动条值
		  * @param progress
		  */
		 void onProgressChanged(int progress);
	}

}
