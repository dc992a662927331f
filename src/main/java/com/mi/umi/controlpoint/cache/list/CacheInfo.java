/*
 * A plain holder of playback fields: transport state, container and playlist ids, the playing
 * index and total, and the cached window's start and count.
 */
package com.mi.umi.controlpoint.cache.list;

import com.mi.umi.controlpoint.data.Audio;

/**
 * Copy of MiSoundProxy's playback state, taken at one moment.
 */
public class CacheInfo {
	public String transport = null;
	public String containerId = null;
	public String playlistUri = null;
	public String containerType = null;
	public int playingTotal = 0;
	/**
	 * Stays -1 until an index is copied in.
	 */
	public int playingIndex = -1;
	public String playingState = "UNKNOWN";
	public String playingUri = null;
	public Audio playingAudio = null;
	public int startIndex = 0;
	public int count = 0;
}
