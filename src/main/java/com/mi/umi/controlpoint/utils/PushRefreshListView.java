/*
 * A ListView that shows a spinning loading row above its items, below them, or both, and asks a
 * listener to refresh when the user comes to rest at either end. setPushRefreshMode builds the
 * header and footer rows and registers the view as its own scroll listener. onScroll records the
 * first and last visible positions, and onScrollStateChanged checks them whenever scrolling goes
 * idle. The caller must call resetLoadingAnimation when its load finishes, since nothing else here
 * stops the spinner.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mi.umi.controlpoint.R;

public class PushRefreshListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * NONE shows no loading rows, TOP only the header, BOTTOM only the footer, and BOTH shows
     * both.
     */
    public static enum Mode {
        NONE,
        BOTH,
        TOP,
        BOTTOM;

        private Mode() {
        }
    }

    public interface OnPushRefreshListener {
        void onTopRefresh();

        void onPushScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount);

        void onBottomRefresh();
    }

    private View headerView = null;
    private View footerView = null;
    private Animation loadingAnimation = null;
    private Mode mode;
    private OnPushRefreshListener listener;
    private int firstVisible;
    private int lastVisible;
    /**
     * Set by one idle stop at the top, so the top refresh fires only on a second idle stop there.
     */
    private boolean headerArmed;

    public PushRefreshListView(Context context) {
        super(context);
        this.mode = Mode.NONE;
        this.listener = null;
        this.firstVisible = -1;
        this.lastVisible = -1;
        this.headerArmed = false;
    }

    public PushRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mode = Mode.NONE;
        this.listener = null;
        this.firstVisible = -1;
        this.lastVisible = -1;
        this.headerArmed = false;
    }

    public PushRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mode = Mode.NONE;
        this.listener = null;
        this.firstVisible = -1;
        this.lastVisible = -1;
        this.headerArmed = false;
    }

    public void setPushRefreshMode(Mode mode) {
        this.mode = mode;
        // Old loading rows are removed first, so repeated calls do not stack them.
        if(this.headerView != null) {
            this.removeHeaderView(this.headerView);
        }

        if(this.footerView != null) {
            this.removeFooterView(this.footerView);
        }

        if(this.mode == Mode.TOP || this.mode == Mode.BOTH) {
            this.headerView = View.inflate(this.getContext(), R.layout.auto_loading_item, null);
            this.addHeaderView(this.headerView);
        }

        if(this.mode == Mode.BOTTOM || this.mode == Mode.BOTH) {
            this.footerView = View.inflate(this.getContext(), R.layout.auto_loading_item, null);
            this.addFooterView(this.footerView);
        }

        // The scroll listener is set only for a mode other than NONE and is not cleared by a later
        // switch to NONE; the header and footer share one rotation animation.
        if(this.mode != Mode.NONE) {
            this.setOnScrollListener(this);
            this.loadingAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.rotation);
        }

    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisible = firstVisibleItem;
        // Inclusive last position: first 5 with 10 visible gives 14. Positions count the header
        // and footer rows.
        this.lastVisible = firstVisibleItem + visibleItemCount - 1;
        if(this.listener != null) {
            this.listener.onPushScroll(firstVisibleItem, visibleItemCount, totalItemCount);
        }

    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        ListAdapter adapter = this.getAdapter();
        if(adapter != null) {
            // 0 is SCROLL_STATE_IDLE, so the checks run only when the list comes to rest.
            if(scrollState == 0) {
                if(this.firstVisible == 0 && (this.mode == Mode.TOP || this.mode == Mode.BOTH)) {
                    // Once armed, every later idle stop at position 0 fires again, because the
                    // flag is cleared only when the list rests away from the top.
                    if(this.headerArmed) {
                        if(this.headerView != null) {
                            View img = this.headerView.findViewById(R.id.auto_loading_image);
                            img.setVisibility(0);
                            img.startAnimation(this.loadingAnimation);
                        }

                        if(this.listener != null) {
                            this.listener.onTopRefresh();
                        }
                    } else {
                        this.headerArmed = true;
                    }
                } else {
                    this.headerArmed = false;
                }

                // getAdapter returns the wrapping adapter when headers or footers exist, so the
                // count includes the loading rows; this matches when the last row, the footer in
                // BOTTOM or BOTH mode, is visible.
                if(this.lastVisible == adapter.getCount() - 1 && (this.mode == Mode.BOTTOM || this.mode == Mode.BOTH)) {
                    if(this.footerView != null) {
                        View img1 = this.footerView.findViewById(R.id.auto_loading_image);
                        img1.setVisibility(0);
                        img1.startAnimation(this.loadingAnimation);
                    }

                    if(this.listener != null) {
                        this.listener.onBottomRefresh();
                    }
                }
            }

        }
    }

    public void setOnPushRefreshListener(OnPushRefreshListener listener) {
        this.listener = listener;
    }

    public void resetLoadingAnimation() {
        View imgView;
        if(this.headerView != null) {
            imgView = this.headerView.findViewById(R.id.auto_loading_image);
            imgView.clearAnimation();
            // 8 is View.GONE, which hides the spinner image in each loading row.
            imgView.setVisibility(8);
        }

        if(this.footerView != null) {
            imgView = this.footerView.findViewById(R.id.auto_loading_image);
            imgView.clearAnimation();
            imgView.setVisibility(8);
        }

    }
}
