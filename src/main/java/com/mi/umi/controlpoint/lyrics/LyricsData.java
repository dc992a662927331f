package com.mi.umi.controlpoint.lyrics;

import java.io.Serializable;
import java.util.TreeMap;

/**
 * Parsed lyrics as LyricsCache serializes them; key is the lyrics URL that names the cache file.
 */
public class LyricsData implements Serializable {
	private static final long serialVersionUID = 100000000000001L;
	public String key = null;
	public String title = null;
	public String artist = null;
	public String album = null;
	public String editor = null;
	public String composer = null;
	public String subtitle = null;
	public String source = null;
	public String version = null;
	public TreeMap<Long, LyricLine> lines = null;
}
