// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.core;

public class InitParams {
    int iTcpConnectTimeoutMs = 5000;
    int iMsearchTimeSecs = 3;
    int iMsearchTtl = 2;
    IMessageListener iFatalErrorHandler, iLogOutput;
    INetworkAdapterListener iSubnetAdded, iSubnetRemoved;

    public void setTcpConnectTimeoutMs(int aMs) { iTcpConnectTimeoutMs = aMs; }
    public void setMsearchTimeSecs(int aSecs) { iMsearchTimeSecs = aSecs; }
    public void setMsearchTtl(int aTtl) { iMsearchTtl = aTtl; }
    public void setFatalErrorHandler(IMessageListener aListener) { iFatalErrorHandler = aListener; }
    public void setLogOutput(IMessageListener aListener) { iLogOutput = aListener; }
    public void setSubnetAddedListener(INetworkAdapterListener aListener) { iSubnetAdded = aListener; }
    public void setSubnetRemovedListener(INetworkAdapterListener aListener) { iSubnetRemoved = aListener; }
}
