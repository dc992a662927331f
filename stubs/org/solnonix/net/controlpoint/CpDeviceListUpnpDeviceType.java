// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.controlpoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solnonix.net.core.Library;
import org.solnonix.net.device.DvDevice;

/**
 * Reports the enabled root devices of one type, each followed by its embedded devices, and their
 * removal. Callbacks come on the library's event thread; no lock is held while they run.
 */
public class CpDeviceListUpnpDeviceType {
    private final String iDeviceType;
    private final ICpDeviceListListener iListener;
    private final Map<DvDevice, CpDevice> iFound = new LinkedHashMap<DvDevice, CpDevice>();
    private final Runnable iUpdate = new Runnable() { public void run() { update(); } };
    private volatile boolean iDestroyed;

    public CpDeviceListUpnpDeviceType(String aDomain, String aType, int aVersion, ICpDeviceListListener aListener) {
        iDeviceType = "urn:" + DvDevice.schema(aDomain) + ":device:" + aType + ":" + aVersion;
        iListener = aListener;
        DvDevice.watch(iUpdate);
        refresh();
    }
    public void refresh() { Library.post(iUpdate); }
    public void destroy() {
        iDestroyed = true;
        DvDevice.unwatch(iUpdate);
    }
    private void update() {
        if (iDestroyed) return;
        List<DvDevice> now = new ArrayList<DvDevice>();
        for (DvDevice root : DvDevice.enabledRoots())
            if (iDeviceType.equals(root.getDeviceType())) {
                now.add(root);
                now.addAll(root.getDevices());
            }
        for (Iterator<Map.Entry<DvDevice, CpDevice>> it = iFound.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<DvDevice, CpDevice> e = it.next();
            if (now.contains(e.getKey())) continue;
            it.remove();
            iListener.deviceRemoved(e.getValue());
            e.getValue().removeRef();
        }
        for (DvDevice d : now)
            if (!iFound.containsKey(d)) {
                CpDevice c = new CpDevice(d);
                iFound.put(d, c);
                iListener.deviceAdded(c);
            }
    }
}
