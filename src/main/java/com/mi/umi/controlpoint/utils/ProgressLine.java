/*
 * A thin bar with no touch handling that fills its width from the left in proportion to progress
 * over max. Values are kept as floats. The setters coerce a non-positive max to a very large
 * value, so the bar then appears empty.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressLine extends View {
    private int progressColor = -768442;
    private float max = 100.0F;
    private float progress = 0.0F;
    private Paint paint = new Paint();

    public ProgressLine(Context context) {
        super(context);
        this.init();
    }

    public ProgressLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public ProgressLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    private void init() {
        this.paint.setAntiAlias(true);
        this.paint.setColor(this.progressColor);
    }

    public void setProgressColor(int color) {
        this.progressColor = color;
        this.paint.setColor(this.progressColor);
        this.invalidate();
    }

    public void setMax(int max) {
        this.max = (float)max;
        if(this.max <= 0.0F) {
            this.max = 2.14748365E9F;
        }

        this.invalidate();
    }

    public int getMax() {
        return (int)this.max;
    }

    public void setProgress(int progress) {
        this.progress = (float)progress;
        // Only the upper bound is enforced here; setMaxAndProgress also raises negative progress
        // to 0.
        if(this.progress > this.max) {
            this.progress = this.max;
        }

        this.invalidate();
    }

    /**
     * Sets both values before a single redraw, clamping progress into 0..max against the new max.
     */
    public void setMaxAndProgress(int max, int progress) {
        this.max = (float)max;
        if(this.max <= 0.0F) {
            this.max = 2.14748365E9F;
        }

        this.progress = (float)progress;
        if(this.progress > this.max) {
            this.progress = this.max;
        }

        if(this.progress < 0.0F) {
            this.progress = 0.0F;
        }

        this.invalidate();
    }

    public int getProgress() {
        return (int)this.progress;
    }

    public int getPercent() {
        // Truncated percentage: progress 25 of max 200 gives 12.
        return (int)(this.progress * 1.0F / this.max * 100.0F);
    }

    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(this.max > 0.0F) {
            // Filled width in pixels: progress 25, max 200 and width 400 give 50.
            int p = (int)(this.progress / this.max * (float)this.getWidth());
            canvas.drawRect(0.0F, 0.0F, (float)p, (float)this.getHeight(), this.paint);
        }

    }
}
