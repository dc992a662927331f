package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * List adapter that inflates one row layout per item, keeps one selected position (-1 = none) and
 * leaves the binding of each row to an ItemBinder.
 */
public class SingleChoiceAdapter extends BaseAdapter {
	public interface ItemBinder {
		void bindView(int position, int selectedPosition, View itemView, Object item);
	}

	private final Context context;
	private final List<?> items;
	private final int itemLayoutRes;
	private final ItemBinder binder;
	private int selectedPosition = -1;
	/** The list this adapter is shown in, kept by the caller so it can detach the adapter. */
	public ListView listView = null;

	public SingleChoiceAdapter(Context context, List<?> items, int itemLayoutRes, ItemBinder binder) {
		this.context = context;
		this.items = items;
		this.itemLayoutRes = itemLayoutRes;
		this.binder = binder;
	}

	/** Selects a position and draws the rows again, so that the selection shows at once. */
	public void setSelectedPosition(int position) {
		if (selectedPosition != position) {
			selectedPosition = position;
			notifyDataSetChanged();
		}
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return position >= 0 && position < getCount() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(itemLayoutRes, parent, false);
		if (binder != null) {
			binder.bindView(position, selectedPosition, view, getItem(position));
		}
		return view;
	}
}
