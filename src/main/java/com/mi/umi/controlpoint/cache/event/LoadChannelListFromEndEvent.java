/*
 * Carries an offset, tagged for loading the channel list from its end.
 */
package com.mi.umi.controlpoint.cache.event;

public class LoadChannelListFromEndEvent extends Notification {
	public int offset = 0;

	public LoadChannelListFromEndEvent() {
		type = NotifyType.NOTIFY_TYPE_LOAD_CHANNNEL_LIST_FROM_END;
	}

}
