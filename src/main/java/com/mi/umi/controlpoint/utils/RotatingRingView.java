/*
 * A loading spinner that draws an arc inside its bounds and animates it by redrawing itself about
 * every 45 ms. Each onDraw paints the current arc, advances the angles and posts message 1. The
 * handler for that message invalidates the view, which triggers the next onDraw. Detaching removes
 * the pending message, which ends the loop.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.View;

public class RotatingRingView extends View {
    private Paint paint = new Paint();
    private RectF arcRect = new RectF();
    private int strokeWidthDip = 4;
    private int insetDip = 10;
    private int startAngle = 0;
    /**
     * Holds the arc's end angle; the drawn sweep is sweepAngle minus startAngle.
     */
    private int sweepAngle = 0;
    private boolean growing = true;
    private Handler animHandler = new Handler(){
        public void handleMessage(Message msg){
            switch(msg.what){
                case 1:
                    RotatingRingView.this.animHandler.removeMessages(1);
                    RotatingRingView.this.invalidate();
                default:
                    break;
            }
        }
    };

    public RotatingRingView(Context context) {
        super(context);
        this.init();
    }

    private void init() {
        this.setBackgroundColor(0);
        int w = DensityUtils.dip2px(this.getContext(), this.strokeWidthDip);
        this.paint.setAntiAlias(true);
        this.paint.setColor(0x33ffffff);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth((float)w);
        this.startAngle = -30;
        this.sweepAngle = -30;
        this.growing = true;
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.arcRect.set(0.0F, 0.0F, (float)w, (float)h);
        int inset = DensityUtils.dip2px(this.getContext(), this.insetDip);
        // Insetting by insetDip keeps the stroke inside the view.
        this.arcRect.inset((float)inset, (float)inset);
        this.postInvalidate();
    }

    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.animHandler.removeMessages(1);
    }

    protected void onDraw(Canvas canvas) {
        canvas.drawArc(this.arcRect, (float)this.startAngle, (float)(this.sweepAngle - this.startAngle), false, this.paint);
        int maxAngle;
        if(this.growing) {
            // Growing phase: the end advances 20° per frame from -30 and reaches 290 after 16
            // frames. It is then pinned to 280, and shrinking begins.
            this.sweepAngle += 20;
            maxAngle = 280;
            if(this.sweepAngle >= maxAngle) {
                this.startAngle = -30;
                this.sweepAngle = maxAngle;
                this.growing = false;
            }
        } else {
            // Shrinking phase: the start chases the fixed end at 280 by 20° per frame. After 16
            // frames it passes 280, and both angles reset to -30, an empty arc.
            this.startAngle += 20;
            maxAngle = 280;
            if(this.startAngle >= maxAngle) {
                this.startAngle = -30;
                this.sweepAngle = -30;
                this.growing = true;
            }
        }

        this.animHandler.removeMessages(1);
        this.animHandler.sendEmptyMessageDelayed(1, 45L);
    }
}
