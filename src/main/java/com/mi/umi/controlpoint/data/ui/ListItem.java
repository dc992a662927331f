/*
 * Plain holder for a selected flag, a title, a subtitle and a click listener; it has no methods.
 */
package com.mi.umi.controlpoint.data.ui;

import android.view.View;

public class ListItem {
	
	public boolean              selected      = false;
	public String               title         = null;
	public String               subtitle      = null;
	public View.OnClickListener clickListener = null;

}
