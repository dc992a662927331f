/*
 * Carries an offset and a hasMore flag, tagged for loading the channel list by offset.
 */
package com.mi.umi.controlpoint.cache.event;

public class LoadChannelListByOffsetEvent extends Notification {
	public int offset = 0;
	public boolean hasMore = false;

	public LoadChannelListByOffsetEvent() {
		type = NotifyType.NOTIFY_TYPE_LOAD_CHANNNEL_LIST_BY_OFFSET;
	}

}
