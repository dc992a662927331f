/*
 * Category node extending BaseItem that can nest: children holds sub-categories and audios holds
 * entries, and both stay null until assigned, so readers must null-check before iterating.
 */
package com.mi.umi.controlpoint.data;

import java.util.ArrayList;

public class AudioCategory extends BaseItem {

    public String name = null;
    public int count = -1;
    public String coverUrl = null;
    public String parentId = null;
    
    public boolean expanded = false;
	public boolean loaded = false;
	public ArrayList<AudioCategory> children = null;
	
	public boolean hasMore = false;
	public String description = null;
	public ArrayList<Audio> audios = null;
}
