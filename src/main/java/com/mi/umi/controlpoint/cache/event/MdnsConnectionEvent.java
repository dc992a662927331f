/*
 * Carries a device name, tagged with the mDNS connection notification type.
 */
package com.mi.umi.controlpoint.cache.event;

public class MdnsConnectionEvent extends Notification {
	public String deviceName = null;

	public MdnsConnectionEvent() {
		type = NotifyType.NOTIFY_TYPE_MDNS_CONNECTION;
	}

}
