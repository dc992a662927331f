// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.controlpoint;

import org.solnonix.net.core.Action;
import org.solnonix.net.core.Library;
import org.solnonix.net.device.DvProvider;

/** One service of a device as a proxy sees it: invocations go to the device's provider. */
public class CpService {
    private final CpDevice iDevice;
    private final String iDomain, iType;
    private final int iVersion;

    CpService(CpDevice aDevice, String aDomain, String aType, int aVersion) {
        iDevice = aDevice; iDomain = aDomain; iType = aType; iVersion = aVersion;
    }
    /** The provider answering for this service, or null while the device is not enabled. */
    DvProvider provider() { return iDevice.device().findProvider(iDomain, iType, iVersion); }
    public Invocation getInvocation(Action aAction, ICpProxyListener aListener) { return new Invocation(this, aAction, aListener); }
    public void invokeAction(final Invocation aInvocation) {
        Library.work(new Runnable() { public void run() { aInvocation.run(); } });
    }
}
