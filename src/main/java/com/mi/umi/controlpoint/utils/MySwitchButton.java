/*
 * A two-state switch drawn as one of two bitmap resources and flipped by a single touch.
 * setChecked stores the state and moves thumbX to the right edge or to zero. onDraw shows the on
 * bitmap whenever thumbX reaches half that bitmap's width. Only a touch notifies the listener,
 * after the state has already changed; calling setChecked from code does not.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.mi.umi.controlpoint.R;

public class MySwitchButton extends View {
    private boolean dragging = false;
    private float thumbX;
    private boolean checked = false;
    private MySwitchButton.OnChangedListener listener;
    private Bitmap onBitmap;
    private Bitmap offBitmap;

    public MySwitchButton(Context context) {
        super(context);
        this.loadBitmaps();
    }

    public void loadBitmaps() {
        this.onBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.switch_on);
        this.offBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.switch_off);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Matrix matrix = new Matrix();
        Paint paint = new Paint();
        // With both bitmaps 100 px wide, checked puts thumbX at 100, which is at least 50, so the
        // on image shows; unchecked puts it at 0. The bitmap is drawn unscaled at the top-left
        // corner.
        if(this.thumbX < (float)(this.onBitmap.getWidth() / 2)) {
            canvas.drawBitmap(this.offBitmap, matrix, paint);
        } else {
            canvas.drawBitmap(this.onBitmap, matrix, paint);
        }

    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean bRet = true;
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The toggle happens on touch down. Returning true keeps the rest of the gesture,
                // which then goes to the View default handler.
                this.setChecked(!this.checked);
                if(this.listener != null) {
                    this.listener.onChanged(this, this.checked);
                }
                break;
            default:
                bRet = super.onTouchEvent(event);
                break;
        }

        return bRet;
    }

    public void setOnChangedListener(MySwitchButton.OnChangedListener listener) {
        this.listener = listener;
    }

    public void setChecked(boolean checked) {
        if(checked) {
            this.thumbX = (float)this.offBitmap.getWidth();
        } else {
            this.thumbX = 0.0F;
        }

        this.checked = checked;
        this.invalidate();
    }

    public interface OnChangedListener {
        void onChanged(MySwitchButton button, boolean isChecked);
    }
}
