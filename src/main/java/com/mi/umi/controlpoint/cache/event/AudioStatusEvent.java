/*
 * Carries an audio's id, title and status, and tags itself with the audio-status-changed
 * notification type.
 */
package com.mi.umi.controlpoint.cache.event;

public class AudioStatusEvent extends Notification {
	public String audioId = null;
	public String audioTitle = null;
	public String status = null;

	public AudioStatusEvent() {
		type = NotifyType.NOTIFY_TYPE_AUDIO_STATUS_CHANGED;
	}

}
