/*
 * Carries a list of Playlist channels and a position, tagged in the constructor as a
 * delete-or-sort-channels notification.
 */
package com.mi.umi.controlpoint.cache.event;

import com.mi.umi.controlpoint.data.Playlist;

import java.util.ArrayList;

public class DeleteOrSortChannelsEvent extends Notification {
	public ArrayList<Playlist> channels = null;
	public long position = -1;

	public DeleteOrSortChannelsEvent() {
		type = NotifyType.NOTIFY_TYPE_DELETE_OR_SORT_CHANNELS;
	}

}
