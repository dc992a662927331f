/*
 * Feeds a fixed array of strings into a wheel widget. The selected row is drawn with a larger text
 * size and a different colour.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.R;

/**
 * The simple Array wheel adapter
 */
public class TextWheelAdapter extends kankan.wheel.widget.adapters.b {
	private String[] items = null;
	/**
	 * -1 matches no index, so until setSelectedIndex is called, every row uses the normal style.
	 */
	private int selectedIndex = -1;

	public TextWheelAdapter(Context context, String[] items, int itemResource, int itemTextResource) {
		super(context, itemResource, itemTextResource);
		this.items = items;
	}

	@Override
	public View a(int index, View convertView, ViewGroup parent) {
		// The selected row is restyled on every call, so a recycled convertView never keeps
		// another row's style.
		View itemView = super.a(index, convertView, parent);
		// The selected item is drawn larger and highlighted
		if (this.selectedIndex == index) {
			ViewWrapper.findById(itemView, R.id.text).setTextSize2(2, 16.0F);
			ViewWrapper.findById(itemView, R.id.text).setTextColor2(-768442);
		} else {
			ViewWrapper.findById(itemView, R.id.text).setTextSize2(2, 13.0F);
			ViewWrapper.findById(itemView, R.id.text).setTextColor2(-13421773);
		}
		return itemView;
	}

	@Override
	public int a() {
		// Returns the item count, i.e. the length of the array passed to the constructor.
		return items.length;
	}

	@Override
	public CharSequence a(int index) {
		// The index must be within the array bounds.
		return items[index];
	}

	/**
	 * The new index takes effect when a(int, View, ViewGroup) next builds each row.
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		b();
	}
}
