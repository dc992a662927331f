/*
 * A ViewPager that also feeds every touch event to a GestureDetector, with itself as the listener,
 * so it can spot a fast downward swipe and report it through OnSwipeDownListener. onScroll marks
 * mostly-downward drags as consumed, and onTouchEvent then keeps those moves away from the pager's
 * own paging. onFling decides whether a finished gesture counts as a swipe down.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeDownViewPager extends ViewPager implements GestureDetector.OnGestureListener  {
    private GestureDetector gestureDetector = null;
    private OnSwipeDownListener swipeDownListener = null;

    public interface OnSwipeDownListener {
        public void onSwipeDown();
    }

    public SwipeDownViewPager(Context context) {
        super(context);
        init();
    }

    public SwipeDownViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        gestureDetector = new GestureDetector(this.getContext(),this);
    }

    public void setOnSwipeDownListener(OnSwipeDownListener listener){
        this.swipeDownListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When the detector consumes an event, down and up (action value 1) are still passed to
        // the pager so its own tracking starts and ends normally; only consumed move events stop
        // here.
        if(gestureDetector.onTouchEvent(ev)) {
            if(ev.getAction() == MotionEvent.ACTION_DOWN) {
                return super.onTouchEvent(ev);
            } else if(1== ev.getAction()){
                return super.onTouchEvent(ev);
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onDown(MotionEvent e) {

        // Returning true lets the detector report the down as handled, which onTouchEvent then
        // forwards to the pager.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceY is the previous Y minus the current Y, so a negative value means the finger
        // moved down. For example, distanceX 4 with distanceY -10 returns true and the move is
        // kept from the pager.
        if (distanceY < 0) {
            if (Math.abs(distanceY) > Math.abs(distanceX)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,  float velocityY) {
        float mOldX = 0;
        float mOldY = 0;
        if( e2 != null && e1 != null){
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            mOldX = dx;
            mOldY = dy;
        }

        // a mostly vertical, long and fast downward fling counts as a swipe down
        if ( (mOldY > 0)) {
            if( mOldY > Math.abs( mOldX ) ){
                if( velocityY > velocityX){
                    // Distances are raw pixels and velocities are pixels per second. Example: dy
                    // 300, dx 50, velocityY 2500 and velocityX 300 pass every test (300 > 0, 300 >
                    // 50, 2500 > 300, 300 > 200, 2500 > 2000).
                    if( mOldY > 200 && velocityY > 2000){
                        Log.i("SwipeDownViewPager","SwipeDownViewPager::=============onFling()====ok!");
                        if(swipeDownListener != null) {
                            this.swipeDownListener.onSwipeDown();
                        }
                    }
                }
            }
        }
        // Returning false means the detector never reports a fling as consumed, so the up event
        // still reaches the pager.
        return false;
    }
}
