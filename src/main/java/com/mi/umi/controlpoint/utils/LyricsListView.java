/*
 * A ListView whose own touch handling is switched off; rows are still laid out and drawn and can
 * be moved from code.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class LyricsListView extends ListView {
    public LyricsListView(Context context) {
        super(context);
    }

    public LyricsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LyricsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Skipping super means no touch scrolling or tap selection, and false reports the event as
        // unconsumed.
        return false;
    }
}
