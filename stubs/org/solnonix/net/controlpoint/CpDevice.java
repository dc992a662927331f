// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.controlpoint;

import java.util.concurrent.atomic.AtomicInteger;

import org.solnonix.net.device.DvDevice;

/** A device found by a device list; the attributes come from the device and its description. */
public class CpDevice {
    private final DvDevice iDevice;
    private final AtomicInteger iRefCount = new AtomicInteger(1);

    CpDevice(DvDevice aDevice) { iDevice = aDevice; }
    DvDevice device() { return iDevice; }
    public String getUdn() { return iDevice.getUdn(); }
    public CpAttribute getAttribute(String aKey) {
        if ("Upnp.deviceType".equals(aKey)) return new CpAttribute(iDevice.getDeviceType());
        if ("Upnp.DeviceXml".equals(aKey)) return new CpAttribute(iDevice.getRoot().getResourceXml());
        if ("Upnp.Location".equals(aKey)) return new CpAttribute(iDevice.getRoot().getAttribute(aKey));
        return new CpAttribute(iDevice.getAttribute(aKey));
    }
    public void addRef() { iRefCount.incrementAndGet(); }
    public void removeRef() { iRefCount.decrementAndGet(); }
}
