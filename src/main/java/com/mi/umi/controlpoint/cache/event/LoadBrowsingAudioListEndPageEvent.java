/*
 * Carries a channel id, cursor, token and Playlist, tagged in the constructor for loading the end
 * page of the browsing audio list.
 */
package com.mi.umi.controlpoint.cache.event;

import com.mi.umi.controlpoint.data.Playlist;

public class LoadBrowsingAudioListEndPageEvent extends Notification {
	public String channelId = null;
	public String cursor = null;
	public String token = null;
	public Playlist channel = null;

	public LoadBrowsingAudioListEndPageEvent() {
		type = NotifyType.NOTIFY_TYPE_LOAD_BROWSING_AUDIO_LIST_END_PAGE;
	}

}
