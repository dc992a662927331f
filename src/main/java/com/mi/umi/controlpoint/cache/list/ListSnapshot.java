/*
 * Plain copy of a list cache's identity and window, filled by AudioListBase.snapshot under its
 * lock; the defaults match an empty window with unknown version.
 */
package com.mi.umi.controlpoint.cache.list;

import com.mi.umi.controlpoint.data.Audio;

import java.util.ArrayList;

public class ListSnapshot {
	public String type = null;
	public String uri = null;
	public String sourceName = null;
	public String category = null;
	public long version = -1;

	public int totalCount = 0;
	public int loadedSize = 0;
	public int offset = -1;
	public int endIndex = -1;
	public ArrayList<Audio> audios = new ArrayList<Audio>();

    public ListSnapshot(){
    }

}
