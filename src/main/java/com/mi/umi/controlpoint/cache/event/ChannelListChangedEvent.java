/*
 * Carries a channel list version, tagged with the channel-list-changed notification type.
 */
package com.mi.umi.controlpoint.cache.event;

public class ChannelListChangedEvent extends Notification {
	public long version = -1;

	public ChannelListChangedEvent() {
		type = NotifyType.NOTIFY_TYPE_CHANNEL_LIST_CHANGED;
	}

}
