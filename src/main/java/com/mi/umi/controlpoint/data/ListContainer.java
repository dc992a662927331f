/*
 * Named BaseItem container whose items list, created empty, is returned as is by getChildren, so
 * GroupedListAdapter reflects later edits to that list.
 */
package com.mi.umi.controlpoint.data;

import com.mi.umi.controlpoint.utils.GroupedListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ListContainer extends BaseItem implements GroupedListAdapter.ChildProvider {
    public String name = null;
    public ArrayList<BaseItem> items = new ArrayList<BaseItem>(); 
    @Override
	public List<? extends Object> getChildren() {
		return items;
	}
}
