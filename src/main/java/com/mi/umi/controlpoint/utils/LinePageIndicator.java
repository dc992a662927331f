/*
 * Draws one short horizontal line per page of the attached ViewPager, centred in the view, and
 * repaints when the pager reports a newly selected page.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** A row of short lines, one per page of a ViewPager, with the line of the current page highlighted. */
public class LinePageIndicator extends View implements ViewPager.OnPageChangeListener {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager viewPager = null;
	private int current = 0;

	public LinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * setOnPageChangeListener holds a single listener, so one set earlier on the pager is
	 * replaced.
	 */
	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		current = pager.getCurrentItem();
		pager.setOnPageChangeListener(this);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn before setViewPager, or while the pager has no adapter or no pages.
		int count = (viewPager == null || viewPager.getAdapter() == null) ? 0 : viewPager.getAdapter().getCount();
		if (count == 0) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		// At density 2 with 3 pages, lines are 24 px and gaps 8 px, for a total of 3 * 24 + 2 * 8
		// = 88 px, and drawing starts at (width - 88) / 2.
		float lineWidth = 12 * density, gap = 4 * density, total = count * lineWidth + (count - 1) * gap;
		float x = (getWidth() - total) / 2, y = getHeight() / 2f;
		paint.setStrokeWidth(2 * density);
		for (int i = 0; i < count; i++, x += lineWidth + gap) {
			paint.setColor(i == current ? 0xFF4A90E2 : 0xFFCCCCCC);
			canvas.drawLine(x, y, x + lineWidth, y, paint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		current = position;
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
