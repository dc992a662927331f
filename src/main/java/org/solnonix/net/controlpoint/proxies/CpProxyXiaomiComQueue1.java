package org.solnonix.net.controlpoint.proxies;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpProxy;

/**
 * Proxy for Queue version 1 under xiaomi-com. The app binds it to the renderer and disposes it, and calls no action.
 */
public class CpProxyXiaomiComQueue1 extends CpProxy implements ICpProxyXiaomiComQueue1
{

    public CpProxyXiaomiComQueue1(CpDevice aDevice)
    {
        super("xiaomi-com", "Queue", 1, aDevice);
    }

    public void dispose()
    {
        synchronized (this)
        {
            if (iHandle == 0)
                return;
            disposeProxy();
            iHandle = 0;
        }
    }
}

interface ICpProxyXiaomiComQueue1
{
    void dispose();
}

