/*
 * Carries the renamed channel's Playlist, tagged in the constructor with the rename-channel
 * notification type.
 */
package com.mi.umi.controlpoint.cache.event;

import com.mi.umi.controlpoint.data.Playlist;

public class RenameChannelEvent extends Notification {
	public Playlist channel = null;

	public RenameChannelEvent() {
		type = NotifyType.NOTIFY_TYPE_RENAME_CHANNEL;
	}

}
