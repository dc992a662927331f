/*
 * A text view whose setFade puts a vertical gradient shader on the text paint, so the text fades
 * to transparent at one end. Position 1 fades the top, position 2 fades the bottom, and 0 or any
 * other value removes the shader.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

public class VerticalFadeMiuiFontTextView extends MiuiFontTextView {
    private Paint paint = new Paint();
    private LinearGradient gradient = null;
    public VerticalFadeMiuiFontTextView(Context context) {
        super(context);
        this.init();
    }

    public VerticalFadeMiuiFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public VerticalFadeMiuiFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    private void init() {
        paint.setAntiAlias(true);
    }

    public void setFade(int position,int value,int maxHeight) {
        Shader shader = getPaint().getShader();
        // The shader is cleared only when one is set, which avoids a redundant invalidate.
        if(0 == position){
            if(null != shader){
                getPaint().setShader(null);
                this.invalidate();
            }
        } else if( 1 == position){
            // The opaque end's alpha scales with value / maxHeight: value 50 with maxHeight 100
            // gives 127. A maxHeight of 0 throws ArithmeticException, and the alpha stays within
            // 0-255 only while value stays within 0..maxHeight. The text color keeps its RGB but
            // loses its own alpha.
            int nFadeAlpha = ((value*255)/maxHeight );
            int color      = getCurrentTextColor() & 0xffffff | (nFadeAlpha << 24);
            // The gradient is transparent (color 0) at y = value and reaches the color at the
            // bottom edge; CLAMP keeps everything above value fully transparent.
            LinearGradient gradient = new LinearGradient(
                    0,  value,
                    0, getHeight(),
                    new int[] {0,color},
                    new float[]{0, 1},
                    Shader.TileMode.CLAMP);
            getPaint().setShader(gradient);
            this.invalidate();
        } else if( 2 == position) {
            int color			    = getCurrentTextColor() & 0xffffff;
            int nFadeAlpha 		    = ((value*255)/maxHeight);
            int color_1		       	= color | (nFadeAlpha << 24);

            // The reverse of position 1: the gradient starts at the color at the top and reaches
            // transparent at y = value, and CLAMP keeps text below value invisible.
            LinearGradient gradient = new LinearGradient(
                    0, 0,
                    0,  value,
                    new int[] {color_1,0},
                    new float[]{0, 1},
                    Shader.TileMode.CLAMP);
            getPaint().setShader(gradient);
            this.invalidate();

        } else {
            if(null != shader){
                getPaint().setShader(null);
                this.invalidate();
            }
        }
    }

}
