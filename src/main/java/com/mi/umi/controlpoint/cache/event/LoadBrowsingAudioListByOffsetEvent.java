/*
 * Carries an offset, a hasMore flag, channel and audio ids, a title and the channel Playlist,
 * tagged for loading the browsing audio list by offset.
 */
package com.mi.umi.controlpoint.cache.event;

import com.mi.umi.controlpoint.data.Playlist;

public class LoadBrowsingAudioListByOffsetEvent extends Notification {
	public int offset = 0;
	public boolean hasMore = false;
	public String channelId = null;
	public String audioId = null;
	public String title = null;
	public Playlist channel = null;

	public LoadBrowsingAudioListByOffsetEvent() {
		type = NotifyType.NOTIFY_TYPE_LOAD_BROWSING_AUDIO_LIST_BY_OFFSET;
	}

}
