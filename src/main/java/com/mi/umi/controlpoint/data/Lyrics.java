package com.mi.umi.controlpoint.data;

import com.mi.umi.controlpoint.lyrics.LyricLine;
import com.mi.umi.controlpoint.lyrics.TimeComparator;

import java.util.TreeMap;

/**
 * Lyrics from a provider, keyed by line time; id is the provider's track path.
 */
public class Lyrics extends BaseItem {
    public String composer = null;
    public String key = null;
    public TreeMap<Long, LyricLine> lines = new TreeMap<Long, LyricLine>(new TimeComparator());
}
