/*
 * Carries a USB status string, tagged with the USB-status-changed notification type.
 */
package com.mi.umi.controlpoint.cache.event;

public class UsbStatusChangedEvent extends Notification {
	public String usbStatus = null;

	public UsbStatusChangedEvent() {
		type = NotifyType.NOTIFY_TYPE_USB_STATUS_CHANGED;
	}

}
