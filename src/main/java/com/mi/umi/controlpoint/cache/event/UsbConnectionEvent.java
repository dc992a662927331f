/*
 * Carries a USB path string, tagged with the USB connection notification type.
 */
package com.mi.umi.controlpoint.cache.event;

public class UsbConnectionEvent extends Notification {
	public String usbPath = null;

	public UsbConnectionEvent() {
		type = NotifyType.NOTIFY_TYPE_USB_CONNECTION;
	}

}
