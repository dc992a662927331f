/*
 * A GridView that measures itself at the full height of all its rows: the height spec is replaced
 * by AT_MOST with the largest size a MeasureSpec can carry.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.widget.GridView;

public class MyGridView extends GridView {

	public MyGridView(Context context) {
		super(context);
	}
	
	@Override 
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
	            MeasureSpec.AT_MOST);
	    super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
