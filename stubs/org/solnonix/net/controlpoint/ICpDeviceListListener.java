// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.controlpoint;

public interface ICpDeviceListListener {
    void deviceAdded(CpDevice aDevice);
    void deviceRemoved(CpDevice aDevice);
}
