package com.mi.umi.controlpoint.utils;

import android.content.Context;

/** The same page base as UiLayer under the name most pages extend. */
public abstract class ViewStackUi extends UiLayer {
	protected ViewStackUi(Context context, boolean init) { super(context, init); }
}
