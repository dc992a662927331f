// Replacement of a library proxy of the UPnP stack org.solnonix.net (served by no registry), in the form of its generated proxies.
package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.controlpoint.ArgumentString;
import org.solnonix.net.controlpoint.ArgumentUint;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpProxy;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.Invocation;
import org.solnonix.net.controlpoint.PropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.SyncProxyAction;
import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyString;

/**
 * Proxy for RenderingControl version 1 under schemas-upnp-org: volume get and set, plus the evented LastChange string.
 */
public class CpProxyUpnpOrgRenderingControl1 extends CpProxy implements ICpProxyUpnpOrgRenderingControl1
{
    private Action iActionGetVolume;
    private Action iActionSetVolume;
    private IPropertyChangeListener iLastChangeChanged;
    private PropertyString iLastChange;
    private Object iPropertyLock;

    public CpProxyUpnpOrgRenderingControl1(CpDevice aDevice)
    {
        super("schemas-upnp-org", "RenderingControl", 1, aDevice);
        List<String> allowedValues = new LinkedList<String>();

        iActionGetVolume = new Action("GetVolume");
        iActionGetVolume.addInputParameter(new ParameterUint("InstanceID"));
        iActionGetVolume.addInputParameter(new ParameterString("Channel", allowedValues));
        iActionGetVolume.addOutputParameter(new ParameterUint("CurrentVolume"));

        iActionSetVolume = new Action("SetVolume");
        iActionSetVolume.addInputParameter(new ParameterUint("InstanceID"));
        iActionSetVolume.addInputParameter(new ParameterString("Channel", allowedValues));
        iActionSetVolume.addInputParameter(new ParameterUint("DesiredVolume"));

        iLastChangeChanged = new PropertyChangeListener();
        iLastChange = new PropertyString("LastChange", new PropertyChangeListener() {
            public void notifyChange()
            {
                lastChangePropertyChanged();
            }
        });
        addProperty(iLastChange);

        iPropertyLock = new Object();
    }

    public long syncGetVolume(long aInstanceID, String aChannel)
    {
        SyncGetVolumeUpnpOrgRenderingControl1 sync = new SyncGetVolumeUpnpOrgRenderingControl1(this);
        beginGetVolume(aInstanceID, aChannel, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getCurrentVolume();
    }

    public void beginGetVolume(long aInstanceID, String aChannel, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetVolume, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionGetVolume.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString)iActionGetVolume.getInputParameter(1), aChannel));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionGetVolume.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    public long endGetVolume(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
        long currentVolume = Invocation.getOutputUint(aAsyncHandle, 0);
        return currentVolume;
    }

    public void syncSetVolume(long aInstanceID, String aChannel, long aDesiredVolume)
    {
        SyncSetVolumeUpnpOrgRenderingControl1 sync = new SyncSetVolumeUpnpOrgRenderingControl1(this);
        beginSetVolume(aInstanceID, aChannel, aDesiredVolume, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    public void beginSetVolume(long aInstanceID, String aChannel, long aDesiredVolume, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetVolume, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSetVolume.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString)iActionSetVolume.getInputParameter(1), aChannel));
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSetVolume.getInputParameter(2), aDesiredVolume));
        iService.invokeAction(invocation);
    }

    public void endSetVolume(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
    }

    public void setPropertyLastChangeChanged(IPropertyChangeListener aLastChangeChanged)
    {
        synchronized (iPropertyLock)
        {
            iLastChangeChanged = aLastChangeChanged;
        }
    }

    private void lastChangePropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iLastChangeChanged);
        }
    }

    public String getPropertyLastChange()
    {
        propertyReadLock();
        String val = iLastChange.getValue();
        propertyReadUnlock();
        return val;
    }

    public void dispose()
    {
        synchronized (this)
        {
            if (iHandle == 0)
                return;
            disposeProxy();
            iHandle = 0;
            iActionGetVolume.destroy();
            iActionSetVolume.destroy();
            iLastChange.destroy();
        }
    }
}

interface ICpProxyUpnpOrgRenderingControl1
{
    long syncGetVolume(long aInstanceID, String aChannel);
    void syncSetVolume(long aInstanceID, String aChannel, long aDesiredVolume);
    void dispose();
}

class SyncGetVolumeUpnpOrgRenderingControl1 extends SyncProxyAction
{
    private CpProxyUpnpOrgRenderingControl1 iService;
    private long iCurrentVolume;

    public SyncGetVolumeUpnpOrgRenderingControl1(CpProxyUpnpOrgRenderingControl1 aProxy)
    {
        iService = aProxy;
    }
    public long getCurrentVolume() { return iCurrentVolume; }
    protected void completeRequest(long aAsyncHandle)
    {
        iCurrentVolume = iService.endGetVolume(aAsyncHandle);
    }
}

class SyncSetVolumeUpnpOrgRenderingControl1 extends SyncProxyAction
{
    private CpProxyUpnpOrgRenderingControl1 iService;

    public SyncSetVolumeUpnpOrgRenderingControl1(CpProxyUpnpOrgRenderingControl1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetVolume(aAsyncHandle);
    }
}
