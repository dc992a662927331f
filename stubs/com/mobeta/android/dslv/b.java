// Replacement for the drag-sort library's drag controller under its short name (not served by any registry): own code, called members only.
package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Stand-in for the drag-sort list's drag controller (not served by any registry), under the short
 * member names the app calls: c(id) names the drag handle view in each row, a(boolean) turns sorting
 * on, b(boolean) removal by fling (not offered), a(int) the drag start mode
 * (0 = as soon as the handle is touched, otherwise once the finger moves), d(color) the background
 * of the lifted row. As the list's touch listener it starts the drag.
 */
public class b implements View.OnTouchListener {
	private final DragSortSwipeListView list;
	private int dragHandleId = 0;
	private boolean sortEnabled = true;
	private int dragInitMode = 0;
	int backgroundColor = 0xFFFFFFFF;
	private int pendingPosition = -1;
	private View pendingRow = null;
	private float pendingY = 0;

	public b(DragSortSwipeListView list) {
		this.list = list;
	}

	public void c(int id) {
		dragHandleId = id;
	}

	public void a(boolean enabled) {
		sortEnabled = enabled;
	}

	/** Removal by fling is not offered, so there is nothing to turn on or off. */
	public void b(boolean enabled) {
	}

	public void a(int mode) {
		dragInitMode = mode;
	}

	public void d(int color) {
		backgroundColor = color;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (!list.dragEnabled || !sortEnabled) {
			return false;
		}
		int x = (int) ev.getX(), y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			int position = list.pointToPosition(x, y);
			View row = position == DragSortSwipeListView.INVALID_POSITION ? null : list.getChildAt(position - list.getFirstVisiblePosition());
			View handle = row == null ? null : row.findViewById(dragHandleId);
			if (handle == null || handle.getVisibility() != View.VISIBLE || position < list.getHeaderViewsCount()) {
				return false;
			}
			Rect hit = new Rect();
			handle.getDrawingRect(hit);
			((ViewGroup) row).offsetDescendantRectToMyCoords(handle, hit);
			hit.offset(row.getLeft(), row.getTop());
			if (!hit.contains(x, y)) {
				return false;
			}
			if (dragInitMode == 0) {
				list.startDrag(position, row, y);
			} else {
				pendingPosition = position;
				pendingRow = row;
				pendingY = y;
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (pendingRow != null && Math.abs(y - pendingY) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
				list.startDrag(pendingPosition, pendingRow, y);
				pendingRow = null;
			}
			return pendingRow != null;
		default:
			boolean pending = pendingRow != null;
			pendingRow = null;
			return pending;
		}
	}
}
