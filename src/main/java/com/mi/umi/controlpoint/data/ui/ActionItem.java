/*
 * Plain holder for a checked flag, a label and a click listener; it has no methods.
 */
package com.mi.umi.controlpoint.data.ui;

import android.view.View;

public class ActionItem {
	
	public boolean              checked       = false;
	public String               label         = null;
	public View.OnClickListener clickListener = null;
	
}
