// Stand-in for the app's drag-sort swipe list kept in the drag-sort library's package (not served by any registry): own code, short member names as called.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

/**
 * Stand-in for the app's drag-sort list with swipe-to-delete rows and push refresh (not served by
 * any registry), own code under the short member names the app calls. Rows move by dragging their
 * drag handle (see b); a tap on the uncovered right view of a swiped-open row reports the row to the
 * delete listener; with push refresh on, pulling down at the top or up at the end by more than 60dp
 * calls the listener, and f() ends the refresh. The list always has a spinner header and footer, so
 * the first data row is at adapter position 1 plus the page's own headers.
 */
public class DragSortSwipeListView extends SwipeListView {
	/** Drop: a row moved from one data index to another. */
	public interface h {
		void a_(int from, int to);
	}

	/** Delete pressed on the open row at a data index. */
	public interface l {
		void a(int position);
	}

	private final ProgressBar headerProgress;
	private final ProgressBar footerProgress;
	private final int touchSlop;
	private ListAdapter inputAdapter = null;
	boolean dragEnabled = true;
	private com.mobeta.android.dslv.b floatViewManager = null;
	private h dropListener = null;
	private l deletePressedListener = null;
	private e pushRefreshMode = e.NONE;
	private d pushRefreshListener = null;
	private c moveListener = null;
	private boolean refreshing = false;
	private float pullStartY = 0;
	private int lastFirstVisible = 0;
	private final Paint floatPaint = new Paint();
	private Bitmap floatBitmap = null;
	private View dragRow = null;
	private int dragFrom = 0;
	private int floatTop = 0;
	private int touchOffset = 0;

	public DragSortSwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerProgress = addSpinner(true);
		footerProgress = addSpinner(false);
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (pushRefreshListener != null) {
					pushRefreshListener.a(firstVisibleItem, visibleItemCount, totalItemCount);
				}
				if (moveListener != null && firstVisibleItem != lastFirstVisible) {
					if (firstVisibleItem > lastFirstVisible) {
						moveListener.a();
					} else {
						moveListener.b();
					}
				}
				lastFirstVisible = firstVisibleItem;
			}
		});
	}

	private ProgressBar addSpinner(boolean header) {
		FrameLayout frame = new FrameLayout(getContext());
		ProgressBar progress = new ProgressBar(getContext());
		progress.setVisibility(View.GONE);
		frame.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
		if (header) {
			addHeaderView(frame, null, false);
		} else {
			addFooterView(frame, null, false);
		}
		return progress;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		inputAdapter = adapter;
		super.setAdapter(adapter);
	}

	/** The adapter given to setAdapter, without the header/footer wrapper. */
	public ListAdapter getInputAdapter() {
		return inputAdapter;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	public void setFloatViewManager(com.mobeta.android.dslv.b manager) {
		floatViewManager = manager;
	}

	public void setDropListener(h listener) {
		dropListener = listener;
	}

	public void setOnDeletePressedListener(l listener) {
		deletePressedListener = listener;
	}

	public void setPushRefreshMode(e mode) {
		pushRefreshMode = mode;
	}

	public void setOnPushRefreshListener(d listener) {
		pushRefreshListener = listener;
	}

	public void setOnMoveListener(c listener) {
		moveListener = listener;
	}

	/** Ends a push refresh. */
	public void f() {
		refreshing = false;
		headerProgress.setVisibility(View.GONE);
		footerProgress.setVisibility(View.GONE);
	}

	@Override
	protected boolean onRightViewPressed(int position) {
		if (deletePressedListener == null) {
			return false;
		}
		deletePressedListener.a(position - getHeaderViewsCount());
		return true;
	}

	/** Lifts the row at an adapter position so it follows the finger; called by the controller. */
	void startDrag(int position, View row, int y) {
		floatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(floatBitmap);
		canvas.drawColor(floatViewManager == null ? 0xFFFFFFFF : floatViewManager.backgroundColor);
		row.draw(canvas);
		dragRow = row;
		dragFrom = position;
		floatTop = row.getTop();
		touchOffset = y - row.getTop();
		row.setVisibility(View.INVISIBLE);
		invalidate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (floatBitmap != null) {
			drag(ev);
			return true;
		}
		if (pushRefreshMode == e.BOTH && pushRefreshListener != null && !refreshing) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				pullStartY = ev.getY();
			} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
				pull(ev.getY() - pullStartY);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private void pull(float dy) {
		float threshold = 60 * getResources().getDisplayMetrics().density;
		int last = getChildCount() - 1;
		if (dy > threshold && getFirstVisiblePosition() == 0 && last >= 0 && getChildAt(0).getTop() >= 0) {
			refreshing = true;
			headerProgress.setVisibility(View.VISIBLE);
			pushRefreshListener.a();
		} else if (dy < -threshold && last >= 0 && getLastVisiblePosition() == getCount() - 1
				&& getChildAt(last).getBottom() <= getHeight()) {
			refreshing = true;
			footerProgress.setVisibility(View.VISIBLE);
			pushRefreshListener.b();
		}
	}

	private void drag(MotionEvent ev) {
		int y = (int) ev.getY();
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			floatTop = y - touchOffset;
			if (y < touchSlop * 4 || y > getHeight() - touchSlop * 4) {
				smoothScrollBy(y < touchSlop * 4 ? -touchSlop : touchSlop, 0);
			}
			invalidate();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			int first = getHeaderViewsCount(), lastItem = getCount() - getFooterViewsCount() - 1;
			int to = pointToPosition(getWidth() / 2, y);
			if (to == INVALID_POSITION) {
				to = y < 0 ? first : lastItem;
			}
			to = Math.max(first, Math.min(lastItem, to));
			dragRow.setVisibility(View.VISIBLE);
			dragRow = null;
			floatBitmap = null;
			invalidate();
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && dropListener != null) {
				dropListener.a_(dragFrom - first, to - first);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (floatBitmap != null) {
			canvas.drawBitmap(floatBitmap, 0, floatTop, floatPaint);
		}
	}
}
