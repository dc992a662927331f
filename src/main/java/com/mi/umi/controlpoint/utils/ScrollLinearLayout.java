/*
 * Lays out a horizontal row whose first two children are each sized to the screen width minus
 * their own horizontal margins, and lets a Scroller drive the row's scroll position. init reads
 * the screen width once; each size change reruns layoutChildren, and computeScroll copies the
 * scroller's current offset into scrollTo on every frame while an animation runs.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * 用户自定义ScrollLinearLayout
 *
 */
public class ScrollLinearLayout extends LinearLayout {
	private Scroller scroller = null;
	private int screenWidth = 0;
	private int pageWidth = 0;
	
	
	public ScrollLinearLayout(Context context) {
		super(context);
		init(context);
	}

	public ScrollLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScrollLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context);
		screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * The cast requires the parent to be a RelativeLayout. Height fills the parent and width wraps
	 * the screen-wide children; each setLayoutParams requests a new layout pass. Example: a
	 * 1080-pixel screen with 16-pixel left and right margins gives a child width of 1048.
	 */
	public void layoutChildren() {
		setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams ll_params = null;
		RelativeLayout.LayoutParams rl_params	= (RelativeLayout.LayoutParams)this.getLayoutParams();
		rl_params.height  = LayoutParams.MATCH_PARENT;
		rl_params.width   = LayoutParams.WRAP_CONTENT;
		this.setLayoutParams(rl_params);
		
		View view = (View)this.getChildAt(0);
		if(view != null) {
			ll_params = (LinearLayout.LayoutParams)view.getLayoutParams();
			ll_params.height  = LayoutParams.MATCH_PARENT;
			ll_params.width   = screenWidth - ll_params.leftMargin - ll_params.rightMargin;
			view.setLayoutParams(ll_params);
		}
		
		view = (View)this.getChildAt(1);
		if(view != null) {
			ll_params = (LinearLayout.LayoutParams)view.getLayoutParams();
			ll_params.height  = LayoutParams.MATCH_PARENT;
			ll_params.width   = screenWidth - ll_params.leftMargin - ll_params.rightMargin;
			view.setLayoutParams(ll_params);
			// pageWidth is set only when a second child exists.
			pageWidth = screenWidth;
		}
		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutChildren();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			// Requesting another draw makes computeScroll run again for the next step, until
			// computeScrollOffset reports the animation finished.
			postInvalidate();
		}
		super.computeScroll();
	}
}
