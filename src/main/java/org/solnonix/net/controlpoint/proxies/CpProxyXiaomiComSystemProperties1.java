/*
 * Control-point proxy for SystemProperties version 1 under xiaomi-com. It describes the GetString
 * and SetString actions and the evented LastChange string, then runs invocations through the
 * inherited service. Each action has three forms: begin queues an invocation with a listener, end
 * reads the completed handle or throws its ProxyError, and sync joins the two through a helper
 * whose completeRequest calls end. Changes of LastChange reach the listener set by
 * setPropertyLastChangeChanged under iPropertyLock. Once dispose has run, iHandle is 0 and the
 * actions and property are destroyed.
 */
package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.controlpoint.ArgumentString;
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
import org.solnonix.net.core.PropertyString;

/**
 * Proxy for SystemProperties version 1 under xiaomi-com: a string per key, read with GetString and written with
 * SetString, plus the evented LastChange string.
 */
public class CpProxyXiaomiComSystemProperties1 extends CpProxy implements ICpProxyXiaomiComSystemProperties1
{
    private Action iActionGetString;
    private Action iActionSetString;
    /**
     * Holds the default listener made in the constructor until setPropertyLastChangeChanged
     * replaces it; it is read and written only under iPropertyLock.
     */
    private IPropertyChangeListener iLastChangeChanged;
    private PropertyString iLastChange;
    /**
     * Guards iLastChangeChanged, so swapping the listener and reporting a change cannot run at the
     * same time.
     */
    private Object iPropertyLock;

    public CpProxyXiaomiComSystemProperties1(CpDevice aDevice)
    {
        super("xiaomi-com", "SystemProperties", 1, aDevice);
        // One empty list, shared as the allowed values of every string parameter below.
        List<String> allowedValues = new LinkedList<String>();

        iActionGetString = new Action("GetString");
        // beginGetString reads these parameters back by index, so VariableName must stay input 0
        // and StringValue must stay output 0.
        iActionGetString.addInputParameter(new ParameterString("VariableName", allowedValues));
        iActionGetString.addOutputParameter(new ParameterString("StringValue", allowedValues));

        iActionSetString = new Action("SetString");
        iActionSetString.addInputParameter(new ParameterString("VariableName", allowedValues));
        // SetString takes both strings as inputs 0 and 1, which beginSetString reads back in that
        // order, and declares no output.
        iActionSetString.addInputParameter(new ParameterString("StringValue", allowedValues));

        iLastChangeChanged = new PropertyChangeListener();
        // Each change of LastChange runs lastChangePropertyChanged, which passes it on to
        // whichever listener is set at that moment.
        iLastChange = new PropertyString("LastChange", new PropertyChangeListener() {
            public void notifyChange()
            {
                lastChangePropertyChanged();
            }
        });
        addProperty(iLastChange);

        iPropertyLock = new Object();
    }

    /**
     * Blocks the caller: it starts GetString with the helper's listener and waits for completion.
     * It then calls reportError and returns the value that completeRequest stored from
     * endGetString.
     */
    public String syncGetString(String aVariableName)
    {
        SyncGetStringXiaomiComSystemProperties1 sync = new SyncGetStringXiaomiComSystemProperties1(this);
        beginGetString(aVariableName, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getStringValue();
    }

    public void beginGetString(String aVariableName, ICpProxyListener aListener)
    {
        // Builds a new invocation on each call, with the variable name as input 0 and an empty
        // output slot for StringValue, then hands it to the service.
        Invocation invocation = iService.getInvocation(iActionGetString, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionGetString.getInputParameter(0), aVariableName));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetString.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    public String endGetString(long aAsyncHandle)
    {
        // A failed invocation gives a ProxyError, which is thrown before any output is read; on
        // success the value is output 0.
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
        String stringValue = Invocation.getOutputString(aAsyncHandle, 0);
        return stringValue;
    }

    /**
     * Follows the same blocking pattern as syncGetString, with no value to return.
     */
    public void syncSetString(String aVariableName, String aStringValue)
    {
        SyncSetStringXiaomiComSystemProperties1 sync = new SyncSetStringXiaomiComSystemProperties1(this);
        beginSetString(aVariableName, aStringValue, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    public void beginSetString(String aVariableName, String aStringValue, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetString, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionSetString.getInputParameter(0), aVariableName));
        invocation.addInput(new ArgumentString((ParameterString)iActionSetString.getInputParameter(1), aStringValue));
        iService.invokeAction(invocation);
    }

    public void endSetString(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
    }

    /**
     * The swap takes the same lock that lastChangePropertyChanged holds while reporting, so a
     * report in progress finishes with the old listener.
     */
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

    /**
     * The value is taken between the base proxy's propertyReadLock and propertyReadUnlock.
     */
    public String getPropertyLastChange()
    {
        propertyReadLock();
        String val = iLastChange.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
     * Only the first call does the work: it releases the proxy and sets iHandle to 0, so later
     * calls return at the check. The actions and the property are destroyed after disposeProxy.
     */
    public void dispose()
    {
        synchronized (this)
        {
            if (iHandle == 0)
                return;
            disposeProxy();
            iHandle = 0;
            iActionGetString.destroy();
            iActionSetString.destroy();
            iLastChange.destroy();
        }
    }
}

interface ICpProxyXiaomiComSystemProperties1
{
    String syncGetString(String aVariableName);
    void syncSetString(String aVariableName, String aStringValue);
    void dispose();
}

/**
 * Result holder for syncGetString: completeRequest runs endGetString on the finished handle and
 * keeps the string for getStringValue.
 */
class SyncGetStringXiaomiComSystemProperties1 extends SyncProxyAction
{
    private CpProxyXiaomiComSystemProperties1 iService;
    private String iStringValue;

    public SyncGetStringXiaomiComSystemProperties1(CpProxyXiaomiComSystemProperties1 aProxy)
    {
        iService = aProxy;
    }
    public String getStringValue() { return iStringValue; }
    protected void completeRequest(long aAsyncHandle)
    {
        iStringValue = iService.endGetString(aAsyncHandle);
    }
}

/**
 * Completion helper for syncSetString: completeRequest only runs endSetString, whose ProxyError
 * marks a failed call.
 */
class SyncSetStringXiaomiComSystemProperties1 extends SyncProxyAction
{
    private CpProxyXiaomiComSystemProperties1 iService;

    public SyncSetStringXiaomiComSystemProperties1(CpProxyXiaomiComSystemProperties1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetString(aAsyncHandle);
    }
}
