// Stand-in for the app's pull-to-refresh swipe list kept in the library's package (not served by any registry): own code.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

/** A PullToRefreshBase around a SwipeListView2 (swipe-to-delete rows). */
public class PullToRefreshSwipeListView extends PullToRefreshBase<SwipeListView2> {
	public PullToRefreshSwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected SwipeListView2 createRefreshableView(Context context, AttributeSet attrs) {
		return new SwipeListView2(context, attrs);
	}
}
