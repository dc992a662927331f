/*
 * Carries a deleted channel's Playlist and its position, tagged as a delete-one-channel
 * notification.
 */
package com.mi.umi.controlpoint.cache.event;

import com.mi.umi.controlpoint.data.Playlist;

public class DeleteChannelEvent extends Notification {
	public Playlist channel = null;
	public long position = -1;

	public DeleteChannelEvent() {
		type = NotifyType.NOTIFY_TYPE_DELETE_ONE_CHANNEL;
	}

}
