/*
 * An ImageView that finds colored marker pixels in its own bitmap and draws text labels beside
 * them. On every draw it resets the marker arrays and scans the BitmapDrawable pixel by pixel for
 * exact Color.GREEN and Color.BLUE pixels. It records up to seven of each in the order found, row
 * by row from the top and left to right within a row, and works out the image's scale and
 * horizontal offset. Each found marker is then passed, with its fixed label, to one of four
 * placement helpers chosen by color and index. All labels share one paint and one width buffer.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class TextImageView extends ImageView {

    private Paint paint = new Paint();
    private int textColor = Color.BLACK;
    private int textSize = 35;
    /**
     * Marker coordinates are in bitmap pixels, not view pixels; a point left at (0,0) means no
     * marker was found for that slot.
     */
    private Point greenPoints[] = new Point[7];
    private Point bluePoints[] = new Point[7];
    private String greenLabels[] = new String[7];
    private String blueLabels[] = new String[7];

    /**
     * Per-character width buffer filled by getTextWidths; its 64 slots limit how many characters a
     * measured label can have.
     */
    private float charWidths[] = new float[64];

    public TextImageView(Context context) {
        super(context);
        init();
    }

    public TextImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        for(int i = 0; i < 7; i++) {
            greenPoints[i] = new Point();
            bluePoints[i] = new Point();
        }
        // Label i pairs with the i-th marker of the same color found by the scan, so the order of
        // markers in the image decides which text appears where.
        greenLabels[0] = "待机";
        greenLabels[1] = "音量+";
        greenLabels[2] = "上一首";
        greenLabels[3] = "下一首";
        greenLabels[4] = "播放/暂停";
        greenLabels[5] = "音量-";
        greenLabels[6] = "下一频道";

        blueLabels[0] = "重启";
        blueLabels[1] = "音量快速+";
        blueLabels[2] = "网络配置";
        blueLabels[3] = "第一首";
        blueLabels[4] = "最后一首";
        blueLabels[5] = "音量快速-";
        blueLabels[6] = "语音交互";
    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //重新这几个坐标的数组
        for( int i = 0; i < 7; i++) {
            this.greenPoints[i].x = 0;
            this.greenPoints[i].y = 0;
            this.bluePoints[i].x  = 0;
            this.bluePoints[i].y  = 0;
        }

        int maxHeight = 0;
        int maxWidth  = 0;
        int leftPadding = 0;
        float multiple = 1.0f;

        Drawable drawable = this.getDrawable();
        if( drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            if(bitmap != null) {
                //计算缩放比例,得到左边的间距
                maxHeight = bitmap.getHeight();
                maxWidth  = bitmap.getWidth();
                Log.i("TextImageView","TextImageView===bitmap.width="+maxWidth+",bitmap.height="+maxHeight);
                Log.i("TextImageView", "TextImageView===ImageView.width=" + getWidth() + ",ImageView.height=" + getHeight());
                // Scaling applies only when the bitmap is shorter than the view: the scale fits
                // the height and leftPadding centres the scaled width. Example: a 300x200 bitmap
                // in a 900x400 view gives multiple 2.0 and leftPadding (900 - 600) / 2 = 150. A
                // bitmap at least as tall as the view keeps multiple 1 and padding 0.
                if(maxHeight < this.getHeight()) {
                    multiple = 1.0f * this.getHeight() / maxHeight;
                    leftPadding = (int)(this.getWidth() - (maxWidth * multiple))/2;
                }

                boolean isFind = false;
                int greenIndex = 0;
                int blueIndex = 0;
                for(int y = 0; y < maxHeight; ) {
                    isFind = false;
                    for(int x = 0; x < maxWidth; ) {
                        // After a hit the scan jumps 20 pixels right, and any row with a hit makes
                        // it jump 10 rows down, so a marker blob is counted once only if it fits
                        // within that 20 by 10 area. Markers beyond the seventh of a color are
                        // still skipped over but are not stored.
                        if(bitmap.getPixel(x,y) == Color.GREEN) {
                            if(greenIndex >= 0 && greenIndex < this.greenPoints.length) {
                                this.greenPoints[greenIndex].x = x;
                                this.greenPoints[greenIndex].y = y;
                                greenIndex++;
                                Log.i("TextImageView", "TextImageView=== Found Green: (x=" + x + "," + y + ") index=" + greenIndex);
                            }
                            isFind = true;
                            x += 20;
                        } else if(bitmap.getPixel(x,y) == Color.BLUE) {
                            if(blueIndex >= 0 && blueIndex < this.bluePoints.length) {
                                this.bluePoints[blueIndex].x = x;
                                this.bluePoints[blueIndex].y = y;
                                blueIndex++;
                                Log.i("TextImageView", "TextImageView=== Found Blue: (x=" + x + "," + y + ") index=" + blueIndex);
                            }
                            isFind = true;
                            x += 20;
                        } else {
                            x++;
                        }
                    }
                    if(isFind) {
                        y += 10;
                    } else {
                        y++;
                    }
                }
            }
        }

        // Slots with x or y equal to 0 count as empty, so a marker in the bitmap's first row or
        // column is never labelled. Green 3 goes to the right, green 4 is centred above, and other
        // greens go to the left; blue 2 is centred below, blue 3 goes to the left, and other blues
        // go to the right.
        for(int i = 0; i < 7; i++) {
            if(this.greenPoints[i].x != 0 && this.greenPoints[i].y != 0){
                if( i == 3) {
                    this.drawLabelRight(canvas,this.greenPoints[i], this.greenLabels[i],leftPadding,multiple);
                } else if( i == 4){
                    this.drawLabelCentered(canvas,this.greenPoints[i], this.greenLabels[i],leftPadding,multiple);
                } else {
                    this.drawLabelLeft(canvas,this.greenPoints[i], this.greenLabels[i],leftPadding,multiple);
                }
            }
            if(this.bluePoints[i].x != 0 && this.bluePoints[i].y != 0){
                if( i == 2) {
                    this.drawLabelBelow(canvas,this.bluePoints[i], this.blueLabels[i],leftPadding,multiple);
                } else if( i == 3) {
                    this.drawLabelLeft(canvas,this.bluePoints[i], this.blueLabels[i],leftPadding,multiple);
                } else  {
                    this.drawLabelRight(canvas,this.bluePoints[i], this.blueLabels[i],leftPadding,multiple);
                }
            }
        }

    }

    private void drawLabelLeft(Canvas canvas, Point bitmapPoint, String text,int leftPadding, float multiple) {
        int measuredTextWidth = 0;
        int textCount = paint.getTextWidths(text, charWidths);
        for (int i = 0; i < textCount; i++) {
            measuredTextWidth += charWidths[i];
        }
        // The label's right edge sits 20 pixels left of the scaled marker. The width is summed
        // into an int, which drops fractions at each step. The baseline sits textSize / 3 (11 for
        // 35) below the marker. Example with multiple 2.0, leftPadding 150, marker (100,50) and a
        // 60-pixel label: x = 150 + 200 - 60 - 20 = 270, y = 100 + 11 = 111.
        canvas.drawText(text, leftPadding + (bitmapPoint.x * multiple) - measuredTextWidth - 20, bitmapPoint.y * multiple + (textSize / 3), paint);
    }

    private void drawLabelRight(Canvas canvas, Point bitmapPoint, String text,int leftPadding, float multiple) {
        // The text starts 20 pixels right of the scaled marker with the same baseline offset; no
        // measuring is needed because the left edge is the anchor.
        canvas.drawText(text, leftPadding + (bitmapPoint.x * multiple) + 20, bitmapPoint.y * multiple + (textSize / 3), paint);
    }

    private void drawLabelCentered(Canvas canvas, Point bitmapPoint, String text,int leftPadding, float multiple) {
        int measuredTextWidth = 0;
        int textCount = paint.getTextWidths(text, charWidths);
        for (int i = 0; i < textCount; i++) {
            measuredTextWidth += charWidths[i];
        }
        // Centred horizontally on the marker, with its baseline textSize / 2 (17 for 35) above it.
        canvas.drawText(text, leftPadding + (bitmapPoint.x * multiple) - measuredTextWidth / 2, bitmapPoint.y * multiple - textSize / 2, paint);
    }

    private void drawLabelBelow(Canvas canvas, Point bitmapPoint, String text,int leftPadding, float multiple) {
        int measuredTextWidth = 0;
        int textCount = paint.getTextWidths(text, charWidths);
        for (int i = 0; i < textCount; i++) {
            measuredTextWidth += charWidths[i];
        }
        // Centred horizontally, with its baseline textSize + 10 (45 for 35) below the marker, so
        // the whole line sits under it.
        canvas.drawText(text, leftPadding + (bitmapPoint.x * multiple) - measuredTextWidth / 2, bitmapPoint.y * multiple + textSize + 10, paint);
    }
}
