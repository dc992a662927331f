/*
 * List cache that starts with type PLAYLIST, which loadAudioList requires before copying sourceId
 * into artists; update or reset replace that type.
 */
package com.mi.umi.controlpoint.cache.list;

import android.content.Context;

import com.mi.umi.controlpoint.cache.MiSoundProxy;

public class PlaylistAudioList extends AudioListBase {
	private final static String TAG = PlaylistAudioList.class.getSimpleName();

	public PlaylistAudioList(Context context, MiSoundProxy soundProxy) {
		super(context, soundProxy);

    	type = "PLAYLIST";
	}
}
