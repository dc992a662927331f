/*
 * Carries the AUX status string, tagged in the constructor with the aux-status-changed
 * notification type.
 */
package com.mi.umi.controlpoint.cache.event;

public class AuxStatusEvent extends Notification {
	public String auxStatus = null;

	public AuxStatusEvent() {
		type = NotifyType.NOTIFY_TYPE_AUX_STATUS_CHANGED;
	}
}
