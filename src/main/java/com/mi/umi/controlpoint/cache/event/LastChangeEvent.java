/*
 * Bundles the player's current track fields, volume, mute flag, repeat and shuffle modes and an
 * Audio, tagged as a last-change notification.
 */
package com.mi.umi.controlpoint.cache.event;

import com.mi.umi.controlpoint.data.Audio;

public class LastChangeEvent extends Notification {
	public String audioId = null;
	public String title = null;
	public int volume = 0;
	public int mute = 0;
	public String artist = null;
	public String album = null;
	public Audio audio = null;
	public int repeatMode = 0;
	public int shuffleMode = 0;

	public LastChangeEvent() {
		type = NotifyType.NOTIFY_TYPE_LAST_CHANGE;
	}

}
