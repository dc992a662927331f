// Stand-in for the app's swipe-to-delete list kept in the library's package (not served by any registry): own code, short member names as called.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

import com.mobeta.android.dslv.SwipeListView;

/**
 * Stand-in for the app's swipe-to-delete list used inside PullToRefreshSwipeListView (not served by
 * any registry), under its short member names: a() tells whether a row is swiped open, b() closes
 * it, a(b) removes the open row with an animation and then calls back. The swiping is SwipeListView's.
 */
public class SwipeListView2 extends SwipeListView {
	public interface b extends SwipeListView.b {
	}

	public SwipeListView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean a() {
		return d();
	}

	public void b() {
		e();
	}
}
