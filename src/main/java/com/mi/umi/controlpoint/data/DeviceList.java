/*
 * Named group of devices that gives GroupedListAdapter its devices list directly; the list starts
 * empty, so getChildren returns non-null until the field is reassigned.
 */
package com.mi.umi.controlpoint.data;

import com.mi.umi.controlpoint.utils.GroupedListAdapter;

import java.util.ArrayList;
import java.util.List;

public class DeviceList implements GroupedListAdapter.ChildProvider {
    public String name = null;
    public ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
    @Override
	public List<? extends Object> getChildren() {
		return devices;
	}
}
