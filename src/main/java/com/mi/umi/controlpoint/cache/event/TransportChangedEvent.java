/*
 * Carries a transport state string, tagged with the transport-changed notification type.
 */
package com.mi.umi.controlpoint.cache.event;

public class TransportChangedEvent extends Notification {
	public String transportState = null;

	public TransportChangedEvent() {
		type = NotifyType.NOTIFY_TYPE_TRANSPORT_CHANGED;
	}

}
