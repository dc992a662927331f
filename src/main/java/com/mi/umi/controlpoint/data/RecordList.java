/*
 * Named group of rows, each a string-keyed map; getChildren returns the rows list itself, so
 * GroupedListAdapter sees edits to it directly.
 */
package com.mi.umi.controlpoint.data;

import com.mi.umi.controlpoint.utils.GroupedListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecordList implements GroupedListAdapter.ChildProvider {
	public String name = null;
    public ArrayList<HashMap<String,Object>> rows = new ArrayList<HashMap<String,Object>>(); 
    @Override
	public List<? extends Object> getChildren() {
		return rows;
	}
}
