// Replacement for the pull-to-refresh library's base widget (not served by any registry): own code, called members only.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * Replacement for the pull-to-refresh library's base widget (not served by any registry), own code
 * with the members this app calls. It wraps a list: pulling down at its top or up at its end (per
 * Mode) by more than 60dp starts a refresh and calls the listener; onRefreshComplete() ends it. The
 * list always has a footer with a progress spinner that shows while a pull-up refresh runs, so its
 * adapter is a HeaderViewListAdapter.
 */
public abstract class PullToRefreshBase<T extends ListView> extends LinearLayout {
	public enum Mode { DISABLED, PULL_FROM_START, PULL_FROM_END }

	public interface OnRefreshListener2<V extends ListView> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);
		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T refreshableView;
	private final ProgressBar footerProgress;
	private final int touchSlop;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> listener = null;
	private boolean refreshing = false;
	private boolean pulling = false;
	private float downY = 0;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		refreshableView = createRefreshableView(context, attrs);
		refreshableView.setId(android.R.id.list);
		refreshableView.setVisibility(View.VISIBLE);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		FrameLayout footer = new FrameLayout(context);
		footerProgress = new ProgressBar(context);
		footerProgress.setVisibility(View.GONE);
		footer.addView(footerProgress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
		refreshableView.addFooterView(footer, null, false);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	public void setAdapter(ListAdapter adapter) {
		refreshableView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		refreshableView.setOnItemClickListener(listener);
	}

	public void onRefreshComplete() {
		refreshing = false;
		footerProgress.setVisibility(View.GONE);
	}

	private boolean atTop() {
		return refreshableView.getChildCount() == 0 || (refreshableView.getFirstVisiblePosition() == 0
				&& refreshableView.getChildAt(0).getTop() >= refreshableView.getPaddingTop());
	}

	/** At the end: the list's last real row (before its footers) is shown at the bottom, or it has none. */
	private boolean atEnd() {
		int lastRow = refreshableView.getCount() - refreshableView.getFooterViewsCount() - 1;
		View row = refreshableView.getChildAt(lastRow - refreshableView.getFirstVisiblePosition());
		return refreshableView.getChildCount() == 0 || lastRow < 0
				|| (row != null && row.getBottom() <= refreshableView.getHeight() - refreshableView.getPaddingBottom());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mode == Mode.DISABLED || refreshing) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			pulling = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			float dy = ev.getY() - downY;
			pulling = (mode == Mode.PULL_FROM_START && dy > touchSlop && atTop())
					|| (mode == Mode.PULL_FROM_END && dy < -touchSlop && atEnd());
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!pulling) {
			return super.onTouchEvent(ev);
		}
		float pull = (ev.getY() - downY) / 2;
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			refreshableView.setTranslationY(pull);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			pulling = false;
			refreshableView.setTranslationY(0);
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(pull) > 60 * getResources().getDisplayMetrics().density) {
				refreshing = true;
				if (pull > 0) {
					if (listener != null) listener.onPullDownToRefresh(this);
				} else {
					footerProgress.setVisibility(View.VISIBLE);
					refreshableView.setSelection(refreshableView.getCount() - 1);
					if (listener != null) listener.onPullUpToRefresh(this);
				}
			}
		}
		return true;
	}
}
