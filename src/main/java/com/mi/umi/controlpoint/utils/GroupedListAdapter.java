/*
 * Adapter for an ExpandableListView whose groups each expose their child list through
 * ChildProvider. When no recycled view is given, it inflates a group or child row, then hands that
 * row, its position and the stored selection to the GroupBinder. The GroupBinder decides how the
 * selection looks. The selection is changed only through setSelectedIndices, never by clicks.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.List;

/**
 * Expandable list adapter over groups that provide their own children. Group and child rows are
 * inflated from one layout each and bound by a GroupBinder; one group/child pair can be selected
 * ({-1, -1} = none).
 */
public class GroupedListAdapter extends BaseExpandableListAdapter {
	public interface ChildProvider {
		List<? extends Object> getChildren();
	}

	public interface GroupBinder {
		void bindGroupView(int groupPosition, int selectedGroup, View groupView, Object group);
		void bindChildView(int groupPosition, int selectedGroup, int childPosition, int selectedChild, View childView, Object child);
	}

	private final Context context;
	private final List<? extends ChildProvider> groups;
	private final int groupLayoutRes;
	private final int childLayoutRes;
	private final GroupBinder binder;
	private int selectedGroup = -1;
	private int selectedChild = -1;

	public GroupedListAdapter(Context context, List<? extends ChildProvider> groups, int groupLayoutRes, int childLayoutRes, GroupBinder binder) {
		this.context = context;
		this.groups = groups;
		this.groupLayoutRes = groupLayoutRes;
		this.childLayoutRes = childLayoutRes;
		this.binder = binder;
	}

	/**
	 * Only stores the pair; rows already on screen keep their look until the list binds them
	 * again, for example after notifyDataSetChanged.
	 */
	public void setSelectedIndices(int group, int child) {
		selectedGroup = group;
		selectedChild = child;
	}

	/**
	 * A new array per call, so a caller that writes into it leaves the stored selection unchanged.
	 */
	public int[] getSelectedIndices() {
		return new int[] {selectedGroup, selectedChild};
	}

	@Override
	public int getGroupCount() {
		return groups == null ? 0 : groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// No range check here, unlike getChild, which returns null for a position outside the
		// groups or children.
		return groups.get(groupPosition).getChildren().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groupPosition >= 0 && groupPosition < groups.size() && childPosition >= 0 && childPosition < getChildrenCount(groupPosition) ? groups.get(groupPosition).getChildren().get(childPosition) : null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions and hasStableIds is false, so the list does not expect an id to
		// stay with its item after the data changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(groupLayoutRes, parent, false);
		// With no binder, the inflated row is returned unbound.
		if (binder != null) {
			binder.bindGroupView(groupPosition, selectedGroup, view, getGroup(groupPosition));
		}
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(childLayoutRes, parent, false);
		if (binder != null) {
			binder.bindChildView(groupPosition, selectedGroup, childPosition, selectedChild, view, getChild(groupPosition, childPosition));
		}
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// True for every child, so child clicks reach the list's listeners.
		return true;
	}
}
