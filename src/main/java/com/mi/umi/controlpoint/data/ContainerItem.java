/*
 * Groupable container item: getChildren hands GroupedListAdapter the children list itself, not a
 * copy, so adding to or clearing that list changes what the adapter sees; both lists start empty
 * rather than null.
 */
package com.mi.umi.controlpoint.data;

import com.mi.umi.controlpoint.utils.GroupedListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ContainerItem extends BaseItem implements GroupedListAdapter.ChildProvider {
    public String name = null;
    public String parentName = null;
    public ArrayList<BaseItem> children = new ArrayList<BaseItem>(); 
    public boolean expanded = false;
    public boolean loaded = false;
    public ArrayList<BaseItem> selected = new ArrayList<BaseItem>();
    @Override
	public List<? extends Object> getChildren() {
		return children;
	}
}
