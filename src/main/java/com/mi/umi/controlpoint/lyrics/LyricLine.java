/*
 * Holds one lyric line's text and its position in the ordered line map; the view is transient, so
 * it is left out of serialization.
 */
package com.mi.umi.controlpoint.lyrics;

import android.view.View;

import java.io.Serializable;

public class LyricLine implements Serializable{
	private static final long serialVersionUID = 100000000000002L;
	public int index = -1;
	public String text = null;
	
	public transient View view = null;
}
