/*
 * Carries a channel id as a string, a list of Audio and a position, tagged as a
 * delete-or-sort-audios notification.
 */
package com.mi.umi.controlpoint.cache.event;

import com.mi.umi.controlpoint.data.Audio;

import java.util.ArrayList;

public class DeleteOrSortAudiosEvent extends Notification {
	public String channelId = null;
	public ArrayList<Audio> audios = null;
	public long position = -1;

	public DeleteOrSortAudiosEvent() {
		type = NotifyType.NOTIFY_TYPE_DELETE_OR_SORT_AUDIOS;
	}

}
