// Stand-in for the app's swipe-to-delete list kept in the drag-sort library's package (not served by any registry): own code, short member names as called.
package com.mobeta.android.dslv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Stand-in for the app's swipe-to-delete list (not served by any registry), own code under the short
 * member names the app calls. Swiping a row to the left scrolls the row's content by the right view
 * width, uncovering the row's right view (laid out beyond the row's right edge, e.g. a delete
 * button); d() tells whether a row is open, e() closes it, a(b) collapses the open row and then calls
 * back. Touching another row closes the open one. The nested types are shared with
 * DragSortSwipeListView.
 */
public class SwipeListView extends ListView {
	/** Called when the open row has been removed. */
	public interface b {
		void a();
	}

	/** Scroll direction: a() when the list moves on to later rows, b() when it moves back. */
	public interface c {
		void a();
		void b();
	}

	/** Push refresh: a() pulled down at the top, b() pulled up at the end, a(int,int,int) on every scroll. */
	public interface d {
		void a();
		void b();
		void a(int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	public enum e { BOTH, NONE }

	private final int touchSlop;
	private int rightViewWidth = 0;
	private View openRow = null;
	private View swipeRow = null;
	private float downX = 0;
	private float downY = 0;
	private boolean swiping = false;
	private boolean consumeGesture = false;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setRightViewWidth(int width) {
		e();
		rightViewWidth = width;
	}

	public boolean d() {
		return openRow != null;
	}

	public void e() {
		if (openRow != null) {
			openRow.scrollTo(0, 0);
			openRow = null;
		}
	}

	public void a(final b callback) {
		final View row = openRow;
		openRow = null;
		if (row == null) {
			callback.a();
			return;
		}
		final int height = row.getLayoutParams().height;
		ValueAnimator collapse = ValueAnimator.ofInt(row.getHeight(), 1).setDuration(200);
		collapse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				row.getLayoutParams().height = (Integer) animation.getAnimatedValue();
				row.requestLayout();
			}
		});
		collapse.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				row.getLayoutParams().height = height;
				row.scrollTo(0, 0);
				row.requestLayout();
				callback.a();
			}
		});
		collapse.start();
	}

	/** A press on the uncovered right view of the open row at an adapter position; true consumes it. */
	protected boolean onRightViewPressed(int position) {
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return swipe(ev) || super.dispatchTouchEvent(ev);
	}

	private boolean swipe(MotionEvent ev) {
		float x = ev.getX(), y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			swiping = false;
			consumeGesture = false;
			int position = pointToPosition((int) x, (int) y);
			boolean onItem = position != INVALID_POSITION && position >= getHeaderViewsCount()
					&& position < getCount() - getFooterViewsCount();
			swipeRow = (rightViewWidth > 0 && onItem) ? getChildAt(position - getFirstVisiblePosition()) : null;
			if (openRow != null) {
				if (openRow == swipeRow && x >= getWidth() - rightViewWidth) {
					consumeGesture = onRightViewPressed(position);
				} else if (openRow != swipeRow) {
					e();
					consumeGesture = true;
				}
			}
			return consumeGesture;
		case MotionEvent.ACTION_MOVE:
			if (!consumeGesture && !swiping && swipeRow != null && Math.abs(x - downX) > touchSlop
					&& Math.abs(x - downX) > Math.abs(y - downY)) {
				swiping = true;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping) {
				int start = swipeRow == openRow ? rightViewWidth : 0;
				swipeRow.scrollTo(Math.max(0, Math.min(rightViewWidth, start + (int) (downX - x))), 0);
			}
			return consumeGesture || swiping;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean consumed = consumeGesture || swiping;
			if (swiping) {
				if (swipeRow.getScrollX() > rightViewWidth / 2) {
					swipeRow.scrollTo(rightViewWidth, 0);
					openRow = swipeRow;
				} else {
					swipeRow.scrollTo(0, 0);
					if (openRow == swipeRow) {
						openRow = null;
					}
				}
			}
			swiping = false;
			consumeGesture = false;
			return consumed;
		default:
			return consumeGesture || swiping;
		}
	}
}
