/*
 * An EditText that, on construction, takes as its typeface the first font file that exists in a
 * fixed list of theme and system font paths. Every new instance repeats the file search and builds
 * a fresh Typeface. If no file is found, or loading throws, the inherited typeface stays.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import java.io.File;

public class MiuiFontEditText extends EditText {
    public MiuiFontEditText(Context context) {
        super(context);
        this.applyFont();
    }

    public MiuiFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.applyFont();
    }

    public MiuiFontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.applyFont();
    }

    private void applyFont() {
        File f = this.findFontFile();
        if (f != null) {
            try {
                // Any failure while reading or parsing the font is swallowed, leaving the default
                // typeface in place.
                this.setTypeface(Typeface.createFromFile(f));
            } catch (Exception e) {
            }

        }
    }

    /**
     * Checks four candidates in order, the theme folder before the system folder, and returns null
     * when none exists.
     */
    private File findFontFile() {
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
