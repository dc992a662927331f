/*
 * Holder for a page of playlists with its version, total count and bounds; -1 marks an unknown
 * version or range, as in ListSnapshot.
 */
package com.mi.umi.controlpoint.cache.list;

import com.mi.umi.controlpoint.data.Playlist;

import java.util.ArrayList;

public class PlaylistListResult {
	public long version = -1;
	public int totalCount = 0;
	public int pageOffset = 0;
	public int startIndex = -1;
	public int endIndex = -1;
	public ArrayList<Playlist> playlists = new ArrayList<Playlist>();

    public PlaylistListResult(){}
}
