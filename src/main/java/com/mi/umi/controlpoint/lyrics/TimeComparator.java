/*
 * Orders lyric line keys as ascending Long times for the TreeMap built by LyricsLoader, and is
 * serializable so that the map can be written to the lyrics cache.
 */
package com.mi.umi.controlpoint.lyrics;

import java.io.Serializable;
import java.util.Comparator;

public class TimeComparator<T> implements Serializable ,Comparator
{

	private static final long serialVersionUID = 100000000000003L;

	@Override
	public int compare(Object o1, Object o2) {
		// A key that is not a Long throws ClassCastException here.
		Long key1 = (Long)o1;
		Long key2 = (Long)o2;
         return compareKeys(key1, key2);
	}
	public int compareKeys(Long key1, Long key2) {
	   return key1.compareTo(key2);
	}
}
