/*
 * A ScrollView that snaps to one of two positions when the finger lifts: the top, or a target
 * equal to its own height. The choice depends on how far the finger moved since it went down. The
 * down position is recorded both when intercepting and when handling touches. Every scroll
 * position change is reported to an optional OnScrollViewListener.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class UpScrollView extends ScrollView {
    private static final String TAG = UpScrollView.class.getSimpleName();

    private float touchDownY = 0;
    public interface OnScrollViewListener {
        void onScrolled(UpScrollView scrollView, int x, int y, int oldx, int oldy);
    };
    private OnScrollViewListener scrollListener = null;

    public UpScrollView(Context context) {
        super(context);
    }

    public UpScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UpScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public UpScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setOnScrollViewListener(UpScrollView.OnScrollViewListener listener) {
        scrollListener = listener;
    }

    public void scrollToBottom() {
        smoothScrollTo(0, getHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            // When a child handles the down event, the down reaches only this intercept path, so
            // the start position is captured here as well as in onTouchEvent.
            touchDownY = event.getY();
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // dy is the vertical distance from the down point, and a negative value means
                    // the finger moved up. An upward drag of more than 300 pixels scrolls to
                    // getHeight(); a shorter upward drag, or any downward one, snaps back to 0.
                    // Example: down at y 800 and up at 400 gives dy -400, so it goes to the
                    // bottom; up at 600 gives -200, so it returns to the top.
                    int dy = (int) (event.getY() - touchDownY);
                    if (dy < 0) {
                        if(dy >= -300) {
                            smoothScrollTo(0, 0);
                        } else {
                            smoothScrollTo(0, getHeight());
                        }
                    } else {
                        smoothScrollTo(0,0);
                    }
                    // Returning true here keeps ScrollView's own up and cancel handling, including
                    // any fling, from running.
                    return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        if (scrollListener != null) {
            scrollListener.onScrolled(this, scrollX, scrollY, oldScrollX, oldScrollY);
        }
    }
}
