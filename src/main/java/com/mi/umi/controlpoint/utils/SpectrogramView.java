/*
 * Draws a small animated bar meter: each frame paints a background rectangle, then barCount
 * vertical bars whose top edges come from one row of the barHeights table and whose bottoms sit on
 * the view's bottom edge. onDraw advances frameIndex and posts a delayed message to
 * refreshHandler, whose handler calls invalidate. The two therefore form a self-sustaining loop
 * that keeps going only while the view and its window are visible. The view always measures itself
 * as 45 by 30 pixels, whatever the parent's constraints are.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class SpectrogramView extends View {

    private Paint paint = new Paint();
    private int backgroundColor = 0x00000000;
    private int barColor = 0xfff44646;
    private int barCount = 4;
    private int barSpacing = 3;
    private int barWidthDp = 3;
    /**
     * The initial value is replaced in init by DensityUtils.dip2px applied to barWidthDp.
     */
    private int barWidth = 9;
    // top offset of each bar, one row per animation frame
    private int barHeights[][] = {
            {15,  15,  13,  0,   11},
            {19,  17,  7,   0,   7},
            {21,  13,  3,   3,   5},
            {21,  13,  3,   3,   5},
            {21,  9,   1,   5,   9},
            {19,  7,   1,   9,   11},
            {17,  3,   0,   7,   13},
            {9,   0,   1,   11,  21},
            {9,   0,   1,   11,  21},
            {5,   1,   5,   15,  21},
            {5,   1,   5,   15,  21},
            {7,   5,   9,   17,  17},
            {7,   5,   9,   17,  17},
            {11,  9,   13,  15,  13},
            {13,  9,   13,  15,  13},
            {17,  11,  15,  9,   13},
            {15,  13,  19,  5,   7},
            {15,  13,  19,  5,   7},
            {15,  13,  19,  5,   7},
            {5,   17,  21,  9,   1},
            {0,   15,  17,  15,  1},
            {0,   15,  17,  15,  1},
            {0,   11,  13,  19,  1},
            {1,   7,  7,  21,  3},
            {1,   5,  5,  19,  5},
            {1,   5,  5,  19,  5},
            {3,   5,  5,  15,  7},
            {5,   7,  7,  7,  9},
            {5,   7,  7,  7,  9},
            {9,   15, 13, 3,  13},
            {11,  19, 17, 7,  15},
            {13,  21, 17, 15, 17},
            {17,  15, 11, 19, 21},
            {17,  15, 11, 19, 21},
            {17,  11, 7,  21, 21},
            {15,  7,  3,  19, 19},
            {13,  1,  0,  13, 15},
            {9,   7,  0,  9,  11},
            {9,   7,  0,  9,  22},
            {5,   14,  2,  7,  7},
            {5,   17,  3, 5,  7},
            {7,   19, 5, 7,  7},
            {7,   19, 5, 7,  7},
            {11,   21, 9, 9,  9},
            {13,   17, 9, 13,  13},
            {21,   11, 11, 17,  17},
            {17,   5, 15, 15,  15},
            {17,   5, 15, 15,  15},
            {17,   5, 15, 15,  15},
            {13,    5, 17, 13,  11}
    };
    /**
     * Index of the barHeights row used by the next onDraw. It runs from 0 to 49 and then wraps,
     * matching the table's 50 rows; only the first barCount (4) columns of each row are read.
     */
    private int frameIndex = 0;

    /**
     * Created without an explicit Looper, so it posts to the looper of the thread that builds the
     * view. Message 1 is the only one handled, and it just triggers a redraw.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    invalidate();
                    break;
            }
        }
    };

    public SpectrogramView(Context context) {
        super(context);
        init();
    }

    public SpectrogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpectrogramView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        barWidth = DensityUtils.dip2px(getContext(),barWidthDp);
        paint.setAntiAlias(true);
        this.setBackgroundColor(backgroundColor);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces whatever super.onMeasure computed with fixed raw pixels that are not scaled for
        // density.
        setMeasuredDimension(45, 30);
    }

   @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        //background.
        paint.setColor(backgroundColor);
        canvas.drawRect(0, 0, width, height, paint);
        //draw bar.
        paint.setColor(barColor);
        int barWidthPlusBarSpacing = (barWidth + barSpacing);
        for(int i = 0; i < barCount; i++) {
            // Bars start at multiples of barWidth plus barSpacing: with barWidth 9 and barSpacing
            // 3, bar 2 spans x 24 to 33. The table value is a raw pixel top offset, so in a
            // 30-pixel-tall view 0 fills the bar to the top and 21 leaves a 9-pixel bar.
            int startBarWidth = (barWidthPlusBarSpacing * i);
            canvas.drawRect(startBarWidth,barHeights[frameIndex][i], startBarWidth + barWidth, height, paint);
        }

        frameIndex++;
        if(frameIndex >= 50) {
            frameIndex = 0;
        }
        // Clearing any pending message first keeps at most one refresh queued, even when onDraw is
        // also triggered by other invalidations. The next frame is requested 40 ms later (80/2),
        // about 25 frames per second. When the view or its window is hidden nothing is queued, so
        // the loop stops until something else redraws the view.
        refreshHandler.removeMessages(1);
        if(getVisibility() == View.VISIBLE && getWindowVisibility() == View.VISIBLE) {
            refreshHandler.sendEmptyMessageDelayed(1,80/2);
        }
    }

}
