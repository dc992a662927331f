/*
 * Carries the changed channel's numeric id, name and Playlist, and tags itself with the
 * channel-changed notification type.
 */
package com.mi.umi.controlpoint.cache.event;

import com.mi.umi.controlpoint.data.Playlist;

public class ChannelChangedEvent extends Notification {
	public long channelId = -1;
	public String channelName = null;
	public Playlist channel = null;

	public ChannelChangedEvent() {
		type = NotifyType.NOTIFY_TYPE_CHANNEL_CHANGED;
	}

}
