/*
 * An ImageView clipped to a rounded rectangle that rounds only the top corners until expand is
 * called, and all four corners after that. onSizeChanged builds the clip path and the bounds
 * rectangle that onDraw relies on. onDraw clips, draws the image, and paints a placeholder when
 * there is no drawable: a filled background with two concentric circles. It finally covers the
 * whole view with an overlay color.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;
import com.mi.umi.controlpoint.AppConfig;

public class TopRoundCornerImageView extends ImageView {
    private Paint paint = new Paint();
    private RectF bounds = null;
    private Path clipPath = null;
    private int cornerRadius = AppConfig.maxRetries / 3 - 2;
    private int backgroundColor = 0xffc1c1c1;
    private int outerRingColor  = 0xffb4b4b4;
    private int innerRingColor  = 0xffa8a8a8;
    private float outerRingRatio = 2.0f / 3;
    private float innerRingRatio = 1.0f / 3;
    private boolean expanded = false;

    public TopRoundCornerImageView(Context context) {
        super(context);
        init();
    }

    public TopRoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopRoundCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setAntiAlias(true);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        bounds = new RectF(0, 0, w , h );
        clipPath = new Path();
        // unless expanded, the bottom corners are pushed below the view so only the top ones are rounded
        if(expanded) {
            clipPath.addRoundRect(new RectF(0, 0, w , h), cornerRadius,cornerRadius, Path.Direction.CW);
        } else {
            clipPath.addRoundRect(new RectF(0, 0, w , h + cornerRadius), cornerRadius,cornerRadius, Path.Direction.CW);
        }
    }

    /**
     * If the view has not been sized yet the path does not exist, so only the flag is set, and the
     * next onSizeChanged builds the fully rounded path from it.
     */
    public void expand() {
        expanded = true;
        if(clipPath != null) {
            int w  = this.getWidth();
            int h = this.getHeight();
            clipPath.reset();
            clipPath.addRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, Path.Direction.CW);
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        canvas.clipPath(clipPath);
        // An exception from the image drawing is printed and swallowed so that the placeholder and
        // the overlay are still drawn.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(this.getDrawable() == null && bounds != null) {
            paint.setColor(backgroundColor);
            canvas.drawRect(bounds, paint);

            // Ring sizes are fixed fractions of the width: a 300-pixel-wide view gets an outer
            // radius of 100 and an inner radius of 50, both centred. They are drawn in that order
            // so the inner ring sits on top.
            int outerRingRadius = (int)(width * outerRingRatio) / 2;
            paint.setColor(outerRingColor);
            canvas.drawCircle(width / 2, height / 2, outerRingRadius, paint);

            int innerRingRadius = (int)(width * innerRingRatio) / 2;
            paint.setColor(innerRingColor);
            canvas.drawCircle(width / 2, height/ 2, innerRingRadius, paint);
        }

        // The single paint is recolored before each shape because its color carries over between
        // draws.
        paint.setColor(0x4c000000);
        canvas.drawRect(bounds, paint);
    }
}
