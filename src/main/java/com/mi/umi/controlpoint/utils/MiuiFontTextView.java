/*
 * A TextView that uses a typeface loaded from the first existing file in a fixed list of font
 * paths. The typeface is loaded once into a static field when the class initialises, and every
 * instance shares it. Constructors only assign it, retrying the load if the first attempt left the
 * field null.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.File;

public class MiuiFontTextView extends TextView {
	/**
	 * Shared by all instances; it stays null when no font file is found or loading fails, and the
	 * view then keeps its default typeface.
	 */
	private static Typeface fontTypeface = null;
	static {
		File f = findFontFile();
		if (f != null) {
			try {
				fontTypeface = Typeface.createFromFile(f);
			} catch (Exception e) {
			}
		}
	}
	
	public MiuiFontTextView(Context context) {
		super(context);
		applyFont();
	}

	public MiuiFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont();
	}

	public MiuiFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont();
	}
	
	private void applyFont() {
		
		if (fontTypeface == null) {
			File f = findFontFile();
			if (f != null) {
				try {
					fontTypeface = Typeface.createFromFile(f);
				} catch (Exception e) {
				}
			}
		}
		if (fontTypeface != null) {
			this.setTypeface(fontTypeface);
		}
	}
    
    private static File findFontFile(){
    	File f = new File("/data/system/theme/fonts", "DroidSansFallback.ttf");
    	if (!f.exists()) {
    		f = new File("/data/system/theme/fonts", "Miui-Regular.ttf");
        	if (!f.exists()) {
        		f = new File("/system/fonts", "Miui-Regular.ttf");
        		if (!f.exists()) {
        			f = new File("/system/fonts", "DroidSansFallbackMiuiMissing.ttf");
        			if (!f.exists()) {
        				f = null;
        		    }
        		}
        	}
    	}
    	return f;
	}
}
