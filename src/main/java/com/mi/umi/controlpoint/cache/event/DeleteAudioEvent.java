/*
 * Carries a deleted audio's id, the Audio itself and its position, tagged as a delete-one-audio
 * notification.
 */
package com.mi.umi.controlpoint.cache.event;

import com.mi.umi.controlpoint.data.Audio;

public class DeleteAudioEvent extends Notification {
	public String audioId = null;
	public Audio audio = null;
	public long position = -1;

	public DeleteAudioEvent() {
		type = NotifyType.NOTIFY_TYPE_DELETE_ONE_AUDIO;
	}

}
